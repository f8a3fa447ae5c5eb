/*
 * Holds the state of one realized-trades run: the trade list, the realizer's cursor, pending index
 * shifts from insertions and removals, and the trades of a transfer in progress. start and stop
 * bracket each trade: start records a transfer-out or wallet transfer-in and asks the engine to
 * begin it, and stop asks the engine to complete it. getAdvance turns the shifts and the reprocess
 * flag into the realizer's next step.
 */
package com.dallara.wf.senex.rt;

import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.OpenTransfer;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.ImportSession;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RealizedTradesSession extends ImportSession
{
	final RealizedTradesEngineImpl engine;

	private TradeRealizer tradeRealizer;

	private ArrayList<RealizableTrade> rtList;

	// when we are working on a list of trades that are part of a transfer, we collect them in
	// this list along with references to the two trades involved.
	static class TransferEntry
	{
		RealizableTrade aTrade;
		BigDecimal qty;
		RealizableTrade bTrade;

		public TransferEntry (RealizableTrade aTrade, BigDecimal qty, RealizableTrade bTrade)
		{
			this.aTrade = aTrade;
			this.bTrade = bTrade;
			this.qty = qty;
		}
	}

	/**
	 * Recreated by each start that begins a transfer, so entries never carry over to the next
	 * transfer.
	 */
	ArrayList<TransferEntry> transferList;

	RealizableTrade transferOut = null;
	RealizableTrade transferIn = null;
	OpenTransfer openTransfer;
	private int cursor;
	/**
	 * Net count of trades inserted (+1 each) or removed (-1 each) at or before the cursor since
	 * the last step.
	 */
	private int addsBeforeCursor = 0;
	private int startListSize;

	public int rollupTradesCreated;
	public int tradesRolledUp;
	public int tradesUpdated;
	public int tradesRemoved;

	int realizedTrades;

	ArrayList<String> removeLaterList = new ArrayList<String> ();

	RealizedTradesSession (RealizedTradesEngineImpl engine, DatabaseConnector connector,
			PrintStream taskLog, int entityID, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException
	{
		super (connector, taskLog, lastProcessTime, curProcessTime, entityID);
		this.engine = engine;
	}

	/**
	 * Returns the engine's replacement trade when a transfer begins, or null; a trade that starts
	 * no transfer clears both transfer references, so stop then does nothing.
	 */
	public RealizableTrade start (RealizableTrade a) throws WorkflowException
	{
		if (a.isTransferOut)
		{
			transferOut = a;
			transferIn = null;
			transferList = new ArrayList<TransferEntry> ();
			return engine.startTransfer (this);
		}
		else if (engine.isWalletTranferIn (this, a))
		{
			transferIn = a;
			transferOut = null;
			transferList = new ArrayList<TransferEntry> ();
			return engine.startTransfer (this);
		}
		else
		{
			transferOut = null;
			transferIn = null;
		}
		return null;
	}

	public void stop (RealizableTrade a) throws WorkflowException
	{
		if (transferOut != null || transferIn != null) // We have completed a transfer
		{
			engine.completeTransfer (this);
		}
	}

	/**
	 * Needs an earlier start that began a transfer, since transferList is created only there.
	 */
	public void addToTransfer (RealizableTrade aTrade, BigDecimal qty, RealizableTrade bTrade)
	{
		transferList.add (new TransferEntry (aTrade, qty, bTrade));
	}

	/**
	 * Places the trade right after the current one, so a normal step of one reaches it next.
	 */
	public void addAtCursor (RealizableTrade tt)
	{
		rtList.add (cursor + 1, tt);
	}

	public void updateAddsBeforeCursor (int diff)
	{
		addsBeforeCursor += diff;
	}

	/**
	 * Example: two insertions before the cursor give 3; a reprocess flag with no shifts gives 0,
	 * so the same index runs again, and because the flag is cleared the next call gives 1. The
	 * shift count resets on every call.
	 */
	public int getAdvance ()
	{
		boolean reprocess = rtList.get (cursor).reprocess;
		rtList.get (cursor).reprocess = false;
		int n = 1 + addsBeforeCursor;
		if (reprocess)
		{
			n--;
		}
		addsBeforeCursor = 0;
		return n;
	}

	public ArrayList<RealizableTrade> getRtList ()
	{
		return rtList;
	}

	public int getStartListSize ()
	{
		return startListSize;
	}

	public int getRollupTradesCreated ()
	{
		return rollupTradesCreated;
	}

	public int getRealizedTrades ()
	{
		return realizedTrades;
	}

	public int getCursor ()
	{
		return cursor;
	}

	public void setCursor (int cursor)
	{
		this.cursor = cursor;
	}

	/**
	 * startListSize records the size at this point, before any insertions.
	 */
	public void setRtList (ArrayList<RealizableTrade> rtList)
	{
		this.rtList = rtList;
		this.startListSize = rtList.size ();
	}

	public TradeRealizer getTradeRealizer ()
	{
		return tradeRealizer;
	}

	public void setTradeRealizer (TradeRealizer tradeRealizer)
	{
		this.tradeRealizer = tradeRealizer;
	}

	/**
	 * Trade numbers are only collected here; this class does not remove them itself.
	 */
	public void removeLater (String trade)
	{
		removeLaterList.add (trade);
	}

	public List<String> getRemoveLaterList ()
	{
		return removeLaterList;
	}

}
