/*
 * Builds one day's ReportData row and the ReportDataByCurrency rows for a single trading account
 * from the GeneralLedger, StaticOpen, MainTrade, StaticEntityBalance and ReconcileTrade tables.
 * generatePostEODData drives the whole run: it loads the prior row, fetches the day's boundary
 * timestamps through Senex, and deletes rows from the last process time onward. It then gathers
 * the currencies in play into two maps that share the same PerCurrencyData objects. Next it
 * computes balances, column and category sums (through isMatch and isTimestampMatch), PNLRev
 * differences, and open and exchange balances, and finally inserts the rows through the session's
 * transaction.
 */
package com.dallara.wf.senex.report;

import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.ReportData;
import com.senex.tableObj.ReportDataByCurrency;
import com.senex.tableObj.ReportDataByCurrencyFactory;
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

/**
 * Service for handling a complicated aggregation in the ledger data
 * on a daily basis. It relies on the data model factories to CRUD
 * ReportData and ReportDataByCurrency objects. It goes against the 
 * SQL tables ReportData and ReportDataByCurrency.
 * 
 */
public class ReportDataGenerator {
		
	/**
	 * Lazily created shared instance, returned by getInstance.
	 */
	private static ReportDataGenerator instance = null;
	
	/**
	 * Creates the instance on the first call only; later calls return that same instance and
	 * ignore the DataModel and ReportModel they are given, so the first caller's configuration
	 * stays in force.
	 */
	static public ReportDataGenerator getInstance(DataModel dm, ReportModel config) {
		if(instance == null) {
			instance = new ReportDataGenerator(dm, config);
		}
		return instance;
	}

	/**
	 * Called by ReportDataWriter when its loop ends. The generator writes its rows itself and
	 * holds no writer, so there is nothing to release here.
	 */
	public static void notifyWriterClosed() {
	}
	
	/**
	 * Used only to look up the report date boundaries for the last process time.
	 */
	private final Senex senex;
	private final DataModel dm;
	/**
	 * Supplies the column definitions that drive the ledger matching and the Day/Month/Year column
	 * names written to ReportData.
	 */
	private final ReportModel config;
	
	private ReportDataGenerator(DataModel dm, ReportModel config) {
		this.dm = dm;
		this.config = config;
		// The Senex helper is built from the same DataModel, so the date lookups and the SQL work
		// share one data model.
		senex = new Senex(dm);
	}
	 
	 /**
	  * Reads a named boundary such as "beginDay" from the map Senex returns. The attribute must
	  * hold a java.util.Date, otherwise the cast throws; inside generatePostEODData that exception
	  * is wrapped as a WorkflowException.
	  */
	 private Timestamp getDate(CAnyMap dates, String key) throws TypeException {
		 Any attr = dates.getAttribute(key);
		 Object obj = attr.getObject();
		 Timestamp ts = new Timestamp(((Date)obj).getTime());
		 return ts;
	 }
	 
	 /**
	  * The day of month is taken in UTC, so the month-start test does not depend on the JVM's
	  * default time zone; day 1 means the month sums restart.
	  */
	 private boolean isBeginMonth(Session ssn) {
		 Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		 c.setTime(ssn.getLastProcessTime());
		 return c.get(Calendar.DAY_OF_MONTH) == 1;
	 }
	 
	 /**
	  * Calendar months are zero-based, so MONTH == 0 together with day 1 means the first day of
	  * January in UTC, which is when the year sums restart.
	  */
	 private boolean isBeginYear(Session ssn) {
		 Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		 c.setTime(ssn.getLastProcessTime());
		 return c.get(Calendar.DAY_OF_MONTH) == 1 && c.get(Calendar.MONTH) == 0;		 
	 }

