/*
 * Models a date variable as a start value followed by an ordered list of Transaction steps, each
 * describing one piece of date or time arithmetic. A step can move by calendar days, by days that
 * pass a filter (weekday mask plus an optional holiday calendar, listed days of the month, or the
 * Nth weekday of the month), or by minutes, including rounding to a minute interval.
 * Transaction.compute applies one step to a Date through a caller-supplied Calendar, which it
 * mutates. The stepping loop in compute relies on dayInSet and monthCheck to decide whether the
 * current day qualifies and how to move on. Both classes can also render themselves as expression
 * text (asExpression), as English (toString) and as JSON, and support clone and equality.
 */
package com.dallara.wf.config;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.calendar.CalendarDate;
import com.dallara.situate.text.WordList;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.schedule.CalendarProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class DateVarItem
		extends ExtendedVarItem
{
	/**
	 * Leaves start null and transactions empty; start must be set before asExpression is called.
	 */
	public DateVarItem() {}
	
	/**
	 * Stores the given list by reference, so later changes to it are visible here.
	 */
	public DateVarItem(String start,ArrayList<Transaction> t)
	{
		transactions=t;
		this.start=start;
	}
	
	/**
	 * One arithmetic step: kind chooses which fields are used and how a qualifying day is
	 * recognised, while action chooses direction (add, subtract) or rounding (round up, round
	 * down).
	 */
	public static class Transaction
		implements Serializable,JSONSupport,Cloneable
	{
		/**
		 * Values for kind; K_MINS_ADJUST uses only mins, K_CALENDAR_DAYS only days, and the other
		 * three filter days through dayInSet.
		 */
		public static final int K_CALENDAR_DAYS=0;
		public static final int K_BUSINESS_DAYS=1;
		public static final int K_MONTH_DAYS=2;
		public static final int K_WEEKS_OF_MONTH=3;
		public static final int K_MINS_ADJUST=4;
		
		public static final int ACTION_ADD=0;
		public static final int ACTION_SUBTRACT=1;
		public static final int ACTION_ROUND_UP=2;
		public static final int ACTION_ROUND_DOWN=3;
		
		/**
		 * Defaults to adding one calendar day, with the weekday mask set to Monday through Friday
		 * (index 0 is Sunday), every month selected and no listed days of the month.
		 */
		public Transaction()
		{
 			days=1;
			kind=K_CALENDAR_DAYS;
			daysOfWeek=new boolean[7];
			
			for (int i=1;i<6;i++)
				daysOfWeek[i]=true;
			
			daysOfMonth=new int[0];
			includeLastDay=false;
			monthsOfYear=new boolean[12];
			
			for (int i=0;i<12;i++)
				monthsOfYear[i]=true;

			weekOfMonth=0;
			dayOfMonth=0;
		}
		
		/**
		 * Builds the action word followed by a call-like term, for example add, business days,
		 * days 3, default mask and no calendar gives addBusinessDays(3, "-xxxxx-"); any calendar
		 * name is appended unquoted.
		 */
		public String asExpression()
		{
			String s="";
			s=actionExpr();
			
			switch (kind)
			{
				case K_CALENDAR_DAYS:
				{
					s+="Days("+days+")";
					break;
				}
				case K_BUSINESS_DAYS:
				{
					s+="BusinessDays("+days+", "+wdaySetExpr();
					if (calendar!=null)
						s+=", "+calendar;
					s+=")";
					break;
				}
				case K_MONTH_DAYS:
				{
					s+="BusinessMonthDays("+days+", "+mdaySetExpr();
					s+=")";
					break;
				}
				case K_WEEKS_OF_MONTH:
				{
					// weekOfMonth must be 0 to 5 and dayOfMonth 0 to 6, because both index the
					// static name arrays directly; for example 1 and 6 give "Second" and
					// "Saturday".
					s+="BusinessMonthWeeks("+days+", \""+wks[weekOfMonth]+"\", \""+dys[dayOfMonth]+"\""; 
					s+=")";
					break;
				}
				case K_MINS_ADJUST:
				{
					s+="mins("+mins+")";
					break;
				}
			}
			
			return(s);
		}
		
		/**
		 * English counterpart of asExpression; the filter text is appended after comAdd for the
		 * three filtering kinds only.
		 */
		public String toString()
		{
			String s="";
			switch (kind)
			{
				case K_CALENDAR_DAYS:
				{
					s=comAdd();
					break;
				}
				case K_BUSINESS_DAYS:
				{
					s=comAdd()+" in the set of ... "+wdaySet();
					if (calendar!=null)
					{
						s+=" but not days in the "+calendar+" calendar";
					}
					break;
				}
				case K_MONTH_DAYS:
				{
					s=comAdd()+" in the set of ... the "+mdaySet()+ofTheMonth();
					break;
				}
				case K_WEEKS_OF_MONTH:
				{
					s=comAdd()+" in the set of ... the "+wks[weekOfMonth]+" "+dys[dayOfMonth]+ofTheMonth();
					break;
				}
				case K_MINS_ADJUST:
				{
					s=comAdd();
					break;
				}
			}
			
			return(s);
		}
		
		private String actionExpr()
		{
			String s="";
			
			switch (action)
			{
				case ACTION_ADD:
				{
					s="add";
					break;
				}
				case ACTION_SUBTRACT:
				{
					s="subtract";
					break;
				}
				case ACTION_ROUND_UP:
				{
					s="roundUp";
					break;
				}
				case ACTION_ROUND_DOWN:
				{
					s="roundDown";
					break;
				}
			}
			
			return(s);
		}
		
		/**
		 * Minute steps use mins and day steps use days. The plural only changes for add and
		 * subtract: "minutes" unless mins is 1, and "days" only when days exceeds 1, so 0 gives
		 * "Add 0 day".
		 */
		private String comAdd()
		{
			String s="";
			if (kind==K_MINS_ADJUST)
			{
				switch (action)
				{
					case ACTION_ADD:
					{
						s="Add "+mins;
						break;
					}
					case ACTION_SUBTRACT:
					{
						s="Subtract "+mins;
						break;
					}
					case ACTION_ROUND_UP:
					{
						s="Round up to the next "+mins+" second interval in the day";
						break;
					}
					case ACTION_ROUND_DOWN:
					{
						s="Round down to the previous "+mins+" second interval in the day";
						break;
					}
				}
				
				if (action==ACTION_ADD || action==ACTION_SUBTRACT)
				{
					if (mins!=1)
						s+=" minutes";
					else
						s+=" minute";
				}
				
				return(s);
			}
			
			switch (action)
			{
				case ACTION_ADD:
				{
					s="Add "+days;
					break;
				}
				case ACTION_SUBTRACT:
				{
					s="Subtract "+days;
					break;
				}
				case ACTION_ROUND_UP:
				{
					s="Round up to the next day";
					break;
				}
				case ACTION_ROUND_DOWN:
				{
					s="Round down to the previous day";
					break;
				}				
			}
			
			if (action==ACTION_ADD || action==ACTION_SUBTRACT)
			{
				if (days>1)
					s+=" days";
				else
					s+=" day";
			}
			
			return(s);
		}
		
		/**
		 * Lists the selected weekday names, with "???" set as the word list's zero string.
		 */
		private String wdaySet()
		{
			WordList w=new WordList();
			w.setZeroString("???");
			for (int i=0;(daysOfWeek!=null) && i<7;i++)
			{
				if (daysOfWeek[i])
					w.add(wdays[i]);
			}
			
			return(w.toString());
		}		

		/**
		 * Renders the weekday mask as seven characters starting with Sunday, x for selected and -
		 * otherwise; a null mask yields just the two quotes.
		 */
		private String wdaySetExpr()
		{
			String s="\"";
			for (int i=0;(daysOfWeek!=null) && i<7;i++)
			{
				if (daysOfWeek[i])
					s+="x";
				else
					s+="-";
			}
			
			s+="\"";
			
			return(s);
		}		
		
		private String mdaySet()
		{
			WordList w=new WordList();
			for (int i=0;(daysOfMonth!=null) && i<daysOfMonth.length;i++)
			{
				w.add(daysOfMonth[i]);
			}
			
			w.setLast(includeLastDay,"last day","the last day");
			
			return(w.toString());
		}
		
		/**
		 * Produces a bracketed list, with "LAST" appended when includeLastDay is set, for example
		 * [1, 15, "LAST"]; the first flag keeps commas only between items.
		 */
		private String mdaySetExpr()
		{
			String s="[";
			boolean first=true;
			for (int i=0;(daysOfMonth!=null) && i<daysOfMonth.length;i++)
			{
				if (first)
					first=false;
				else
					s+=", ";
				
				s+=daysOfMonth[i];
			}
			
			if (includeLastDay)
			{
				if (first)
					first=false;
				else
					s+=", ";
				
				s+="\"LAST\"";
			}
			
			s+="]";
			
			return(s);
		}
		
		/**
		 * monthsOfYear must be non-null here, since the counting loop reads its length without a
		 * check. All twelve selected gives " of each month"; none gives "???" followed by the
		 * empty word list.
		 */
		private String ofTheMonth()
		{
			int found=0;
			for (int i=0;i<monthsOfYear.length;i++)
			{
				if (monthsOfYear[i])
					found++;
			}
			
			StringBuilder b=new StringBuilder();
			if (found==0)
				b.append("???");
			else if (found==12)
				return(" of each month");
			else
				b.append(" of ");
				
			WordList w=new WordList();
			for (int i=0;(monthsOfYear!=null) && i<12;i++)
			{
				if (monthsOfYear[i])
					w.add(months[i]);
			}
			
			return(b.toString()+w.toString());
		}

		public int getAction()
		{
			return action;
		}

		public void setAction(int action)
		{
			this.action=action;
		}

		public int getDays()
		{
			return days;
		}

		public void setDays(int days)
		{
			this.days=days;
		}

		public int getKind()
		{
			return kind;
		}

		public void setKind(int kind)
		{
			this.kind=kind;
		}

		public boolean[] getDaysOfWeek()
		{
			return daysOfWeek;
		}

		public void setDaysOfWeek(boolean[] daysOfWeek)
		{
			this.daysOfWeek=daysOfWeek;
		}

		public String getCalendar()
		{
			return calendar;
		}

		public void setCalendar(String calendar)
		{
			this.calendar=calendar;
		}

		public int[] getDaysOfMonth()
		{
			return daysOfMonth;
		}

		public void setDaysOfMonth(int[] daysOfMonth)
		{
			this.daysOfMonth=daysOfMonth;
		}

		public boolean isIncludeLastDay()
		{
			return includeLastDay;
		}

		public void setIncludeLastDay(boolean inculdeLastDay)
		{
			this.includeLastDay=inculdeLastDay;
		}

		public boolean[] getMonthsOfYear()
		{
			return monthsOfYear;
		}

		public void setMonthsOfYear(boolean[] monthsOfYear)
		{
			this.monthsOfYear=monthsOfYear;
		}

		public int getWeekOfMonth()
		{
			return weekOfMonth;
		}

		public void setWeekOfMonth(int weekOfMonth)
		{
			this.weekOfMonth=weekOfMonth;
		}

		public int getDayOfMonth()
		{
			return dayOfMonth;
		}

		public void setDayOfMonth(int dayOfMonth)
		{
			this.dayOfMonth=dayOfMonth;
		}
		
		/**
		 * Starts as add; days is the number of qualifying days to move for the filtering kinds.
		 */
		private int action=ACTION_ADD;
		private int days;
		private int mins=0;
		private int kind;
		/**
		 * Indexed 0 = Sunday to 6 = Saturday, matching Calendar.DAY_OF_WEEK minus 1.
		 */
		private boolean[] daysOfWeek;
		/**
		 * Name passed to CalendarProvider; dates it returns are excluded from business days.
		 */
		private String calendar;
		/**
		 * Day numbers compared with Calendar.DAY_OF_MONTH; a number a month lacks, such as 31 in
		 * April, simply never matches there.
		 */
		private int[] daysOfMonth;
		private boolean includeLastDay;
		/**
		 * Indexed 0 = January, matching Calendar.MONTH.
		 */
		private boolean[] monthsOfYear;
		// second saturday of the month...etc.
		private int weekOfMonth;
		/**
		 * Despite its name, this holds a weekday index (0 = Sunday), compared with DAY_OF_WEEK
		 * minus 1 in dayInSet and used to index dys.
		 */
		private int dayOfMonth;

		/**
		 * super.clone already copies every field, so the clone shares the array fields with the
		 * original; changing an element changes both.
		 */
		public Object clone()
			throws CloneNotSupportedException
		{
			Transaction obj=(Transaction) super.clone();
			obj.action=action;
			obj.days=days;
			obj.kind=kind;
			obj.daysOfWeek=daysOfWeek;
			obj.calendar=calendar;
			obj.daysOfMonth=daysOfMonth;
			obj.includeLastDay=includeLastDay;
			obj.weekOfMonth=weekOfMonth;
			obj.dayOfMonth=dayOfMonth;
			obj.mins=mins;
			
			return(obj);
		}

		/**
		 * Combines the same eleven fields that equals compares, so equal transactions hash alike.
		 */
		public int hashCode()
		{
			int hash=3;
			hash=67*hash+action;
			hash=67*hash+days;
			hash=67*hash+kind;
			hash=67*hash+Arrays.hashCode(daysOfWeek);
			hash=67*hash+Objects.hashCode(calendar);
			hash=67*hash+Arrays.hashCode(daysOfMonth);
			hash=67*hash+(includeLastDay ? 1 : 0);
			hash=67*hash+Arrays.hashCode(monthsOfYear);
			hash=67*hash+weekOfMonth;
			hash=67*hash+dayOfMonth;
			hash=67*hash+mins;
			return (hash);
		}

		public boolean equals(Object obj)
		{
			if (obj==null)
				return (false);
			
			if (getClass()!=obj.getClass())
				return (false);
			
			final Transaction other=(Transaction) obj;
			if (this.action!=other.action)
				return (false);
			
			if (this.days!=other.days)
				return (false);
			
			if (this.kind!=other.kind)
				return (false);
			
			if (!Arrays.equals(this.daysOfWeek,other.daysOfWeek))
				return (false);
			
			if (!Objects.equals(this.calendar,other.calendar))
				return (false);
			
			if (!Arrays.equals(this.daysOfMonth,other.daysOfMonth))
				return (false);
			
			if (this.includeLastDay!=other.includeLastDay)
				return (false);
			
			if (!Arrays.equals(this.monthsOfYear,other.monthsOfYear))
				return (false);
			
			if (this.weekOfMonth!=other.weekOfMonth)
				return (false);
			
			if (this.dayOfMonth!=other.dayOfMonth)
				return (false);
			
			if (this.mins!=other.mins)
				return (false);
			
			return (true);
		}
		
		/**
		 * Returns 0 when c's day qualifies for this kind, otherwise the day count compute should
		 * move next (always 1 in this code). Through monthCheck it may also reposition c before
		 * returning 1. Kinds without a filter always return 0.
		 */
		private int dayInSet(Calendar c,CalendarProvider cp)
			throws DirectoryException
		{
			if (kind==K_BUSINESS_DAYS)
			{
				// DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday, so daysOfWeek[i] is tested
				// against dow i+1.
				int dow=c.get(Calendar.DAY_OF_WEEK);
				boolean found=false;
				
				if (daysOfWeek[0] && dow==1)
					found=true;
				
				if (daysOfWeek[1] && dow==2)
					found=true;
					
				if (daysOfWeek[2] && dow==3)
					found=true;
					
				if (daysOfWeek[3] && dow==4)
					found=true;
					
				if (daysOfWeek[4] && dow==5)
					found=true;
					
				if (daysOfWeek[5] && dow==6)
					found=true;
					
				if (daysOfWeek[6] && dow==7)
					found=true;
				
				if (!found)
					return(1);

				if (calendar!=null)
				{
					// Calendar.MONTH is zero-based, hence the +1 when building the day/month/year
					// value that is looked up in the provider's list.
					CalendarDate cd=new CalendarDate(c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.MONTH)+1,c.get(Calendar.YEAR));
					
					List<CalendarDate> l=cp.getDates(calendar,c.getTime(),10);
					// A calendar name the provider cannot resolve stops the computation with
					// NotFoundException instead of treating the day as open.
					if (l==null)
						throw(new NotFoundException("calendar",new Attribute[] {new Attribute(calendar)}));
					
					if (l.contains(cd))
						return(1);
				}
			}
			else if (kind==K_MONTH_DAYS)
			{
				// A day qualifies if its month is selected and it is either a listed day or, with
				// includeLastDay, the month's actual last day; for example, in February 2024 the
				// maximum is 29, so the 29th qualifies.
				int dom=c.get(Calendar.DAY_OF_MONTH);
				int mc=monthCheck(c);
				if (mc!=0)
					return(mc);
				
				boolean last=false;
				if (includeLastDay)
				{
					int lst=c.getActualMaximum(Calendar.DAY_OF_MONTH);
					last=dom==lst;
				}
					
				boolean fnd=false;
				for (int i=0;!fnd && i<daysOfMonth.length;i++)
				{
					if (daysOfMonth[i]==dom)
						fnd=true;
				}
				
				if (last||fnd)
				{
					return(0);
				}
				
				return(1);
			}
			else if (kind==K_WEEKS_OF_MONTH)
			{	
				int dow=c.get(Calendar.DAY_OF_WEEK);
				// DAY_OF_WEEK_IN_MONTH is 1 for days 1–7, 2 for days 8–14, and so on, so it serves
				// as the "Nth weekday" ordinal.
				int wom=c.get(Calendar.DAY_OF_WEEK_IN_MONTH);
				int mc=monthCheck(c);
				if (mc!=0)
					return(mc);
				
				// weekOfMonth is also an index into wks, so 5 stands for "Last": the weekday's last
				// occurrence, with no same weekday 7 days later in the month.
				int v=getWeekOfMonth()+1;
				// For example, in a 31-day month the 25th has wom 4 and (31-25)/7 = 0, so v is 4
				// and it matches as the last such weekday; the 24th gives v 5 against wom 4 and
				// fails.
				if (getWeekOfMonth()==5)
					v=wom+(c.getActualMaximum(Calendar.DAY_OF_MONTH)-c.get(Calendar.DAY_OF_MONTH))/7;
				
				if (wom!=v)
					return(1);
				
				if (dow-1!=getDayOfMonth())
					return(1);
			}
			
			return(0);
		}
		
		// Moves the calendar to the last day of its month when that month is not selected, or to
		// the first day when stepping backward
		private int monthCheck(Calendar c)
		{
			int month=c.get(Calendar.MONTH);
			// The month is always 0 to 11 from Calendar, and monthsOfYear must have twelve
			// entries. Going forward, day 1 plus one month minus one day is the month's last day,
			// so the caller's next +1 step lands on the 1st of the following month. For example,
			// an unselected March 10 becomes March 31 and then April 1.
			if (!(month>=0 && month<12) || !getMonthsOfYear()[month])
			{
				c.set(Calendar.DAY_OF_MONTH,1);
				if (action!=ACTION_SUBTRACT && action!=ACTION_ROUND_DOWN)
				{
					c.add(Calendar.MONTH,1);
					c.add(Calendar.DAY_OF_MONTH,-1);
				}
				
				return(1);
			}
			
			return(0);
		}
		
		/**
		 * Mutates c and returns its time, or null for an unknown kind or when a filtering search
		 * makes 101 moves without reaching a qualifying day. Callers pass their own Calendar,
		 * which fixes the time zone used.
		 */
		public Date compute(Date input,Calendar c,CalendarProvider cp)
			throws DirectoryException
		{
			switch (kind)
			{
				case K_CALENDAR_DAYS:
				{
					c.setTime(input);
					// Calendar-day steps ignore the filters and rounding actions; only subtract
					// flips the sign.
					int v=days;
					if (action==ACTION_SUBTRACT)
						v*=(-1);
					
					c.add(Calendar.DAY_OF_MONTH,v);
					
					return(c.getTime());
				}
				case K_BUSINESS_DAYS:
				case K_MONTH_DAYS:
				case K_WEEKS_OF_MONTH:
				{
					c.setTime(input);
					int max=0;
					int adv=1;

					// Each of the days iterations moves at least one day and keeps going until
					// dayInSet returns 0. For example, adding one weekday from Friday goes to
					// Saturday, then Sunday, then Monday. days of 0 or less skips this loop.
					if (action==ACTION_ADD || action==ACTION_SUBTRACT)
					{
						int n=days;
						for (int i=0;i<n;i++)
						{	
							max=0;
							adv=1;
							
							do
							{
								if (max++>100)
									return(null);
								
								int v=adv;
								if (action==ACTION_SUBTRACT)
									v*=(-1);
					
								c.add(Calendar.DAY_OF_MONTH,v);
								if ((adv=dayInSet(c,cp))==0)
								{
									break;
								}
							}
							while (true);
						}
					}
					
					// Aligns the result onto a qualifying day, moving backward for subtract and
					// round down and forward otherwise. For rounding actions this is the only
					// movement, so an input that already qualifies comes back unchanged, time of
					// day included.
					max=0;
					while ((adv=dayInSet(c,cp))!=0)
					{
						if (max++>100)
							return(null);
						
						int v=adv;
						
						if (action==ACTION_SUBTRACT || action==ACTION_ROUND_DOWN)
						{
							v*=(-1);
						}
						
						c.add(Calendar.DAY_OF_MONTH,v);
					}
					
					return(c.getTime());
				}
				case K_MINS_ADJUST:
				{
					c.setTime(input);
					c.set(Calendar.HOUR_OF_DAY,0);
					c.set(Calendar.MINUTE,0);
		            c.set(Calendar.SECOND,0);
		            c.set(Calendar.MILLISECOND,0);
		            // Midnight of the input's day in c's zone; the rounding below measures whole
		            // minutes from it, dropping seconds and milliseconds.
		            long timeAtMidnight=c.getTimeInMillis();

					c.setTime(input);

					switch (action)
					{
						case ACTION_ADD:
						{
							c.add(Calendar.MINUTE,mins);
							break;
						}
						case ACTION_SUBTRACT:
						{
							c.add(Calendar.MINUTE,-mins);
							break;
						}
						case ACTION_ROUND_UP:
						{
							long diff=(c.getTimeInMillis()-timeAtMidnight)/1000/60;
							// Ceiling to a multiple of mins, for example mins 15 at 09:07:30 gives
							// 547, then (547+14)/15*15 = 555, which is 09:15:00. mins must be
							// nonzero for both rounding actions, because long division by zero
							// throws ArithmeticException.
							diff=((diff+mins-1)/(mins))*(mins);
							
							c.set(Calendar.HOUR_OF_DAY,0);
							c.set(Calendar.MINUTE,0);
				            c.set(Calendar.SECOND,0);
				            c.set(Calendar.MILLISECOND,0);
				            
				            c.add(Calendar.MINUTE,(int) diff);
				            
							break;
						}
						case ACTION_ROUND_DOWN:
						{
							long diff=(c.getTimeInMillis()-timeAtMidnight)/1000/60;
							// Floor to a multiple of mins, so the same 09:07:30 with 15 gives 540,
							// which is 09:00:00.
							diff=(diff/(mins))*(mins);
							
							c.set(Calendar.HOUR_OF_DAY,0);
							c.set(Calendar.MINUTE,0);
				            c.set(Calendar.SECOND,0);
				            c.set(Calendar.MILLISECOND,0);
				            
				            c.add(Calendar.MINUTE,(int) diff);
				            
							break;
						}
					}
					
					return(c.getTime());
				}
				default:
				{
					return(null);
				}
			}
		}

		/**
		 * A holiday calendar is the only thing a step refers to, so it is reported only when set.
		 */
		public void queryDependencies(DependencyQueryEngine e)
		{
			if (calendar!=null)
				e.testMatch(DependencyQuery2.OBJ_CALENDAR,calendar);
		}

		public int getMins()
		{
			return(mins);
		}

		public void setMins(int mins)
		{
			this.mins=mins;
		}
		
		@Override
		public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
			throws NoJSONMappingException
		{
			// Keys here must stay in step with the names read back in decodeJSON.
			return(b.startObject()
					.append("action",action)
					.append("days",days)
					.append("mins",mins)
					.append("kind",kind)
					.append("daysOfWeek",daysOfWeek)
					.append("calendar",calendar)
					.append("daysOfMonth",daysOfMonth)
					.append("includeLastDay",includeLastDay)
					.append("monthsOfYear",monthsOfYear)
					.append("weekOfMonth",weekOfMonth)
					.append("dayOfMonth",dayOfMonth)
					.endObject());
		}
		
		@Override
		public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
			throws JSONException
		{
			// Overwrites every field from the reader, replacing arrays rather than filling the
			// existing ones.
			action=jb.readInt("action");
			days=jb.readInt("days");
			mins=jb.readInt("mins");
			kind=jb.readInt("kind");
			daysOfWeek=jb.readBooleanArray("daysOfWeek");
			calendar=jb.readString("calendar");
			daysOfMonth=jb.readIntegerArray("daysOfMonth");
			includeLastDay=jb.readBoolean("includeLastDay");
			monthsOfYear=jb.readBooleanArray("monthsOfYear");
			weekOfMonth=jb.readInt("weekOfMonth");
			dayOfMonth=jb.readInt("dayOfMonth");
			
			return(jb);
		}

		private static final long serialVersionUID=-3973280517445085375L;
	}
	
	public String getStart()
	{
		return start;
	}

	public void setStart(String start)
	{
		this.start=start;
	}

	/**
	 * Known start keywords are matched ignoring case and written in upper case; any other start is
	 * copied verbatim. Each step is then appended after a dot, for example "today" with one add of
	 * 2 calendar days gives TODAY.addDays(2).
	 */
	public String asExpression()
	{
		StringBuilder b=new StringBuilder();
		
		if (start.equalsIgnoreCase("today"))
		{
			b.append("TODAY");
		}
		else if (start.equalsIgnoreCase("tomorrow"))
		{
			b.append("TOMORROW");
		}
		else if (start.equalsIgnoreCase("yesterday"))
		{
			b.append("YESTERDAY");
		}
		else if (start.equalsIgnoreCase("now"))
		{
			b.append("NOW");
		}
		else
		{
			b.append(start);
		}

		for (Transaction t : transactions)
		{
			b.append(".");
			b.append(t.asExpression());
		}
		
		return(b.toString());
	}

	/**
	 * Yields, for example, "Start with today then add 2 days"; steps are joined by "; ".
	 * Lower-casing each step also lower-cases calendar and month names.
	 */
	@Override
	public String toString()
	{
		StringBuilder b=new StringBuilder();
		
		if (transactions.size()>0)
			b.append("Start with ");
		
		b.append(start);
		
		if (transactions.size()>0)
			b.append(" then ");
		
		boolean first=true;
		for (Transaction t : transactions)
		{
			if (first)
				first=false;
			else
				b.append("; ");
			b.append(t.toString().toLowerCase());
		}
		
		return(b.toString());
	}

	public ArrayList<Transaction> getTransactions()
	{
		return transactions;
	}

	public void setTransactions(ArrayList<Transaction> transactions)
	{
		this.transactions=transactions;
	}
	
	/**
	 * Builds a new list of cloned steps so the copy's list can be edited independently, though
	 * each cloned step still shares its arrays.
	 */
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		DateVarItem obj=(DateVarItem) super.clone();
		obj.start=start;
		obj.transactions=new ArrayList<Transaction>();
		
		for (Transaction t2 : transactions)
			obj.transactions.add((Transaction) t2.clone());

		return(obj);
	}

	public boolean equals(Object obj)
	{
		if (this==obj)
			return (true);
		
		if (obj==null)
			return (false);
		
		if (getClass()!=obj.getClass())
			return (false);
		
		// Besides start and the steps, equality also requires the inherited state to match.
		if (!super.equals(obj))
			return (false);
		
		final DateVarItem other=(DateVarItem) obj;
		if (!Objects.equals(this.start,other.start))
			return (false);
		
		if (!this.transactions.equals(other.transactions))
			return (false);
		
		return (true);
	}

	/**
	 * Hashes only transactions; objects that are equal have equal lists, so this stays consistent
	 * with equals.
	 */
	public int hashCode()
	{
		int hash=7;
		hash=23*hash+Objects.hashCode(this.transactions);
		return (hash);
	}

	@Override
	public void queryDependencies(DependencyQueryEngine e)
	{
		// Reports inherited dependencies first, then each step's calendar reference.
		super.queryDependencies(e);
		for (Transaction t : transactions)
			t.queryDependencies(e);
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
			throws NoJSONMappingException
	{
		return(b.startObject()
				.append("start",start)
				.append("transactions",transactions)
				.endObject());
	}
	
	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
			throws JSONException
	{
		start=jb.readString("start");
		// Replaces the whole list with the decoded one rather than appending to it.
		transactions=jb.readArrayList(Transaction.class,"transactions");

		return(jb);
	}
	
	private String start;
	private ArrayList<Transaction> transactions=new ArrayList<DateVarItem.Transaction>();
	/**
	 * wdays names daysOfWeek entries in wdaySet, while dys, with the same content, is indexed by
	 * dayOfMonth; months is indexed like Calendar.MONTH.
	 */
	private static String[] wdays=new String[] {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	private static String[] months=new String[] {"January","February","March","April","May","June","July","August","September","October","November","December"};
	/**
	 * Indexed by weekOfMonth; index 5, "Last", is treated specially in dayInSet.
	 */
	private static String[] wks=new String[] {"First","Second","Third","Fourth","Fifth","Last"};
	private static String[] dys=new String[] {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
	private static final long serialVersionUID=-2987818589677891264L;
}
