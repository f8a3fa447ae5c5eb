/*
 * Loads the reconciliation quantities for one entity at the current processing time and answers
 * lookups by trade account and instrument. load reads the session's ReconcileTrade rows into a map
 * keyed by account and an Instrument rebuilt from each row. getBalance reads that map afterwards,
 * so load must run first for any lookup to find something. BalanceTargetKey supplies the equality,
 * hashing and ordering the map relies on.
 */
package com.dallara.wf.senex.rt;

import com.senex.tableObj.Instrument;
import com.dallara.situate.Attribute;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;

public class BalanceTargets
{
    public BalanceTargets(RealizedTradesEngine engine, DataModel model)
	{
		this.engine = engine;
		this.dm = model;
	}




	public void load(RealizedTradesSession ssn) throws WorkflowException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			ps = ssn.getTransaction().getConnection().prepareStatement(
					"SELECT " +
					"    InstrID, " +
					"    Quantity, " +
					"    TradeAcctNumID, " +
					"    ContractDate, " +
					"    StrikePrice, " +
					"    PutCall " +
					"FROM " +
					"    ReconcileTrade " +
					"WHERE " +
					"    EODTime = ? " +
					"    AND EntityID = ? " );

			// The session's process time is bound as the EODTime filter, so only rows stamped with
			// exactly that time are read.
			ps.setTimestamp(1,
                            new Timestamp(ssn.getCurProcessTime().getTime()));
			ps.setInt(2, ssn.getEntityID());

            rs = ps.executeQuery();
			while(rs.next())
			{
                // The instrument is rebuilt from InstrID, ContractDate, StrikePrice and PutCall,
                // and the row's Quantity becomes the value. A later row with the same account and
                // an equal instrument overwrites an earlier one, and the map is never cleared, so
                // repeated loads merge into it.
                Instrument i = new Instrument(rs.getInt(1),
                    rs.getTimestamp(4), rs.getBigDecimal(5), rs.getString(6));
				balances.put(new BalanceTargetKey(rs.getInt(3),i), rs.getBigDecimal(2));
			}
		}
		catch(SQLException ex)
		{
			ssn.taskLog().println("Unexpected error loading exchange balances");
			ex.printStackTrace(ssn.taskLog());
			// Any SQL failure is logged with its stack trace to the task log and rethrown wrapped
			// in a WorkflowException.
			WorkflowException w = new WorkflowException(
				"senexException",
				new Attribute [] {
					new Attribute("Unexpected exception loading exchange balances")
					},
				ex);

			throw w;
		}
		finally
		{
			if(ps != null)
			{
				try
				{
					ps.close();
				}
				catch(SQLException e)
				{
					// intentionaly ignored
				}
			}
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(SQLException e)
				{
					// intentionaly ignored
				}
			}
		}
	}




	/**
	 * Returns null when no row matched; a match needs the same account and an instrument equal,
	 * under Instrument.equals and hashCode, to the one built in load.
	 */
	public BigDecimal getBalance(int accountId, Instrument instr)
	{
		BalanceTargetKey key = new BalanceTargetKey(accountId, instr);
		return balances.get(key);
	}




	static class BalanceTargetKey implements Comparable
	{
		/** Constructor */
		public BalanceTargetKey(int accountId, Instrument instr)
		{
			this.accountId = accountId;
			this.instr = instr;
		}




		/**
		 * For account 3 the hash is 79 * (79 * 7 + 3) + instr.hashCode(), that is 43924 plus the
		 * instrument hash.
		 */
		public int hashCode()
		{
			int hash = 7;
			hash = 79 * hash + this.accountId;
			hash = 79 * hash + this.instr.hashCode();
			return hash;
		}




		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null)
			{
				return false;
			}
			if (getClass() != obj.getClass())
			{
				return false;
			}
			final BalanceTargetKey other = (BalanceTargetKey)obj;
			if (this.accountId != other.accountId)
			{
				return false;
			}
			if (!this.instr.equals(other.instr))
			{
				return false;
			}
			return true;
		}



		/**
		 * Orders keys by account first and then by instrument; the cast throws ClassCastException
		 * for any other argument type.
		 */
		public int compareTo(Object obj)
        {
			BalanceTargetKey rhs = (BalanceTargetKey)obj;
            if(this.accountId < rhs.accountId)
            {
                return -1;
            }

            if(this.accountId > rhs.accountId)
            {
                return 1;
            }

            return this.instr.compareTo(rhs.instr);
        }




		private final int accountId;
        private final com.senex.tableObj.Instrument instr;
	}



    private HashMap<BalanceTargetKey, BigDecimal> balances = new HashMap<>();
    private RealizedTradesEngine engine;
    private DataModel dm;

}
