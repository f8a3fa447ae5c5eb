/*
 * Rolls one account's per-instrument balances forward from the last process time to the current
 * one, for accounts where flag 103 is enabled. Prior StaticEntityBalance rows give each
 * instrument's quantity, average basis price and reversal. EntityBalanceChange rows in between are
 * folded into a weighted-average basis. Instruments that appear only in changes start at zero.
 * Each instrument then gets a mark price at the current process time, and its reversal becomes
 * (mark − basis) × quantity. One new StaticEntityBalance row per instrument is inserted through
 * the session transaction, dated at the current process time.
 */
package com.dallara.wf.senex.exchgl.post;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.DatabaseQuery;
import com.senex.tableObj.EntityBalanceChange;
import com.senex.tableObj.EntityBalanceChangeFactory;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.SettlePrice;
import com.senex.tableObj.SettlePriceFactory;
import com.senex.tableObj.StaticEntityBalance;
import com.senex.tableObj.StaticEntityBalanceFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.Session;
import com.dallara.wf.senex.exchgl.ExchGLEngineImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

public class ComputeEntityBalanceAvg {

	/**
	 * Any total quantity below this, including every negative total, is reset to zero along with
	 * its average price; for example 0.00000005 or −3 both end as zero quantity and zero price.
	 */
	private static BigDecimal DUST = new BigDecimal("0.0000001");

	/**
	 * Supplies the per-account feature flag check and the fallback instrument quotes.
	 */
	DataModel dm;

	public ComputeEntityBalanceAvg(DataModel dm) {
		this.dm = dm;
	}

	/**
	 * Working state for one instrument: seeded from a prior balance row or zeros, rewritten in
	 * place by run, then copied into the inserted row; markPrice and totalReversal are always set
	 * in the per-instrument loop before insertion.
	 */
	static class Data {

		int instrID;
		BigDecimal totalQuantity;
		BigDecimal averagePrice;
		BigDecimal markPrice;
		BigDecimal totalReversal;
	};

	static class Md {

		BigDecimal openQty;
		int instrId;
	};

