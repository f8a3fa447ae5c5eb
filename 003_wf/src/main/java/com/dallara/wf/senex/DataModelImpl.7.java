package com.dallara.wf.senex;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.ExchFeeGLAcct;
import com.senex.tableObj.GLAcctMaster;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.senex.tableObj.MainTradeFactory;
import com.senex.tableObj.OpenTransfer;
import com.senex.tableObj.OpenTransferFactory;
import com.senex.tableObj.StaticOpen;
import com.senex.tableObj.StaticOpenFactory;
import com.senex.tableObj.Transfer;
import com.senex.tableObj.TransferFactory;
import com.senex.tableObj.TransferTrade;
import com.senex.tableObj.TransferTradeFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.text.TextFormatter;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.exchgl.ExchGLEngine;
import com.dallara.wf.senex.m2m.M2MEngine;
import com.dallara.wf.senex.model.Transaction;
import com.dallara.wf.senex.settlevalue.SettleValueEngine;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements DataModel with cached lookups for currencies, instruments and GL accounts, and
 * forwards valuation work to its engines.
 */
public class DataModelImpl implements DataModel {
	public static Log log = LogFactory.getLog(DataModelImpl.class);

	private final CurrencyLookup currencyLookup = new CurrencyLookup();
	private final ExchInstrLookup exchInstrLookup = new ExchInstrLookup();
	private final InstrLookup instrLookup = new InstrLookup();
	private final GLAcctMasterLookup glAcctMasterLookup = new GLAcctMasterLookup();

	private final M2MEngine m2m;
	private final SettleValueEngine sv;
	private final ExchGLEngine egl;

	private DatabaseConnector masterConnector;
	private DatabaseConnector connector;
	private final DatabaseConnector quoteConnector;

	/* The following are variables used during the import process to save
	 * status across all steps of the import process
	 */

	static class AltPrice {
		int tradeAcctNumID;
		Instrument instr;
		Timestamp time;
		BigDecimal price;
	}

	/**
	 * This list holds state across all steps of one import. Entries are only ever added here.
	 */
	ArrayList<AltPrice> altPrices = new ArrayList<AltPrice>();

