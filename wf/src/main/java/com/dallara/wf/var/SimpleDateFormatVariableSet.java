/*
 * Read-only variable set that answers four date names, NOW, TODAY, TOMORROW and YESTERDAY, with
 * DateTimeBuilder values computed at lookup time. The time zone is resolved once from the parent
 * set's TZ variable, falls back to the JVM default, and is cached in tz for every later lookup.
 * Each method that would add or change variables or subsets throws ReadOnlyVariableSetException,
 * and unset and clear do nothing.
 */
package com.dallara.wf.var;

import com.dallara.situate.datetime.DateTimeBuilder;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

public class SimpleDateFormatVariableSet extends AbstractVariableSet {
	private static final String DEFAULT_DATE = "yyyyMMdd";

	/**
	 * Gives eight date digits, a literal T, then six time digits.
	 */
	private static final String DEFAULT_DATE_TIME = DEFAULT_DATE + "'T'HHmmss";

	private TimeZone tz;

	/**
	 * 
	 * Beginning of today
	 * 
	 */
	static final String TODAY = "TODAY";

	/**
	 * 
	 * Beginning of tomorrow, formatted as yyyyMMdd
	 * 
	 */
	static final String TOMORROW = "TOMORROW";

	/**
	 * 
	 * Beginning of yesterday, formatted as yyyyMMdd
	 * 
	 */
	static final String YESTERDAY = "YESTERDAY";

	/**
	 * 
	 * Current date and time, formatted as yyyyMMdd'T'HHmmss, in the time zone
	 * given by the parent's TZ variable or the default time zone
	 * 
	 */
	static final String NOW = "NOW";

	private final Log log = LogFactory.getLog(getClass());

	/**
	 * Matches only the exact names in VARS; null and empty names are rejected up front.
	 */
	public boolean isDefined(String name) {
		if (name == null || "".equals(name)) {
			return false;
		}

		for (String vn : VARS) {
			if (vn.equals(name)) {
				return true;
			}
		}

		return false;
	}

	public void defineVariable(String name, Object value) throws ReadOnlyVariableSetException {
		throw new ReadOnlyVariableSetException();
	}

	public void setVariable(String name, Object value) throws ReadOnlyVariableSetException, UndefinedVariableException {
		throw new ReadOnlyVariableSetException();
	}

	/**
	 * Sets tz lazily on the first call; getVariable reads tz directly, so it must call this first.
	 */
	public Calendar getCalendar() {
		if (tz == null) {
			AbstractVariableSet vs = getParent();
			try {
				// A missing parent, a TZ value that is null or not a string, or a failing lookup
				// all throw into the catch below and fall back to the default zone.
				String t = (String) vs.getVariable("TZ");
				tz = TimeZone.getTimeZone(t);
				// TimeZone.getTimeZone returns GMT for IDs it does not recognise, so a GMT result
				// for any name other than GMT itself is treated as a failed lookup.
				if (!t.equals("GMT")) {
					TimeZone g = TimeZone.getTimeZone("GMT");
					if (g.equals(tz)) {
						log.debug("woops, it's gmt, must have failed");
						tz = TimeZone.getDefault();
					}
				}
			} catch (Exception ex) {
				log.debug("Unable to lookup timezone", ex);
				tz = TimeZone.getDefault();
			}
		}
		// A new Calendar is built on each call, so callers may shift it with add without affecting
		// later lookups.
		return Calendar.getInstance(tz);
	}

	public Object getVariable(String name) throws UndefinedVariableException {
		if (name == null) {
			throw new UndefinedVariableException();
		}

		if (name.equals(NOW)) {
			Calendar now = getCalendar();
			DateTimeBuilder dtbNow = new DateTimeBuilder(tz);
			dtbNow.setTime(now.getTimeInMillis());
			dtbNow.setPattern(DEFAULT_DATE_TIME);
			return dtbNow;
		} else if (name.equals(TODAY)) {
			// Called only for its side effect of resolving tz before the builder is created.
			getCalendar();
			DateTimeBuilder today = new DateTimeBuilder(tz);
			today.setBOD();
			return today;
		} else if (name.equals(TOMORROW)) {
			Calendar now = getCalendar();
			// Shifting by one calendar day before setBOD gives the start of the next day in tz;
			// for example, a call made late in the evening still yields midnight of the following
			// day.
			now.add(Calendar.DATE, 1);
			DateTimeBuilder tomorrow = new DateTimeBuilder(tz);
			tomorrow.setTime(now.getTimeInMillis());
			tomorrow.setBOD();
			tomorrow.setPattern(DEFAULT_DATE);
			return tomorrow;
		} else if (name.equals(YESTERDAY)) {
			Calendar now = getCalendar();
			now.add(Calendar.DATE, -1);
			DateTimeBuilder yesterday = new DateTimeBuilder(tz);
			yesterday.setTime(now.getTimeInMillis());
			yesterday.setBOD();
			yesterday.setPattern(DEFAULT_DATE);
			return yesterday;
		} else {
			throw new UndefinedVariableException();
		}
	}

	/**
	 * Nothing to remove, since the values are computed on each lookup.
	 */
	public void unsetVariable(String name) {
	}

	public AbstractVariableSet getSubSet(String name) throws UndefinedVariableException {
		throw new UndefinedVariableException();
	}

	public void setSubSet(String name, AbstractVariableSet subset) throws ReadOnlyVariableSetException,
	UndefinedVariableException {
		throw new ReadOnlyVariableSetException();
	}

	public void defineSubSet(String name, AbstractVariableSet subset) throws ReadOnlyVariableSetException {
		throw new ReadOnlyVariableSetException();
	}

	/**
	 * getLocalVariables returns this array itself.
	 */
	static final String[] VARS = { TODAY, TOMORROW, YESTERDAY, NOW };

	public String[] getLocalVariables() {
		return VARS;
	}

	public void clear() {
	}

	public String toString() {
		return "<date objects>";
	}
}
