/*
 * Realizes trades by matching each open trade against earlier trades of the same account and
 * instrument in trade-date order, oldest first for FIFO or newest first for LIFO. The session
 * holds the shared list and the cursor; realizeTrades walks the list, lets the session swap a
 * trade or start a transfer, adjusts newOpenQty on both sides of each match and passes each pair
 * to the engine. add and remove keep the list date-sorted during the walk and record shifts before
 * the cursor for getAdvance.
 */
package com.dallara.wf.senex.rt;

import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Comparator;

public class FifoLifoTradeRealizer extends TradeRealizer
{
	private final boolean fifo;

	public FifoLifoTradeRealizer (RealizedTradesEngine engine, RealizedTradesSession ssn,
			DataModel model, boolean fifo)
	{
		super (engine, ssn, model);
		this.fifo = fifo;
	}

	@Override
	protected void realizeTrades () throws WorkflowException
	{
		PrintStream log = ssn.taskLog ();
		// Sorted by trade date only; ArrayList.sort is stable, so trades with the same date keep
		// their loaded order.
		ssn.getRtList ().sort (new Comparator<RealizableTrade> ()
		{
			@Override
			public int compare (RealizableTrade t, RealizableTrade t1)
			{
				int v = t.tradeDate.compareTo (t1.tradeDate);
				return v;
			}
		});
		ssn.taskLog ().println ("Running " + (fifo ? "FIFO" : "LIFO"));
		engine.logTrades (ssn.taskLog (), ssn.getRtList ());

		ssn.taskLog ().flush ();

		// The step is not always 1: getAdvance adds insertions made at or before the cursor and
		// gives 0 for a trade flagged for reprocessing, so that index runs again.
		for (int i = 0; i < ssn.getRtList ().size (); i += ssn.getAdvance ())
		{
			// Set before start so that session calls such as addAtCursor insert right after this
			// trade.
			ssn.setCursor (i);
			RealizableTrade a = ssn.getRtList ().get (i);
			// A trade already marked complete is skipped, so a revisited index does no further
			// matching.
			if (a.complete)
			{
				continue;
			}
			a.complete = true;
			log.printf ("Trying  (A): i = %1$5d  | ", i);
			a.print (engine.getDataModel (), log);
			log.println ();

			RealizableTrade ap = ssn.start (a);
			if (ap != null)
			{
				a = ap;
				log.println ("Trade replaced by session");
				log.printf ("Trying (A'): i = %1$5d  | ", i);
				a.print (engine.getDataModel (), log);
				log.println ();
			}

			// An expiration is passed to the engine only while the expiring trade still has an
			// open quantity.
			if (a.isExpiration)
			{
				if (a.expiringTrade.newOpenQty.compareTo (DataModel.zero) != 0)
				{
					engine.expireTrade (ssn, a);
				}
			}
			else
			{
				// open holds the unmatched size as a positive number; sales carry negative open
				// quantities, as the sell branch shows.
				BigDecimal open = a.openQty.abs ();

				boolean done = false;
				// Only trades before i are scanned. With a specificMatch a FIFO scan may run on
				// to the end of the list, and done or the list bounds end the scan.
				for (int j = fifo ? 0 : i - 1;
						!done && (fifo ? j < (a.specificMatch != null ? ssn.getRtList ().size () : i)
								: j >= 0);
						j = fifo ? j + 1 : j - 1)
				{
					RealizableTrade b = ssn.getRtList ().get (j);

					// With a specificMatch only the trade number decides; otherwise B must not be
					// a temporary incoming transfer, must share account and instrument with A, and
					// must still be open.
					if ((a.specificMatch != null ? b.tradeNum.equals (a.specificMatch)
							: (!(b.isTemp && b.isTransferIn)) // Don't auto match with incoming transfer trades.
									&& (a.tradeAcctNumID == b.tradeAcctNumID) && isSameInstrument (a, b)
									&& b.newOpenQty.compareTo (DataModel.zero) != 0))
							{

								// Example: A sells 100, so open = 100; B1 buys 60, n > 0, open
								// becomes 40, A's newOpenQty -40, realizedThisPass -60, B1 closed;
								// B2 buys 50, n < 0, A realizes -40 and closes, B2 keeps 10 and
								// the scan ends.
								if (a.buySell.equals ("S") && b.buySell.equals ("B"))
								{
									log.printf ("Matched (B): j = %1$5d  | ", j);
									b.print (engine.getDataModel (), log);
									log.println ();

									log.println ("    SELL:");

									int n = open.compareTo (b.newOpenQty);
									if (n < 0)
									{
										a.realizedThisPass = a.newOpenQty;
										a.newOpenQty = BigDecimal.ZERO;
										b.newOpenQty = b.newOpenQty.subtract (open);
										log.println ("    Qty(A) < Qty(b): Qty(A) = "
												+ a.newOpenQty.toPlainString () + ", Qty(B) = "
												+ b.newOpenQty.toPlainString ()
												+ "; A is fully offset");
										engine.realizeTrade (ssn, a, b);
										done = true;
									}
									else if (n > 0)
									{
										open = open.subtract (b.newOpenQty);
										a.newOpenQty = open.multiply (DataModel.negativeOne);
										a.realizedThisPass = b.newOpenQty
												.multiply (DataModel.negativeOne);
										b.newOpenQty = BigDecimal.ZERO;
										log.println ("    Qty(A) > Qty(b): Qty(A) = "
												+ a.newOpenQty.toPlainString () + ", Qty(B) = "
												+ b.newOpenQty.toPlainString ()
												+ "; Will continue to look for more trades to offset; remaining = "
												+ open.toPlainString ());
										engine.realizeTrade (ssn, a, b);
									}
									else // n == 0
									{
										a.realizedThisPass = a.newOpenQty;
										a.newOpenQty = BigDecimal.ZERO;
										b.newOpenQty = BigDecimal.ZERO;
										log.println ("    Qty(A) == Qty(b): trades match exactly");
										engine.realizeTrade (ssn, a, b);
										done = true;
									}
								}
								else if (a.buySell.equals ("B") && b.buySell.equals ("S"))
								{
									// TODO: This is exactly symmetrical to the above. Should
									// factor it out, but retest everything.

									log.printf ("Matched (B): j = %1$5d  | ", j);
									b.print (engine.getDataModel (), log);
									log.println ();

									// B is short, so its negative quantity is negated for the
									// comparison and reduced by adding open: A buys 30 against B
									// at -50, n < 0, B becomes -20 and A is closed.
									log.println ("    COVER");

									int n = open.compareTo (
											b.newOpenQty.multiply (DataModel.negativeOne));
									if (n < 0)
									{
										a.realizedThisPass = a.newOpenQty;
										a.newOpenQty = BigDecimal.ZERO;
										b.newOpenQty = b.newOpenQty.add (open);
										log.println ("    Qty(A) < Qty(b): Qty(A) = "
												+ a.newOpenQty.toPlainString () + ", Qty(B) = "
												+ b.newOpenQty.toPlainString ()
												+ "; A is fully offset");
										engine.realizeTrade (ssn, a, b);
										done = true;
									}
									else if (n > 0)
									{
										open = open.add (b.newOpenQty);
										a.newOpenQty = open;
										a.realizedThisPass = b.newOpenQty
												.multiply (DataModel.negativeOne);
										b.newOpenQty = BigDecimal.ZERO;
										log.println ("    Qty(A) > Qty(b): Qty(A) = "
												+ a.newOpenQty.toPlainString () + ", Qty(B) = "
												+ b.newOpenQty.toPlainString ()
												+ "; Will continue to look for more trades to offset; remaining = "
												+ open.toPlainString ());
										engine.realizeTrade (ssn, a, b);
									}
									else // n == 0
									{
										a.realizedThisPass = a.newOpenQty;
										a.newOpenQty = BigDecimal.ZERO;
										b.newOpenQty = BigDecimal.ZERO;
										log.println ("    Qty(A) == Qty(b): trades match exactly");
										engine.realizeTrade (ssn, a, b);
										done = true;
									}
								}
							}
				}

				// Reached for every non-expiration trade, matched or not, so the session can
				// complete any transfer that start began.
				ssn.stop (a);
				log.println ();
			}
		}
	}

