/*
 * Builds per-instrument entity balances for one account by summing every EntityBalanceChange dated
 * before the current process time, valuing each change against the day's settle price, and
 * inserting one StaticEntityBalance row per instrument. When discoverPNLRev is set, run first
 * writes extra changes: on the first UTC day of a month it reconciles StaticOpen open quantities
 * for two fixed instruments against the running change totals, and on every such run it turns
 * transfers since the last process time into changes. run is the entry point; addAdjustment,
 * getPrice and getSettlePrice do its inserts and price lookups through the session's transaction.
 */
package com.dallara.wf.senex.exchgl.post;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.DatabaseQuery;
import com.senex.tableObj.EntityBalanceChange;
import com.senex.tableObj.EntityBalanceChangeFactory;
import com.senex.tableObj.SettlePrice;
import com.senex.tableObj.SettlePriceFactory;
import com.senex.tableObj.StaticEntityBalance;
import com.senex.tableObj.StaticEntityBalanceFactory;
import com.senex.tableObj.StaticOpenFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.Session;
import com.dallara.wf.senex.exchgl.ExchGLEngineImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ComputeEntityBalance
{
	private static BigDecimal DUST = new BigDecimal( "0.0000001" );
	/**
	 * Static, so setDiscoverPNLRev changes it for every instance; when false, run skips both the
	 * month-start reconciliation and the transfer step and only computes balances.
	 */
	private static boolean discoverPNLRev = true;
	
	public static void setDiscoverPNLRev (boolean v)
	{
		discoverPNLRev = v;
	}
	
	public ComputeEntityBalance( DataModel dm )
	{
		this.dm = dm;
	}
	
	static class  Data {
		int instrID;
		BigDecimal totalQuantity;
		BigDecimal price;
	}
	
	/**
	 * Accumulator for the final pass: settlePrice is fixed when the instrument is first seen,
	 * reversal sums (change price minus settle price) times quantity, and totalQty sums the native
	 * amounts.
	 */
	static class PerInstr
	{
		int instrID;
		BigDecimal settlePrice;
		BigDecimal reversal;
		BigDecimal totalQty;
	}
	
	/**
	 * Month-start working record: openQty is a summed quantity, price is a quote at the current
	 * process time, and found marks whether the instrument was matched between the StaticOpen list
	 * and the change-sum list.
	 */
	static class Md {
		BigDecimal openQty;
		BigDecimal price;
		int instrId;
		boolean found;
		
		public String toString ()
		{
			return "[instrID = " + instrId + ", qty = " + openQty.toPlainString() + ", price = " + price.toPlainString() + "]";
		}
	}

	/**
	 * Order matters: reconciliation and transfer changes are inserted first so the final query can
	 * see those that fall before the current process time.
	 */
	public void run( Session ssn, int accountID )
	throws WorkflowException
	{
		ssn.taskLog().println( "\n------------------------------------------------------------------------------------------");
		ssn.taskLog().println( "Compute Entity Balance Started\n" );
		
		// Returns before any query or insert when the data model does not enable this account for
		// the given code.
		if ( !dm.isEnabledForAccount( accountID, 103 ) )
		{
			ssn.taskLog().println( "    Not computed for this account\n" );
			return;
		}
				
		StaticOpenFactory.instance();
		
		// IF NEW MONTH
		
		if ( discoverPNLRev )
		{
			// Uses UTC so the first-of-month test does not depend on the JVM's default time zone.
			Calendar cx = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
			cx.setTime( ssn.getCurProcessTime() );
		
			if ( cx.get( Calendar.DAY_OF_MONTH ) == 1 )
			{
				ssn.taskLog().println( "\nIt's the first of the month. New BTC and ETH balances must copy over" );
				
				// MONTH CHANGE --- compare the open quantities in StaticOpen with the sum of the existing
				// entity balance changes and record the difference as an adjustment.
				PreparedStatement ps = null;
				ResultSet rs = null;
				
				try
				{
					// newList holds what StaticOpen says is open now; oldList holds what the
					// existing changes add up to, and the difference between them becomes
					// adjustment rows.
					ArrayList<Md> newList = new ArrayList<Md>();
					ArrayList<Md> oldList = new ArrayList<Md>();
	
					ssn.taskLog().println( "Getting new amounts from StaticOpen" );
					
					ps = ssn.getTransaction().getConnection().prepareStatement(
							" SELECT " +
							"    SUM(StaticOpen.OpenQty), MainTrade.InstrumentID " +
							"FROM " +
							"    StaticOpen, MainTrade " +
							"WHERE " +
							"    MainTrade.TradeNum = StaticOpen.TradeNum " +
							"    AND MainTrade.InstrumentID in (3027, 3033) " +
							"    AND MainTrade.ContractDate IS NULL " +
							"    AND TradeAcctNumID = ? " +
							"    AND ProcDate = ? " +
							"GROUP BY MainTrade.InstrumentID" );

					ps.setInt( 1, accountID );
					// ProcDate must equal the current process time exactly for a row to count.
					ps.setTimestamp( 2, new java.sql.Timestamp( ssn.getCurProcessTime().getTime() ) );
					
					rs = ps.executeQuery();
					
					while ( rs.next() )
					{
						Md md = new Md();
						md.openQty = rs.getBigDecimal( 1 );
						md.instrId = rs.getInt( 2 );
						md.found = false;
						md.price = getPrice ( ssn, accountID, md.instrId ); 

						newList.add( md );
						
						ssn.taskLog().println( "    " + md );
					}
					
					rs.close();
					ps.close();
					
					ssn.taskLog().println( "\nComputing sums of existing entity balance change" );
					
					// Sum up all the existing records.
					
					DatabaseQuery q = EntityBalanceChangeFactory.instance().openQuery( ssn.getTransaction(),
							" SELECT " +
							"    * " +
							"FROM " +
							"    EntityBalanceChange " +
							"WHERE " +
							"    TradeAcctNumID = ? " +
							"    AND EffectDate < ? " );
					
					q.setInt( 1, accountID );
					q.setTimestamp( 2, new java.sql.Timestamp( ssn.getCurProcessTime().getTime() ) );
		
					// Not limited to the two instruments, so oldList can contain any instrument
					// the account has changes for.
					ArrayList<EntityBalanceChange> changes = EntityBalanceChangeFactory.instance().executeQuery( q );
		
					q.close();
					
					ssn.taskLog().println( "\n    Computing EB over list" );
					
					for ( EntityBalanceChange c : changes )
					{
						Md md = null; 
						
						// Linear search; each instrument is added at most once, so at most one
						// entry matches.
						for ( Md md2 : oldList )
							if ( md2.instrId == c.getInstrID() )
								md = md2;
						
						if ( md == null )
						{
							md = new Md();
							md.instrId = c.getInstrID();
							md.openQty = DataModel.zero;
							md.price = getPrice( ssn, accountID, md.instrId );
							oldList.add( md );
						}
						
						// Example: changes of 3 and -1 for one instrument leave openQty at 2.
						md.openQty = md.openQty.add( c.getNativeAmount() );
					}

					ssn.taskLog().println( "    Comparing changes between months" );
					
					// Example: StaticOpen says 5, changes sum to 3, so an adjustment of 2 is
					// written at the new list's quote; a zero delta still inserts a row.
					for ( Md i : newList )
					{
						ssn.taskLog().println( "        trying: " + i.toString() );
						i.found = false;
						
						for ( Md j : oldList )
						{
							ssn.taskLog().println( "            comparing : " + j.toString() );
							
							if ( i.instrId == j.instrId )
							{
								i.found = true;
								j.found = true;
								BigDecimal delta = i.openQty.subtract( j.openQty );
								ssn.taskLog().println( "                Delta is: " + delta.toPlainString() + ", price = " + i.price.toPlainString( ) );
								addAdjustment( ssn, accountID, i.instrId, delta, i.price );
							}
						}
						
						// An instrument open now with no prior changes gets its whole open
						// quantity as the adjustment.
						if ( !i.found )
						{
							ssn.taskLog().println( "            Not found: add is: " + i.openQty.toPlainString() + ", price = " + i.price.toPlainString() );
							addAdjustment( ssn, accountID, i.instrId, i.openQty, i.price );						
						}
					}
					
					// An instrument with prior changes but nothing open now is offset to zero: a
					// sum of 4 gets an adjustment of -4.
					for ( Md j : oldList )
					{
						if ( !j.found )
						{
							ssn.taskLog().println( "        In old but not in new: remove is: " + j.openQty.toPlainString()  + ", price = " + j.price.toPlainString() );
							addAdjustment( ssn, accountID, j.instrId, j.openQty.multiply( DataModel.negativeOne ), j.price );						
						}
					}
					
					// Commits the reconciliation adjustments before the transfer step starts, so a
					// later failure in run throws after they are already committed.
					ssn.getTransaction().commit();
				}
				catch ( SQLException | DAOException ex )
				{
					// Wraps the failure, logs it to both the engine log and the task log, and
					// rethrows; the finally block closes any statement still open.
					WorkflowException w = new WorkflowException( "senexException", new Attribute[] { new Attribute( "DAO failure computing entity balances" ) }, ex );
					
					ExchGLEngineImpl.log.info( "DAO failure computing entity balances", w ) ;
					ssn.taskLog().println( "DAO failure computing entity balances");
					w.printStackTrace( ssn.taskLog() );
					
					throw w;
				}
				finally
				{
					if ( rs != null )
						try { rs.close(); } catch ( SQLException e ) {}
					
					if ( ps != null )
						try { ps.close(); } catch ( SQLException e ) {}
				}
			}
			
			PreparedStatement ps = null;
			ResultSet rs = null;

			// Look at transfers
	
			try
			{
				ssn.taskLog().println( "Getting Transfers" );
				
				// Half-open window: transfers at the last process time are included, those at the
				// current process time are not.
				ps = ssn.getTransaction().getConnection().prepareStatement(
						" SELECT  " +
						"    Direction, TransferDate, TotalQuantity, AveragePrice, InstrID " +
						"FROM " +
						"    Transfer " +
						"WHERE " +
						"    TradeAcctNumID = ? " +
						"    AND TransferDate >= ? " +
						"    AND TransferDate < ? " +
						"    AND Type IN ('A', 'O') " +
						"    AND InstrID in (3033, 3027) " );

				ps.setInt( 1, accountID );
				ps.setTimestamp( 2, new java.sql.Timestamp( (ssn.getLastProcessTime()).getTime() ) );
				ps.setTimestamp( 3, new java.sql.Timestamp( (ssn.getCurProcessTime()).getTime() ) );
				
				rs = ps.executeQuery();

				while ( rs.next() )
				{
					String d = rs.getString( 1 );
					java.sql.Timestamp t = rs.getTimestamp( 2 );
					BigDecimal qty = rs.getBigDecimal( 3 );
					BigDecimal price = rs.getBigDecimal( 4 );
					int instr = rs.getInt( 5 );
					
					// Direction "O" becomes a negative quantity, so 2 out is recorded as -2; any
					// other direction stays positive.
					if ( d.equals( "O" ) )
						qty = qty.multiply( DataModel.negativeOne );

					// The transfer date becomes the effect date; since it is before the current
					// process time, the final query in this same run picks it up, priced at the
					// transfer's average price.
					addAdjustment( ssn, accountID, t, instr, qty, price );	// comes in at price
				}
				
				rs.close();
				ps.close();
			}
			catch ( SQLException ex )
			{
				WorkflowException w = new WorkflowException( "senexException", new Attribute[] { new Attribute( "SQL failure computing entity balances" ) }, ex );
				
				ExchGLEngineImpl.log.info( "SQL failure computing entity balances", w ) ;
				ssn.taskLog().println( "SQL failure computing entity balances");
				w.printStackTrace( ssn.taskLog() );
				
				throw w;
			}
			finally
			{
				if ( rs != null )
					try { rs.close(); } catch ( SQLException e ) {}
				
				if ( ps != null )
					try { ps.close(); } catch ( SQLException e ) {}
			}
		}
		
		// Now deal with all changes to entity balance.
	
		StaticEntityBalanceFactory staticFactory = StaticEntityBalanceFactory.instance();
		EntityBalanceChangeFactory changeFactory = EntityBalanceChangeFactory.instance();
		
		try
		{
			ssn.taskLog().println( "\n    Finding all changes..." );
			
			DatabaseQuery q = changeFactory.openQuery( ssn.getTransaction(),
					" SELECT " +
					"    * " +
					"FROM " +
					"    EntityBalanceChange " +
					"WHERE " +
					"    TradeAcctNumID = ? " +
					"    AND EffectDate < ? " );
			
			ArrayList<EntityBalanceChange> changes;
			try
			{
				q.setInt( 1, accountID );
				q.setTimestamp( 2, new java.sql.Timestamp( ssn.getCurProcessTime().getTime() ) );

				// The finally block closes the query whether or not execution fails.
				changes = changeFactory.executeQuery( q );
			}
			finally
			{
				q.close();
			}

			ssn.taskLog().println( "        " + changes.size() + " changes loaded" );
	
			ArrayList<PerInstr> perInstr = new ArrayList<PerInstr>();
			
			ssn.taskLog().println( "\n    Computing EB over list" );
			
			for ( EntityBalanceChange c : changes )
			{
				PerInstr p = null; 
				
				for ( PerInstr pc : perInstr )
					if ( pc.instrID == c.getInstrID() )
						p = pc;
				
				// Settle price is looked up once per instrument, when its first change appears.
				if ( p == null )
				{
					p = new PerInstr();
					p.instrID = c.getInstrID();
					p.reversal = DataModel.zero;
					p.totalQty = DataModel.zero;
					p.settlePrice = getSettlePrice( ssn, accountID, p );
					perInstr.add( p );
				}
	
				// A change with no price is given the settle price, so its reversal contribution
				// is zero; this calls getSettlePrice again rather than reusing p.settlePrice.
				if ( c.getPrice() == null )
					c.setPrice( getSettlePrice( ssn, accountID, p ) );
	
				ssn.taskLog().println( "        Quantity: " + c.getNativeAmount().toPlainString() + ", price = " + c.getPrice().toPlainString( ) + ", settle price = " + p.settlePrice.toPlainString( ) );
				// Example: price 105, settle 100, quantity 2 gives (105 - 100) * 2 = 10, kept at
				// 20 decimal places with half-even rounding.
				BigDecimal rev = (c.getPrice().subtract( p.settlePrice )).multiply( c.getNativeAmount() ).setScale( 20, RoundingMode.HALF_EVEN );
				ssn.taskLog().println( "            Contribution to reversal is: " + rev.toPlainString()  );
				
				p.reversal = p.reversal.add( rev );
				p.totalQty = p.totalQty.add( c.getNativeAmount() );
			}
	
			ssn.taskLog().println( "\nRecording changes to static entity balance\n" );
					
			StaticEntityBalance.printHeading( ssn.taskLog() );
	
			// Only instruments that had at least one change get a row; the entity ID comes from
			// the session.
			for ( PerInstr d : perInstr )
			{
				StaticEntityBalance s = staticFactory.create();
				
				s.setEntityID( ssn.getEntityID() );
				s.setTradeAcctNumID( accountID );
				s.setInstrID( d.instrID );
				s.setBasePrice( d.settlePrice );
				s.setNativeQuantity( d.totalQty );
				s.setBaseCumulativeReversal( d.reversal );
				s.setProcDate( new java.sql.Timestamp( ssn.getCurProcessTime().getTime() ) );
				
				s.print( ssn.taskLog() );
				ssn.taskLog().println();
				
				// Inserted but not committed here; unlike the month-start branch, committing is
				// left to whoever owns the session's transaction.
				ssn.getTransaction().insert( s );
			}
		}
		catch ( SQLException | DAOException ex )
		{
			WorkflowException w = new WorkflowException( "senexException", new Attribute[] { new Attribute( "DAO failure computing entity balances" ) }, ex );
			
			ExchGLEngineImpl.log.info( "DAO failure computing entity balances", w ) ;
			ssn.taskLog().println( "DAO failure computing entity balances");
			w.printStackTrace( ssn.taskLog() );
			
			throw w;
		}
	}
	
	/**
	 * Writes a relative change effective at the current process time; the final query uses
	 * EffectDate strictly before that time, so these rows are left out of this run's balances.
	 */
	private void addAdjustment(Session ssn, int accountID, int instrID, BigDecimal qty, BigDecimal price)
	throws WorkflowException
	{
		EntityBalanceChange c = EntityBalanceChangeFactory.instance().create();
		
		c.setAbsolute( false );
		c.setEffectDate( new java.sql.Timestamp( ssn.getCurProcessTime().getTime() ) );
		c.setEntityID( ssn.getEntityID() );;
		c.setInstrID( instrID );
		c.setNativeAmount( qty );
		c.setPrice( price );
		c.setTradeAcctNumID( accountID );
		
		ssn.getTransaction().insert( c );
		
		ssn.taskLog().print( "    EBC: " );
		c.print( ssn.taskLog() );
		ssn.taskLog().println();
	}
	
	/**
	 * Same as the other overload except the caller supplies the effect date, which lets transfer
	 * changes land before the current process time.
	 */
	private void addAdjustment(Session ssn, int accountID, java.sql.Timestamp t, int instrID, BigDecimal qty, BigDecimal price)
	throws WorkflowException
	{
		EntityBalanceChange c = EntityBalanceChangeFactory.instance().create();
		
		c.setAbsolute( false );
		c.setEffectDate( t );
		c.setEntityID( ssn.getEntityID() );;
		c.setInstrID( instrID );
		c.setNativeAmount( qty );
		c.setPrice( price );
		c.setTradeAcctNumID( accountID );
		
		ssn.getTransaction().insert( c );
		
		ssn.taskLog().print( "    EBC: " );
		c.print( ssn.taskLog() );
		ssn.taskLog().println();
	}
	
	/**
	 * Quote for the instrument at the current process time, built from an Instrument carrying only
	 * the ID; a missing quote becomes zero.
	 */
	private BigDecimal getPrice ( Session ssn, int accountID, int instrID )
	throws WorkflowException
	{
		com.senex.tableObj.Instrument i = new com.senex.tableObj.Instrument( instrID, null, null, null );

		BigDecimal price = dm.getInstrumentQuote( ssn, accountID, ssn.getCurProcessTime().getTime(), i );
		
		if ( price == null )
			return DataModel.zero;
		
		return price;
	}

	/**
	 * Same as the other overload but quoted at the given timestamp.
	 */
	private BigDecimal getPrice ( Session ssn, int accountID, int instrID, java.sql.Timestamp t )
	throws WorkflowException
	{
		com.senex.tableObj.Instrument i = new com.senex.tableObj.Instrument( instrID, null, null, null );

		BigDecimal price = dm.getInstrumentQuote( ssn, accountID, t.getTime(), i );

		if ( price == null )
			return DataModel.zero;
		
		return price;
	}
	
	/**
	 * Uses the SettlePrice row for this account, instrument and process date with no contract date
	 * only when exactly one exists; zero or several rows fall back to a quote.
	 */
	private BigDecimal getSettlePrice ( Session ssn, int accountID, PerInstr p )
	throws WorkflowException
	{
		try
		{
			// Get settle price
			
			DatabaseQuery q = SettlePriceFactory.instance().openQuery( ssn.getTransaction(),
					" SELECT " +
					"    * " +
					"FROM " +
					"    SettlePrice " +
					"WHERE " +
					"    TradeAcctNumID = ? " +
					"    AND SettleDate = ? " +
					"    AND InstrumentID = ? " +
					"    AND ContractDate IS NULL " );
			
			try
			{
			q.setInt( 1, accountID );
			q.setTimestamp( 2, new java.sql.Timestamp( ssn.getCurProcessTime().getTime() ) );
			q.setInt( 3, p.instrID );
			
			ArrayList<SettlePrice> prices = SettlePriceFactory.instance().executeQuery( q );
			
			BigDecimal price;
			
			// When the quote is also missing, the exception is only logged and the method returns
			// zero, so run continues with a zero settle price.
			if ( prices.size() != 1 )
			{
				ssn.taskLog().println( "SettlePrice did not contain a price that can be used. Will try a quote." );
				
				com.senex.tableObj.Instrument i = new com.senex.tableObj.Instrument( p.instrID, null, null, null );
				price = dm.getInstrumentQuote( ssn, accountID, ssn.getCurProcessTime().getTime(), i );
				
				if ( price == null )
				{
					WorkflowException w = new WorkflowException( "senexException", new Attribute[] { new Attribute( "Unable to find settle price for instrument " + p.instrID ) } );
					
					ExchGLEngineImpl.log.info( "Unable to find settle price for instrument " + p.instrID, w ) ;
					ssn.taskLog().println( "Unable to find settle price for instrument " + p.instrID);
					w.printStackTrace( ssn.taskLog() );
					
					price = DataModel.zero;
				}
			}
			else
			{
				price = prices.get( 0 ).getSettlePrice();
			}
			
			ssn.taskLog().println( "            Mark price for curProcessTime is: " + price.toPlainString() );
	
			return price;
			}
			finally
			{
				q.close();
			}
		}
		catch ( SQLException | DAOException ex )
		{
			// Query and data-access failures are wrapped, logged and rethrown, stopping run.
			WorkflowException w = new WorkflowException( "senexException", new Attribute[] { new Attribute( "DAO failure computing entity balances" ) }, ex );
			
			ExchGLEngineImpl.log.info( "DAO failure computing entity balances", w ) ;
			ssn.taskLog().println( "DAO failure computing entity balances");
			w.printStackTrace( ssn.taskLog() );
			
			throw w;
		}
	}
	
	/**
	 * Set by the constructor; used for the account enablement check and every quote lookup.
	 */
	DataModel dm;
}