	 /**
     * Assuming that the general ledger exists for this process date,
     * ReportData and ReportDataByCurrency entries are generated
     * for the specified account. This method is idempotent. 
     * 
     * All exceptions are transformed into WorkflowExceptions.
     * 
     * @throws WorkflowException  about some problem in finding / creating 
     * report data entries
     */
	public void generatePostEODData(Session ssn, int accountID) throws WorkflowException {
		
		// Declared outside the try so the finally block can close whatever statement and result
		// set are open when an exception is thrown.
		PreparedStatement ps = null;
		ResultSet rs = null;
		// This flag gates the detailed log lines; several summary log lines print whether or not
		// it is set.
		boolean debug = true;
	  
	    try {

	    	ssn.getLastProcessTime();
	    	// The new ReportData row, filled in step by step below and inserted near the end of
	    	// the try block.
	    	ReportData rd = ReportDataFactory.instance().create();   
		    
			//
			// This is a weak point in the current generator design. It uses the
			// report data of the prior day's entry, which is really not storing the
			// "last process time" for the entry but rather the "before last 
			// process time", so we have a special case to test where that is
			// the case. 
	        //
	        
	        Date beforeLastProcessTime = ssn.getBeforeLastProcessTime();
	        // A value of 1000 ms or less is treated as an unset time. The prior-entry key then
	        // becomes the last process time minus one calendar day in UTC, so a last process time
	        // at midnight gives midnight of the day before.
	        if(beforeLastProcessTime.getTime() <= 1000) {
	        	Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	        	c.setTime(ssn.getLastProcessTime());
	        	c.add(Calendar.DAY_OF_MONTH, -1);
	        	beforeLastProcessTime = c.getTime();
	        	ssn.taskLog().println("Rewriting beforeLastProcessTime to be: " + dm.format(beforeLastProcessTime));
	        }
		    // The prior row is looked up by account and the before-last process time. A null
		    // result sends the balance logic down the from-inception path; otherwise balances are
		    // carried forward from this row.
		    ReportData existing = (ReportData) ReportDataFactory.instance().loadFromKeys(ssn.getTransaction(), 
	  			  new Object[] {
	  			    accountID, 
	  			    new Timestamp(beforeLastProcessTime.getTime()), 
	  			  });
			
			//
	        // Look up the report date boundaries for the last process time.
	        //
	        
		    String ek = dm.format(ssn.getLastProcessTime());
	        // The formatted last process time has any space replaced by 'T' before it is used as
	        // the lookup key. The returned map supplies the beginYesterday, beginDay, endDay,
	        // beginMonth and beginYear timestamps used throughout.
	        CAnyMap dates = senex.getReportDates(null, ek.replace(' ', 'T'), ssn.getEntityID());
	        
	        //
			// Delete all data from that date on
			//
	        
	        ps = ssn.getTransaction().getConnection().prepareStatement(
	        	"DELETE FROM ReportData WHERE TradeAcctNumID = ? AND ReportDate >= ?");
	        // Deleting the account's rows from the last process time onward before anything is
	        // inserted lets a rerun for the same day replace the earlier output instead of adding
	        // a duplicate row.
	        ps.setInt(1, accountID);
	        ps.setTimestamp(2, new Timestamp(ssn.getLastProcessTime().getTime()));
	        ps.execute();
	        ps.close();
	   
			ps = ssn.getTransaction().getConnection().prepareStatement(
			"DELETE FROM ReportDataByCurrency WHERE TradeAcctNumID = ? AND ReportDate >= ?");
			// The same cut-off is applied to the per-currency table so the two tables stay
			// consistent for the account.
			ps.setInt(1, accountID);
			ps.setTimestamp(2, new Timestamp(ssn.getLastProcessTime().getTime()));
			ps.execute();
			ps.close();
			
			// dayBB is set below, from the prior entry or from inception.
			BigDecimal dayBB = DataModel.zero;
			// Holds the equity change applied on top of dayBB. The from-inception path sets it to
			// the day's activity. The prior-entry path first uses it for yesterday's change and
			// then resets it to today's.
			BigDecimal dayEBChange = DataModel.zero;
			 
			//
	        // Compute the date ranges
	        //
	        
	        ssn.taskLog().println("\nComputing dates...");
	        // by, bd and ed bound the windows used below: yesterday is [by, bd) and today is [bd,
	        // ed), except for the ledger read, which includes ed.
	        Timestamp by = getDate(dates, "beginYesterday");
	        Timestamp bd = getDate(dates, "beginDay");
	        Timestamp ed = getDate(dates, "endDay");
	        ssn.taskLog().println("    beginYesterday = " + dm.format(by));
	        ssn.taskLog().println("    beginDay = " + dm.format(bd));
	        ssn.taskLog().println("    endDay = " + dm.format(ed));
	        
	        // Sums from the start of the month and the start of the year up to beginDay. Only the
	        // from-inception branch assigns them.
	        BigDecimal monthInit = DataModel.zero;
	        BigDecimal yearInit = DataModel.zero;
	       
	        //
	        // Find all currencies involved on the day: the income currencies
	        // of open trades, the instruments of the other open trades, and
	        // the instruments the exchange reports a balance for.
	        //
	        
	        ssn.taskLog().println("\nFinding all unique currencies on the day...");
	        
	        // instrList is keyed by instrument ID and curList by the CurrencyMaster ID. Both point
	        // at the same PerCurrencyData objects, so a balance set through one map is visible
	        // through the other.
	        HashMap<Integer, PerCurrencyData> instrList = new HashMap<Integer, PerCurrencyData>();
	        HashMap<Integer, PerCurrencyData> curList = new HashMap<Integer, PerCurrencyData>();
	        
	        // Selects instruments from three sources: income currencies of StaticOpen trades whose
	        // InstrTypeCodeID is 12 or 14, instruments of the other StaticOpen trades, and
	        // instruments in ReconcileTrade at the given EODTime whose trade currency maps back to
	        // the same instrument. The first two look at ProcDate equal to either the end or the
	        // beginning of the day.
	        ps = ssn.getTransaction().getConnection().prepareStatement(
	        		  "SELECT DISTINCT \n" +
	        		  "    InstrMaster.ID, " + 
	        		  "InstrMaster.ShortName, " +
	        		  "InstrMaster.TradeCurrCodeID, " +
	        		  "InstrMaster.IncomeCurrCodeID, " + 
	        		  "CurrencyMaster.ID, " +
	        		  "CurrencyMaster.IsCrypto " + 
	        		  "FROM " +
	        		  "    InstrMaster JOIN CurrencyMaster " +
	        		  "    ON CurrencyMaster.InstrID = InstrMaster.ID " + 
	        		  "WHERE " +
	        		  "    (InstrMaster.ID IN (\n" +
	        		  "        SELECT DISTINCT CurrencyMaster.InstrID " +
	        		  "\t FROM " +
	        		  "\t     StaticOpen, MainTrade, InstrMaster, CurrencyMaster" + 
	        		  "         WHERE " +
	        		  "             MainTrade.TradeNum = StaticOpen.TradeNum " +
	        		  "             AND StaticOpen.TradeAcctNumID = ? " +
	        		  "             AND (StaticOpen.ProcDate = ? OR StaticOpen.ProcDate = ?) " +
	        		  "             AND InstrMaster.ID = MainTrade.InstrumentID " +
	        		  "\t      AND CurrencyMaster.ID = InstrMaster.IncomeCurrCodeID " +
	        		  "             AND MainTrade.InstrTypeCodeID IN (12, 14) " +
	        		  "         ) " +
	        		  "    OR InstrMaster.ID IN (" +
	        		  "         SELECT DISTINCT MainTrade.InstrumentID \n" +
	        		  "         FROM " +
	        		  "             StaticOpen, MainTrade " +
	        		  "\tWHERE " +
	        		  "            MainTrade.TradeNum = StaticOpen.TradeNum \n" + 
	        		  "\t     AND StaticOpen.TradeAcctNumID = ? " +
	        		  "            AND (StaticOpen.ProcDate = ? OR StaticOpen.ProcDate = ?) " + 
	        		  "\t     AND MainTrade.InstrTypeCodeID NOT IN (12, 14) " +
	        		  "         ) " +
	        		  "    OR InstrMaster.ID IN (\n" +
	        		  "        SELECT DISTINCT InstrMaster.ID " +
	        		  "\t FROM " +
	        		  "\t     ReconcileTrade, InstrMaster, CurrencyMaster\n" +
	        		  "\t WHERE \n" +
	        		  "            ReconcileTrade.EODTime = ? " +   
	        		  "             AND ReconcileTrade.TradeAcctNumID = ? " + 
	        		  "             AND InstrMaster.ID = ReconcileTrade.InstrID " +            
	        		  "             AND InstrMaster.TradeCurrCodeID = CurrencyMaster.ID " +            
	        		  "             AND CurrencyMaster.InstrID = InstrMaster.ID " +             
	        		  "          ) " +
	        		  "    ) ");
	        
	        // t holds endDay and t2 holds beginDay. They fill the eight placeholders in the order
	        // they appear in the SQL text.
	        Timestamp t = getDate(dates, "endDay");
	        Timestamp t2 = getDate(dates, "beginDay");
	        ps.setInt(1, accountID);
	        ps.setTimestamp(2, t);
	        ps.setTimestamp(3, t2);
	        ps.setInt(4, accountID);
	        ps.setTimestamp(5, t);
	        ps.setTimestamp(6, t2);
	        // The third subquery tests EODTime before TradeAcctNumID, so its timestamp is bound
	        // before the account here, the reverse of the first two subqueries.
	        ps.setTimestamp(7, t);
	        ps.setInt(8, accountID);
	        rs = ps.executeQuery();
	        while(rs.next()) {
	        	// The arguments, in order, are the column list, the instrument ID, the short name,
	        	// the trade and income currency IDs, the CurrencyMaster ID and the IsCrypto flag.
	        	PerCurrencyData d = new PerCurrencyData(
	        		config.getColumns(),
	        		rs.getInt(1),	
	        		rs.getString(2),
	        		rs.getInt(3),
	        		rs.getInt(4),
	        		rs.getInt(5),
	        		rs.getBoolean(6)
	        	);
	        	// If a later row has the same instrument or currency ID, put replaces the earlier
	        	// entry in that map.
	        	instrList.put(d.getInstrID(), d);
	        	curList.put(d.getCurrCodeID(), d);
	        	if(debug) {
	        		ssn.taskLog().println("    Currency: instrID = " + d.getInstrID() + ", currCode = " + d.currCodeID);
	        	}
	        }
	        rs.close();
	        ps.close();
	        
	        //
	        // Now, look for any activity in the prior daily report data.
	        //
	        
	        if(debug) {
	        	ssn.taskLog().println("\nFinding prior day activity...");
	    	}
	        
	        Timestamp t1 = getDate(dates, "beginYesterday");
	        // Loads yesterday's per-currency rows, those dated beginYesterday, for this account.
	        // Tracked instruments receive the row as prior data. Untracked ones may be added,
	        // depending on whether their currency is fiat or crypto.
	        for(ReportDataByCurrency rdc: ReportDataByCurrencyFactory.instance().queryAll(
	        	 ssn.getTransaction(), 
	        	 "ReportDate = '" + dm.format(t1) + "' AND TradeAcctNumID = " + accountID)) {
	        	// The lookup uses the prior row's instrument ID, matching how instrList is keyed.
	        	PerCurrencyData d = instrList.get(rdc.getInstrID());
	        	if(d != null) {
	        		d.setPriorData(rdc);
	        		if(debug) {
	        			ssn.taskLog().println("    Found prior entry for " + rdc.getInstrID());
	        		}
	        	} else {
	        		int cur = rdc.getCurrCodeID();
		        	CurrencyMaster m = dm.getCurrencyLookup().lookup(cur);
		        	// A fiat currency that had any prior row is tracked again even if its balance
		        	// was zero. A crypto currency, handled in the next branch, is only tracked
		        	// when its prior end balance is non-zero.
		        	if(m != null && !m.isIsCrypto()) {
		        		InstrMaster im = dm.getInstrument(m.getInstrID());
		        		// An entry added here gets no prior data, so its begin balance is computed
		        		// from inception further down.
		        		PerCurrencyData d2 = new PerCurrencyData(
		                	config.getColumns(),
			        		im.getID(),	
			        		im.getShortName(),
			        		im.getTradeCurrCodeID(),
			        		im.getIncomeCurrCodeID(),
			        		m.getID(),
			        		false
			        	);
		        		instrList.put(im.getID(), d2);
			        	curList.put(m.getID(), d2);
			        	if(debug) {
			        		ssn.taskLog().println("    adding fiat entry because there was a prior day balance, id = " + rdc.getInstrID());
			        	}
		        	} else if(m != null && m.isIsCrypto() && rdc.getEndBalance().compareTo(DataModel.zero) != 0) {
		        		InstrMaster im = dm.getInstrument(m.getInstrID());
		        		PerCurrencyData d2 = new PerCurrencyData(
		                	config.getColumns(),
			        		im.getID(),	
			        		im.getShortName(),
			        		im.getTradeCurrCodeID(),
			        		im.getIncomeCurrCodeID(),
			        		m.getID(),
			        		true
			        	);
		        		instrList.put(im.getID(), d2);
			        	curList.put(m.getID(), d2);
			        	if(debug) {
			        		ssn.taskLog().println("    adding crypto entry because there was a prior day non-zero balance, id = " + rdc.getInstrID());
			        	}
		        	}
	        	}
	        }
	        
	        if(debug) {
	        	ssn.taskLog().println("\nSearching for FIAT activity on the day");
	        }
	        
	        // Finds every currency with activity on GL account 10500 within [beginDay, endDay) for
	        // this account, so a currency that moved only through the ledger is still reported.
	        ps = ssn.getTransaction().getConnection().prepareStatement(
	        		"SELECT " + 
	        		"    DISTINCT CurrCodeID " +
	        		"FROM " + 
	        		"    GeneralLedger " +
	        		"WHERE " + 
	        		"    EffectDate >= ? " + 
	        		"    AND EffectDate < ? " +
	        		"    AND GeneralLedger.GLAcctNumID = 10500 " +
	        		"    AND TradeAcctNumID = ? ");
	        ps.setTimestamp(1, getDate(dates, "beginDay"));
	        ps.setTimestamp(2, getDate(dates, "endDay"));
	        ps.setInt(3, accountID);
	        rs = ps.executeQuery();
	        
	        while(rs.next()) {
	        	CurrencyMaster m = dm.getCurrencyLookup().lookup(rs.getInt(1));
	        	InstrMaster im = dm.getInstrument(m.getInstrID());
	        	// Instruments already found by the earlier queries keep their existing entry and
	        	// any prior data attached to it.
	        	if(instrList.containsKey(im.getID())) {
	        		continue;
	        	}
	        	
	        	PerCurrencyData d2 = new PerCurrencyData(
		        	config.getColumns(),
		    		im.getID(),	
		    		im.getShortName(),
		    		im.getTradeCurrCodeID(),
		    		im.getIncomeCurrCodeID(),
		    		m.getID(),
		    		false
		    	);
	        	instrList.put(im.getID(), d2);
	        	curList.put(m.getID(), d2);
	        	if(debug) {
	        		ssn.taskLog().println("    found FIAT activity for instrument = " + d2.getShortName());
	        	}
	        }
	        
	        rs.close();
	        ps.close();
	        
	        //
	        // Compute the beginning balances, either from inception when
	        // there is no prior entry, or as deltas on the prior entry.
	        //
	        
	        if(existing == null) {
	        	
	        	// Without a prior row, every balance is rebuilt from the full ledger history of
	        	// accounts whose GLAcctTypeID is 2 or 3.
	        	ssn.taskLog().println("No prior entry. Computing from inception");
	        	
	        	//
	            // Compute all the begin balances, which is the signed sum of 
	            // all activity in all equity accounts prior to the specified 
	            // time.
	            //
	        	
	            ps = ssn.getTransaction().getConnection().prepareStatement(
	            	"SELECT " + 
	            	"SUM(GeneralLedger.BaseAmount) " +
	            	"FROM " +
	            	"GeneralLedger, GLAcctMaster " + 
	            	"WHERE "  +
	            	"GeneralLedger.TradeAcctNumID = ? " +
	            	"AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID " + 
	            	"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " + 
	            	"AND GeneralLedger.EffectDate < ?");
	            ps.setInt(1, accountID);
	            ps.setTimestamp(2, bd);
	            rs = ps.executeQuery();
	            // A SUM over no rows still returns one row but with a null value, so the null
	            // check below maps that case to zero.
	            if(rs.next()) {
	            	rd.setDayBeginBalance(rs.getBigDecimal(1));
	            }
	            if(rd.getDayBeginBalance() == null) {
	            	rd.setDayBeginBalance(DataModel.zero);
	            }
	            // dayBB keeps the begin balance so the day end balance can be computed once both
	            // branches have joined.
	            dayBB = rd.getDayBeginBalance();
		        rs.close();
		        ps.close();
		        
	            //
	            // Compute the end balance change, which is the signed sum of 
	            // all activity in all equity accounts within the day.
	            //
	        	
		        ps = ssn.getTransaction().getConnection().prepareStatement(
	            	"SELECT " + 
	            	"SUM(GeneralLedger.BaseAmount) " +
	            	"FROM " +
	            	"GeneralLedger, GLAcctMaster " + 
	            	"WHERE "  +
	            	"GeneralLedger.TradeAcctNumID = ? " +
	            	"AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID " + 
	            	"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " +
	            	"AND GeneralLedger.EffectDate >= ? " + 
	            	"AND GeneralLedger.EffectDate < ?");
	            // Today's change covers the half-open window [bd, ed), so an entry exactly at
	            // endDay is left out.
	            ps.setInt(1, accountID);
	            ps.setTimestamp(2, bd);
	            ps.setTimestamp(3, ed);
	            rs = ps.executeQuery();
	            if(rs.next()) {
	            	dayEBChange = rs.getBigDecimal(1);
	            }
	            if(dayEBChange == null) {
	            	dayEBChange = DataModel.zero;
	            }
		        ps.close();
		        rs.close();
		        
	            //
	            // Compute the month begin balance, which is the signed sum of 
	            // all activity in all equity accounts prior to the beginning
	            // of the month.
	            //
	        	
	            ps = ssn.getTransaction().getConnection().prepareStatement(
	            	"SELECT " + 
	            	"SUM(GeneralLedger.BaseAmount) " +
	            	"FROM " +
	            	"GeneralLedger, GLAcctMaster " + 
	            	"WHERE "  +
	            	"GeneralLedger.TradeAcctNumID = ? " +
	            	"AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID " + 
	            	"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " + 
	            	"AND GeneralLedger.EffectDate < ?");
	            ps.setInt(1, accountID);
	            // Begin-of-month balance is all matching ledger activity dated before beginMonth.
	            ps.setTimestamp(2, getDate(dates, "beginMonth"));
	            rs = ps.executeQuery();
	            if(rs.next()) {
	            	rd.setMonthBeginBalance(rs.getBigDecimal(1));
	            }
	            if(rd.getMonthBeginBalance() == null) {
	            	rd.setMonthBeginBalance(DataModel.zero);
	            }
		        rs.close();
		        ps.close();

	            //
	            // Compute the change since the beginning of the month, which
	            // is the signed sum of all activity in all equity accounts 
	            // from the beginning of the month up to the beginning of the day.
	            //
	        	
	            ps = ssn.getTransaction().getConnection().prepareStatement(
	            	"SELECT " + 
	            	"SUM(GeneralLedger.BaseAmount) " +
	            	"FROM " +
	            	"GeneralLedger, GLAcctMaster " + 
	            	"WHERE "  +
	            	"GeneralLedger.TradeAcctNumID = ? " +
	            	"AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID " + 
	            	"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " +
	            	"AND GeneralLedger.EffectDate >= ?" + 
	            	"AND GeneralLedger.EffectDate < ?");
	            // monthInit is the activity from beginMonth up to bd, the part of the month before
	            // today.
	            ps.setInt(1, accountID);
	            ps.setTimestamp(2, getDate(dates, "beginMonth"));
	            ps.setTimestamp(3, bd);
	            rs = ps.executeQuery();
	            if(rs.next()) {
	            	monthInit = rs.getBigDecimal(1);
	            }
	            if(monthInit == null) {
	            	monthInit = DataModel.zero;
	            }
		        rs.close();
		        ps.close();
		        
		        //
		        // YEAR
		        //
		        
	            ps = ssn.getTransaction().getConnection().prepareStatement(
            	"SELECT " + 
            	"SUM(GeneralLedger.BaseAmount) " +
            	"FROM " +
            	"GeneralLedger, GLAcctMaster " + 
            	"WHERE "  +
            	"GeneralLedger.TradeAcctNumID = ? " +
            	"AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID " + 
            	"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " + 
            	"AND GeneralLedger.EffectDate < ?");
	            ps.setInt(1, accountID);
	            // Begin-of-year balance is all matching ledger activity dated before beginYear.
	            ps.setTimestamp(2, getDate(dates, "beginYear"));
	            rs = ps.executeQuery();
	            if(rs.next()) {
	            	rd.setYearBeginBalance(rs.getBigDecimal(1));
	            }
	            if(rd.getYearBeginBalance() == null) {
	            	rd.setYearBeginBalance(DataModel.zero);
	            }
		        rs.close();
		        ps.close();
		        
	            ps = ssn.getTransaction().getConnection().prepareStatement(
	            "SELECT " + 
	            "SUM(GeneralLedger.BaseAmount) " +
	            "FROM " +
	            "GeneralLedger, GLAcctMaster " + 
	            "WHERE "  +
	            "GeneralLedger.TradeAcctNumID = ? " +
	            "AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID " + 
	            "AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " + 
	            "AND GeneralLedger.EffectDate >= ?" + 
	            "AND GeneralLedger.EffectDate < ?");
	            ps.setInt(1, accountID);
	            // yearInit is the activity from beginYear up to bd.
	            ps.setTimestamp(2, getDate(dates, "beginYear"));
	            ps.setTimestamp(3, bd);
	            rs = ps.executeQuery();
	            if(rs.next()) {
	            	yearInit = rs.getBigDecimal(1);
	            }
	            if(yearInit == null) {
	            	yearInit = DataModel.zero;
	            }
		        rs.close();
		        ps.close();
		        
	        } else {
	        	
	        	// With a prior row, only the deltas are summed, which avoids rescanning the whole
	        	// ledger.
	        	ssn.taskLog().println("Prior entry found. Computing deltas");
	        	
	            //
	            // Compute balance change between yesterday and today.
	            //
	            
	            ps = ssn.getTransaction().getConnection().prepareStatement(
	            	"SELECT " + 
	            	"SUM(GeneralLedger.BaseAmount) " +
	            	"FROM " +
	            	"GeneralLedger, GLAcctMaster " + 
	            	"WHERE "  +
	            	"GeneralLedger.TradeAcctNumID = ? " +
	            	"AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID " + 
	            	"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " +
	            	"AND GeneralLedger.EffectDate >= ? " + 
	            	"AND GeneralLedger.EffectDate < ?");
	            ps.setInt(1, accountID);
	            // The window [by, bd) is yesterday's activity, which moves the prior row's begin
	            // balance forward to today's begin balance.
	            ps.setTimestamp(2, by);
	            ps.setTimestamp(3, bd);
	            rs = ps.executeQuery();
	            if(rs.next()) {
	            	dayEBChange = rs.getBigDecimal(1);
	            }
	            if(dayEBChange == null) {
	            	dayEBChange = DataModel.zero;
	            }
		        ps.close();
		        rs.close();
		        
		        //
		        // Next, we look at the prior day's change from beginning balance.
		        // 
		        
		        ssn.taskLog().println("BB at beginYesterday = " + existing.getDayBeginBalance() + ", Yesterday's change = " + dayEBChange);
		        
		        // Example: a prior begin balance of 1000 and yesterday's change of 50 give today's
		        // begin balance of 1050.
		        dayBB = existing.getDayBeginBalance().add(dayEBChange);
		        rd.setDayBeginBalance(dayBB);
		        
		        ssn.taskLog().println("today's BB = " + dayBB);
		        
		        //
		        // get today's change onto the current balance.
		        //
		        
		        dayEBChange = DataModel.zero;
		        // Today's change over [bd, ed), added to dayBB later to form the day end balance.
		        ps = ssn.getTransaction().getConnection().prepareStatement(
		            	"SELECT " + 
		            	"SUM(GeneralLedger.BaseAmount) " +
		            	"FROM " +
		            	"GeneralLedger, GLAcctMaster " + 
		            	"WHERE "  +
		            	"GeneralLedger.TradeAcctNumID = ? " +
		            	"AND GeneralLedger.GLAcctNumID = GLAcctMaster.ID " + 
		            	"AND (GLAcctMaster.GLAcctTypeID = 2 OR GLAcctMaster.GLAcctTypeID = 3) " +
		            	"AND GeneralLedger.EffectDate >= ? " + 
		            	"AND GeneralLedger.EffectDate < ?");
		        ps.setInt(1, accountID);
		        ps.setTimestamp(2, bd);
		        ps.setTimestamp(3, ed);
		        rs = ps.executeQuery();
	            if(rs.next()) {
	            	dayEBChange = rs.getBigDecimal(1);
	            }
	            if(dayEBChange == null) {
	            	dayEBChange = DataModel.zero;
	            }
		        ps.close();
		        rs.close();
		        
		        ssn.taskLog().println("today's change = " + dayEBChange);
		        
		        //
		        // Now the month begin balance: reset at the start of the month,
		        // otherwise carried over from the prior entry.
		        //
		        
		        if(isBeginMonth(ssn)) {
		        	ssn.taskLog().println("Copying over month numbers at start of month");
		        	// On the first of the month the month begin balance restarts at today's begin
		        	// balance; on other days it is carried unchanged from the prior row.
		        	rd.setMonthBeginBalance(rd.getDayBeginBalance());
		        } else {
			        rd.setMonthBeginBalance(existing.getMonthBeginBalance());
		        }
		        
		        //
		        // And the year variables. Same as above.
		        //
		        
		        if(isBeginYear(ssn)) {
		        	// Same rule for the year, which restarts on the first of January.
		        	rd.setYearBeginBalance(rd.getDayBeginBalance());
		        	ssn.taskLog().println("Copying over year numbers at start of month");
		        } else {
		        	rd.setYearBeginBalance(existing.getYearBeginBalance());
		        }
		        
		        ps.close();
				rs.close();
				
	        }
	        
	        //
	        // Initialize the column lists
	        //
	        
	        if(debug) {
	        	ssn.taskLog().println("\nContinuing on to new parts");
	        }
	        	
	        // colSums starts every column at zero. catSums gets one zero entry per distinct
	        // non-null category, so columns that share a category add into one total.
	        HashMap<String, BigDecimal> colSums = new HashMap<String, BigDecimal>();
	        HashMap<String, BigDecimal> catSums = new HashMap<String, BigDecimal>();
	        for(Column c: config.getColumns()) {
	        	colSums.put(c.getName(), BigDecimal.ZERO);
	        	if(c.getCategory() != null && !catSums.containsKey(c.getCategory())) {
	        		catSums.put(c.getCategory(), BigDecimal.ZERO);
	        	}
	        }
	
	        //
	        // Sum the ledger activity into the matching columns
	        //
	        
	        if(debug) {
	        	ssn.taskLog().println("\nReading ledger");
	        }
	        
	        // Ledger rows are grouped by effective date, GL account and currency across [by, ed].
	        // Both ends are inclusive, and each column's own range or moment then picks which
	        // dates it counts.
	        ps = ssn.getTransaction().getConnection().prepareStatement(
	      		  "SELECT EffectDate, GLAcctNumID, CurrCodeID, SUM(BaseAmount) " +
	      		  "FROM GeneralLedger " +
	      		  "WHERE GeneralLedger.TradeAcctNumID = ? " +   
	      		  "AND GeneralLedger.EffectDate >= ? " + 
	      		  "AND GeneralLedger.EffectDate <= ? " +
	      		  "GROUP BY EffectDate, GLAcctNumID, CurrCodeID " );
	        ps.setInt(1, accountID);
	        ps.setTimestamp(2, by);
	        ps.setTimestamp(3, ed);
	        rs = ps.executeQuery();
	        while(rs.next()) {
	        	
	        	// t is reused for each row's effective date; the endDay value it held earlier is
	        	// no longer needed.
	        	t = rs.getTimestamp(1);
	        	int acct = rs.getInt(2);
	        	int currCodeID = rs.getInt(3);
	        	BigDecimal amount = rs.getBigDecimal(4);
	        	if(debug) {
	        		ssn.taskLog().println("    Row: ts = " + dm.format(t) + ", acct = " + acct
	        			 + ", currCodeID = " + currCodeID 
	        			 + ", amount = " + amount.toPlainString());
	        	}
	        	
	        	//
	        	// Those rules in the 30000 block are all for when we *get the money
	        	// from others.* That is a BIT counter to accounting rules, so we flip the 
				// sign here to make the numbers sensible.
				//
	        	
	          	if(acct >= 30000 && acct < 50000) {
	        		amount = amount.multiply(DataModel.negativeOne);
	        	}
	        	// One ledger row can match several columns, and its amount is added to each column
	        	// it matches.
	        	for(Column c : config.getColumns()) {			
	        		if(isMatch(ssn, c, t, acct)) {
	        			if(debug) {
	        				ssn.taskLog().println("        Matched rule: " + c.getName());
	        			}
	        			BigDecimal v = colSums.get(c.getName());
	    				colSums.put(c.getName(), v.add(amount));	
	        			PerCurrencyData d = curList.get(currCodeID);
	        			if(d != null) {
	        				// The category total receives both the sign-adjusted amount and the
	        				// raw sum as read from the result set; the raw sum is unaffected by
	        				// the flip above.
	        				d.addToCategory(c.getCategory(), amount, rs.getBigDecimal(4));
	        			}
	        		}
	        	}
	        }
	        ps.close();
	        rs.close();
	        	 
	        //
	        // Compute the day value for each column and the month and year
	        // values it implies.
	        //
	
	        if(debug) {
	        	ssn.taskLog().println("\nCompiling M-D-Y values and category sums");
	        }
	        
	        for(Column c : config.getColumns()) {			
			
	        	// The day value for each column is the sum built in the ledger loop, or zero if
	        	// nothing matched.
	        	BigDecimal value = colSums.get(c.getName());
	        	if(debug) {
	        		ssn.taskLog().println("   Setting day value: " + c.getName() + " to " + value.toPlainString());
	        	}
	
	        	// Each configured column writes three fields, "Day", "Month" and "Year" followed
	        	// by its name.
	        	rd.setColumn("Day" + c.getName(), value);
	        	
	        	if(isBeginMonth(ssn)) {
	        		// On the first of the month the month value is only today's value. Otherwise
	        		// today's value is added to the prior row's month value. Example: a prior
	        		// Month value of 300 and today's 25 give 325.
	        		rd.setColumn("Month" + c.getName(), value);
	        	} else {
	        		BigDecimal d;
	        		if(existing == null) {
	        			d = DataModel.zero;
	        		} else {
	        			d = (BigDecimal)(existing.getColumn("Month" +c.getName()));
	        		}
	        		// If there is no prior row, or the prior row lacks this field, the carried
	        		// value counts as zero.
	        		if(d == null) {
	        			d = DataModel.zero;
	        		}
	        		rd.setColumn("Month" + c.getName(), value.add(d));	
	        	}
	        	
	        	if(isBeginYear(ssn)) {
	        		// The year value follows the same rule, restarting on the first of January.
	        		rd.setColumn("Year" + c.getName(), value);
	        	} else {
	        		BigDecimal d;
	        		if(existing == null) {
	        			d = DataModel.zero;
	        		} else {
	        			d = (BigDecimal)(existing.getColumn("Year" +c.getName()));
	        		}
	        		if(d == null) {
	        			d = DataModel.zero;
	        		}
	        		rd.setColumn("Year" + c.getName(), value.add(d));	
	        	}
	        	// The category total adds the column's day value only; month and year category
	        	// values are carried the same way the columns are.
	        	if(c.getCategory() != null) {
		 			BigDecimal x = catSums.get(c.getCategory());
		 			catSums.put(c.getCategory(), x.add(value));
		 		}
	        }
	        
	        //
			// Also, set the values for each category. The category totals
	        // are the sum of all these columns included in that category.
	        //
	
	        BigDecimal v = DataModel.zero;
	        for(Map.Entry<String, BigDecimal> m : catSums.entrySet()) {
	        	// Category values use the same Day/Month/Year naming and carry-over rules as the
	        	// individual columns.
	        	BigDecimal value = catSums.get(m.getKey());
	        	if(debug) {
	        		ssn.taskLog().println("   Setting day category value: " + m.getKey() + " to " + value.toPlainString());
	        	}
	        	rd.setColumn("Day" + m.getKey(), value);
	        	if(isBeginMonth(ssn)) {
	        		rd.setColumn("Month" + m.getKey(), value);
	        	} else {
	        		BigDecimal d;
	        		if(existing == null) {
	        			d = DataModel.zero;
	        		} else {
	        			d = (BigDecimal)(existing.getColumn("Month" +m.getKey()));
	        		}
	        		if(d == null) {
	        			d = DataModel.zero;
	        		}
	        		rd.setColumn("Month" + m.getKey(), value.add(d));	
	        	}
	        	if(isBeginYear(ssn)) {
	        		rd.setColumn("Year" + m.getKey(), value);
	        	} else {
	        		BigDecimal d;
	        		if(existing == null) {
	        			d = DataModel.zero;
	        		} else {
	        			d = (BigDecimal)(existing.getColumn("Year" +m.getKey()));
	        		}
	        		if(d == null) {
	        			d = DataModel.zero;
	        		}
	        		rd.setColumn("Year" + m.getKey(), value.add(d));	
	        	}
	        }
	
	        //
			// Finally, the "summary" category end balances.
			//
	
	        BigDecimal eb = dayBB.add(dayEBChange);
	        if(debug) {
	        	ssn.taskLog().println("   Setting day end balance: " + eb.toPlainString());
	        }
	        rd.setDayEndBalance(eb);
	        
	        ssn.taskLog().println("Yes, this really is this code");
	        
	        if(existing != null) {
	        	
	        	//
	        	// For the month balance, we do the same thing as for the
	        	// day balance. This implicitly says that the month sum is 
	        	// simply the sum of the daily sums.
	        	//
	        	// The only caveat is the reset of the month sums to the 
	        	// current value of the balance at the start of the month. 
	        	//
	        	        	
	        	if(isBeginMonth(ssn)) {
	        		ssn.taskLog().println("Copying over month numbers at start of month");
		        	rd.setMonthEndBalance(rd.getDayEndBalance());
		        } else {
		        	// Outside a month start, the month end balance is the prior month end balance
		        	// plus today's change and monthInit. Example: 5000 + 20 + 0 = 5020.
		        	rd.setMonthEndBalance(existing.getMonthEndBalance().add(dayEBChange).add(monthInit));
		        }
	        	
	        	// Same for year balance 
	        	
	        	if(isBeginYear(ssn)) {
	        		rd.setYearEndBalance(rd.getDayEndBalance());
	        		ssn.taskLog().println("Copying over year numbers at start of month");
	        	} else {
	        		// Outside a year start, the year end balance is the prior year end balance
	        		// plus today's change and yearInit.
	        		rd.setYearEndBalance(existing.getYearEndBalance().add(dayEBChange).add(yearInit));
	        	}
	        } else {
	        	// Without a prior row, the month and year end balances both equal the day end
	        	// balance computed from inception.
	        	rd.setMonthEndBalance(dayBB.add(dayEBChange));
	    		rd.setYearEndBalance(dayBB.add(dayEBChange));
	        }
	        
	        //
	        // Now, the PNLRev numbers, which is an aggregation of the entities
	        // PNLRev account.
	        //
	        
	        if(debug) {
	        	ssn.taskLog().println("\nReading StaticEntityBalance data");
	        }
	        	
	        BigDecimal pnlYday = DataModel.zero;
	        BigDecimal pnlTday = DataModel.zero;
	        BigDecimal pnlBMonth = DataModel.zero;
	        BigDecimal pnlBYear = DataModel.zero;
	        
	        //
	        // GET: beginning day.
	        //
	        
	        ps = ssn.getTransaction().getConnection().prepareStatement(
		      	"SELECT sum(BaseCumulativeReversal) FROM StaticEntityBalance WHERE TradeAcctNumID = ? " +
		      	"AND ProcDate = ? ");
	        // A SUM without GROUP BY yields one row, so the loop keeps that single value. A null
	        // sum, when no row matches, becomes zero below.
	        ps.setInt(1, accountID);
	        ps.setTimestamp(2,  getDate(dates, "beginDay"));
	        rs = ps.executeQuery();
	        while(rs.next()) {
	        	pnlYday = rs.getBigDecimal(1);
	        }
	        if(pnlYday == null) {
	        	pnlYday = DataModel.zero;
	        }
	        ps.close();
	        rs.close();
	        
	        //
	        // GET: end day.
	        //
	        
	        ps = ssn.getTransaction().getConnection().prepareStatement(
		      	"SELECT sum(BaseCumulativeReversal) FROM StaticEntityBalance WHERE TradeAcctNumID = ? " +
		      	"AND ProcDate = ? ");
	        ps.setInt(1, accountID);
	        ps.setTimestamp(2,  getDate(dates, "endDay"));
	        rs = ps.executeQuery();
	        while(rs.next()) {
	        	pnlTday = rs.getBigDecimal(1);
	        }
	        if(pnlTday == null) {
	        	pnlTday = DataModel.zero;
	        }
	        ps.close();
	        rs.close();
	        
	        //
	        // GET: beginning of month.
	        //
	        
	        ps = ssn.getTransaction().getConnection().prepareStatement(
		      	"SELECT sum(BaseCumulativeReversal) FROM StaticEntityBalance WHERE TradeAcctNumID = ? " +
		      	"AND ProcDate = ? ");
	        ps.setInt(1, accountID);
	        ps.setTimestamp(2,  getDate(dates, "beginMonth"));
	        rs = ps.executeQuery();
	        while(rs.next()) {
	        	pnlBMonth = rs.getBigDecimal(1);
	        }
	        if(pnlBMonth == null) {
	        	pnlBMonth = DataModel.zero;
	        }
	        ps.close();
	        rs.close();
	        
	        //
	        // GET: beginning of year.
	        //
	        
	        ps = ssn.getTransaction().getConnection().prepareStatement(
		      	"SELECT sum(BaseCumulativeReversal) FROM StaticEntityBalance WHERE TradeAcctNumID = ? " +
		      	"AND ProcDate = ? ");
	        ps.setInt(1, accountID);
	        ps.setTimestamp(2,  getDate(dates, "beginYear"));
	        rs = ps.executeQuery();
	        while(rs.next()) {
	        	pnlBYear = rs.getBigDecimal(1);
	        }
	        if(pnlBYear == null) {
	        	pnlBYear = DataModel.zero;
	        }
	        ps.close();
	        rs.close();
	        
	        // Each PNLRev value is the endDay reversal total minus an earlier one. Example: 500 at
	        // endDay and 420 at beginDay give DayPNLRev = 80.
	        rd.setColumn("DayPNLRev", 
	        	pnlTday.subtract(pnlYday));
	        rd.setColumn("MonthPNLRev", 
		        pnlTday.subtract(pnlBMonth));
	        rd.setColumn("YearPNLRev", 
	        	pnlTday.subtract(pnlBYear));
	        
	        //
			// Set the report date, entity and account.
			//
	        
	        rd.setReportDate(new Timestamp(ssn.getLastProcessTime().getTime()));
	        rd.setEntityID(ssn.getEntityID());
	        rd.setTradeAcctNumID(accountID);
	        
		   	//
			// Get the current open balances; note, this is implicitly a *summary* 
			// of a table called StaticOpen which is the we store detailed info about
			// what is on-hold on the open on the date as one balance per trade.
			//
	        
	        if(debug) {
	        	ssn.taskLog().println("\nFinding all beginning open balances from StaticOpen");
	        }
	        
	        // Begin balances for instruments with InstrTypeCodeID 13 are the summed OpenQty per
	        // instrument at beginDay. Untracked instruments are skipped.
	        ps = ssn.getTransaction().getConnection().prepareStatement(
		      	  "SELECT " +
		      	  "    SUM(OpenQty), InstrumentID " +
		      	  "FROM " + 
		      	  "    StaticOpen, MainTrade " +
		      	  "WHERE " +
		      	  "    StaticOpen.ProcDate = ? " +
		      	  "    AND StaticOpen.TradeAcctNumID = ? " +
		      	  "    AND MainTrade.TradeNum = StaticOpen.TradeNum " + 
		      	  "    AND MainTrade.InstrTypeCodeID = 13 " +
		      	  "GROUP BY " +
		      	  "    InstrumentID ");
	        ps.setTimestamp(1, getDate(dates, "beginDay"));
	        ps.setInt(2, accountID);
	        rs = ps.executeQuery();
	        while(rs.next()) {
	        	ssn.taskLog().println("    Static open has position for " + rs.getInt(2));
	        	PerCurrencyData d = instrList.get(rs.getInt(2));
	        	if(d != null) {
	        		d.setBeginBalance(rs.getBigDecimal(1));
		        	if(debug) {
		        		ssn.taskLog().println("    " + d.getInstrID() + " = " + d.getBeginBalance().toPlainString());
		        	}
	        	}
	        }
	        rs.close();
	        ps.close();
		   	//
			// Get the ending open balances from StaticOpen at the end of the day.
			//
	        
	        if(debug) {
	        	ssn.taskLog().println("\nFinding all ending balances from StaticOpen");
	        }
	        
	        ps = ssn.getTransaction().getConnection().prepareStatement(
	      	  "SELECT " +
	      	  "    SUM(BaseValue), InstrumentID " +
	      	  "FROM " + 
	      	  "    StaticOpen, MainTrade " +
	      	  "WHERE " +
	      	  "    StaticOpen.ProcDate = ? " +
	      	  "    AND StaticOpen.TradeAcctNumID = ? " +
	      	  "    AND MainTrade.TradeNum = StaticOpen.TradeNum " + 
	      	  "    AND MainTrade.InstrTypeCodeID = 13 " +
	      	  "GROUP BY " +
	      	  "    InstrumentID ");
	        // End balances for the same trade type are summed BaseValue per instrument at endDay.
	        ps.setTimestamp(1, getDate(dates, "endDay"));
	        ps.setInt(2, accountID);
	        rs = ps.executeQuery();
	        // acctValue adds up every endDay BaseValue row, tracked or not, and becomes the
	        // account value from StaticOpen.
	        BigDecimal acctValue = DataModel.zero;
	        while(rs.next()) {
	        	acctValue = acctValue.add(rs.getBigDecimal(1));
	        	PerCurrencyData d = instrList.get(rs.getInt(2));
	        	if(d != null) {
	        		d.setEndBalance(rs.getBigDecimal(1));
	        		ssn.taskLog().println("    " + d.getInstrID() + " = " + d.getEndBalance().toPlainString());
	        	}
	        }
	        rs.close();
	        ps.close();
	        
	        //
	        // Add on the obligation to exchange, which settles in any fiat currencies we
	        // are short (or long) on involved in this exchange.
	        //
	        
	        if(debug) {
	        	ssn.taskLog().println("\nAdding OTE from things that settle in a certain currency");
	        }
	        
	        // Trades of any other type are grouped by their instrument's income currency. Each
	        // endDay sum goes both into acctValue and into that currency's end balance.
	        ps = ssn.getTransaction().getConnection().prepareStatement(
	        	  "SELECT " +
		      	  "    SUM(BaseValue), CurrencyMaster.ID " +
		      	  "FROM " + 
		      	  "    StaticOpen, MainTrade, CurrencyMaster, InstrMaster " +
		      	  "WHERE " +
		      	  "    StaticOpen.ProcDate = ? " +
		      	  "    AND StaticOpen.TradeAcctNumID = ? " +
		      	  "    AND MainTrade.TradeNum = StaticOpen.TradeNum " + 
		      	  "    AND MainTrade.InstrTypeCodeID != 13 " +
		      	  "    AND InstrMaster.ID = MainTrade.InstrumentID" +
		      	  "    AND CurrencyMaster.ID = InstrMaster.IncomeCurrCodeID " +
		      	  "GROUP BY " +
		      	  "    CurrencyMaster.ID ");
	        ps.setTimestamp(1, getDate(dates, "endDay"));
	        ps.setInt(2, accountID);
	        rs = ps.executeQuery();
	        while(rs.next()) {
	        	acctValue = acctValue.add(rs.getBigDecimal(1));
	        	PerCurrencyData d = curList.get(rs.getInt(2));
	        	ssn.taskLog().println("    Currency: " + rs.getInt(2) + " adding day OTE " + rs.getBigDecimal(1).toPlainString());
	        	if(d != null) {
	        		// A missing end balance starts at zero so the add below cannot meet a null.
	        		if(d.getEndBalance() == null) {
	        			d.setEndBalance(DataModel.zero);
	        		}
	        		d.setEndBalance(d.getEndBalance().add(rs.getBigDecimal(1)));
	        	}
	        }
	        
	        rd.setAccountValueFromStaticOpen(acctValue);
	        
	        if(debug && rd.getAccountValueFromStaticOpen() != null) {
	        	ssn.taskLog().println("\n    Ending static open balance is: " + rd.getAccountValueFromStaticOpen().toPlainString());
	        }
	        rs.close();
	        ps.close();
	        
	        //
	        // Do same thing for OTE for previous day end.
	        //
	        
	        ps = ssn.getTransaction().getConnection().prepareStatement(
	        	  "SELECT " +
		      	  "    SUM(BaseValue), CurrencyMaster.ID " +
		      	  "FROM " + 
		      	  "    StaticOpen, MainTrade, CurrencyMaster, InstrMaster " +
		      	  "WHERE " +
		      	  "    StaticOpen.ProcDate = ? " +
		      	  "    AND StaticOpen.TradeAcctNumID = ? " +
		      	  "    AND MainTrade.TradeNum = StaticOpen.TradeNum " + 
		      	  "    AND MainTrade.InstrTypeCodeID != 13 " +
		      	  "    AND InstrMaster.ID = MainTrade.InstrumentID" +
		      	  "    AND CurrencyMaster.ID = InstrMaster.IncomeCurrCodeID " +
		      	  "GROUP BY " +
		      	  "    CurrencyMaster.ID ");
	        
	        // The beginDay figures are added only to the per-currency begin balances and are left
	        // out of acctValue.
	        ps.setTimestamp(1, getDate(dates, "beginDay"));
	        ps.setInt(2, accountID);
	        rs = ps.executeQuery();
	        while(rs.next()) {
	        	PerCurrencyData d = curList.get(rs.getInt(2));
	        	ssn.taskLog().println("    Currency: " + rs.getInt(2) + " adding prior day OTE " + rs.getBigDecimal(1).toPlainString());
	        	if(d != null) {
	        		if(d.getBeginBalance() == null) {
	        			d.setBeginBalance(DataModel.zero);
	        		}
	        		d.setBeginBalance(d.getBeginBalance().add(rs.getBigDecimal(1)));
	        	}
	        }
	        ps.close();
	        rs.close();
	        
	        // This call sets the end-of-day total again; the beginning-of-day amounts go only to
	        // the per-currency begin balances.
	        rd.setAccountValueFromStaticOpen(acctValue);
	        
	        if(debug && rd.getAccountValueFromStaticOpen() != null) {
	        	ssn.taskLog().println("\n    Ending static open balance is: " + rd.getAccountValueFromStaticOpen().toPlainString());
	        }
	        rs.close();
	        ps.close();
	        
	        //
	        // Finish up the data on the currency entries.
	        //
	        
	        if(debug) {
	        	ssn.taskLog().println("\nComputing all FIAT beginning balances");
	        }
	        
	        // Crypto entries keep the begin and end balances set from StaticOpen and the
	        // other-trade sums. Every fiat entry has both balances reworked from GL account 10500
	        // below.
	        for(PerCurrencyData d: instrList.values()) {
	        	if(d.isCrypto()) {
	        		continue;
	        	}
	        	if(d.getBeginBalance() == null) {
	        		d.setBeginBalance(DataModel.zero);
	        	}
	        	ReportDataByCurrency p = d.getPriorData();
	        	if(p == null) {
	  	        	// Without prior data, the fiat begin balance is the native-amount total of
	  	        	// account 10500 in this currency before beginDay, and it replaces any value
	  	        	// set from StaticOpen.
	  	        	ps = ssn.getTransaction().getConnection().prepareStatement(
			      	  "SELECT " +
			      	  "    SUM(NativeAmount), SUM(BaseAmount) " +
			      	  "FROM " + 
			      	  "    GeneralLedger " +
			      	  "WHERE " +
			      	  "    EffectDate < ? " +
			      	  "    AND GeneralLedger.GLAcctNumID = 10500 " +
			      	  "    AND GeneralLedger.CurrCodeID = ? " +
			      	  "    AND TradeAcctNumID = ? ");
	  	        	ps.setTimestamp(1, getDate(dates, "beginDay"));
	  	        	ps.setInt(2, d.getCurrCodeID());
	  	        	ps.setInt(3, accountID);
		    		rs = ps.executeQuery();
		    		if(rs.next()) {
		    			d.setBeginBalance(rs.getBigDecimal(1));
		    			if(d.getBeginBalance() == null) {
		    				d.setBeginBalance(DataModel.zero);
		    			}
		    			if(debug) {
		    				ssn.taskLog().println("    " + d.shortName + " = " + d.getBeginBalance() + " (computed from inception)");
		    			}
		    		}
		    		rs.close();
		    		ps.close();
	        	} else {
	        		// With prior data, the begin balance is yesterday's end balance for the
	        		// currency, again replacing the earlier value.
	        		d.setBeginBalance(d.getPriorData().getEndBalance());	
	        		if(debug) {
	    				ssn.taskLog().println("    " + d.shortName + " = " + d.getBeginBalance() + " (carried over from last entry)");
	    			}
	        	}
	        	
	        	if(debug) {
	        		ssn.taskLog().println("\nComputing FIAT end balances");
	        	}
	        	
	        	ps = ssn.getTransaction().getConnection().prepareStatement(
			      	  "SELECT " +
			      	  "    SUM(NativeAmount) " +
			      	  "FROM " + 
			      	  "    GeneralLedger " +
			      	  "WHERE " +
			      	  "    EffectDate >= ? " +
			      	  "    AND EffectDate < ? " +
			      	  "    AND GeneralLedger.GLAcctNumID = 10500 " +
			      	  "    AND GeneralLedger.CurrCodeID = ? " +
			      	  "    AND TradeAcctNumID = ? ");
	        	ps.setTimestamp(1, getDate(dates, "beginDay"));
	        	ps.setTimestamp(2, getDate(dates, "endDay"));
	        	ps.setInt(3, d.getCurrCodeID());
	        	ps.setInt(4, accountID);
	    		rs = ps.executeQuery();
	    		if(rs.next()) {
	    			// With no native activity in the day, the sum is null and the end balance
	    			// keeps whatever value it already had, or takes the begin balance if it had none.
	    			if(rs.getBigDecimal(1) != null) {
	    				// Example: a begin balance of 1000 and native activity of -200 in the day
	    				// give an end balance of 800.
	    				d.setEndBalance(rs.getBigDecimal(1).add(d.getBeginBalance()));
	    			} else if(d.getEndBalance() == null) {
	    				d.setEndBalance(d.getBeginBalance());
	    			}
	    			ssn.taskLog().println("    "  + d.currCodeID + " = " + rs.getBigDecimal(1));
	    		}	    		
	    		rs.close();
	    		ps.close();
	        }
	        	        
	       	if(debug) {
	       		ssn.taskLog().println("\nComputing exchange balances...");
	       	}
	       	
	       	//
	       	// Using the balance data reported by the exchange
	       	// 
	       	
		    ps = ssn.getTransaction().getConnection().prepareStatement(
		    	"SELECT " + 
		    	"    InstrID, Quantity " +
		    	"FROM " +
		    	"    ReconcileTrade " +
		    	"WHERE " +
		    	"    EODTime = ? " +
		    	"    AND TradeAcctNumID = ? " +
		    	"    AND ContractDate IS NULL ");
	        // Only exchange rows at endDay with no contract date are read; each gives a reported
	        // quantity per instrument.
	        ps.setTimestamp(1, getDate(dates, "endDay"));
	        ps.setInt(2, accountID);
	        
	        rs = ps.executeQuery();
	        
	        while(rs.next()) {
	        	PerCurrencyData d = instrList.get(rs.getInt(1));
	        	if(d != null) {
	        		d.setExchangeBalance(rs.getBigDecimal(2));
	        		// The difference is our end balance minus the exchange's balance. Example: 800
	        		// - 750 = 50.
	        		d.setDifference(d.getEndBalance().subtract(d.getExchangeBalance()));
	        	} else {
	        		ssn.taskLog().println("    Warning: exchange has balance for " + rs.getInt(1) + " and we are not tracking it.");
	        	}
	        }
	        
	        rs.close();
	        ps.close();
	       	
	        //
	        // And the account variance
	        //
	        
	        ssn.taskLog().println("    Account value from static open: " + rd.getAccountValueFromStaticOpen());
	        ssn.taskLog().println("    Day end balance: " + rd.getDayEndBalance());
	        // Variance is the StaticOpen account value minus the day end balance. Example: 10250 -
	        // 10200 = 50.
	        rd.setVariance(rd.getAccountValueFromStaticOpen().subtract(rd.getDayEndBalance()));
	        
	        // The summary row is inserted through the session transaction before the per-currency
	        // rows.
	        ssn.getTransaction().insert(rd);
	        
	        rs.close();
	        ps.close();
	        
	        //
			// Now -- insert all of those values to the per-currency 
			// base entries so they are available.
			//
	        
	        Timestamp tx = getDate(dates, "beginDay");			        	
	    	ReportDataByCurrency.printHeading(ssn.taskLog());
	    	for(PerCurrencyData d : instrList.values()) {
	    		// Each tracked instrument becomes one ReportDataByCurrency row carrying the
	    		// entity, account and date; it is printed to the task log and then inserted.
	    		ReportDataByCurrency c = d.createDAOObject(ssn.getEntityID(), accountID, tx);
	    		c.print(ssn.taskLog());
	    		ssn.taskLog().println();
	    		ssn.getTransaction().insert(c);
	    	}
		    		
 	    }  catch(Throwable ex) {
		    	
			//
	  	    // Catch everything and rethrow it as a WorkflowException.
	  	    //
			
	  	    dm.getLog().info("Unexpected error processing report data", ex);
	    	// The message and stack trace go to the task log as well as the data model log, so the
	    	// failure shows up in the task's own output.
	    	ssn.taskLog().println("Unexpected error processing report data");
	    	ex.printStackTrace(ssn.taskLog());
	    	// The original Throwable is passed as the cause, so callers only ever see
	    	// WorkflowException while the underlying error is kept.
	    	WorkflowException w = new WorkflowException(
		 	    "senexException",
		 		new Attribute[] {
		 	      new Attribute("Unexpected exception processing report data")
		        },
		 	    ex);
	    	throw w;
	    	
	    } finally {
		    	
	    	// Only the most recently assigned statement and result set are closed here. Under
	    	// JDBC, closing one that is already closed has no effect.
	    	if(ps != null) {
	    		try {
	    			ps.close();
	    		}
	    		catch(SQLException ex2) {
	    			// ignore, we are in a finally block, about to clean up.
  	  	    	}
	    	}
	    	if(rs != null) {
	    		try {
	    			rs.close();
  	  	    	}
	    		catch(SQLException ex2) {
	    			// ignore, we are in a finally block, about to clean up.
  	  	    	}
	    	}
	    }
	}

