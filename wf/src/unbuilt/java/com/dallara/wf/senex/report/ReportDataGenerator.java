/*
 * Builds one ReportData row per account for the session's last process time and inserts and
 * commits it. The row is built from GeneralLedger sums over date windows that Senex.getReportDates
 * supplies. generatePostEODData first deletes rows at or after that time. It then takes day, month
 * and year begin balances either from inception or by rolling forward the row stored at
 * beforeLastProcessTime. Next it reads grouped ledger rows and routes them to the configured
 * columns through isMatch and isTimestampMatch, and rolls the column sums into category sums.
 * Month and year figures restart on the first of the month or year in UTC. All of this runs
 * through a single shared instance.
 */
package com.dallara.wf.senex.report;

import com.senex.tableObj.ReportData;
import com.senex.tableObj.ReportDataFactory;
import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.TypeException;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.Session;
import com.dallara.wf.senex.report.model.Column;
import com.dallara.wf.senex.report.model.ReportModel;
import com.dallara.wf.var.api.Senex;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ReportDataGenerator {
	/**
	 * Created on the first getInstance call and then reused, so the DataModel and ReportModel from
	 * that first call serve every later caller.
	 */
	private static ReportDataGenerator instance = null;


	Senex senex;
	DataModel dm;
	ReportModel config;
	
	/**
	 * Once the instance exists, the arguments are ignored; a caller passing a different config
	 * still gets the first one.
	 */
	public static ReportDataGenerator getInstance(DataModel dm, ReportModel config) {
		if(instance == null) {
			instance=new ReportDataGenerator(dm, config);
		}
		
		return instance;
	}
	
	private ReportDataGenerator(DataModel dm, ReportModel config) {
		this.dm=dm;
		this.config=config;
		// Built over the same DataModel; used only to fetch the named report dates.
		senex=new Senex(dm);
	}
	
	/**
	 * Reads one named entry from the map returned by getReportDates and casts its object to Date,
	 * so a value of another type raises ClassCastException, which generatePostEODData wraps in its
	 * catch.
	 */
	Timestamp getDate(CAnyMap dates, String key) throws TypeException {
		Any attr=dates.getAttribute(key);
		Object obj=attr.getObject();
		Timestamp ts=new Timestamp(((Date)(obj)).getTime());
		return ts;
	}
	

	/**
	 * Evaluated in UTC, so the result depends only on the UTC day of the last process time, not on
	 * the server's zone.
	 */
	boolean isBeginMonth(Session ssn) {
		Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(ssn.getLastProcessTime());
		return cal.get(Calendar.DAY_OF_MONTH)==1;
	}
	
	/**
	 * Calendar.MONTH is zero-based, so 0 means January; true only for the first of January in UTC.
	 */
	boolean isBeginYear(Session ssn) {
		Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(ssn.getLastProcessTime());
		return cal.get(Calendar.DAY_OF_MONTH)==1 && cal.get(Calendar.MONTH)==0;
	}

	// Rebuilds the report row for the account at the last process time, either
	// from inception (no prior row) or as deltas on the prior row.
	public void generatePostEODData(Session ssn, int accountID) throws WorkflowException {
		PreparedStatement ps=null;
		ResultSet rs=null;
		// Fixed to true, so every ledger row, column match and value is written to the task log.
		boolean debug=true;
		try {
			Date lpt=ssn.getLastProcessTime();
			String sk;
			// sk holds the formatted last process time taken at the start; the ZZZ, ZZX and ZZA
			// logs below compare it against later reads and only report a difference, they change
			// nothing.
			dm.getLog().info("XXX generatePostEODData: "+ (sk=dm.format(lpt))+ ", " + accountID);
			ReportData rd=ReportDataFactory.instance().create();
			Date beforeLastProcessTime = ssn.getBeforeLastProcessTime();
			// Looks up the row for the previous processing time; a null result sends the method
			// down the inception path, a row sends it down the delta path.
			ReportData existing=(ReportData) ReportDataFactory.instance().loadFromKeys(
					ssn.getTransaction(),
					new Object[]{accountID, new Timestamp(beforeLastProcessTime.getTime())});
			
			String ek=dm.format(ssn.getLastProcessTime());
			// The formatted time has its space replaced by 'T' before being passed on; the
			// returned map must hold beginYesterday, beginDay, endDay, beginMonth and beginYear.
			CAnyMap dates=senex.getReportDates(null, ek.replace(' ', 'T'), ssn.getEntityID());

			if(ssn.getLastProcessTime().getTime()!=lpt.getTime()){
				dm.getLog().info("ZZZ DIFFERENT");
			}
			if(!sk.equals(ek)){
				dm.getLog().info("ZZX DIFFERENT");
			}

			
			// ALWAYS remove existing rows to work new ones in
			ps=ssn.getTransaction().getConnection().prepareStatement("DELETE FROM ReportData WHERE TradeAcctNumID = ? AND ReportDate >= ?");
			// The delete covers the last process time and everything after it, so rerunning a day
			// replaces its row instead of adding a second one. The delete is committed together
			// with the new row, after the insert.
			ps.setInt(1, accountID);
			ps.setTimestamp(2, new Timestamp(ssn.getLastProcessTime().getTime()));
			ps.execute();
			ps.close();
			
			// dayBB ends up as today's begin balance from either branch; dayEBChange first holds
			// yesterday's change on the delta path and is then reset and reused for today's
			// change.
			BigDecimal dayBB=DataModel.zero;
			BigDecimal dayEBChange=DataModel.zero;
			
			ssn.taskLog().println("\nComputing dates...");
			// beginYesterday to beginDay is yesterday's window and beginDay to endDay is today's;
			// both are half-open in the balance queries.
			Timestamp by=getDate(dates, "beginYesterday");
			Timestamp bd=getDate(dates, "beginDay");
			Timestamp ed=getDate(dates, "endDay");

			if(bd.getTime()!=lpt.getTime()){
				dm.getLog().info("ZZA DIFFERENT");
			}

			
			ssn.taskLog().println("beginYesterday = "+dm.format(by));
			ssn.taskLog().println("beginDay = "+dm.format(bd));
			ssn.taskLog().println("endDay = "+dm.format(ed));

			// Filled only on the inception path, where they hold the ledger movement since the
			// start of month or year up to beginDay.
			BigDecimal monthInit=DataModel.zero;
			BigDecimal yearInit=DataModel.zero;

			if(existing==null) {
				ssn.taskLog().println("No prior entry. Computing from inception");
				// Compute opening balances
				ps=ssn.getTransaction().getConnection().prepareStatement(
						"SELECT SUM(GeneralLedger.BaseAmount) FROM GeneralLedger, GLAcctMaster WHERE "+
						"GeneralLedger.TradeAcctNumID = ? AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID "+
						"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) "+
						"AND GeneralLedger.EffectDate < ?");
				// Sums every movement on GL account types 2 and 3 strictly before beginDay, giving
				// the opening balance without relying on any earlier report row.
				ps.setInt(1, accountID);
				ps.setTimestamp(2, bd);
				rs=ps.executeQuery();
				if(rs.next()) {
					rd.setDayBeginBalance(rs.getBigDecimal(1));
				}
				// SUM over no matching rows yields SQL NULL, so an account with no history gets a
				// zero begin balance.
				if(rd.getDayBeginBalance()==null) { 
					rd.setDayBeginBalance(DataModel.zero);
				}
				
				rs.close();
				ps.close();

				ps=ssn.getTransaction().getConnection().prepareStatement(
						"SELECT SUM(GeneralLedger.BaseAmount) FROM GeneralLedger, GLAcctMaster WHERE "+
						"GeneralLedger.TradeAcctNumID = ? AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID "+
						"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) "+
						"AND GeneralLedger.EffectDate < ?");
				ps.setInt(1, accountID);
				// Same sum as the day balance but cut off at beginMonth, giving the balance the
				// month opened with.
				ps.setTimestamp(2, getDate(dates, "beginMonth"));
				rs=ps.executeQuery();
				if(rs.next()) {
					rd.setMonthBeginBalance(rs.getBigDecimal(1));
				}
				if(rd.getMonthBeginBalance()==null) { 
					rd.setMonthBeginBalance(DataModel.zero);
				}
				
				rs.close();
				ps.close();

				// Month-to-date change from beginMonth up to beginDay
				ps=ssn.getTransaction().getConnection().prepareStatement(
						"SELECT SUM(GeneralLedger.BaseAmount) FROM GeneralLedger, GLAcctMaster WHERE "+
						"GeneralLedger.TradeAcctNumID = ? AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID "+
						"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " +
						"AND GeneralLedger.EffectDate >= ?" +
						"AND GeneralLedger.EffectDate < ?");
				ps.setInt(1, accountID);
				ps.setTimestamp(2, getDate(dates, "beginMonth"));
				ps.setTimestamp(3, bd);
				rs=ps.executeQuery();

				if(rs.next()) {
					monthInit = rs.getBigDecimal(1);
				}
				if(monthInit==null) { 
					monthInit=DataModel.zero;
				}
				
				rs.close();
				ps.close();

				ps=ssn.getTransaction().getConnection().prepareStatement(
						"SELECT SUM(GeneralLedger.BaseAmount) FROM GeneralLedger, GLAcctMaster WHERE "+
						"GeneralLedger.TradeAcctNumID = ? AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID "+
						"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) "+
						"AND GeneralLedger.EffectDate < ?");
				ps.setInt(1, accountID);
				// Same sum cut off at beginYear, giving the balance the year opened with.
				ps.setTimestamp(2, getDate(dates, "beginYear"));
				rs=ps.executeQuery();
				if(rs.next()) {
					rd.setYearBeginBalance(rs.getBigDecimal(1));
				}
				if(rd.getYearBeginBalance()==null) { 
					rd.setYearBeginBalance(DataModel.zero);
				}
				
				rs.close();
				ps.close();

				// Same as with month above
				ps=ssn.getTransaction().getConnection().prepareStatement(
						"SELECT SUM(GeneralLedger.BaseAmount) FROM GeneralLedger, GLAcctMaster WHERE "+
						"GeneralLedger.TradeAcctNumID = ? AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID "+
						"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " +
						"AND GeneralLedger.EffectDate >= ?" +
						"AND GeneralLedger.EffectDate < ?");
				ps.setInt(1, accountID);
				ps.setTimestamp(2, getDate(dates, "beginYear"));
				ps.setTimestamp(3, bd);
				rs=ps.executeQuery();

				if(rs.next()) {
					yearInit=rs.getBigDecimal(1);
				}
				if(yearInit==null) { 
					yearInit=DataModel.zero;
				}
				
				rs.close();
				ps.close();

				// Carries the inception day balance into the shared dayBB used for the end balance
				// below.
				dayBB=rd.getDayBeginBalance();

			} else {
				ssn.taskLog().println("Prior entry found. Computing deltas");
				// Calc day beginning balance and delta
				ps=ssn.getTransaction().getConnection().prepareStatement(
						"SELECT SUM(GeneralLedger.BaseAmount) FROM GeneralLedger, GLAcctMaster WHERE "+
						"GeneralLedger.TradeAcctNumID = ? AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID "+
						"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) "+
						"AND GeneralLedger.EffectDate >= ? AND GeneralLedger.EffectDate < ?");
				ps.setInt(1, accountID);
				// Adds yesterday's movements to the stored row's begin balance; e.g. a stored
				// begin balance of 1000 and a yesterday change of 250 give today's begin balance
				// of 1250.
				ps.setTimestamp(2, by);
				ps.setTimestamp(3, bd);
				rs=ps.executeQuery();
				if(rs.next()) {
					dayEBChange=rs.getBigDecimal(1);
				}
				if(dayEBChange==null) {
					dayEBChange=DataModel.zero;
				}
				ps.close();
				rs.close();
				
				ssn.taskLog().println("BB at beginYesterday = " + existing.getDayBeginBalance() + ", Yesterday's change = "+ dayEBChange);

				dayBB=existing.getDayBeginBalance().add(dayEBChange);
				rd.setDayBeginBalance(dayBB);
				ssn.taskLog().println("today's BB = "+ dayBB);

			
				
				// At the start of a month/year the begin balance is the day's begin balance
				if(isBeginMonth(ssn)) {
					ssn.taskLog().println("Copying over month numbers at start of month");
					rd.setMonthBeginBalance(rd.getDayBeginBalance());
				} else {
					// Otherwise the month begin balance is copied unchanged from the stored row.
					rd.setMonthBeginBalance(existing.getMonthBeginBalance());
				}
				
				if(isBeginYear(ssn)) {
					rd.setYearBeginBalance(rd.getDayBeginBalance());
					ssn.taskLog().println("Copying over year numbers at start of month");
				} else {
					// Otherwise the year begin balance is copied unchanged from the stored row.
					rd.setYearBeginBalance(existing.getYearBeginBalance());
				}

				ps.close();
				rs.close();
			}

			// Compute todays delta
			dayEBChange=DataModel.zero;
			// Today's change covers beginDay up to but excluding endDay and feeds the day, month
			// and year end balances.
			ps=ssn.getTransaction().getConnection().prepareStatement(
					"SELECT SUM(GeneralLedger.BaseAmount) FROM GeneralLedger, GLAcctMaster WHERE "+
					"GeneralLedger.TradeAcctNumID = ? AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID "+
					"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) "+
					"AND GeneralLedger.EffectDate >= ? AND GeneralLedger.EffectDate < ?");
			ps.setInt(1, accountID);
			ps.setTimestamp(2, bd);
			ps.setTimestamp(3, ed);
			rs=ps.executeQuery();
			if(rs.next()) {
				dayEBChange=rs.getBigDecimal(1);
			}
			if(dayEBChange==null) {
				dayEBChange=DataModel.zero;
			}
			ps.close();
			rs.close();

			ssn.taskLog().println("today's change = "+ dayEBChange);
			
			// Every column name and each distinct non-null category start at zero, so the later
			// get-then-add calls never meet a missing key.
			HashMap<String,BigDecimal> colSums=new HashMap<String,BigDecimal>();
			HashMap<String,BigDecimal> catSums=new HashMap<String,BigDecimal>();
			
			for(Column c : config.getColumns()) {
				colSums.put(c.getName(), BigDecimal.ZERO);
				if(c.getCategory()!=null && !catSums.containsKey(c.getCategory())) {
					catSums.put(c.getCategory(), BigDecimal.ZERO);
				}
			}
				
			if(debug) {
				ssn.taskLog().println("\nReading ledger");
			}
			// Unlike the balance queries, this read is not limited to account types 2 and 3,
			// includes endDay itself, and starts at beginYesterday so that columns keyed to an
			// earlier moment can still match.
			ps=ssn.getTransaction().getConnection().prepareStatement("SELECT EffectDate, GLAcctNumID, SUM(BaseAmount) FROM " +
					"GeneralLedger WHERE GeneralLedger.TradeAcctNumID = ? AND GeneralLedger.EffectDate >= ? AND " +
					"GeneralLedger.EffectDate <= ? GROUP BY EffectDate, GLAcctNumID ");
			ps.setInt(1, accountID);
			ps.setTimestamp(2, by);
			ps.setTimestamp(3, ed);
			
			rs=ps.executeQuery();

			while(rs.next()) {
				Timestamp t=rs.getTimestamp(1);
				int acct=rs.getInt(2);
				BigDecimal amount=rs.getBigDecimal(3);
				
				if(debug) {
					ssn.taskLog().println("READ ROW: ts = "+ t +", acct = "+acct+", amount = "+amount.toPlainString());
				}
				// Ugly kludge to reverse all assets accounts, so that +dr is dr.
				if(acct>=30000 && acct<50000) {
					amount=amount.multiply(DataModel.negativeOne);
				}
				// One ledger row can match several columns, and each of them receives the full
				// amount.
				for(Column c : config.getColumns()) {
					if(isMatch(ssn, c, t, acct)) {
						if(debug) {
							ssn.taskLog().println("    Matched rule: "+c.getName());
						}
						BigDecimal v=colSums.get(c.getName());
						colSums.put(c.getName(), v.add(amount));
					}
				}
			}
			
			ps.close();
			rs.close();

			if(debug) {
				ssn.taskLog().println("\nCompleted reading ledger");
			}

			for(Column c : config.getColumns()) {
				BigDecimal value=colSums.get(c.getName());
				if(debug) {
					ssn.taskLog().println("   Setting day value: "+c.getName()+" to "+value.toPlainString());
				}
				// Day value is this run's sum; the month value adds the stored Month column unless
				// it is the first of the month, e.g. day 40 and stored 100 give 140, while on the
				// first it is just 40.
				rd.setColumn("Day"+c.getName(),value);
				
				if(isBeginMonth(ssn)) {
					rd.setColumn("Month"+c.getName(), value);
				} else {
					BigDecimal d;
					if(existing==null) {
						d=DataModel.zero;
					} else {
						// A stored row lacking this column yields null, which is then treated as
						// zero.
						d=(BigDecimal)existing.getColumn("Month"+c.getName());
					}
					if(d==null) {
						d=DataModel.zero;
					}
					rd.setColumn("Month"+c.getName(), value.add(d));
				}
						
				if(isBeginYear(ssn)) {
					rd.setColumn("Year"+c.getName(), value);
				} else {
					BigDecimal d;
					if(existing==null) {
						d=DataModel.zero;
					} else {
						d=(BigDecimal)existing.getColumn("Year"+c.getName());
					}
					if(d==null) {
						d=DataModel.zero;
					}
					rd.setColumn("Year"+c.getName(), value.add(d));
				}
				
				// Categories accumulate each member column's day value; their month and year
				// figures are derived below the same way as for columns.
				if(c.getCategory()!=null) {
					BigDecimal x=catSums.get(c.getCategory());
					catSums.put(c.getCategory(),x.add(value));
				}
			}

			BigDecimal v=DataModel.zero;
			// Each category is written with the same Day, Month and Year prefixes, so a category
			// named like a column would overwrite that column's values.
			for(Map.Entry<String, BigDecimal> m : catSums.entrySet()) {
				BigDecimal value=catSums.get(m.getKey());
				if(debug) {
					ssn.taskLog().println("   Setting day category value: "+m.getKey()+" to "+value.toPlainString());
				}
				rd.setColumn("Day"+m.getKey(), value);
				
				if(isBeginMonth(ssn)) {
					rd.setColumn("Month"+m.getKey(), value);
				} else {
					BigDecimal d;
					if(existing==null) {
						d=DataModel.zero;
					} else {
						d=(BigDecimal)existing.getColumn("Month"+m.getKey());
					}
					if(d==null) {
						d=DataModel.zero;
					}
					rd.setColumn("Month"+m.getKey(), value.add(d));
				}
						
				if(isBeginYear(ssn)) {
					rd.setColumn("Year"+m.getKey(), value);
				} else {
					BigDecimal d;
					if(existing==null) {
						d=DataModel.zero;
					} else {
						d=(BigDecimal)existing.getColumn("Year"+m.getKey());
					}
					if(d==null) {
						d=DataModel.zero;
					}
					rd.setColumn("Year"+m.getKey(), value.add(d));
				}
			}

			// Setting end of day
			BigDecimal eb=dayBB.add(dayEBChange);
			if(debug) {
				ssn.taskLog().println("   Setting day end balance: "+eb.toPlainString());
			}
			rd.setDayEndBalance(eb);			
			if(existing!=null) {
				if(isBeginMonth(ssn)) {
					ssn.taskLog().println("Copying over month numbers at start of month");
					rd.setMonthEndBalance(rd.getDayEndBalance());
				} else {
					// Rolls the stored month end forward by today's change; monthInit is added
					// here as well.
					rd.setMonthEndBalance(existing.getMonthEndBalance().add(dayEBChange).add(monthInit));
				}
				
				if(isBeginYear(ssn)) {
					rd.setYearEndBalance(rd.getDayEndBalance());
					ssn.taskLog().println("Copying over year numbers at start of month");
				} else {
					rd.setYearEndBalance(existing.getYearEndBalance().add(dayEBChange).add(yearInit));
				}
			} else {
				// With no stored row, month and year end both equal the day end balance just
				// computed.
				rd.setMonthEndBalance(dayBB.add(dayEBChange));	
				rd.setYearEndBalance(dayBB.add(dayEBChange));
			}
			
			BigDecimal pnlYday=DataModel.zero;
			BigDecimal pnlTday=DataModel.zero;
			BigDecimal pnlBMonth=DataModel.zero;
			BigDecimal pnlBYear=DataModel.zero;
			
			// Each of the four queries reads the summed cumulative reversal at a single processing
			// date; a missing date sums to NULL and becomes zero.
			ps=ssn.getTransaction().getConnection().prepareStatement("SELECT sum(BaseCumulativeReversal) FROM StaticEntityBalance " +
					"WHERE TradeAcctNumID = ? AND ProcDate = ? ");
			ps.setInt(1,accountID);
			ps.setTimestamp(2, getDate(dates, "beginDay"));
			rs=ps.executeQuery();
			while(rs.next()) {
				pnlYday=rs.getBigDecimal(1);
			}
			if(pnlYday==null) { 
				pnlYday=DataModel.zero;
			}
			ps.close();
			rs.close();
			
			ps=ssn.getTransaction().getConnection().prepareStatement("SELECT sum(BaseCumulativeReversal) FROM StaticEntityBalance " +
					"WHERE TradeAcctNumID = ? AND ProcDate = ? ");
			ps.setInt(1,accountID);
			ps.setTimestamp(2, getDate(dates, "endDay"));
			rs=ps.executeQuery();
			while(rs.next()) {
				pnlTday=rs.getBigDecimal(1);
			}
			if(pnlTday==null) { 
				pnlTday=DataModel.zero;
			}
			ps.close();
			rs.close();

			ps=ssn.getTransaction().getConnection().prepareStatement("SELECT sum(BaseCumulativeReversal) FROM StaticEntityBalance " +
					"WHERE TradeAcctNumID = ? AND ProcDate = ? ");
			ps.setInt(1,accountID);
			ps.setTimestamp(2, getDate(dates, "beginMonth"));
			rs=ps.executeQuery();
			while(rs.next()) {
				pnlBMonth=rs.getBigDecimal(1);
			}
			if(pnlBMonth==null) { 
				pnlBMonth=DataModel.zero;
			}
			ps.close();
			rs.close();

			ps=ssn.getTransaction().getConnection().prepareStatement("SELECT sum(BaseCumulativeReversal) FROM StaticEntityBalance " +
					"WHERE TradeAcctNumID = ? AND ProcDate = ? ");
			ps.setInt(1,accountID);
			ps.setTimestamp(2, getDate(dates, "beginYear"));
			rs=ps.executeQuery();
			while(rs.next()) {
				pnlBYear=rs.getBigDecimal(1);
			}
			if(pnlBYear==null) { 
				pnlBYear=DataModel.zero;
			}
			
			ps.close();
			rs.close();
			
			// Reversal deltas are measured from endDay's cumulative figure, e.g. 500 at endDay and
			// 420 at beginDay give a DayPNLRev of 80.
			rd.setColumn("DayPNLRev", pnlTday.subtract(pnlYday));
			rd.setColumn("MonthPNLRev", pnlTday.subtract(pnlBMonth));
			rd.setColumn("YearPNLRev", pnlTday.subtract(pnlBYear));
			
			// The report date equals the delete cutoff above, so a rerun for the same day removes
			// this row before inserting its replacement.
			rd.setReportDate(new Timestamp(ssn.getLastProcessTime().getTime()));
			rd.setEntityID(ssn.getEntityID());
			rd.setTradeAcctNumID(accountID);
			
			// The insert and the earlier delete are committed together in the session transaction.
			ssn.getTransaction().insert(rd);
			ssn.getTransaction().commit();
			
		} catch (Throwable ex) {
			// Any failure, including a missing report date, is logged to both the data model log
			// and the task log, then rethrown wrapped in a WorkflowException.
			dm.getLog().info("Unexpected error processing report data",ex);
			ssn.taskLog().println("Unexpected error processing report data");
			ex.printStackTrace(ssn.taskLog());
			WorkflowException w=new WorkflowException("senexException", 
					new Attribute[] {new Attribute("Unexpected exception processing report data")}, ex);
			throw w;
		} finally {
			// Closes whichever statement and result set were opened last; errors from closing are
			// swallowed so they cannot hide the original exception.
			if(ps!=null)
				try {
					ps.close();
				} catch (SQLException e) {
				}
			
			if(rs!=null)
				try {
					rs.close();
				} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Range is checked before moment, so a column that sets both is judged by its range; "trade"
	 * and "ledger" both mean the half-open span from the last to the current process time.
	 */
	private boolean isTimestampMatch(Session ssn, Column c, Timestamp t) {
		long tm=t.getTime();
		if(c.getRange()!=null && c.getRange().equals("trade")) {
			return tm>=ssn.getLastProcessTime().getTime() &&
					tm<ssn.getCurProcessTime().getTime();
		} else if(c.getRange()!=null && c.getRange().equals("ledger")) {
			return tm>=ssn.getLastProcessTime().getTime() &&
					tm<ssn.getCurProcessTime().getTime();
		} else if(c.getMoment()!=null && c.getMoment().equals("last")) {
			// Moments need an exact millisecond match with the chosen session time, which fits the
			// date-grouped ledger rows.
			return tm==ssn.getLastProcessTime().getTime();
		} else if(c.getMoment()!=null && c.getMoment().equals("curr")) {
			return tm==ssn.getCurProcessTime().getTime();
		} else if(c.getMoment()!=null && c.getMoment().equals("beforeLast")) {
			return tm==ssn.getBeforeLastProcessTime().getTime();
		} else {
			// A column with neither a known range nor a known moment never matches and logs this
			// warning once for each ledger row tested.
			dm.getLog().info("Warning: column = " + c.getName() + " has illegal range/moment config");
			return false;
		}
	}
	
	/**
	 * Only GeneralLedger-sourced columns can match; an account passes if it is listed explicitly
	 * or if its derived type is listed, e.g. account 34567 gives 34567/10000 + 1 = 4.
	 */
	private boolean isMatch(Session ssn, Column c, Timestamp t, int glAcct) {
		if(c.getSource().equals("GeneralLedger") ) {
			if((c.getAccounts()!=null && c.getAccounts().contains(glAcct)) || 
					(c.getAccountTypes()!=null && c.getAccountTypes().contains(glAcct/10000 + 1))) {
				boolean v=isTimestampMatch(ssn, c, t);
				return v;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