	public void processSettleAmount(ImportSession is, int exchID, int traderID, int accountID, Transaction t)
			throws WorkflowException {
		is.taskLog().println("Exchange is: " + exchID);
		// Only exchange 264 is handled. For any other exchange this method only logs the exchange
		// ID.
		if (exchID == 264) {
			Integer instrID = exchInstrLookup.find(exchID, t.getAsset(), t.getInstrumentType());
			if (instrID == null) {
				WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()),
						new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInsr") });
				is.taskLog().println("failure in importTransaction");
				throw w;
			}

			// Map these instruments to the ones that carry the settle price
			if (instrID == 4757) {
				instrID = 6502;
			} else if (instrID == 4758) {
				instrID = 6505;
			}

			Instrument i = new Instrument(instrID, null, null, null);

			is.taskLog().println(
					"    Instrument: " + instrID + ", time = " + format(t.getContractDate()) + ", amount = "
							+ t.getSettlePrice());

			// The price is kept in altPrices for later steps of the same import, and is also
			// passed on as a required settle price.
			AltPrice p = new AltPrice();
			p.instr = i;
			p.price = t.getSettlePrice();
			p.tradeAcctNumID = accountID;
			p.time = new Timestamp(t.getContractDate().getTime());
			altPrices.add(p);

			addRequiredSettlePrice(is, is.getEntityID(), accountID, instrID, null, null, null, t.getContractDate(),
					t.getSettlePrice());
		}
	}

	/**
	 * Imports one transfer. The asset must resolve to a currency instrument with a known trade
	 * currency, otherwise a WorkflowException is thrown before anything is inserted.
	 */
	public void importTransfer(ImportSession is, int exchID, int traderID, int accountID, Transaction t,
			ExchFeeGLAcct glAcctID) throws WorkflowException {
		Integer instrID = exchInstrLookup.find(exchID, t.getAsset(), "currency");
		if (instrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()),
					new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInsr") });
			is.taskLog().println("failure in importTransaction");
			throw w;
		}
		InstrMaster instr = instrLookup.lookup(instrID);
		if (instr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()),
					new Attribute("The instrument (ID = " + instrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importTransaction");
			throw w;
		}
		CurrencyMaster c1 = currencyLookup.lookup(instr.getTradeCurrCodeID());
		if (c1 == null) {
			WorkflowException w = new WorkflowException(
					"senexXactError",
					new Attribute[] { new Attribute(t.getId()),
							new Attribute("The currency for instrument " + t.getAsset()
									+ " could not be found (getCurrencyPair1 may not be set correctly in InstrMaster) (getCurrencyPair1 = "
									+ instr.getCurrencyPair1() + ")") });
			is.taskLog().println("failure in importCryptoTrades");
			w.printStackTrace(is.taskLog());
			throw w;
		}

		BigDecimal amount = t.getAmount();
		// Credit accounts get a positive amount, all others a negative one
		if ((glAcctID.isIsCredit())) {
			if (amount.compareTo(zero) < 0) {
				amount = amount.multiply(negativeOne);
			}
		} else {
			if (amount.compareTo(zero) > 0) {
				amount = amount.multiply(negativeOne);
			}
		}

		BigDecimal feeQ;
		if (instr != null) {
			feeQ = getInstrumentQuote(is, accountID, t.getTime().getTime(),
					new Instrument(instr.getID(), null, null, null));
		} else {
			feeQ = getCurrencyQuote(is, accountID, t.getTime().getTime(), c1.getID());
		}
		// A missing quote does not stop the import. The exception is only logged, and the transfer
		// goes on priced at 9999999999.
		if (feeQ == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()),
					new Attribute("Unable to obtain quote for " + t.getAsset() + " to process transaction") });
			is.taskLog().println("Exception in importTransactions");
			w.printStackTrace(is.taskLog());
			feeQ = new BigDecimal("9999999999");
		}

		is.taskLog().println("    quote: currency = " + t.getAsset() + ", amount (USD) = " + feeQ);

		// A crypto currency needs a trade leg so that the position is tracked. A non-crypto
		// currency is booked only through GL entries and a transfer.
		if (c1.isIsCrypto()) {
			boolean xferIn = glAcctID.isIsCredit();
			is.taskLog().println("    Tranaction is in crypto so must create trade leg");
			is.taskLog()
					.println(
							"    Note: the trade time, fees and price are unknown and need to be entered by the customer (no cost basis)");

			// The known basis price is used when present, otherwise the quote just obtained.
			// Credit transfers import as a "B" leg and all others as "S".
			importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, t.getId(), null,
					(t.getBasisPrice() != null ? t.getBasisPrice() : feeQ), glAcctID.isIsCredit() ? "B" : "S",
					t.getTime(), t.getTime(), instr.getID(), instr.getInstrTypeCodeID(), null, null, null, null, amount,
					false, xferIn, !xferIn, glAcctID.isIsCredit(), xferIn, false, false, false, null);

			// With a trade date and a basis price, the basis is written now. Without them, an open
			// wallet transfer is left for addBasisInformation to resolve later.
			if (t.getTradeDate() != null && t.getBasisPrice() != null) {
				addBasisInformation(is, t.getId(), t.getTime().getTime(), t.getBasisPrice());

				// Create a basis transfer for the known basis price
				BigDecimal amt = amount.multiply(t.getBasisPrice());
				String id1 = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
				Transfer tx = TransferFactory.instance().create();
				tx.setTransferNum(id1);
				tx.setTransferDate(new Timestamp(t.getTime().getTime()));
				tx.setTradeAcctNumID(accountID);
				tx.setDirection("I");
				tx.setType("C"); // Basis
				tx.setJeNumID(t.getId());
				tx.setEntityID(is.getEntityID());
				tx.setTransactionID(t.getTransactionId());

				tx.setInstrID(instr.getID());
				tx.setAveragePrice(t.getBasisPrice());
				tx.setMarketPrice(t.getBasisPrice());
				tx.setTotalQuantity(amount);

				is.taskLog().print("    T: ");
				tx.print(is.taskLog());
				is.taskLog().println();

				is.getTransaction().insert(tx);

				TransferTrade tt = TransferTradeFactory.instance().create();
				tt.setEntityID(is.getEntityID());
				tt.setTransferNum(id1);
				tt.setTradeNum(t.getId());
				tt.setDirection("I");

				is.taskLog().print("    TT: ");
				tt.print(is.taskLog());
				is.taskLog().println();

				is.getTransaction().insert(tt);

				// GL entry for the increase in basis
				GeneralLedger gl = GeneralLedgerFactory.instance().create();
				gl.setTradeAcctNumID(accountID);
				gl.setTraderIdentID(traderID);
				gl.setGLAcctNumID(getAcctMasterLookup().getByRecDesc("EqXferUnk").getID());
				gl.setNativeAmount(amount.multiply(DataModel.negativeOne));
				gl.setBaseAmount(amt);
				gl.setCurrCodeID(c1.getID());
				gl.setIsBaseLocked(true); // Don't regenerate this value
				gl.setMemo(TextFormatter.toCamelCase(t.getType()));
				gl.setSource("IM");
				gl.setEntityID(is.getEntityID());
				gl.setEffectDate(new Timestamp(t.getTime().getTime()));
				gl.setEntryDate(new Timestamp(t.getTime().getTime()));
				gl.setJeNumId(t.getId());

				is.taskLog().print("    GL: ");
				gl.print(is.taskLog());
				is.taskLog().println();

				is.getTransaction().insert(gl);
			} else {
				int wa = getOrCreateWalletAccount(accountID, t.getAddress());
				is.taskLog().println("    Wallet account is: " + wa);
				OpenTransfer ot = OpenTransferFactory.instance().create();
				ot.setEntityID(is.getEntityID());
				// The temp trade ID set here is the key addBasisInformation later uses to find and
				// delete this open transfer.
				ot.setTempTrade(t.getId());
				ot.setTransferDate(new Timestamp(t.getTime().getTime()));
				ot.setType("W");
				ot.setDirection((xferIn ? "I" : "O"));
				ot.setTradeAcctNumID(accountID);
				ot.setWalletAcctNumID(wa);
				ot.setTempTrade(t.getId());
				ot.setTransactionID(t.getTransactionId());
				is.getTransaction().insert(ot);

				is.taskLog().print("    OT: ");
				ot.print(is.taskLog());
				is.taskLog().println();
			}
		} else {
			// The default asset account is required for non-crypto transfers, and its absence
			// aborts the import.
			GLAcctMaster defAsset = glAcctMasterLookup.getDefAsset();
			if (defAsset == null) {
				WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {
						new Attribute(t.getId()),
						new Attribute("Could not find the default asset account in GLAcctMaster") });
				is.taskLog().println("Exception in importTransactions");
				w.printStackTrace(is.taskLog());

				throw w;
			}

			// The two entries carry opposite native amounts but the same base amount, quantity
			// times quote with its sign flipped. For example, 10 units at 1.5 give -15 on both.
			GeneralLedger gl = GeneralLedgerFactory.instance().create();
			gl.setTradeAcctNumID(accountID);
			gl.setTraderIdentID(traderID);
			gl.setGLAcctNumID(defAsset.getID());
			gl.setNativeAmount(amount);
			gl.setBaseAmount(amount.multiply(feeQ).multiply(DataModel.negativeOne));
			gl.setCurrCodeID(c1.getID());
			gl.setMemo(TextFormatter.toCamelCase(t.getType()));
			gl.setSource("IM");
			gl.setEntityID(is.getEntityID());
			gl.setEffectDate(new Timestamp(t.getTime().getTime()));
			gl.setEntryDate(new Timestamp(t.getTime().getTime()));
			gl.setJeNumId(t.getId());
			is.getTransaction().insert(gl);

			gl = GeneralLedgerFactory.instance().create();
			gl.setTradeAcctNumID(accountID);
			gl.setTraderIdentID(traderID);
			gl.setGLAcctNumID(glAcctID.getRealizedGLAcctNumID());
			gl.setNativeAmount(amount.multiply(DataModel.negativeOne));
			gl.setBaseAmount(amount.multiply(feeQ).multiply(DataModel.negativeOne));
			gl.setCurrCodeID(c1.getID());
			gl.setMemo(TextFormatter.toCamelCase(t.getType()));
			gl.setEntityID(is.getEntityID());
			gl.setSource("IM");
			gl.setEffectDate(new Timestamp(t.getTime().getTime()));
			gl.setEntryDate(new Timestamp(t.getTime().getTime()));
			gl.setJeNumId(t.getId());
			is.getTransaction().insert(gl);

			// The transfer records the currency's own instrument at the quote price, so the
			// quantity keeps the sign decided above.
			String id1 = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
			Transfer tx = TransferFactory.instance().create();
			tx.setEntityID(is.getEntityID());
			tx.setTransferNum(id1);
			tx.setTransferDate(new Timestamp(t.getTime().getTime()));
			tx.setTradeAcctNumID(accountID);
			tx.setDirection("I");
			tx.setType("C");
			tx.setInstrID(c1.getInstrID());
			tx.setTotalQuantity(amount);
			tx.setAveragePrice(feeQ);
			tx.setMarketPrice(feeQ);
			tx.setTransactionID(t.getTransactionId());
			tx.setJeNumID(t.getId());
			is.getTransaction().insert(tx);
		}

		// Fees are imported only when present, after the main leg has been written.
		if (t.getFees() != null) {
			importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null,
					null);
		}
	}

	/* see com.dallara.wf.senex.DataModel */

	@Override
	public DatabaseConnector getConnector() {
		return connector;
	}

	@Override
	public DatabaseConnector getMasterConnector() {
		return masterConnector;
	}

	@Override
	public DatabaseConnector getQuoteConnector() {
		return quoteConnector;
	}

	@Override
	public String formatForReport(String input, int InstrID, boolean position) {
		// The input must parse as a BigDecimal. Returns null when the instrument is not in the
		// lookup.
		BigDecimal b = new BigDecimal(input);
		InstrMaster m = instrLookup.lookup(InstrID);
		if (m == null) {
			return null;
		}
		int s;
		if (position) {
			s = m.getLotDecimal();
		} else {
			s = m.getPairDecimal();
		}
		// setScale without a rounding mode throws ArithmeticException if digits would be lost. For
		// example, "1.234" at scale 2 throws, while "1.2" becomes "1.20".
		b = b.setScale(s);
		return b.toString();
	}

	@Override
	public GLAcctMasterLookup getAcctMasterLookup() {
		return glAcctMasterLookup;
	}

	@Override
	public int getScaleForInstrument(int instrID, boolean lot) {
		// The instrument must exist in the lookup, because the result is used without a null
		// check.
		InstrMaster m = instrLookup.lookup(instrID);
		if (lot) {
			return m.getLotDecimal();
		} else {
			return m.getPairDecimal();
		}
	}

	@Override
	public int getScaleForCurrency(int id, boolean lot) {
		CurrencyMaster c = currencyLookup.lookup(id);
		// An unknown currency yields scale 0 rather than an error.
		if (c == null) {
			return 0;
		}
		return getScaleForInstrument(c.getInstrID(), lot);
	}

	@Override
	public void addBasisInformation(Session is, String trade, long tradeDate, BigDecimal price)
			throws WorkflowException {
		is.taskLog().println("\nUpdating cost basis for trade: " + trade);
		try {
			MainTrade mt = MainTradeFactory.findByTrade(is.getTransaction(), trade);
			// An unknown trade aborts the basis update with an exception before anything is
			// changed.
			if (mt == null) {
				is.taskLog().println("Trade " + trade + " was not found");
				WorkflowException w = new WorkflowException("senexException", new Attribute[] { new Attribute(
						"The trade " + trade + " was not found") });
				log.info("Unable to add basis information", w);

				throw w;
			}

			InstrMaster i = getInstrLookup().lookup(mt.getInstrumentID());
			// Setting a price also clears both the temp flag and the missing-basis flag on the
			// trade.
			mt.setDecimalPrice(price);
			mt.setDisplayPrice(price.toPlainString());
			mt.setTradeDate(new Timestamp(tradeDate));
			mt.setIsTemp(false);
			mt.setIsMissingBasis(false);
			is.getTransaction().update(mt);

			is.taskLog().println("    TradeDate: " + TimestampFormatter.format(new Date(tradeDate)));
			is.taskLog().println("        Price: " + price.toString());

			// Single quotes in the trade number are doubled so they stay inside the SQL string
			// literal. Every matching open transfer is deleted, whatever the count.
			ArrayList<OpenTransfer> ots = OpenTransferFactory.instance().queryAll(is.getTransaction(),
					"TempTrade = '" + (trade == null ? null : trade.replace("'", "''")) + "'");
			for (OpenTransfer ot : ots) {
				is.getTransaction().delete(ot);
			}
			is.taskLog().println("     Trades: " + ots.size());

			// A marked transfer replaces the open transfer only when exactly one matched. With
			// zero or several matches they are deleted and no transfer is written.
			if (ots.size() == 1) {
				OpenTransfer ot = ots.get(0);

				String id1 = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
				Transfer t = TransferFactory.instance().create();
				t.setEntityID(is.getEntityID());
				t.setTransferNum(id1);
				t.setTransferDate(ot.getTransferDate());
				t.setTradeAcctNumID(ot.getTradeAcctNumID());
				t.setDirection(ot.getDirection());
				t.setType("M"); // Marked
				t.setWalletAcctNumID(ot.getWalletAcctNumID());
				t.setInstrID(mt.getInstrumentID());
				// The quantity is always positive. A filled quantity of -3 becomes 3, and the side
				// comes from the open transfer's direction.
				t.setTotalQuantity(mt.getFilledQty().abs());
				t.setAveragePrice(price);
				t.setMarketPrice(price);
				is.getTransaction().insert(t);

				TransferTrade tt = TransferTradeFactory.instance().create();
				tt.setEntityID(is.getEntityID());
				tt.setTransferNum(id1);
				tt.setTradeNum(trade);
				tt.setDirection("I");
				is.getTransaction().insert(tt);
			}
		} catch (SQLException | DAOException ex) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(
					"Unable to update the trade") }, ex);
			log.info("Exception in importFees", w);
			is.taskLog().println("Exception procssing " + trade);
			w.printStackTrace(is.taskLog());
			throw w;

		}
	}

	/**
	 * Writes one StaticOpen row per open trade on the account entered at or before curProcessTime,
	 * each priced at that time. lastProcessTime is used only in the log.
	 */
	@Override
	public void updateStaticOpen(Session is, int traderID, int accountID, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		is.taskLog().println(
				"\n------------------------------------------------------------------------------------------");
		is.taskLog().println("Update StaticOpen started");
		is.taskLog().println("     Cur Processing time: " + format(curProcessTime));
		is.taskLog().println("    Last processing time: " + format(lastProcessTime));
		is.taskLog().println("                 account: " + accountID);
		is.taskLog().println();

		PreparedStatement ps = null;
		Connection c = null;
		ResultSet rs = null;

		is.taskLog().println("\nFinding trades");
		try {
			c = connector.getPoolConnection();
			ps = c.prepareStatement("SELECT "
					+ "    OpenQty, MainTrade.TradeNum, InstrumentID, MainTrade.ContractDate, MainTrade.StrikePrice, MainTrade.PutCall, MainTrade.DecimalPrice "
					+ "FROM " + "    OpenTrade, MainTrade " + "WHERE "
					+ "   OpenTrade.TradeNum = MainTrade.TradeNum " + "    AND OpenTrade.TradeAcctNumID = ? "
					+ "    AND MainTrade.EntryDate <= ? ");
			ps.setInt(1, accountID);
			ps.setTimestamp(2, new Timestamp(curProcessTime.getTime()));
			rs = ps.executeQuery();
			while (rs.next()) {
				// Save the trade information
				StaticOpen so = StaticOpenFactory.instance().create();
				so.setEntityID(is.getEntityID());
				so.setSource("US");
				so.setProcDate(new Timestamp(curProcessTime.getTime()));
				so.setTradeNum(rs.getString(2));
				so.setTradeAcctNumID(accountID);
				so.setOpenQty(rs.getBigDecimal(1));

				Instrument i = new Instrument(rs.getInt(3), rs.getTimestamp(4), rs.getBigDecimal(5), rs.getString(6));
				BigDecimal p = getInstrumentQuote(is, accountID, curProcessTime.getTime(), i);
				// A missing quote is logged, and the row is still saved at 9999999999 so that
				// every open trade gets a snapshot.
				if (p == null) {
					WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(
							"No quote available for instrument " + rs.getInt(3) + " at EOF") });
					log.info("No quote available for instrument " + rs.getInt(3) + " at EOF", w);
					is.taskLog().println("No quote available for instrument " + rs.getInt(3) + " at EOF");
					w.printStackTrace(is.taskLog());
					p = new BigDecimal("9999999999");
				}
				so.setBasePrice(p);

				is.taskLog().println(
						"    saving trade: " + so.getTradeNum() + ", Open Qty: " + so.getOpenQty() + ", USD Price = "
								+ so.getBasePrice());
				is.getTransaction().insert(so);
			}
		} catch (SQLException ex) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(
					"Unable to query open trades") }, ex);
			log.info("Unable to query open trades", w);
			is.taskLog().println("Unable to query open trades");
			w.printStackTrace(is.taskLog());

			throw w;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
				}
			}
			connector.returnConnection(c);
		}
		is.taskLog().println(" -- End Update Static Open --");
	}

	@Override
	public InstrLookup getInstrLookup() {
		return instrLookup;
	}

	/*
	 * Forwarding methods
	 */

	@Override
	public void markToMarket(Session ssn, int traderOrAccountID, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		m2m.markToMarket(ssn, traderOrAccountID, lastProcessTime, curProcessTime);
	}

	@Override
	public void settleValue(Session ssn, int accountID, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		sv.settleValue(ssn, accountID, lastProcessTime, curProcessTime);
	}

	@Override
	public void settleValueForTrade(Session ssn, int accountID, String trade, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		sv.settleValueForTrade(ssn, accountID, trade, lastProcessTime, curProcessTime);
	}

	@Override
	public void exchangeGainLoss(Session ssn, int accountID, Date lastProcessTime, Date curProcessTime)
			throws WorkflowException {
		egl.exchangeGainLoss(ssn, accountID, lastProcessTime, curProcessTime);
	}

}