	 /**
	  * Returns true if a timestamp (created with a GL activity, 
	  * the table)
	  * matches a particular column's effective range / period. This is a simple
	  * test of the column specification, the source is assumed to have
	  * been tested before. 
	  * 
	  * Note that we use the timing variables on the Session instance
	  * in order to do this. For a range the window is:
	  * 
	  *    ssn.lastProcessTime <= t < ssn.curProcessTime
	  *    
	  * For a moment, t must equal the named process time.
	  *    
	  * @return if timestamp is present in the range.
	  */
	 private boolean isTimestampMatch(Session ssn, Column c, Timestamp t) {
		 // Checks are tried in a fixed order: range "trade", range "ledger", then the moments
		 // "last", "curr" and "beforeLast". A column with both a range and a moment is judged by
		 // its range. The two ranges apply the same window.
		 long tm = t.getTime();
		 if(c.getRange() != null && c.getRange().equals("trade")) {
		     return tm >= ssn.getLastProcessTime().getTime() && 
		    		tm < ssn.getCurProcessTime().getTime();
		 } else if(c.getRange() != null && c.getRange().equals("ledger")) {
			 return tm >= ssn.getLastProcessTime().getTime() && 
		    		tm < ssn.getCurProcessTime().getTime();
		 } else if(c.getMoment() != null && c.getMoment().equals("last")) {
			 return tm == ssn.getLastProcessTime().getTime();
	     } else if(c.getMoment() != null && c.getMoment().equals("curr")) {
	    	 return tm == ssn.getCurProcessTime().getTime();	
	     } else if(c.getMoment() != null && c.getMoment().equals("beforeLast")) {
	    	 return tm == ssn.getBeforeLastProcessTime().getTime();		 
		 } else {
			 // An unrecognised configuration is logged and the column matches nothing, so its sums
			 // stay at zero.
			 dm.getLog().info("Warning: column = " + c.getName() + " has illegal range/moment config");
			 return false;
		 }
	 }
	 
	 /**
	  * Matches a ledger row to a column only when the column's source is "GeneralLedger", the
	  * account matches, and the timestamp fits.
	  */
	 private boolean isMatch(Session ssn, Column c, Timestamp t, int glAcct) {
		 if(c.getSource().equals("GeneralLedger")) {
			// The account matches if it is listed explicitly or if its type, computed as glAcct /
			// 10000 + 1 with integer division, is listed. Example: 10500 gives type 2 and 34000
			// gives type 4.
			if((c.getAccounts() != null &&
				c.getAccounts().contains(glAcct)) ||
	  		   (c.getAccountTypes() != null &&
				c.getAccountTypes().contains((glAcct/10000) + 1))) {
				boolean v = isTimestampMatch(ssn, c, t);
				return v;
			} else {
				 return false;
			}
		 } else {
			 return false;
		}
	}
}