	/**
	 * Needs a session whose last and current process times bound the period; all reads and inserts
	 * go through ssn.getTransaction(). A missing prior-day settle price throws a
	 * WorkflowException, and SQL or DAO failures are wrapped into one.
	 */
	public void run(Session ssn, int accountID) throws WorkflowException {
		ssn.taskLog().println("\n------------------------------------------------------------------------------------------");
		ssn.taskLog().println("Compute Entity Balance Started\n");

		// 103: compute entity balance feature flag
		if (!dm.isEnabledForAccount(accountID, 103)) {
			ssn.taskLog().println("    Not computed for this account\n");
			return;
		}

		StaticEntityBalanceFactory staticFactory = StaticEntityBalanceFactory.instance();
		EntityBalanceChangeFactory changeFactory = EntityBalanceChangeFactory.instance();
		SettlePriceFactory settleFactory = SettlePriceFactory.instance();

		ArrayList<ComputeEntityBalanceAvg.Data> data = new ArrayList<>();
		try {
			ssn.taskLog().println("    Finding prior StaticEntityBalance...\n");
			DatabaseQuery q;

			// Prior balances must carry a ProcDate exactly equal to the last process time; with no
			// match, every instrument starts from zero.
			q = staticFactory.openQuery(ssn.getTransaction(),
					" SELECT "
					+ "    * "
					+ "FROM "
					+ "    StaticEntityBalance "
					+ "WHERE "
					+ "    TradeAcctNumID = ? "
					+ "    AND ProcDate = ? ");
			q.setInt(1, accountID);
			q.setTimestamp(2, new Timestamp(ssn.getLastProcessTime().getTime()));
			ArrayList<StaticEntityBalance> lastList = staticFactory.executeQuery(q);
			q.close();

			for (StaticEntityBalance b : lastList) {
				ssn.taskLog().print("        SEB: ");
				b.print(ssn.taskLog());
				ssn.taskLog().println();
				Data d = new Data();
				d.instrID = b.getInstrID();
				d.totalQuantity = b.getNativeQuantity();
				d.totalReversal = b.getBaseCumulativeReversal();
				d.averagePrice = b.getBasePrice();
				data.add(d);
			}

			if (lastList.isEmpty()) {
				ssn.taskLog().println("        No prior entry");
			}

			ssn.taskLog().println("\n    Finding all changes...");
			// Changes are taken over the half-open interval from the last process time (inclusive)
			// to the current one (exclusive).
			q = changeFactory.openQuery(ssn.getTransaction(),
					" SELECT "
					+ "    * "
					+ "FROM "
					+ "    EntityBalanceChange "
					+ "WHERE "
					+ "    TradeAcctNumID = ? "
					+ "    AND EffectDate >= ? "
					+ "    AND EffectDate < ? ");
			q.setInt(1, accountID);
			q.setTimestamp(2, new Timestamp(ssn.getLastProcessTime().getTime()));
			q.setTimestamp(3, new Timestamp(ssn.getCurProcessTime().getTime()));
			ArrayList<EntityBalanceChange> changes = changeFactory.executeQuery(q);
			ssn.taskLog().println("        " + changes.size() + " changes loaded");
			q.close();

			ssn.taskLog().println("\n    Looking for newly encountered instruments");
			ArrayList<Data> newData = new ArrayList<>();
			// The linear scans cover both the seeded list and newData, so several changes for one
			// unseen instrument add a single entry; its price and quantity start at zero so the
			// weighted average below works, and its reversal is filled in later.
			for (EntityBalanceChange c : changes) {
				boolean found = false;
				for (Data d : data) {
					if (d.instrID == c.getInstrID()) {
						found = true;
					}
				}
				for (Data d : newData) {
					if (d.instrID == c.getInstrID()) {
						found = true;
					}
				}
				if (!found) {
					ssn.taskLog().println("        Found change for instrument " + c.getInstrID() + " that had no prior entry. Adding it now.");
					Data d2 = new Data();
					d2.instrID = c.getInstrID();
					d2.averagePrice = DataModel.zero;
					d2.totalQuantity = DataModel.zero;
					newData.add(d2);
				}
			}
			// Merged before the main loop so new instruments also get a mark price, a basis and a
			// reversal.
			data.addAll(newData);

			ssn.taskLog().println("\n    Computing cumulative reversal....");
			for (Data d : data) {
				ssn.taskLog().println("\n        Examining instrument: " + d.instrID);
				//-- get mark price at the current timestamp
				q = changeFactory.openQuery(ssn.getTransaction(),
						" SELECT "
						+ "    * "
						+ "FROM "
						+ "    SettlePrice "
						+ "WHERE "
						+ "    TradeAcctNumID = ? "
						+ "    AND SettleDate = ? "
						+ "    AND InstrumentID = ? "
						+ "    AND ContractDate IS NULL ");
				q.setInt(1, accountID);
				q.setTimestamp(2, new Timestamp(ssn.getCurProcessTime().getTime()));
				q.setInt(3, d.instrID);
				ArrayList<SettlePrice> prices = settleFactory.executeQuery(q);
				// With zero or several rows the quote at the current time is used, and if that is
				// null the mark becomes zero after logging rather than failing, so the reversal
				// becomes −basis × quantity (basis 10, quantity 5 gives −50).
				if (prices.size() != 1) {
					Instrument i = new Instrument(d.instrID, null, null, null);
					d.markPrice = dm.getInstrumentQuote(ssn, accountID, ssn.getCurProcessTime().getTime(), i);
					if (d.markPrice == null) {
						WorkflowException w = new WorkflowException("senexException", new Attribute[]{new Attribute("Unable to find settle price for instrument " + d.instrID)});
						ExchGLEngineImpl.log.info("Unable to find settle price for instrument " + d.instrID, w);
						ssn.taskLog().println("Unable to find settle price for instrument " + d.instrID);
						w.printStackTrace(ssn.taskLog());
						d.markPrice = DataModel.zero;
					}
				} else {
					d.markPrice = prices.get(0).getSettlePrice();
				}
				ssn.taskLog().println("            Mark price for curProcessTime is: " + d.markPrice.toPlainString());
				q.close();

				// -- update basis price
				BigDecimal newNative = BigDecimal.ZERO;
				BigDecimal newBase = BigDecimal.ZERO;
				for (EntityBalanceChange c : changes) {
					if (c.getInstrID() == d.instrID) {

						ssn.taskLog().println(
								"            Processing change: InstrID = " + c.getInstrID()
								+ ", Native Amount = " + c.getNativeAmount());

						// Price choice: a price on the change wins; otherwise a change effective
						// exactly at the last process time needs exactly one prior-day settle
						// price or the run stops; any other date uses the quote at its effect
						// date, or zero if none.
						BigDecimal price = null;
						if (c.getPrice() == null) {
							ssn.taskLog().println("            Price was not specified in input");
							if (c.getEffectDate().getTime() == ssn.getLastProcessTime().getTime()) {
								ssn.taskLog().println("            Will use settle price from prior day");
								q = changeFactory.openQuery(ssn.getTransaction(),
										" SELECT "
										+ "    * "
										+ "FROM "
										+ "    SettlePrice "
										+ "WHERE "
										+ "    TradeAcctNumID = ? "
										+ "    AND SettleDate = ? "
										+ "    AND InstrumentID = ? "
										+ "    AND ContractDate IS NULL ");
								q.setInt(1, accountID);
								q.setTimestamp(2, new Timestamp(ssn.getLastProcessTime().getTime()));
								q.setInt(3, d.instrID);
								prices = settleFactory.executeQuery(q);
								if (prices.size() != 1) {
									WorkflowException w = new WorkflowException("senexException", new Attribute[]{new Attribute("Unable to find settle price for instrument " + d.instrID)});
									ExchGLEngineImpl.log.info("Unable to find settle price for instrument " + d.instrID, w);
									ssn.taskLog().println("Unable to find settle price for instrument " + d.instrID);
									w.printStackTrace(ssn.taskLog());
									q.close();
									// Thrown before any StaticEntityBalance row is inserted, since
									// inserts happen only after every instrument is computed; this
									// exception is not a SQLException or DAOException, so the
									// catch below lets it through.
									throw w;
								} else {
									price = prices.get(0).getSettlePrice();
									ssn.taskLog().println("                Mark price at lastProcessTime: " + price.toPlainString());
								}
								q.close();
							} else {
								Instrument i = new Instrument(c.getInstrID(), null, null, null);
								price = dm.getInstrumentQuote(ssn, accountID, c.getEffectDate().getTime(), i);
								if (price == null) {
									price = DataModel.zero;
								}
								ssn.taskLog().println("                Will use quote: " + price.toPlainString());
							}
						} else {
							price = c.getPrice();
							ssn.taskLog().println("                Will use price supplied: " + price.toPlainString());
						}

						newNative = newNative.add(c.getNativeAmount());
						newBase = newBase.add(price.multiply(c.getNativeAmount()).setScale(20, RoundingMode.HALF_EVEN));
					}
				}

				// Weighted average: prior 100 at 10 gives 1000; a change of +50 at 16 adds 800;
				// the total becomes 150 and the average 1800 / 150 = 12.
				BigDecimal ap = d.averagePrice.multiply(d.totalQuantity);
				ap = ap.add(newBase);
				d.totalQuantity = d.totalQuantity.add(newNative);

				// Zero is also below DUST, so a position that nets to exactly zero is handled here
				// as well.
				if (d.totalQuantity.compareTo(DUST) < 0) {
					d.totalQuantity = DataModel.zero;
					d.averagePrice = DataModel.zero;
				} else if (d.totalQuantity.compareTo(DataModel.zero) == 0) {
					d.averagePrice = DataModel.zero;
				} else {
					// Divided at 20 decimal places with HALF_EVEN, the same scale used for the
					// products above.
					d.averagePrice = ap.divide(d.totalQuantity, 20, RoundingMode.HALF_EVEN);
				}

				ssn.taskLog().println(
						"        New total quantity: " + d.totalQuantity.toPlainString()
						+ ", new average basis price: " + d.averagePrice.toPlainString());

				// The reversal replaces the prior cumulative value rather than adding to it: mark
				// 13, basis 12, quantity 150 gives 150.
				BigDecimal diff = d.markPrice.subtract(d.averagePrice);
				ssn.taskLog().println("        Difference between mark and basis: " + diff.toPlainString());
				d.totalReversal = diff.multiply(d.totalQuantity).setScale(20, RoundingMode.HALF_EVEN);
				ssn.taskLog().println("        Total PNL Reversal is: " + d.totalReversal.toPlainString());
			}

			ssn.taskLog().println("\nRecording changes to static entity balance\n");
			StaticEntityBalance.printHeading(ssn.taskLog());
			// insert changes into static entity balance
			for (Data d : data) {
				StaticEntityBalance s = staticFactory.create();
				s.setEntityID(ssn.getEntityID());
				s.setTradeAcctNumID(accountID);
				s.setInstrID(d.instrID);
				s.setBasePrice(d.averagePrice);
				s.setNativeQuantity(d.totalQuantity);
				s.setBaseCumulativeReversal(d.totalReversal);
				s.setProcDate(new Timestamp(ssn.getCurProcessTime().getTime()));
				s.print(ssn.taskLog());
				ssn.taskLog().println();
				ssn.getTransaction().insert(s);
			}
		} catch (SQLException | DAOException ex) {
			WorkflowException w = new WorkflowException("senexException",
					new Attribute[]{new Attribute("DAO failure computing entity balances")}, ex);
			ExchGLEngineImpl.log.info("DAO failure computing entity balances", w);
			ssn.taskLog().println("DAO failure computing entity balances");
			w.printStackTrace(ssn.taskLog());
			throw w;
		}
	}
}
