package com.dallara.wf.senex.exchgl;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.DatabaseQuery;
import com.senex.tableObj.GLAcctMaster;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.Session;
import com.dallara.wf.senex.exchgl.post.ComputeEntityBalance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class ExchGLEngineImpl implements ExchGLEngine {
    public static Log log = LogFactory.getLog(DataModel.class);
    
    /** The data model */
    private final DataModel dm;
    /**
     * Built once per engine from the same data model and invoked at the end of every
     * exchangeGainLoss call that finishes both steps.
     */
    private ComputeEntityBalance cb;

    public ExchGLEngineImpl(DataModel dm) {
        this.dm = dm;
        this.cb = new ComputeEntityBalance(dm);
    }

    /**
     * Every failure reaches the caller as a WorkflowException, after being written to the static
     * log and to the session task log with its stack trace. Step I's updates are committed before
     * Step II starts, so a Step II failure does not undo them. Step II's inserts go through the
     * session transaction and are not committed by this method.
     */
    @Override
    public void exchangeGainLoss(Session ssn,
    		                int accountID,
    		                java.util.Date lastProcessingTime,
    		                java.util.Date curProcessingTime) throws WorkflowException {

    	ssn.taskLog().println("\n------------------------------------------------------------------------------------------");
        ssn.taskLog().println("Exchange G/L Started");
    	ssn.taskLog().println("     Cur Processing time: " + dm.format(curProcessingTime));
    	ssn.taskLog().println("    Last processing time: " + dm.format(lastProcessingTime));
    	ssn.taskLog().println("               AccountID: " + accountID);

    	// Seconds since the epoch, truncated by integer division and narrowed to int; for example,
    	// 5,000,999 ms gives import ID 5000. Every Step II entry of this run carries it.
    	int importID = (int) (curProcessingTime.getTime() / 1000l);
    	Timestamp now = new Timestamp(curProcessingTime.getTime());
    	// One millisecond earlier than curProcessingTime, so entries dated glNow fall strictly
    	// before the exclusive upper bound this run queried with.
    	Timestamp glNow = new Timestamp(curProcessingTime.getTime() - 1);
    	
		/**
		 * Recompute BaseAmount at the current quote for the account's unlocked GL rows
		 * effective between the last and the current processing time.
		 */
		try {
            GeneralLedgerFactory glf = GeneralLedgerFactory.instance();
			DatabaseQuery q = glf.openQuery(ssn.getTransaction(), 
					" SELECT "+
							"    ID, JeNumID, NativeAmount, CurrCodeID "+
							"FROM " +
							"    GeneralLedger "+
							"WHERE "+
							"    TradeAcctNumID = ? "+
							"    AND IsBaseLocked = 0 "+
							"    AND EffectDate >= ? "+
							"    AND EffectDate < ?");
			q.setInt(1, accountID);
			// The lower bound is inclusive and the upper bound exclusive, so a row dated exactly
			// curProcessingTime is left out of this run.
			q.setTimestamp(2, new Timestamp(lastProcessingTime.getTime()));
			q.setTimestamp(3, new Timestamp(curProcessingTime.getTime()));
			ArrayList<GeneralLedger> ledger = glf.executeQuery(q);
			ssn.taskLog().println("\nStep I\n    Query returns " + ledger.size());
			// Passed to update so that only BaseAmount is named for writing; the other columns
			// read by the narrow SELECT are not listed.
			String[] fields = new String[] {"BaseAmount"};
			for(GeneralLedger g : ledger) {
				// The quote is looked up per row, at curProcessingTime, for the row's own
				// currency. A missing quote aborts the run before the commit below is reached.
				BigDecimal quote = dm.getCurrencyQuote(ssn, accountID, now.getTime(), g.getCurrCodeID());
				if (quote == null) {
					WorkflowException w = new WorkflowException("senexException",
							new Attribute[] { new Attribute("Unable to obtain quote for currency " + g.getCurrCodeID())});
					log.info("Unable to obtain quote for currency " + g.getCurrCodeID());
					ssn.taskLog().println("Unable to obtain quote for currency " + g.getCurrCodeID());
					w.printStackTrace(ssn.taskLog());
					throw w;
				}
				// For example, NativeAmount 1000 at quote 1.25 becomes BaseAmount 1250.
				g.setBaseAmount(g.getNativeAmount().multiply(quote));
				ssn.getTransaction().update(g, fields);
			}
			
			// Committed before Step II reads ledger sums, because those sums come over a separate
			// pooled connection rather than the session transaction.
			ssn.commit();
		}
        catch (SQLException | DAOException ex) {
            WorkflowException w = new WorkflowException("senexException",
                    new Attribute[] { new Attribute("Unable to query data to update BaseAmount in ExchGL") },
                    ex);
            log.info("Unable to query data to update BaseAmount in ExchGL", w);
            ssn.taskLog().println("Unable to query data to update BaseAmont in ExchGL");
            w.printStackTrace(ssn.taskLog());
            throw w;
        }

		PreparedStatement ps1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs = null;
		Connection c = null;
    	ssn.taskLog().println("\nStep II");
		try {			
			ps1 = ps2 = null;
			// Used only for the summary SELECTs; the gain/loss entries are inserted through the
			// session transaction instead.
			c = dm.getConnector().getPoolConnection();
			ArrayList<GLAcctMaster> l = new ArrayList<GLAcctMaster>();
			for (Map.Entry<?, GLAcctMaster> m : dm.getAcctMasterLookup().entrySet()) {
			    l.add(m.getValue());
			}
			// Sorts ascending by ID using comparisons rather than subtraction, so accounts are
			// processed and logged in a stable order.
			Collections.sort(l, new Comparator<GLAcctMaster>() {
			    public int compare(GLAcctMaster t, GLAcctMaster t1) {
			        if (t.getID() > t1.getID()) return 1;
			        if (t.getID() < t1.getID()) return -1;
	                return 0;
                }
			});
			ssn.taskLog().println("\nProcessing accounts...");
			for (GLAcctMaster acct : l) {
				// Only account types 2 and 3 pass; the empty if-branch falls through, and every
				// other type hits continue.
				if ((acct.getGLAcctTypeID() == 2) || (acct.getGLAcctTypeID() == 3)) {
				}
				else continue;
				
			    ssn.taskLog().println("    Account: " + acct.getID() + " [" + acct.getName() + "],"+" detail = "+acct.isIsDetail());
			    // release the previous account's statement before preparing a new one
			    if (rs != null) {
			        rs.close();
			        rs = null;
			    }
			    if (ps1 != null) {
			        ps1.close();
			        ps1 = null;
			    }
			    if (acct.isIsDetail()) {
                    // ps1 executes against GL to generate a summary for the account at issue.  If it's
                    // a detail account, we group by trade num + currency code.  This keeps track
                    // of balances for detail accounts at the TradeNumber level
                    ps1 = c.prepareStatement(
                            " SELECT " + 
                                    "    SUM(BaseAmount), SUM(NativeAmount), CurrCodeID, TradeNum " + 
                                    "FROM " + 
                                    "    GeneralLedger " + 
                                    "WHERE " + 
                                    "    GeneralLedger.GLAcctNumID = ? " +
                                    "    AND GeneralLedger.CurrCodeID != 162 " +
                                    "    AND TradeAcctNumID = ? " + 
                                    "GROUP BY CurrCodeID, TradeNum");
                    ps1.setInt(1, acct.getID());
                    ps1.setInt(2, accountID);
                    // rs and ps1 stay open after this loop until the next qualifying account or
                    // the finally block closes them.
                    rs = ps1.executeQuery();
                    while (rs.next()) {
                        BigDecimal existingBase = rs.getBigDecimal(1);
                        BigDecimal nativeAmount = rs.getBigDecimal(2);
                        int currCodeID = rs.getInt(3);
                        String tradeNum = rs.getString(4);
                        BigDecimal quote = dm.getCurrencyQuote(ssn, accountID, now.getTime(), currCodeID);
                        if (quote == null) {
                            WorkflowException w = new WorkflowException("senexException",
                                    new Attribute[] { new Attribute("Unable to obtain quote for currency " + currCodeID)});
                            log.info("Unable to obtain quote for currency " + currCodeID);
                            ssn.taskLog().println("Unable to obtain quote for currency " + currCodeID);
                            w.printStackTrace(ssn.taskLog());
                            throw w;
                        }
                        // This is an adjustment, not a balance: the native sum times the quote,
                        // minus the base already booked, rounded half-even to 20 decimals. For
                        // example, native 1000, quote 1.25 and existing base 1200 give 50 at scale
                        // 20.
                        BigDecimal baseAmount = nativeAmount.multiply(quote).subtract(existingBase)
                                .setScale(20, RoundingMode.HALF_EVEN);
                        // we don't want to process for the base currency, which is a no-op
                        if (currCodeID == dm.getDefaultCurrency()) {
                            ssn.taskLog().println("        Currency = " + currCodeID + " tradeNum = " + tradeNum + ", Skipping");
                            continue;
                        } else {
                            ssn.taskLog().println(
                                    "        Currency = " + currCodeID + ", tradeNum = " + tradeNum + ", Quote is = " 
                                            + quote.toPlainString() + ", Native = " + nativeAmount.toPlainString() + ", Existing base is: " 
                                            + existingBase.toPlainString() + ", Target Base is: " 
                                            + baseAmount.toPlainString());
                        }
                        GeneralLedger gl1 = GeneralLedgerFactory.instance().create();
                        GeneralLedger gl2 = GeneralLedgerFactory.instance().create();
                        // A single journal number, prefixed "egl-", ties together the two entries
                        // of the pair.
                        String mg = SituateFactory.getInstance().makeMiniGUID();
                        mg = "egl-" + mg;
                        // Uses compareTo rather than equals, so a zero at scale 20 still counts as
                        // no adjustment.
                        if (baseAmount.compareTo(DataModel.zero) == 0) {
                            ssn.taskLog().println("        No adjustment necessary." + "\n");
                        } else {
                            // The account entry carries the adjustment in base currency with a
                            // zero native amount, so it moves the base balance without changing
                            // the native sum.
                            gl1.setGLAcctNumID(acct.getID());
                            gl1.setBaseAmount(baseAmount);
                            gl1.setNativeAmount(DataModel.zero);
                            gl1.setSource("EG");
                            gl1.setCurrCodeID(currCodeID);
                            gl1.setEffectDate(glNow);
                            gl1.setEntryDate(glNow);
                            gl1.setTradeNum(tradeNum);
                            gl1.setTradeAcctNumID(accountID);
                            gl1.setImportID(importID);
                            gl1.setJeNumId(mg);
                            gl1.setJeNumId(mg);
                            gl1.setEntityID(ssn.getEntityID());
                            gl1.print(ssn.taskLog());
                            ssn.taskLog().println();
                            ssn.getTransaction().insert(gl1);
                            // The offset entry goes on GL account 49000 with the negated amount,
                            // so the pair nets to zero: +50 on the account and -50 on 49000 in the
                            // example above.
                            gl2.setGLAcctNumID(49000);
                            gl2.setBaseAmount(baseAmount.multiply(DataModel.negativeOne));
                            gl2.setNativeAmount(DataModel.zero);
                            gl2.setSource("EG");
                            gl2.setCurrCodeID(currCodeID);
                            gl2.setEffectDate(glNow);
                            gl2.setEntryDate(glNow);
                            gl2.setTradeNum(tradeNum);
                            gl2.setTradeAcctNumID(accountID);
                            gl2.setImportID(importID);
                            gl2.setJeNumId(mg);
                            gl2.setEntityID(ssn.getEntityID());
                            ssn.taskLog().print("            GL: ");
                            gl2.print(ssn.taskLog());
                            ssn.taskLog().println();
                            ssn.getTransaction().insert(gl2);
                        }
                    }
                } else {
                    // ps1 executes against GL to generate a summary for the account. If it's
                    // a master account, we group by currency code
                    ps1 = c.prepareStatement(
                            " SELECT " + 
                                    "    SUM(BaseAmount), SUM(NativeAmount), CurrCodeID " + 
                                    "FROM " + 
                                    "    GeneralLedger " + 
                                    "WHERE " + 
                                    "    GeneralLedger.GLAcctNumID = ? " +
                                    "    AND GeneralLedger.CurrCodeID != 162 " + 
                                    "    AND TradeAcctNumID = ? " + 
                                    "GROUP BY CurrCodeID");
                    ps1.setInt(1, acct.getID());
                    ps1.setInt(2, accountID);
                    rs = ps1.executeQuery();
                    while (rs.next()) {
                        // Here baseAmount is the booked sum, and target below is the adjustment;
                        // unlike the detail branch, it is not rescaled.
                        BigDecimal baseAmount = rs.getBigDecimal(1);
                        BigDecimal nativeAmount = rs.getBigDecimal(2);
                        int currCodeID = rs.getInt(3);
                        BigDecimal quote = dm.getCurrencyQuote(ssn, accountID, now.getTime(), currCodeID);
                        if (quote == null) {
                            WorkflowException w = new WorkflowException("senexException",
                                    new Attribute[] { new Attribute("Unable to obtain quote for currency " + currCodeID)});
                            log.info("Unable to obtain quote for currency " + currCodeID);
                            ssn.taskLog().println("Unable to obtain quote for currency " + currCodeID);
                            w.printStackTrace(ssn.taskLog());
                            throw w;
                        }
                        // For example, native 200, quote 0.9 and booked base 190 give -10: the
                        // account entry gets -10 and account 49000 gets +10.
                        BigDecimal target = nativeAmount.multiply(quote).subtract(baseAmount);
                        ssn.taskLog().println(
                                "        Currency = " + currCodeID + ", Quote is = " + quote.toPlainString()
                                        + ", sum(Native) = " + nativeAmount.toPlainString() + ", sum(Base) is: "
                                        + baseAmount.toPlainString() + ", Adjustment is: " + target.toPlainString());
                        // In this branch, a zero adjustment is the only case that writes nothing.
                        if (target.compareTo(DataModel.zero) == 0) {
                            ssn.taskLog().println("        No adjustment necessary." + "\n");
                        } else {
                            GeneralLedger gl1 = GeneralLedgerFactory.instance().create();
                            GeneralLedger gl2 = GeneralLedgerFactory.instance().create();
                            String mg = SituateFactory.getInstance().makeMiniGUID();
                            mg = "egl-" + mg;
                            gl1.setGLAcctNumID(acct.getID());
                            gl1.setBaseAmount(target);
                            gl1.setNativeAmount(DataModel.zero);
                            gl1.setSource("EG");
                            gl1.setCurrCodeID(currCodeID);
                            gl1.setEffectDate(glNow);
                            gl1.setEntryDate(glNow);
                            // Master-account entries carry no trade number, which matches the
                            // query's grouping by currency alone.
                            gl1.setTradeAcctNumID(accountID);
                            gl1.setImportID(importID);
                            gl1.setEntityID(ssn.getEntityID());
                            gl1.setJeNumId(mg);
                            ssn.taskLog().print("        GL: ");
                            gl1.print(ssn.taskLog());
                            ssn.taskLog().println();
                            ssn.getTransaction().insert(gl1);
                            gl2.setGLAcctNumID(49000);
                            gl2.setBaseAmount(target.multiply(DataModel.negativeOne));
                            gl2.setNativeAmount(DataModel.zero);
                            gl2.setSource("EG");
                            gl2.setCurrCodeID(currCodeID);
                            gl2.setEffectDate(glNow);
                            gl2.setEntryDate(glNow);
                            gl2.setTradeAcctNumID(accountID);
                            gl2.setImportID(importID);
                            gl2.setJeNumId(mg);
                            gl2.setEntityID(ssn.getEntityID());
                            ssn.taskLog().print("        GL: ");
                            gl2.print(ssn.taskLog());
                            ssn.taskLog().println();
                            ssn.getTransaction().insert(gl2);
                            ssn.taskLog().println();
                        }
                    }
                }
			}
		}
		catch (SQLException ex) {
            // Only SQLException is caught here; a missing quote's WorkflowException propagates
            // directly, with the finally block still running.
            WorkflowException w = new WorkflowException("senexException",
                    new Attribute[] { new Attribute("Unable to update data in ExchGL") },
                    ex);
            log.info("Unable to query data in ExchGL", w);
            ssn.taskLog().println("Unable to query data in ExchGL");
            w.printStackTrace(ssn.taskLog());
            throw w;
		}
		finally {
            // Close failures are swallowed so that the connection below is still returned to the
            // pool.
            if (ps1 != null) {
                try {
                    ps1.close();
                } catch (SQLException e1) {
                }
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                } catch (SQLException e1) {
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {
                }
            }
            // Runs whether Step II completed or threw, so the pooled connection is not held past
            // this method.
            dm.getConnector().returnConnection(c);
		}
		ssn.taskLog().println(" -- End Exch G/L --");
		// Reached only if both steps finished without throwing, and receives the same session and
		// account.
		cb.run(ssn, accountID);
    }
}
