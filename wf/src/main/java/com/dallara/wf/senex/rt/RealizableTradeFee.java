/*
 * Holds one open fee row of a trade and writes its adjusted amounts back. load reads every
 * OpenTradeFee row for a trade number into objects whose New amounts start equal to the stored
 * amounts; realization code can then change NewBaseAmount and NewNativeAmount, and saveAll logs
 * the list and updates those two columns for each entry not marked noSave. SQL and update failures
 * go to the error log and the task log and are rethrown as a WorkflowException.
 */
package com.dallara.wf.senex.rt;

import com.senex.tableObj.OpenTradeFee;
import com.senex.tableObj.OpenTradeFeeFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.Session;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class RealizableTradeFee
{
	public static Log log = LogFactory.getLog (DataModel.class);

	/**
	 * Row key that saveAll uses to open the stored record for update.
	 */
	protected long ID = 0;
	protected String TradeNum;
	protected String Fee;
	protected int UnrealizedAccountID;
	protected int RealizedAccountID;
	protected int CurrencyID;
	protected BigDecimal InitialBaseAmount;
	protected BigDecimal InitialNativeAmount;
	protected BigDecimal BaseAmount;
	protected BigDecimal NativeAmount;
	/**
	 * Working amounts; only these are written back, while BaseAmount and NativeAmount keep the
	 * loaded values for the log.
	 */
	protected BigDecimal NewBaseAmount;
	protected BigDecimal NewNativeAmount;

	protected int ImportID;
	/**
	 * When true, saveAll still prints the entry but skips its database update.
	 */
	protected boolean noSave = false;

	/**
	 * The column order here must match the positional reads in load.
	 */
	private static final String acctStmt = "SELECT "
			+ "   ID, " + "    TradeNum, " + "    Fee, " + "    UnrealizedAccountID, "
			+ "    RealizedAccountID, " + "   CurrencyID, " + "    InitialBaseAmount, "
			+ "   InitialNativeAmount, " + "   BaseAmount, " + "   NativeAmount, "
			+ "   ImportID " + "FROM " + "   OpenTradeFee " + "WHERE " + "    TradeNum = ? ";

	public static ArrayList<RealizableTradeFee> load (DataModel model, Session ssn, String tradeNum)
			throws WorkflowException
	{
		ArrayList<RealizableTradeFee> results = new ArrayList<RealizableTradeFee> ();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Uses the session transaction's connection, which is not closed here.
			Connection cx = ssn.getTransaction ().getConnection ();
			ps = cx.prepareStatement (acctStmt);
			ps.setString (1, tradeNum);
			rs = ps.executeQuery ();
			while (rs.next ())
			{
				RealizableTradeFee r = new RealizableTradeFee ();
				r.ID = rs.getLong (1);
				r.TradeNum = rs.getString (2);
				r.Fee = rs.getString (3);
				r.UnrealizedAccountID = rs.getInt (4);
				r.RealizedAccountID = rs.getInt (5);
				r.CurrencyID = rs.getInt (6);
				r.InitialBaseAmount = rs.getBigDecimal (7);
				r.InitialNativeAmount = rs.getBigDecimal (8);
				// Current and New amounts both start from the stored value, so an untouched fee is
				// saved with its amounts unchanged.
				r.NewBaseAmount = r.BaseAmount = rs.getBigDecimal (9);
				r.NewNativeAmount = r.NativeAmount = rs.getBigDecimal (10);
				r.ImportID = rs.getInt (11);
				results.add (r);
			}
		}
		catch (SQLException ex)
		{
			log.error ("Unable to load open trades", ex);
			ssn.taskLog ().println ("Error: Unable to load open trades");
			ex.printStackTrace (ssn.taskLog ());
			throw new WorkflowException ("senexException",
					new Attribute[] { new Attribute ("Unable to load open trades") }, ex);
		}
		finally
		{
			// The statement is closed before its result set, and close failures are ignored so
			// they cannot replace the original error or drop the results.
			try
			{
				if (ps != null)
				{
					ps.close ();
				}
			}
			catch (SQLException ex)
			{
			}

			try
			{
				if (rs != null)
				{
					rs.close ();
				}
			}
			catch (SQLException ex)
			{
			}
		}

		return results;
	}

	/**
	 * Column widths match print: 35 and 20 characters for the two text columns and 30 for each of
	 * the six amounts.
	 */
	public static void printHeader (PrintStream ps)
	{
		ps.println (
				"            TradeNum                            Fee                  Native Amount                  Base Amount                    "
						+ "New Native Amount              New Base Amount                Initial Native Amount          Initial Base Amount");
		ps.println (
				"            ----------------------------------- -------------------- ------------------------------ ------------------------------ "
						+ "------------------------------ ------------------------------ ------------------------------ ------------------------------");
	}

	/**
	 * Amounts use toPlainString, so they print without exponent notation.
	 */
	public void print (PrintStream pw)
	{
		pw.printf ("%1$-35s %2$-20s %3$30s %4$30s %5$30s %6$30s %7$30s %8$30s", TradeNum, Fee,
				NativeAmount.toPlainString (), BaseAmount.toPlainString (),
				NewNativeAmount.toPlainString (), NewBaseAmount.toPlainString (),
				InitialNativeAmount.toPlainString (), InitialBaseAmount.toPlainString ());
	}

	/**
	 * Limits the update in saveAll to these two columns.
	 */
	static String otfFields[] = { "BaseAmount", "NativeAmount" };

	static void saveAll (RealizedTradesSession ssn, ArrayList<RealizableTradeFee> modifiedList)
			throws WorkflowException
	{
		ssn.taskLog ().println ("\n            Saving changes to open fee list:");
		printHeader (ssn.taskLog ());
		for (RealizableTradeFee f : modifiedList)
		{
			ssn.taskLog ().print ("            ");
			f.print (ssn.taskLog ());
			ssn.taskLog ().println ();
		}
		ssn.taskLog ().println ();

		try
		{
			for (RealizableTradeFee r : modifiedList)
			{
				if (r.noSave)
				{
					continue;
				}
				// Each row is opened by ID before its new amounts are set; a failure on any entry
				// stops the remaining updates and is rethrown.
				OpenTradeFee otf = (OpenTradeFee) OpenTradeFeeFactory.instance ()
						.openForUpdate (new Object[] { Long.valueOf (r.ID) });
				otf.setBaseAmount (r.NewBaseAmount);
				otf.setNativeAmount (r.NewNativeAmount);
				ssn.getTransaction ().update (otf, otfFields);
			}
		}
		catch (WorkflowException ex)
		{
			log.error ("SNX: Unable to write open trades back to datbase", ex);
			ssn.taskLog ().println ("Error: Unable to write open trades back to database");
			ex.printStackTrace (ssn.taskLog ());
			throw new WorkflowException ("senexException", new Attribute[] {
					new Attribute ("Unable to write all open trades back to the database") },
					ex);
		}
	}

}