	/**
	 * Inserts b before the first trade with an equal or later date, or appends it when there is
	 * none. An insertion at or before the cursor moves the current trade up one place, so the next
	 * step is made one longer.
	 */
	@Override
	void add (RealizableTrade b) throws WorkflowException
	{
		for (int i = 0; i < ssn.getRtList ().size (); i++)
		{
			RealizableTrade a = ssn.getRtList ().get (i);
			if (a.tradeDate.compareTo (b.tradeDate) >= 0)
			{
				ssn.getRtList ().add (i, b);
				if (i <= ssn.getCursor ())
				{
					ssn.updateAddsBeforeCursor (+1);
				}
				return;
			}
		}
		ssn.getRtList ().add (b);
	}

	/**
	 * Removes the first trade with this number; a removal at or before the cursor moves later
	 * trades down, so the next step is made one shorter. A number not in the list changes nothing.
	 */
	@Override
	void remove (String b) throws WorkflowException
	{
		for (int i = 0; i < ssn.getRtList ().size (); i++)
		{
			RealizableTrade a = ssn.getRtList ().get (i);
			if (a.tradeNum.equals (b))
			{
				ssn.getRtList ().remove (i);
				if (i <= ssn.getCursor ())
				{
					ssn.updateAddsBeforeCursor (-1);
				}
				return;
			}
		}
	}

}
