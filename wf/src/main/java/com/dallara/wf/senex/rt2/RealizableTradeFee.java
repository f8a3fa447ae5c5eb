/*
 * Reads the open fees of one trade number from the OpenTradeFee table and writes changed amounts
 * back. load runs one parameterized query on the session's transaction connection and builds one
 * object per row. Each object's New amounts are set from the stored BaseAmount and NativeAmount
 * columns, so they start equal to the table. saveAll first prints every fee in the list to the
 * task log under printHeader's column titles. It then updates just those two amount columns for
 * each fee not marked noSave.
 */
package com.dallara.wf.senex.rt2;

import com.senex.tableObj.OpenTradeFee;
import com.senex.tableObj.OpenTradeFeeFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.ImportSession;
import com.dallara.wf.senex.Session;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * An open trade fee loaded from the OpenTradeFee table.
 */
public class RealizableTradeFee {

    /**
     * Local log for this class
     */
    public static Log log = LogFactory.getLog(DataModel.class);

    /**
     * tradefee id
     */
    protected long ID = 0;

    /**
     * the tradeNum that we are going to update
     */
    protected String TradeNum;

    /**
     * the fee name
     */
    protected String Fee;

    /**
     * the unrealized account
     */
    protected int UnrealizedAccountID;

    /**
     * the realized account we are going to dump it into
     */
    protected int RealizedAccountID;

    /**
     * the currency of the fee
     */
    protected int CurrencyID;

    /**
     * the initial amounts
     */
    protected BigDecimal InitialBaseAmount;
    protected BigDecimal InitialNativeAmount;

    /**
     * the amounts written back on save
     */
    protected BigDecimal NewBaseAmount;
    /**
     * Filled by load from the NativeAmount column, so until it is changed it equals the stored
     * value; saveAll writes it back to that same column.
     */
    protected BigDecimal NewNativeAmount;

    /**
     * the import ID
     */
    protected int ImportID;

    /**
     * if set, this fee is not written back by saveAll
     */
    protected boolean noSave = false;

    /**
     * Loads the open fees of one trade number.
     */
    private static final String acctStmt = "SELECT    ID,     TradeNum,     Fee,     UnrealizedAccountID,     RealizedAccountID,    CurrencyID,     InitialBaseAmount,    InitialNativeAmount,    BaseAmount,    NativeAmount,    ImportID FROM    OpenTradeFee WHERE     TradeNum = ? ";

    /**
     * load all of the trade fees attached to this trade
     *
     * @param model   Model
     * @param ssn     Session
     * @param tradeNum TradeNum
     * @return ArrayList
     * @throws WorkflowException WorkflowException
     */
    public static ArrayList<RealizableTradeFee> load(DataModel model, Session ssn, String tradeNum)
            throws WorkflowException {

        ArrayList<RealizableTradeFee> results = new ArrayList<>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // The connection belongs to the session's transaction and is not closed here; only the
            // statement and result set are released in finally.
            Connection cx = ssn.getTransaction().getConnection();
            ps = cx.prepareStatement(acctStmt);
            ps.setString(1, tradeNum);

            rs = ps.executeQuery();

            while (rs.next()) {
                RealizableTradeFee r = new RealizableTradeFee();

                // Indexes follow the select list of acctStmt, so columns 9 and 10 (BaseAmount,
                // NativeAmount) land in the New amounts, not the initial ones.
                r.ID = rs.getLong(1);
                r.TradeNum = rs.getString(2);
                r.Fee = rs.getString(3);
                r.UnrealizedAccountID = rs.getInt(4);
                r.RealizedAccountID = rs.getInt(5);
                r.CurrencyID = rs.getInt(6);
                r.InitialBaseAmount = rs.getBigDecimal(7);
                r.InitialNativeAmount = rs.getBigDecimal(8);
                r.NewBaseAmount = rs.getBigDecimal(9);
                r.NewNativeAmount = rs.getBigDecimal(10);
                r.ImportID = rs.getInt(11);

                results.add(r);
            }
        } catch (SQLException ex) {
            // On any SQL failure the partly filled list is dropped, and the error is written to
            // the shared log and the task log. It is then rethrown wrapped in a WorkflowException.
            log.error("Unable to load open trades", ex);
            ssn.taskLog().println("Error: Unable to load open trades");
            ex.printStackTrace(ssn.taskLog());
            throw new WorkflowException("senexException", new Attribute[]{new Attribute("Unable to load open trades")}, ex);
        } finally {
            // Close failures are swallowed so they cannot replace the query's result or its
            // exception; the statement is closed before its result set.
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex) {
            }
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ex) {
            }
        }
        // A trade number with no rows gives an empty list, not an error.
        return results;
    }

    public static void printHeader(PrintStream ps) {
        // Column widths and the twelve-space indent line up with print's format and with the
        // prefix saveAll writes before each fee.
        ps.println("            TradeNum                            Fee                  New Native Amount              New Base Amount                Initial Native Amount          Initial Base Amount");
        ps.println("            ----------------------------------- -------------------- ------------------------------ ------------------------------ ------------------------------ ------------------------------");
    }

    public void print(PrintStream pw) {
        // All four amounts must be non-null, since each is rendered with toPlainString.
        pw.printf("%1$-35s %2$-20s %3$30s %4$30s %5$30s %6$30s", TradeNum, Fee, NewNativeAmount.toPlainString(), NewBaseAmount.toPlainString(), InitialNativeAmount.toPlainString(), InitialBaseAmount.toPlainString());
    }

    /**
     * Passed to update so that only these two columns are written for each fee.
     */
    static String[] otfFields = new String[]{"BaseAmount", "NativeAmount"};

    static void saveAll(ImportSession ssn, ArrayList<RealizableTradeFee> modifiedList) throws WorkflowException {
        ssn.taskLog().println("\n            Saving changes to open fee list:");
        printHeader(ssn.taskLog());
        // Every fee is logged here, including noSave ones that the loop below skips.
        for (RealizableTradeFee f : modifiedList) {
            ssn.taskLog().print("            ");
            f.print(ssn.taskLog());
            ssn.taskLog().println();
        }
        ssn.taskLog().println();
        try {
            for (RealizableTradeFee r : modifiedList) {
                if (r.noSave) {
                    continue;
                }
                // Each row is reopened for update by its ID, and only the New amounts are copied
                // in, so the initial amounts and other columns stay as stored.
                OpenTradeFee otf = (OpenTradeFee) OpenTradeFeeFactory.instance().openForUpdate(new Object[]{r.ID});
                otf.setBaseAmount(r.NewBaseAmount);
                otf.setNativeAmount(r.NewNativeAmount);
                ssn.getTransaction().update(otf, otfFields);
            }

        } catch (WorkflowException ex) {
            // A failure stops the loop at that fee; updates already issued for earlier fees went
            // through the same transaction.
            log.error("SNX: Unable to write open trades back to datbase", ex);
            ssn.taskLog().println("Error: Unable to write open trades back to database");
            ex.printStackTrace(ssn.taskLog());
            throw new WorkflowException("senexException",
                    new Attribute[]{new Attribute("Unable to write all open trades back to the database")}, ex);
        }
    }
}
