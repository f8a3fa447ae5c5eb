/*
 * Realizes gains and losses for one entity's processing window. It first collapses paired wallet
 * transfers, then loads and checks the candidate trades and hands them to a FIFO/LIFO realizer,
 * which is built with this engine and the session. After that it post-processes and saves. Each
 * match writes a RealizedTrade row and GeneralLedger journal lines through the session's
 * transaction, and may add new RealizableTrade records to the session at the cursor. State is
 * shared through RealizedTradesSession: transferOut/transferIn and openTransfer must be set before
 * completeTransfer, transferList collects the lots to move, and removeLater collects temp trades
 * that are dropped only after post-processing. Tracker values (nativeValueRecorded) accrue on a
 * trade, or on the equity transfer trade it points to.
 */
package com.dallara.wf.senex.rt;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.senex.tableObj.MainTradeFactory;
import com.senex.tableObj.OpenTrade;
import com.senex.tableObj.OpenTradeFactory;
import com.senex.tableObj.OpenTransfer;
import com.senex.tableObj.OpenTransferFactory;
import com.senex.tableObj.RealizedTrade;
import com.senex.tableObj.RealizedTradeFactory;
import com.senex.tableObj.RealizedTradeFee;
import com.senex.tableObj.RealizedTradeFeeFactory;
import com.senex.tableObj.SubTrade;
import com.senex.tableObj.SubTradeFactory;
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
import com.dallara.wf.dbtools.DataConverter;
import com.dallara.wf.senex.AuditEntry;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.Price;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class RealizedTradesEngineImpl implements RealizedTradesEngine
{
	/**
	 * The logger is obtained for DataModel's class, so this engine's messages are filed under that
	 * category.
	 */
	public static Log log = LogFactory.getLog(DataModel.class);
	/**
	 * The data model supplies every lookup, quote, price, account id and pooled connection used
	 * below.
	 */
	private final DataModel model;

	static final String RT = "RT"; // Source on RealizedTrade and realized gain GL records.
	static final String RF = "RF"; // Source on GL records for realized fees.
	static final String XF = "XF"; // Source on transfer trades and transfer GL records.
	static final String BO = "BO"; // Source on backout trades for expiring trades
	static final String CT = "CT"; // Source on General ledger records regarding crypto-only trades
	
	BigDecimal trace = DataModel.zero;
	
	public RealizedTradesEngineImpl(DataModel model)
	{
		this.model = model;
	}

	@Override
	public DataModel getDataModel()
	{
		return model;
	}

	@Override
	public RealizedTradesSession createSession(DatabaseConnector connector, PrintStream taskLog, 
		int entityID, Date lastProcessTime, Date curProcessTime) throws WorkflowException
	{
		// The session holds per-run state that run and every other method here read: transaction,
		// task log, processing window, entity and transfer fields.
		return new RealizedTradesSession(this, connector, taskLog, entityID, lastProcessTime, curProcessTime);
	}

	/**
	 * Runs one pass in a fixed order: collapse duplicate wallet transfers and commit, load and
	 * check candidates, realize, post-process, drop queued temp trades, save, then print counts.
	 * Post-processing follows realization because it reads the open quantities and trackers left
	 * on the trades, and removals follow post-processing.
	 */
	private void doRun(RealizedTradesSession ssn) throws WorkflowException
	{
		ssn.taskLog().println();
		ssn.taskLog().flush();
		TradeRealizer tr;
		// The algorithm is fixed to FIFO here; the boolean given to FifoLifoTradeRealizer is true
		// for FIFO and false for LIFO.
		Algorithm alg = Algorithm.FIFO;
		switch (alg)
		{
			case LIFO:
				tr = new FifoLifoTradeRealizer(this, ssn, model, false);
				break;
			case FIFO:
				tr = new FifoLifoTradeRealizer(this, ssn, model, true);
				break;
			default:
				log.error("Invalid or illegal realized trade algo");
				ssn.taskLog().println("Error: The algo specified is invalid or illegal");
				throw new WorkflowException("senexException",
				new Attribute[] {new Attribute("The algo specified is invalid or illegal")});
		}

		// Runs before trades are loaded, and the commit persists its deletions and repointed
		// transfers first. The temp trades it deletes are also queued on the remove-later list.
		removeDuplicateTransfers(ssn);
		ssn.getTransaction().commit();
		
		ArrayList<RealizableTrade> rtList = RealizableTrade.load(model, ssn);		
		for (RealizableTrade r : rtList)
		{
			// Expiration placeholders may lack a price; every other trade needs a price and a
			// nonzero trade date, since epoch 0 counts as missing. One bad trade aborts the run
			// before realization starts.
			if (r.isExpiration == false && (r.decimalPrice == null || r.tradeDate.getTime() == 0))
			{
				throw new WorkflowException("senexException",
				new Attribute[] {new Attribute("One or more trades (" + r.tradeNum + ") is missing a price or trade date")});
			}
		}

		// The list and realizer are stored on the session; postProcess and saveAll later read the
		// list back through getRtList.
		ssn.setRtList(rtList);
		ssn.setTradeRealizer(tr);

		tr.realizeTrades();

		ssn.taskLog().println("Starting post-processing");		
		ssn.taskLog().flush();
		postProcess(ssn);
		// Temp trades queued by deleteTempTrade are dropped through the realizer only after
		// postProcess has run.
		for (String t : ssn.getRemoveLaterList())
		{
			tr.remove(t);
		}

		ssn.taskLog().println("Saving changes");
		ssn.taskLog().flush();
		// Persists the session's candidate list once post-processing and removals are done.
		RealizableTrade.saveAll(model, ssn, ssn.getRtList());
		ssn.taskLog().println();
		ssn.taskLog().println("Realized trades complete: ");
		ssn.taskLog().println("              Trades realized: " + ssn.getRealizedTrades());
		ssn.taskLog().println("    Candidate trades at start: " + ssn.getStartListSize());
		// The end count is derived, e.g. 100 loaded, 10 removed, 6 rolled up and 2 roll-up trades
		// created gives 100 - 10 - 6 + 2 = 86.
		ssn.taskLog().println("      Candidate trades at end: " + (rtList.size() - ssn.tradesRemoved - ssn.tradesRolledUp + ssn.rollupTradesCreated));
		ssn.taskLog().println("               Trades updated: " + ssn.tradesUpdated);
		ssn.taskLog().println("               Trades removed: " + ssn.tradesRemoved);
		ssn.taskLog().println("        System trades created: " + ssn.rollupTradesCreated);
		ssn.taskLog().println("             Trades rolled up: " + ssn.tradesRolledUp);
		
		ssn.taskLog().flush();
	}
	
	@Override
	public void run(RealizedTradesSession ssn) throws WorkflowException
	{
		// Prints the header with the processing window, then delegates to doRun; an exception from
		// doRun skips the closing banner.
		ssn.taskLog().println("\n------------------------------------------------------------------------------------------");
		ssn.taskLog().println("Realized Trades started");
		ssn.taskLog().println("     Cur Processing time: " + model.format(ssn.getCurProcessTime()));
		ssn.taskLog().println("    Last processing time: " + model.format(ssn.getLastProcessTime()));
		ssn.taskLog().println("                EntityID: " + ssn.getEntityID());

		doRun(ssn);
		
		ssn.taskLog().println(" -- End Realized Trades --");
	}
	
	/**
	 * Collapses wallet transfers recorded on both sides. For each incoming/outgoing pair sharing a
	 * TransactionID, it deletes the incoming OpenTransfer row, repoints the outgoing row's wallet
	 * account to the incoming row's trade account, and deletes the incoming row's temp trade.
	 */
	public void removeDuplicateTransfers(RealizedTradesSession ssn) throws WorkflowException
	{
		// Find wallet transfers where both the incoming and the outgoing side are present
		String query =
			" SELECT " +
			"    t1.ID, t1.TempTrade, t1.TradeAcctNumID, t2.ID " +
			" FROM " +
			"    OpenTransfer t1 " +
			"    INNER JOIN OpenTransfer t2 ON t1.TransactionID = t2.TransactionID " +
			" WHERE " +
			"    t1.TransactionID IS NOT NULL " +
			"    AND t1.Direction = 'I' " +
			"    AND t1.Type = 'W' " +
			"    AND t2.Direction = 'O' " +
			"    AND t2.Type = 'W' ";
		
		PreparedStatement ps2 = null;
		PreparedStatement ps1 = null;
		Connection c = null;
		ResultSet rs2 = null;

		// The four lists are filled in step per result row, so index i in each refers to the same
		// pair.
		ArrayList<Integer> ids = new ArrayList<Integer>();	
		ArrayList<String> trades = new ArrayList<String>();
		ArrayList<Long> dids = new ArrayList<Long>();
		ArrayList<Integer> taccts = new ArrayList<Integer>();

		try
		{
			// The query and delete run on a pooled connection outside the session transaction,
			// while the repointing goes through the transaction; the finally block returns the
			// connection in every case.
			c = model.getConnector().getPoolConnection();		
			ps2 = c.prepareStatement(query);		
			rs2 = ps2.executeQuery();
			while (rs2.next())
			{
				// The columns are the incoming transfer ID, its temp trade, its trade account and
				// the paired outgoing transfer ID.
				ids.add(rs2.getInt(1));	
				trades.add(rs2.getString(2));
				taccts.add(rs2.getInt(3));
				dids.add(rs2.getLong(4));
			}
			
			if (ids.size() > 0)
			{
				// Builds an SQL IN list from the integer IDs, e.g. IDs 4 and 9 give "(4, 9)". It
				// is reached only when at least one pair was found, so the list is never empty.
				StringBuilder b = new StringBuilder();
				boolean first = true;
				b.append("(");
				for (int i : ids)
				{
					if (first)
						first = false;
					else
						b.append(", ");
					b.append("" + i);
				}
				b.append(")");

				// Remove source transfers
				ssn.taskLog().println("Removing duplicate transfers: " + b.toString());
				// Only the incoming side of each pair is deleted; the outgoing rows stay and are
				// repointed below.
				String delete = "DELETE FROM OpenTransfer WHERE ID IN " + b.toString();
				ps1 = c.prepareStatement(delete);		
				ps1.execute();
				ssn.taskLog().println();
					
				// Rewire OpenTrade to remove intermediary accounts
				ssn.taskLog().println("    Rewiring OpenTrade to remove intermediary accounts: " + b.toString());
				for (int i =0; i < dids.size(); i++)
				{
					// dids holds the outgoing row's ID and taccts the incoming row's trade
					// account, so the outgoing transfer now points straight at the account that
					// received the funds.
					OpenTransfer ot = (OpenTransfer)OpenTransferFactory.instance().loadFromKeys(ssn.getTransaction(), new Object[] {dids.get(i)});		
					ot.setWalletAcctNumID(taccts.get(i));
					ssn.taskLog().println("        OpenTransfer: " + dids.get(i) + ", new destination = " + taccts.get(i));			
					ssn.getTransaction().update(ot);
					ssn.taskLog().print("            OT: "); ot.print(ssn.taskLog()); ssn.taskLog().println();
				}
				// Commits the repointed transfers; the temp-trade deletions that follow join the
				// transaction and are committed by doRun's next commit.
				ssn.getTransaction().commit();
				
				// Delete temporary trades involved in the transfers			
				ssn.taskLog().println("    Deleting temporary trades for removed transfers: " + b.toString());
				// Each incoming temp trade is deleted and queued through deleteTempTrade for later
				// removal from the realizer.
				for (String trade : trades)
					deleteTempTrade(ssn, trade);
				ssn.taskLog().println();
			}
		}
		catch (SQLException | DAOException ex)
		{
			WorkflowException w = new WorkflowException("senexException", new Attribute[]{
				new Attribute("Database error removing duplicae transfers")
			}, ex);
			log.info("Database error removing temporary transfers", w);
			ssn.taskLog().println("Database error removing temporary transfers");
			w.printStackTrace(ssn.taskLog());
			throw w;
		}
		finally
		{
			if (ps1 != null)
			{
				try
				{
					ps1.close();
				}
				catch (SQLException e)
				{
				}
			}
			if (ps2 != null)
			{
				try
				{
					ps2.close();
				}
				catch (SQLException e)
				{
				}
			}
			if (rs2 != null)
			{
				try
				{
					rs2.close();
				}
				catch (SQLException e)
				{
				}
			}
			model.getConnector().returnConnection(c);
		}
	}
	
	/**
	 * Posts extra journal lines after realization for trades entered inside the processing window.
	 * Trades outside the window, with a null newOpenQty, expiring, or pointing at an equity
	 * transfer trade are skipped; of the rest, only instrument types 14 and 13 get entries.
	 */
	public void postProcess(RealizedTradesSession ssn) throws WorkflowException
	{
		for (RealizableTrade rt : ssn.getRtList())
		{
			long td;
			// The entry date takes precedence over the trade date when set; makeup, transfer and
			// missing-basis trades built here set it explicitly.
			if (rt.entryDate != null)
				td = rt.entryDate.getTime();
			else
				td = rt.tradeDate.getTime();
			
			// The window is half-open: a trade stamped exactly at lastProcessTime is included, and
			// one at curProcessTime is left for the next run.
			if (td < ssn.getLastProcessTime().getTime() || td >= ssn.getCurProcessTime().getTime())
			{
				ssn.taskLog().println("Trade " + rt.tradeNum + " not made on the day");
				continue;
			}
						
			// A null newOpenQty is reported and skipped rather than failing the run.
			if (rt.newOpenQty == null)
			{
				ssn.taskLog().println("ERROR: encountered RZ with null quantity");
				ssn.taskLog().print("\nRZ: ");
				rt.print(model, ssn.taskLog());
				ssn.taskLog().println();
				continue;
			}
			
			if (rt.expiringTrade != null)
			{				
				// Expiring trades are not post-processed
				continue;
			}
			else if (rt.equityTransferTrade != null)
			{
				ssn.taskLog().println("Trade: " + rt.tradeNum + " skipped because tracker points to " +rt.equityTransferTrade.tradeNum);
				continue;
			}
			else
			{
				ssn.taskLog().print("RZ: ");
				rt.print(model, ssn.taskLog());
				ssn.taskLog().println();
			}
			
			switch (rt.instrTypeCodeID)
			{
			case 14:
				// The gain recorded goes all the way back to the premium paid
				ssn.taskLog().println("    Gains already recorded: native = " + rt.nativeValueRecorded.toPlainString());
				InstrMaster im = model.getInstrument(rt.instrument.getInstrID());
				// gain is the open quantity at the trade price, and migrate is its negation less
				// what is already recorded. E.g. openQty 2, price 3 and nativeValueRecorded 1 give
				// gain 6 and migrate -7, so the first line posts native 7 and the second -7, with
				// base 7 and -7 times the income-currency quote.
				BigDecimal gain = rt.openQty.multiply(rt.decimalPrice).setScale(20, RoundingMode.HALF_UP);
				// The base amount is the amount moved (the gain less what is already recorded,
				// -migrate below) at the income currency's quote.
				BigDecimal baseAmount = model.getCurrencyQuote(ssn, rt.tradeAcctNumID, rt.tradeDate.getTime(), im.getIncomeCurrCodeID()).multiply(gain.add(rt.nativeValueRecorded)).setScale(20, RoundingMode.HALF_UP);
	
				// Both lines share this journal number, so they form one balanced entry between
				// the two cost accounts.
				String jeNumId = "ifo-" + SituateFactory.getInstance().makeMiniGUID();

				GeneralLedger gl = GeneralLedgerFactory.instance().create();
				BigDecimal migrate = gain.multiply(DataModel.negativeOne).subtract(rt.nativeValueRecorded);
				
				gl.setImportID(0);
				gl.setTradeAcctNumID(rt.tradeAcctNumID);
				gl.setTraderIdentID(rt.traderIdentID);
				gl.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoOptionLongCost").getID()); 
				gl.setNativeAmount(migrate.multiply(DataModel.negativeOne));
				gl.setBaseAmount(baseAmount);
				gl.setCurrCodeID(im.getIncomeCurrCodeID());
				gl.setSource(CT);
				gl.setEntryDate(rt.tradeDate);
				gl.setEffectDate(rt.tradeDate);
				gl.setEntityID(ssn.getEntityID());
				gl.setJeNumId(jeNumId);
				gl.setTradeNum(rt.tradeNum);
				gl.setIsBaseLocked(true);
				ssn.getTransaction().insert(gl);
				ssn.taskLog().print("        GL: ");
				gl.print(ssn.taskLog());
				ssn.taskLog().println();

				// Reduce the cost basis of the linked long trade				

				gl = GeneralLedgerFactory.instance().create();
				gl.setCreated(true);
				gl.setImportID(0);
				gl.setTradeAcctNumID(rt.tradeAcctNumID);
				gl.setTraderIdentID(rt.traderIdentID);
				gl.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID()); 
				gl.setNativeAmount(migrate);
				gl.setBaseAmount(baseAmount.multiply(DataModel.negativeOne));
				gl.setCurrCodeID(model.getDefaultCurrency());
				gl.setSource(CT);
				gl.setEntryDate(rt.tradeDate);
				gl.setEffectDate(rt.tradeDate);
				gl.setEntityID(ssn.getEntityID());
				gl.setJeNumId(jeNumId);
				gl.setTradeNum(rt.tradeNum);
				gl.setIsBaseLocked(true);
				ssn.getTransaction().insert(gl);
				ssn.taskLog().print("        GL: ");
				gl.print(ssn.taskLog());
				ssn.taskLog().println();
				break;
				
			case 13:
				ssn.taskLog().println("    Gains already recorded: native = " + rt.nativeValueRecorded.toPlainString());
				im = model.getInstrument(rt.instrument.getInstrID());
				// The gain covers only the open quantity the tracker has not recorded, at the
				// trade price: e.g. openQty 5, nativeValueRecorded 2 and price 10 give (5 - 2) *
				// 10 = 30. A zero result posts nothing.
				gain = rt.openQty.subtract(rt.nativeValueRecorded).multiply(rt.decimalPrice).setScale(20, RoundingMode.HALF_UP);
				if (gain.compareTo(DataModel.zero) != 0)
				{
					BigDecimal quote = model.getCurrencyQuote(ssn, rt.tradeAcctNumID, rt.tradeDate.getTime(), im.getIncomeCurrCodeID());
					baseAmount = gain.multiply(quote).setScale(20, RoundingMode.HALF_UP);
		
					jeNumId = "ift-" + SituateFactory.getInstance().makeMiniGUID();
		
					gl = GeneralLedgerFactory.instance().create();
					
					gl.setImportID(0);
					gl.setTradeAcctNumID(rt.tradeAcctNumID);
					gl.setTraderIdentID(rt.traderIdentID);
					gl.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID()); 
					gl.setNativeAmount(gain);
					gl.setBaseAmount(baseAmount);
					gl.setCurrCodeID(model.getDefaultCurrency());
					gl.setSource(CT);
					gl.setEntryDate(rt.tradeDate);
					gl.setEffectDate(rt.tradeDate);
					gl.setEntityID(ssn.getEntityID());
					gl.setJeNumId(jeNumId);
					gl.setTradeNum(rt.tradeNum);
					gl.setIsBaseLocked(true);
					ssn.getTransaction().insert(gl);	
					ssn.taskLog().print("        GL: ");
					gl.print(ssn.taskLog());
					ssn.taskLog().println();		
				}
				else
					ssn.taskLog().println("        GL: Suppressed because it would be zero");	
				break;
			}
		}
	}

	/**
	 * Books the realization of a.realizedThisPass of trade a against trade b. While a transfer is
	 * open on the session, the match is only accumulated for completeTransfer. Otherwise it prices
	 * the match, inserts a RealizedTrade, writes journal lines chosen by b's instrument type,
	 * realizes fees on both trades and, for a crypto income currency, opens a new lot for the
	 * proceeds.
	 */
	@Override
	public void realizeTrade(RealizedTradesSession ssn, RealizableTrade a, RealizableTrade b) throws WorkflowException
	{
		// The counter is bumped before the transfer check, so matches that only feed a transfer
		// are included in the "Trades realized" total.
		ssn.realizedTrades++;
		// In transfer mode no gain is booked: the matched quantity is recorded on the session, and
		// completeTransfer turns it into transfer trades.
		if (ssn.transferOut != null || ssn.transferIn != null) 
		{
			ssn.taskLog().println("Adding to transfer: OpenQty = " + b.openQty.toPlainString() + ", newOpen = "  + b.newOpenQty.toPlainString() + ", this pass = " + a.realizedThisPass.toPlainString());
			BigDecimal qA = a.realizedThisPass;
			ssn.addToTransfer(a, qA, b);
			return;
		}
		
		// Temp transfer-in trades belong to the transfer path; reaching here only files an audit
		// error and processing continues.
		if ((a.isTransferIn && a.isTemp) || (b.isTransferIn && b.isTemp))
		{
			AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, a.tradeAcctNumID,
				AuditEntry.C_RT_LOGIC_ERROR1,
				"A transfer trade was encountered in the wrong section of realizeTrade");
			model.addAudit(e);
		}

		InstrMaster tradedInstr = model.getInstrLookup().lookup(a.instrument.getInstrID());
		// Price carries the native and base values of the match, the premium and change-in-value
		// parts, the income quote and the income instrument; every journal line below is built
		// from it.
		Price price = model.getPrice(ssn, a.tradeAcctNumID,
				tradedInstr, a.instrument.getContractDate(),
				a.instrument.getStrikePrice(), a.instrument.getPutCall(), a.tradeDate, b.decimalPrice, a.decimalPrice, a.realizedThisPass, a.disposition); 
		ssn.taskLog().println("        Instrument: " + tradedInstr.getRecDesc().trim() + ", type = " + b.instrTypeCodeID);
		ssn.taskLog().println("        A price is: " + a.decimalPrice.toPlainString() + " (disposition = " + a.disposition + ")");	
		ssn.taskLog().println("        B price is: " + b.decimalPrice.toPlainString());	
		
		ssn.taskLog().println("        Chg Qty(A): " + a.realizedThisPass.toPlainString());
		ssn.taskLog().println("          Price is: " + price);

		BigDecimal qA = a.realizedThisPass;	
		// One journal number groups every realization line written for this match.
		String tradeNum2 = "rlz-" + SituateFactory.getInstance().makeMiniGUID();		

		RealizedTrade rt = RealizedTradeFactory.instance().create();
		rt.setEntityID(ssn.getEntityID());
		rt.setSource(RT);
		rt.setBuyTradeNum(b.tradeNum);
		rt.setSellTradeNum(a.tradeNum);
		rt.setDateRlzd(a.tradeDate);
		// The realized record takes the opposite sign to a.realizedThisPass and to the price
		// values, e.g. realizedThisPass -3 is stored as quantity 3.
		rt.setQuantity(qA.multiply(DataModel.negativeOne));
		rt.setTradeAcctNumID(a.tradeAcctNumID);
		rt.setNativeGain(price.getNativeValue().multiply(DataModel.negativeOne));
		rt.setBaseGain(price.getBaseValue().multiply(DataModel.negativeOne));
		ssn.getTransaction().insert(rt);
		ssn.taskLog().print("\n        RT: ");
		rt.print(ssn.taskLog());
		ssn.taskLog().println();
		
		// When the income currency is crypto, the proceeds become a new crypto holding.

		CurrencyMaster incomeCM = model.getCurrencyLookup().lookup(tradedInstr.getIncomeCurrCodeID());
		// isFiat decides whether futures gains are converted into the default asset account, and
		// whether the proceeds become a second-life lot at the end.
		boolean isFiat = !incomeCM.isIsCrypto();
		
		// Quantity of the income currency acquired by this realization; added back below
		// as a new lot when the income currency is not fiat.
		BigDecimal secondLifeQty = price.getNativeValue().multiply(DataModel.negativeOne);
		// The futures and type 14 branches set this to a fresh id, which links the journal lines
		// of this match to the lot they fund.
		String secondLifeId = null;
		// Handle realized crypto futures gains and losses

		if (b.instrTypeCodeID == 12) // Future
		{
			secondLifeId = "rft-" + SituateFactory.getInstance().makeMiniGUID();
			String rlz = "RlzCryptoFut";

			// Native gains/loss in the income currency
			
			GeneralLedger g3 = GeneralLedgerFactory.instance().create();
			g3.setEffectDate(a.tradeDate);
			g3.setEntryDate(a.tradeDate);
			g3.setJeNumId(tradeNum2);
			g3.setNativeAmount(price.getNativeValue());
			g3.setBaseAmount(price.getBaseValue());
			g3.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc(rlz).getID());
			g3.setTradeNum(a.tradeNum);
			g3.setTradeNum2(b.tradeNum);
			g3.setTradeAcctNumID(a.tradeAcctNumID);
			g3.setTraderIdentID(a.traderIdentID);
			g3.setFirmNameID(ssn.getEntityID());
			g3.setCurrCodeID(tradedInstr.getIncomeCurrCodeID());
			if (!isFiat)
				g3.setLinkedTrade(secondLifeId);
			g3.setIsBaseLocked(true);
			g3.setSource(RT);
			g3.setEntityID(ssn.getEntityID());
			ssn.getTransaction().insert(g3);
			ssn.taskLog().print("        JE: ");
			g3.print(ssn.taskLog());
			
			// For a fiat income currency, the negated base value is posted to the default asset
			// account in the default currency, with native equal to base, offsetting the gain line
			// in base terms.
			if (isFiat)
			{					
				// Convert to default currency
				
				GeneralLedger g2 = GeneralLedgerFactory.instance().create();
				g2.setEffectDate(a.tradeDate);
				g2.setEntryDate(a.tradeDate);
				g2.setJeNumId(tradeNum2);
				g2.setNativeAmount(price.getBaseValue().multiply(DataModel.negativeOne));
				g2.setBaseAmount(price.getBaseValue().multiply(DataModel.negativeOne));
				g2.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("DefAsset").getID());
				g2.setTradeNum(a.tradeNum);
				g2.setTradeNum2(b.tradeNum);
				g2.setTradeAcctNumID(a.tradeAcctNumID);
				g2.setTraderIdentID(a.traderIdentID);
				g2.setFirmNameID(ssn.getEntityID());
				g2.setCurrCodeID(model.getDefaultCurrency());
				if (!isFiat)
					g2.setLinkedTrade(secondLifeId);
				g2.setIsBaseLocked(true);
				g2.setSource(RT);
				g2.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g2);
				ssn.taskLog().print("\n        JE: ");
				g2.print(ssn.taskLog());
				ssn.taskLog().println();
			}
		}
		else if (b.instrTypeCodeID == 14)
		{
			secondLifeId =  "rot-" + SituateFactory.getInstance().makeMiniGUID();  // rot = realized option trade

			if (a.disposition == 0) // sold before expiration
			{
				ssn.taskLog().println("    Sold option before expiration");
				ssn.taskLog().println("    Price: " + price);					

				// Reverse out premium
				GeneralLedger g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(a.tradeDate);
				g1.setEntryDate(a.tradeDate);
				g1.setJeNumId(tradeNum2);
				// Each of the three option cases first reverses the premium in the option cost
				// account, using the price's premium values in the income currency.
				g1.setNativeAmount(price.getPremiumNative());
				g1.setBaseAmount(price.getPremiumBase());
				g1.setCurrCodeID(incomeCM.getID());
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoOptionLongCost").getID());
				g1.setTradeNum(a.tradeNum);
				g1.setTradeNum2(b.tradeNum);
				g1.setTradeAcctNumID(a.tradeAcctNumID);
				g1.setTraderIdentID(a.traderIdentID);
				if (!isFiat)
					g1.setLinkedTrade(secondLifeId);
				g1.setIsBaseLocked(true);
				g1.setEntityID(ssn.getEntityID());
				g1.setSource(RT);
				ssn.getTransaction().insert(g1);
				ssn.taskLog().print("        JE: ");
				g1.print(ssn.taskLog());
				ssn.taskLog().println();
				
				// Set up the realized gain
				g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(a.tradeDate);
				g1.setEntryDate(a.tradeDate);
				g1.setJeNumId(tradeNum2);
				g1.setNativeAmount(price.getNativeChangeInValue());
				g1.setBaseAmount(price.getBaseChangeInValue());
				g1.setCurrCodeID(incomeCM.getID());
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("RlzCryptoOpt").getID());
				g1.setTradeNum(a.tradeNum);
				g1.setTradeNum2(b.tradeNum);
				g1.setTradeAcctNumID(a.tradeAcctNumID);
				g1.setTraderIdentID(a.traderIdentID);
				if (!isFiat)
					g1.setLinkedTrade(secondLifeId);
				g1.setIsBaseLocked(true);
				g1.setSource(RT);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().print("        JE: ");
				g1.print(ssn.taskLog());
				ssn.taskLog().println();
				
				// Proceeds from selling the option get posted to long cost directly
				g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(a.tradeDate);
				g1.setEntryDate(a.tradeDate);
				g1.setJeNumId(tradeNum2);
				// Sale proceeds go to crypto long cost when the income currency is crypto and to
				// the default asset account otherwise, both at the negated base value.
				g1.setNativeAmount(price.getBaseValue().multiply(DataModel.negativeOne));
				g1.setBaseAmount(price.getBaseValue().multiply(DataModel.negativeOne));
				g1.setCurrCodeID(model.getDefaultCurrency());
				if (incomeCM.isIsCrypto() == true)
					g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
				else
					g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("DefAsset").getID());
				g1.setTradeNum(a.tradeNum);
				g1.setTradeNum2(b.tradeNum);
				g1.setTradeAcctNumID(a.tradeAcctNumID);
				g1.setTraderIdentID(a.traderIdentID);
				if (!isFiat)
					g1.setLinkedTrade(secondLifeId);
				g1.setIsBaseLocked(true);
				g1.setSource(RT);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().print("        JE: ");
				g1.print(ssn.taskLog());
				ssn.taskLog().println();
			
				// adjusts basis upwards
				
				RealizableTrade ap = a;
				if (a.equityTransferTrade != null)
					ap = a.equityTransferTrade;
				
				ap.nativeValueRecorded = ap.nativeValueRecorded.add(price.getNativeValue().multiply(DataModel.negativeOne));

				// No new lots were bought by selling an option, so zero out this field so no lots will incorrectly be added below
				secondLifeQty = DataModel.zero;
			}
			else if (price.getNativeValue().compareTo(DataModel.zero) == 0)
			{
				// Expiring option worthless: fold the premium and back it out as a realized loss
				ssn.taskLog().println("    Expiring option worthless");
				ssn.taskLog().println("    Price: " + price);
				
				GeneralLedger g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(a.tradeDate);
				g1.setEntryDate(a.tradeDate);
				g1.setJeNumId(tradeNum2);
				g1.setNativeAmount(price.getPremiumNative());
				g1.setBaseAmount(price.getPremiumBase());
				g1.setCurrCodeID(incomeCM.getID());
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoOptionLongCost").getID());
				g1.setTradeNum(a.tradeNum);
				g1.setTradeNum2(b.tradeNum);
				g1.setTradeAcctNumID(a.tradeAcctNumID);
				g1.setTraderIdentID(a.traderIdentID);
				if (!isFiat)
					g1.setLinkedTrade(secondLifeId);
				g1.setIsBaseLocked(true);
				g1.setSource(RT);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().print("        JE: ");
				g1.print(ssn.taskLog());
				ssn.taskLog().println();

				// The loss line is the negation of the premium line above, so the pair nets to
				// zero across the two accounts.
				g1 = GeneralLedgerFactory.instance().create();					
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(a.tradeDate);
				g1.setEntryDate(a.tradeDate);
				g1.setJeNumId(tradeNum2);
				g1.setNativeAmount(price.getPremiumNative().multiply(DataModel.negativeOne));
				g1.setBaseAmount(price.getPremiumBase().multiply(DataModel.negativeOne));
				g1.setCurrCodeID(incomeCM.getID());
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("RlzCryptoOpt").getID());
				g1.setTradeNum(a.tradeNum);
				g1.setTradeNum2(b.tradeNum);
				g1.setTradeAcctNumID(a.tradeAcctNumID);
				g1.setTraderIdentID(a.traderIdentID);
				if (!isFiat)
					g1.setLinkedTrade(secondLifeId);
				g1.setIsBaseLocked(true);
				g1.setSource(RT);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().print("        JE: ");
				g1.print(ssn.taskLog());
				ssn.taskLog().println();

				// No new lots were bought by expiring an option, so zero out this field so no lots will incorrectly be added below
				secondLifeQty = DataModel.zero;				
			}
			else
			{
				// Exercise of option -- instrument is in-the-money
				ssn.taskLog().println("    Expiring option in-the-money");

				GeneralLedger g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(a.tradeDate);
				g1.setEntryDate(a.tradeDate);
				g1.setJeNumId(tradeNum2);
				g1.setNativeAmount(price.getPremiumNative());
				g1.setBaseAmount(price.getPremiumBase());
				g1.setCurrCodeID(incomeCM.getID());
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoOptionLongCost").getID());
				g1.setTradeNum(a.tradeNum);
				g1.setTradeNum2(b.tradeNum);
				g1.setTradeAcctNumID(a.tradeAcctNumID);
				g1.setTraderIdentID(a.traderIdentID);
				if (!isFiat)
					g1.setLinkedTrade(secondLifeId);
				g1.setIsBaseLocked(true);
				g1.setSource(RT);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().print("        JE: ");
				g1.print(ssn.taskLog());
				ssn.taskLog().println();

				// Realize gains, record in RlzCryptoOpt
				
				g1 = GeneralLedgerFactory.instance().create();					
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(a.tradeDate);
				g1.setEntryDate(a.tradeDate);
				g1.setJeNumId(tradeNum2);
				g1.setNativeAmount(price.getNativeChangeInValue());
				g1.setBaseAmount(price.getBaseChangeInValue());
				g1.setCurrCodeID(incomeCM.getID());
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("RlzCryptoOpt").getID());
				g1.setTradeNum(a.tradeNum);
				g1.setTradeNum2(b.tradeNum);
				g1.setTradeAcctNumID(a.tradeAcctNumID);
				g1.setTraderIdentID(a.traderIdentID);
				if (!isFiat)
					g1.setLinkedTrade(secondLifeId);
				g1.setIsBaseLocked(true);
				g1.setSource(RT);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().print("        JE: ");
				g1.print(ssn.taskLog());
				ssn.taskLog().println();

				// Long position bought with options exercise recorded, at cost basis.
				
				g1 = GeneralLedgerFactory.instance().create();					
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(a.tradeDate);
				g1.setEntryDate(a.tradeDate);
				g1.setJeNumId(tradeNum2);
				// Long cost is the negated sum of the base change in value and the base premium,
				// in the default currency with native equal to base; e.g. a change of 50 and a
				// premium of 20 post -70.
				g1.setNativeAmount(price.getBaseChangeInValue().add(price.getPremiumBase()).multiply(DataModel.negativeOne));
				g1.setBaseAmount(g1.getNativeAmount());
				g1.setCurrCodeID(model.getDefaultCurrency());
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
				g1.setTradeNum(a.tradeNum);
				g1.setTradeNum2(b.tradeNum);
				g1.setTradeAcctNumID(a.tradeAcctNumID);
				g1.setTraderIdentID(a.traderIdentID);
				if (!isFiat)
					g1.setLinkedTrade(secondLifeId);
				g1.setIsBaseLocked(true);
				g1.setSource(RT);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().print("        JE: ");
				g1.print(ssn.taskLog());
				ssn.taskLog().println();
				
				// The new long acquired by the exercise is added below as a second-life lot.
			}
		}
		else if (b.instrTypeCodeID == 13)
		{
			// Realized gains on the sale

			GeneralLedger g1 = GeneralLedgerFactory.instance().create();
			g1.setFirmNameID(ssn.getEntityID());
			g1.setEffectDate(a.tradeDate);
			g1.setEntryDate(a.tradeDate);
			g1.setJeNumId(tradeNum2);
			g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("RlzCrypto").getID());
			g1.setNativeAmount(price.getNativeChangeInValue());
			g1.setBaseAmount(price.getBaseChangeInValue());
			g1.setTradeNum(a.tradeNum);
			g1.setTradeNum2(b.tradeNum);
			g1.setTradeAcctNumID(a.tradeAcctNumID);
			g1.setTraderIdentID(a.traderIdentID);
			g1.setCurrCodeID(model.getDefaultCurrency());
			g1.setIsBaseLocked(true);
			g1.setSource(RT);
			if (a.equityTransferTrade != null)
				g1.setLinkedTrade(a.equityTransferTrade.tradeNum);
			if (b.equityTransferTrade != null)
				g1.setLinkedTrade(b.equityTransferTrade.tradeNum);
			g1.setEntityID(ssn.getEntityID());
			ssn.getTransaction().insert(g1);
			ssn.taskLog().print("    JE: ");
			g1.print(ssn.taskLog());
			ssn.taskLog().println();

			// When the "b" trade already exists (did not come in on this import), move its
			// cost in CryptoLongCost for the realized quantity.

			if (b.existingTrade == true)					
			{
				// The cost moved is the realized quantity at b's price, converted at the income
				// quote: e.g. qty -2, price 100 and quote 1.1 give native -200 and base -220.
				BigDecimal qAb = a.realizedThisPass;

				BigDecimal ncb = qAb.multiply(b.decimalPrice).setScale(20, RoundingMode.HALF_EVEN);
				BigDecimal bcb = ncb.multiply(price.getIncomeQuote()).setScale(20, RoundingMode.HALF_EVEN);						

				g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(a.tradeDate);
				g1.setEntryDate(a.tradeDate);
				g1.setJeNumId(tradeNum2);
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
				g1.setNativeAmount(ncb);
				g1.setBaseAmount(bcb);
				g1.setTradeNum(a.tradeNum);
				g1.setTradeNum2(b.tradeNum);
				g1.setTradeAcctNumID(a.tradeAcctNumID);
				g1.setTraderIdentID(a.traderIdentID);
				g1.setCurrCodeID(model.getDefaultCurrency());
				g1.setSource(RT);
				g1.setEntityID(ssn.getEntityID());

				if (a.equityTransferTrade != null)
					g1.setLinkedTrade(a.equityTransferTrade.tradeNum);

				ssn.getTransaction().insert(g1);
				ssn.taskLog().print("    JE: ");
				g1.print(ssn.taskLog());
				ssn.taskLog().println();					
			}
			
			// Adjust trackers to reflect the disposal of the trade.
			
			ssn.taskLog().println("\n    Trackers:");
			
			// a's tracker moves by the realized quantity and b's by its negation, e.g. qA -3 adds
			// -3 to a and 3 to b, or to their equity transfer trades.
			updateTracker(ssn, a, qA);								
			updateTracker(ssn, b, qA.multiply(DataModel.negativeOne));
		}
		else
		{
			// Any other instrument type gets only the RealizedTrade row above and still falls
			// through to fee realization.
			ssn.taskLog().printf("\n\nERROR: this case should not be hit");
		}
		
		// Fees are realized on both sides for the same quantity and dated on a's trade date; each
		// side records the other's trade number as its second trade.
		generateRealizedFees(ssn, a, a.tradeDate, b.tradeNum, qA);
		generateRealizedFees(ssn, b, a.tradeDate, a.tradeNum, qA);
		
		// For a crypto income currency, add the proceeds back as a new lot in that currency.

		ssn.taskLog().println("    isFiat = " + isFiat + ", secondLifeQty = " + secondLifeQty.toPlainString());

		// Fiat proceeds need no new lot, and a zero quantity, as set for option sales and
		// worthless expiries, adds nothing.
		if (isFiat)
			return;
		
		if (secondLifeQty.compareTo(DataModel.zero) == 0)
			return;
		
		// The proceeds are imported as a crypto trade at the income quote, then mirrored as a
		// RealizableTrade that is added to the session at the cursor.
		MainTrade mt = model.importCryptoLeg(ssn, 0, b.exchCodeID, ssn.getEntityID(), b.traderIdentID, b.tradeAcctNumID, 
			secondLifeId, null, price.getIncomeQuote(),
			secondLifeQty.compareTo(DataModel.zero) > 0 ? "B" : "S", a.tradeDate, a.tradeDate, price.getIncomeInstr().getID(), price.getIncomeInstr().getInstrTypeCodeID(),
			null, null, null,null, secondLifeQty, false,false, false, false, false, false, false, false, null);

		RealizableTrade tt = new RealizableTrade();
		// Row ids are -1, as on every trade this engine builds in memory, rather than ids of
		// loaded rows.
		tt.mainTradeID = -1;
		tt.subTradeID= -1;
		tt.openTradeID= -1;
		tt.tradeNum = secondLifeId;
		tt.newOpenQty = secondLifeQty;
		tt.openQty = secondLifeQty;
		tt.importID = 0;
		tt.instrTypeCodeID = price.getIncomeInstr().getInstrTypeCodeID();
		tt.instrument = new Instrument(price.getIncomeInstr().getID(), null, null, null);
		tt.exchCodeID = a.exchCodeID;
		tt.tradeDate = a.tradeDate;
		tt.filledQty = secondLifeQty;
		tt.traderIdentID = b.traderIdentID;
		tt.buySell = secondLifeQty.compareTo(DataModel.zero) > 0 ? "B" : "S";
		tt.isFee = false;
		tt.tradeAcctNumID = b.tradeAcctNumID;
		// The locked account is copied from the imported MainTrade so both records agree.
		tt.lockedTradeAcctNumID = mt.getLockedTradeAcctNumID();
		tt.isTemp = false;
		tt.isTransferIn = false;
		tt.isTransferOut = false;
		tt.decimalPrice = price.getIncomeQuote();
		ssn.addAtCursor(tt);
	}
	
	/**
	 * Realizes the share of each fee on trade a that belongs to qty. Per fee it writes a
	 * RealizedTradeFee and a pair of journal lines, then saves the reduced remaining amounts.
	 * Journal lines go to a's locked account when it is nonzero, and to its trade account
	 * otherwise.
	 */
	private void generateRealizedFees(RealizedTradesSession ssn, RealizableTrade a, Timestamp tradeDate, String altTradeNum, BigDecimal qty) throws WorkflowException
	{
		// The sign is dropped because callers pass the same realized quantity for both sides.
		qty = qty.abs();
		int acct = a.tradeAcctNumID;
		if (a.lockedTradeAcctNumID != 0)
			acct = a.lockedTradeAcctNumID;
		ArrayList<RealizableTradeFee> f = RealizableTradeFee.load(model, ssn, a.tradeNum);
		if (f.size() == 1)
			ssn.taskLog().println("\n    There is a single fee for trade " + a.tradeNum);
		else if (f.isEmpty())
			ssn.taskLog().println("\n    There are no fees for trade " + a.tradeNum);
		else 
			ssn.taskLog().println("\n    There are " + f.size() + " fees for trade " + a.tradeNum);
		for (RealizableTradeFee fe : f)
		{
			ssn.taskLog().println("        Processing fee: " + fe.Fee + " of Native Amount: " + fe.NativeAmount + ", Base Amount: " + fe.BaseAmount);
	
			BigDecimal nf, bf;
			
			// If the open quantity of the trade is zero, then 100% of the remaining fee is being used and charged
	
			if (a.newOpenQty.compareTo(DataModel.zero) == 0)
			{
				nf = fe.NativeAmount;
				bf = fe.BaseAmount;
				
				ssn.taskLog().println("            All of the trade is offset so all of the remaining fee applies, native = " + 
						nf.toPlainString() + ", base = " + bf.toPlainString());
	
				fe.NewNativeAmount = DataModel.zero;
				fe.NewBaseAmount = DataModel.zero;
			}
			else
			{
				ssn.taskLog().println("            Lots Traded = " + qty.toPlainString() + ", Originally Filled = " + a.filledQty.toPlainString());
				// The ratio is the offset quantity over the originally filled quantity, capped at
				// 1: e.g. 3 of 10 gives 0.3, so an initial native fee of -5 yields -1.5.
				BigDecimal ratio = qty.divide(a.filledQty, 20, RoundingMode.HALF_UP);
				if (ratio.compareTo(DataModel.one) > 0)
					ratio = DataModel.one;  // Cap at 100%.
				ssn.taskLog().println("            This trade accounts for " + ratio.toPlainString() + " of the overall trade (qty offset / qty initially filled)");
				
				nf = fe.InitialNativeAmount.multiply(ratio).setScale(20, RoundingMode.HALF_EVEN);
				bf = fe.InitialBaseAmount.multiply(ratio).setScale(20, RoundingMode.HALF_EVEN);
				
				// A share below the remaining amount is raised to it: with -1.0 remaining, the
				// -1.5 above becomes -1.0, so a negative fee never charges more than is left.
				if (nf.compareTo(fe.NativeAmount) < 0)
					nf = fe.NativeAmount;
	
				if (bf.compareTo(fe.BaseAmount) < 0)
					bf = fe.BaseAmount;
				
				// The remaining amounts drop by the charged share and are passed to saveAll below.
				fe.NewBaseAmount = fe.NewBaseAmount.subtract(bf);
				fe.NewNativeAmount = fe.NewNativeAmount.subtract(nf);
				
				ssn.taskLog().println("            Proportional fees are: native = " + nf.toPlainString() + ", base = " + bf.toPlainString());
			}
			
			// Both journal lines share this number: the realized-account line is negated and the
			// unrealized-account line positive, so each fee entry nets to zero.
			String gla = "rlf-" + SituateFactory.getInstance().makeMiniGUID();
			
			// Record fee gain/loss
			RealizedTradeFee r = RealizedTradeFeeFactory.instance().create();
			r.setEntityID(ssn.getEntityID());
			r.setBaseAmount(bf);
			r.setCurrencyID(fe.CurrencyID);
			r.setImportID(fe.ImportID);
			r.setTradeNum(fe.TradeNum);
			r.setNativeAmount(nf);
			r.setFee(fe.Fee);
			ssn.taskLog().print("\n            RF: ");
			r.print(ssn.taskLog());				
			ssn.getTransaction().insert(r);
			
			GeneralLedger gl = GeneralLedgerFactory.instance().create();
			gl.setFirmNameID(ssn.getEntityID());
			gl.setImportID(fe.ImportID);
			gl.setTradeAcctNumID(acct);
			gl.setTraderIdentID(a.traderIdentID);
			gl.setGLAcctNumID(fe.RealizedAccountID);
			gl.setNativeAmount(nf.multiply(DataModel.negativeOne));
			gl.setBaseAmount(bf.multiply(DataModel.negativeOne));
			gl.setCurrCodeID(fe.CurrencyID);
			gl.setMemo(TextFormatter.toCamelCase(fe.Fee + " realized by trade " + a.tradeNum));
			gl.setSource(RF);
			gl.setEntityID(ssn.getEntityID());
			gl.setEffectDate(tradeDate);
			gl.setEntryDate(tradeDate);
			gl.setTradeNum(a.tradeNum);
			gl.setTradeNum2(altTradeNum);
			gl.setJeNumId(gla);
			gl.setIsBaseLocked(true);
			ssn.taskLog().print("\n            JE: ");
			gl.print(ssn.taskLog());
			ssn.getTransaction().insert(gl);
			
			// Now unrealize it
			gl = GeneralLedgerFactory.instance().create();
			gl.setFirmNameID(ssn.getEntityID());
			gl.setImportID(fe.ImportID);
			gl.setTradeAcctNumID(acct);
			gl.setTraderIdentID(a.traderIdentID);
			gl.setGLAcctNumID(fe.UnrealizedAccountID);
			gl.setNativeAmount(nf);
			gl.setBaseAmount(bf);
			gl.setCurrCodeID(fe.CurrencyID);
			gl.setMemo(TextFormatter.toCamelCase(fe.Fee + " realized by trade " + a.tradeNum));
			gl.setSource(RF);
			gl.setEntityID(ssn.getEntityID());
			gl.setEffectDate(tradeDate);
			gl.setEntryDate(tradeDate);
			gl.setTradeNum(a.tradeNum);
			gl.setTradeNum2(altTradeNum);
			gl.setJeNumId(gla);
			gl.setIsBaseLocked(true);
			ssn.getTransaction().insert(gl);
			ssn.taskLog().print("\n            JE: ");
			gl.print(ssn.taskLog());
			ssn.taskLog().println();
	
		}
		// Nothing is saved when a has no fees.
		if (f.size() > 0)
			RealizableTradeFee.saveAll(ssn, f);
	}

	/**
	 * Prepares the session for a transfer. For a transfer-out trade it binds the single
	 * OpenTransfer whose TempTrade equals the trade number and returns null. For a transfer-in
	 * trade it binds the incoming OpenTransfer and returns a placeholder for the opposite side.
	 * With neither set it returns null.
	 */
	RealizableTrade startTransfer(RealizedTradesSession ssn) throws WorkflowException
	{
		if (ssn.transferOut != null)
		{
			ssn.taskLog().println(">> Starting transfer for XO trade " + ssn.transferOut.tradeNum + "\n");			
			try
			{
				// Quotes in the trade number are doubled because it is inlined into the filter
				// text.
				ArrayList<OpenTransfer> ot = OpenTransferFactory.instance().queryAll(ssn.getTransaction(), "TempTrade = '" + ssn.transferOut.tradeNum.replace("'", "''") + "'"); 
				// Zero matches and several matches both abort the run.
				if (ot.size() != 1)
				{
					log.error("Could not match transfer out to open transfer");
					ssn.taskLog().println("Error: could not match Xout trade " + ssn.transferOut.tradeNum + " to open transfer");
					throw new WorkflowException("senexException", new Attribute[] {new Attribute("Could not match Xout trade " +
						ssn.transferOut.tradeNum + " to open transfer")});			
				}
				ssn.openTransfer = ot.get(0);
			}
			catch (SQLException | DAOException ex)
			{
				log.error("Unable to lookup transfer", ex);
				ssn.taskLog().println("Error: Unable to lookup transfer to match Xout trade " + ssn.transferOut.tradeNum + " to open transfer");
				throw new WorkflowException("senexException", new Attribute[] {new Attribute("Unable to lookup transfer to match Xout trade " +
					ssn.transferOut.tradeNum + " to open transfer")});			
			}		
		}
		else if (ssn.transferIn != null)
		{
			ssn.taskLog().println(">> Starting transfer for Wallet XI trade " + ssn.transferIn.tradeNum + "\n");		
			// No incoming OpenTransfer for the temp trade aborts the run.
			OpenTransfer t = findTransferForTempTrade(ssn, ssn.transferIn.tradeNum);
			if (t == null)
			{
				throw new WorkflowException("senexException", new Attribute[] {new Attribute("Could not match XI trade " +
					ssn.transferIn.tradeNum + " to open transfer")});
			}
			ssn.openTransfer = t;
			
			// Create a placeholder for the opposite side of the transfer in
			RealizableTrade rep = new RealizableTrade();
			rep.tradeAcctNumID = t.getWalletAcctNumID();
			rep.buySell = ssn.transferIn.buySell.equals("B") ? "S" : "B";
			rep.instrTypeCodeID = ssn.transferIn.instrTypeCodeID;
			rep.instrument = ssn.transferIn.instrument;
			rep.exchCodeID = ssn.transferIn.exchCodeID;
			rep.tradeDate = ssn.transferIn.tradeDate;
			rep.filledQty = ssn.transferIn.filledQty.multiply(DataModel.negativeOne);
			rep.decimalPrice = ssn.transferIn.decimalPrice;
			rep.traderIdentID = ssn.transferIn.traderIdentID;
			rep.openQty = ssn.transferIn.openQty.multiply(DataModel.negativeOne);
			rep.newOpenQty = ssn.transferIn.newOpenQty.multiply(DataModel.negativeOne);
			rep.lockedTradeAcctNumID = ssn.transferIn.lockedTradeAcctNumID;
			rep.isFee = false;
			rep.isTemp = false;
			rep.isTransferOut = true;
			rep.isTransferIn = false;
			
			return rep;
		}
		return null;
	}

	/**
	 * Turns the lots in transferList into Transfer, TransferTrade and new trade records, plus
	 * EquityTransfers and CryptoLongCost journal lines. Transfer-out handles wallet ("W") and
	 * account ("A") transfers, and any other type only links the transfer-out trade. Transfer-in
	 * fills any shortfall with a missing-basis entry. startTransfer must have set openTransfer
	 * first; the OpenTransfer rows are deleted here.
	 */
	void completeTransfer(RealizedTradesSession ssn) throws WorkflowException
	{
		BigDecimal totalPrice = DataModel.zero;
		BigDecimal totalQty = DataModel.zero;
		
		if (ssn.transferOut != null)
		{
			ssn.taskLog().println("\nCompleting transfer for Xo trade " + ssn.transferOut.tradeNum + "\n");			
			// newTradeNum names the outgoing Transfer; xfer names the incoming one, which is used
			// only for account transfers.
			String newTradeNum = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
			String xfer = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
			
			Transfer t1 = TransferFactory.instance().create();
			t1.setEntityID(ssn.getEntityID());
			t1.setTransferNum(newTradeNum);
			t1.setTransferDate(ssn.openTransfer.getTransferDate());
			t1.setTradeAcctNumID(ssn.openTransfer.getTradeAcctNumID());
			t1.setDirection("O");
			t1.setType(ssn.openTransfer.getType());

			TransferTrade tt = TransferTradeFactory.instance().create();
			tt.setEntityID(ssn.getEntityID());
			tt.setDirection("O");
			tt.setTradeNum(ssn.transferOut.tradeNum);
			tt.setTransferNum(t1.getTransferNum());
			ssn.getTransaction().insert(tt);

			// Get current price as indicator of market price
			BigDecimal marketPrice = model.getInstrumentQuote(ssn, ssn.transferOut.tradeAcctNumID,
					ssn.transferOut.tradeDate.getTime(), ssn.transferOut.instrument);
			
			// Wallet transfer: the OpenTransfer row is deleted and lots move to the wallet account
			// it names.
			if (ssn.openTransfer.getType().equals("W"))
			{
				t1.setWalletAcctNumID(ssn.openTransfer.getWalletAcctNumID());
				ssn.getTransaction().delete(ssn.openTransfer);							
				
				BigDecimal backout = DataModel.zero;
				String trade = "";
				// Each lot adds to the weighted totals. An existing trade adds its cost to backout
				// instead of moving its tracker, and a new trade updates its tracker; each lot
				// then becomes a transfer-in trade in the wallet.
				for (RealizedTradesSession.TransferEntry r : ssn.transferList)
				{
					BigDecimal absQty = r.qty.abs();
					totalPrice = totalPrice.add(r.bTrade.decimalPrice.multiply(absQty));
					totalQty = totalQty.add(absQty);
					if (r.bTrade.existingTrade)
						backout = backout.subtract(absQty.multiply(r.bTrade.decimalPrice)).setScale(20, RoundingMode.HALF_EVEN);
					else
						updateTracker(ssn, r.bTrade, absQty);

					trade = transferTradeInto(ssn, r, ssn.openTransfer.getTransferDate(), ssn.getEntityID(), ssn.openTransfer.getWalletAcctNumID(), true);
					
					tt = TransferTradeFactory.instance().create();
					tt.setEntityID(ssn.getEntityID());
					tt.setDirection("I");
					tt.setTradeNum(trade);
					tt.setTransferNum(t1.getTransferNum());
					ssn.getTransaction().insert(tt);	
					ssn.taskLog().printf("       TT: "); tt.print(ssn.taskLog()); ssn.taskLog().println();

				}
				
				// Transferring ZERO quantity means we at least need something before crashing in the divide
				
				BigDecimal averagePrice;
				// The average is total cost over total quantity: e.g. lots of 2 at 10 and 3 at 20
				// give 80 / 5 = 16. A zero quantity or cost yields zero instead of dividing.
				if (totalPrice.compareTo(DataModel.zero) == 0 || totalQty.compareTo(DataModel.zero) == 0)
					averagePrice = DataModel.zero;
				else
					averagePrice = totalPrice.divide(totalQty, 20, RoundingMode.HALF_EVEN);
				
				ssn.taskLog().println("    FoundToTransfer: " + totalQty.toPlainString() + ", Requested: " + ssn.transferOut.filledQty.toPlainString());
				// Transfer journal lines use the instrument's trade currency.
				InstrMaster im = model.getInstrLookup().lookup(ssn.transferOut.instrument.getInstrID());
				int curCode = im.getTradeCurrCodeID();
				boolean broken = false;
				// A transfer-out's filledQty is negative, so its negation is the quantity that had
				// to be found; e.g. filledQty -5 with 3 found gives diff 2.
				if (totalQty.compareTo(ssn.transferOut.filledQty.multiply(DataModel.negativeOne)) != 0)
				{
					// The transfer did not find the trades to cover the request.
					
					ssn.taskLog().println("Error: could not fulfill the transfer." 
						+ " Lots found (" + totalQty.toPlainString() + ") != lots required (" + 
						ssn.transferOut.filledQty.multiply(DataModel.negativeOne).toPlainString() + ")");

					BigDecimal diff = ssn.transferOut.filledQty.multiply(DataModel.negativeOne).subtract(totalQty);
					
					AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, 
						ssn.transferOut.tradeAcctNumID, 
						AuditEntry.C_RT_XFERDIFF,
						"A difference of " + diff.toPlainString()
						+ " was found in a transfer. The trade " + 
	
					trade + " as adjusted");
					model.addAudit(e);
										
					broken = true;
					
					// Make up the difference with a trade for the missing quantity, so
					// the accounts add up.
					
					String newId = "dust-" + SituateFactory.getInstance().makeMiniGUID();
					ssn.taskLog().println("   Creating makeup trade to fulfill transfer and leave short balance in account");

					InstrMaster instr = im;
					
					// The makeup trade is imported on the source account at the transfer-out price
					// for the negated diff, with its side taken from diff's sign: diff 2 becomes a
					// sell of -2, leaving a short balance.
					model.importCryptoLeg(ssn, 0, ssn.transferOut.exchCodeID, ssn.getEntityID(), 
						ssn.transferOut.traderIdentID, ssn.openTransfer.getTradeAcctNumID(), newId, null, ssn.transferOut.decimalPrice, 
						diff.compareTo(DataModel.zero) < 0 ? "B" : "S", ssn.transferOut.tradeDate, ssn.transferOut.tradeDate, instr.getID(), instr.getInstrTypeCodeID(),
						null, null, null,null, diff.multiply(DataModel.negativeOne), false,false, false, 
						false, false, false, false, false, null);

					RealizableTrade rt = new RealizableTrade();
					rt.openTradeID = -1;
					rt.subTradeID= -1;
					rt.mainTradeID= -1;
					rt.createdByRt = true;					
					// It is flagged createdByRt and missing basis, added at the cursor, then
					// passed through transferTradeInto like any found lot so the wallet receives
					// the full quantity.
					rt.newOpenQty = rt.openQty = diff.multiply(DataModel.negativeOne);					
					rt.instrTypeCodeID = ssn.transferOut.instrTypeCodeID;
					rt.instrument = ssn.transferOut.instrument;
					rt.exchCodeID = ssn.transferOut.exchCodeID;
					rt.tradeDate = ssn.transferOut.tradeDate;
					rt.entryDate = ssn.transferOut.tradeDate;
					rt.filledQty = rt.newOpenQty;
					rt.decimalPrice = ssn.transferOut.decimalPrice;
					ssn.taskLog().println("transfer price: " + rt.decimalPrice.toPlainString());
					rt.traderIdentID = ssn.transferOut.traderIdentID;
					rt.buySell = rt.newOpenQty.compareTo(DataModel.zero) < 0 ? "S" : "B";
					rt.isFee = false;
					rt.tradeAcctNumID = ssn.openTransfer.getTradeAcctNumID();
					rt.lockedTradeAcctNumID = 0;
					rt.isTemp = false;
					rt.isTransferIn = false;
					rt.isTransferOut = false;
					rt.isMissingBasis = true;
					rt.tradeNum = newId;
					
					ssn.taskLog().printf("       RZ: "); rt.print(model, ssn.taskLog()); ssn.taskLog().println();
					ssn.addAtCursor(rt);

					// The makeup lot is added to the totals used for the wallet-side journal line
					// below.
					BigDecimal absQty = diff.abs();
					totalPrice = totalPrice.add(ssn.transferOut.decimalPrice.multiply(absQty));
					totalQty = totalQty.add(absQty);
					
					// Wrap in a transfer entry so can use existing code
					RealizedTradesSession.TransferEntry t = new RealizedTradesSession.TransferEntry(rt, rt.openQty, ssn.transferOut);
						
					trade = transferTradeInto(ssn, t, ssn.openTransfer.getTransferDate(), ssn.getEntityID(), ssn.openTransfer.getWalletAcctNumID(), true);
					
					tt = TransferTradeFactory.instance().create();
					tt.setEntityID(ssn.getEntityID());
					tt.setDirection("I");
					tt.setTradeNum(trade);
					tt.setTransferNum(t1.getTransferNum());
					ssn.getTransaction().insert(tt);	
					ssn.taskLog().printf("       TT: "); tt.print(ssn.taskLog()); ssn.taskLog().println();
				}
				
				if (broken == true)
				{
					// Not fatal; the run continues with the transfer-out trade zeroed.

					ssn.taskLog().println("\n>> FAILED transfer for Xo trade " + ssn.transferOut.tradeNum + "\n");
					// A broken wallet transfer still writes its Transfer and journal lines below,
					// whereas the account case returns early.
					ssn.transferOut.newOpenQty = DataModel.zero;
				}

				// Remove quantity from the transfer otherwise someone downstream will combine it
				// and mess up the carefully managed trackers.
				updateTracker(ssn, ssn.transferOut, totalQty.multiply(DataModel.negativeOne));

				GeneralLedger g1;
				String jeNumId = "rlz-" + SituateFactory.getInstance().makeMiniGUID();
				
				t1.setAveragePrice(averagePrice);
				t1.setTotalQuantity(totalQty);
				t1.setInstrID(ssn.transferOut.instrument.getInstrID());		
				t1.setMarketPrice(marketPrice);
				
				ssn.getTransaction().insert(t1);
				ssn.taskLog().printf("        T: "); t1.print(ssn.taskLog()); ssn.taskLog().println();
				
				// The source-side value uses the requested quantity at the average price: e.g.
				// filledQty -5 at 16 gives p -80, posted as native 5 and base 80.
				BigDecimal p = averagePrice.multiply(ssn.transferOut.filledQty).setScale(20, RoundingMode.HALF_UP);
									
				g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(ssn.transferOut.tradeDate);
				g1.setEntryDate(ssn.transferOut.tradeDate);
				g1.setJeNumId(jeNumId);
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
				g1.setNativeAmount(ssn.transferOut.filledQty.multiply(DataModel.negativeOne));
				g1.setBaseAmount(p.multiply(DataModel.negativeOne));
				g1.setTradeNum(ssn.transferOut.tradeNum);
				g1.setTradeAcctNumID(ssn.transferOut.tradeAcctNumID);
				g1.setTraderIdentID(ssn.transferOut.traderIdentID);
				g1.setCurrCodeID(curCode);
				g1.setIsBaseLocked(true);
				g1.setSource(XF);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().printf("       GL: "); g1.print(ssn.taskLog()); ssn.taskLog().println();
	
				// backout holds the negative cost of the existing trades moved, e.g. 2 at 10 gives
				// -20, posted as both native and base in the default currency.
				if (backout.compareTo(DataModel.zero) != 0)
				{				
					// Back out the cost of existing trades from long cost
					
					g1 = GeneralLedgerFactory.instance().create();
					g1.setFirmNameID(ssn.getEntityID());
					g1.setEffectDate(ssn.transferOut.tradeDate);
					g1.setEntryDate(ssn.transferOut.tradeDate);
					g1.setJeNumId(jeNumId);
					g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
					g1.setNativeAmount(backout);
					g1.setBaseAmount(backout);
					g1.setTradeNum(ssn.transferOut.tradeNum);
					g1.setTradeAcctNumID(ssn.transferOut.tradeAcctNumID);
					g1.setTraderIdentID(ssn.transferOut.traderIdentID);
					g1.setCurrCodeID(model.getDefaultCurrency());
					g1.setIsBaseLocked(true);
					g1.setSource(XF);
					g1.setEntityID(ssn.getEntityID());
					ssn.getTransaction().insert(g1);
					ssn.taskLog().printf("       GL: "); g1.print(ssn.taskLog()); ssn.taskLog().println();
		
				}
				
				// Add the base value into the cost basis of the destination wallet

				averagePrice = averagePrice.multiply(totalQty).setScale(20, RoundingMode.HALF_UP);
				g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(ssn.transferOut.tradeDate);
				g1.setEntryDate(ssn.transferOut.tradeDate);
				g1.setJeNumId(jeNumId);
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
				g1.setNativeAmount(totalQty.multiply(DataModel.negativeOne));
				g1.setBaseAmount(averagePrice.multiply(DataModel.negativeOne));
				g1.setTradeNum(ssn.transferOut.tradeNum);
				g1.setTradeAcctNumID(ssn.openTransfer.getWalletAcctNumID());
				g1.setTraderIdentID(ssn.transferOut.traderIdentID);
				g1.setCurrCodeID(curCode);
				g1.setIsBaseLocked(true);
				g1.setSource(XF);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().printf("       GL: "); g1.print(ssn.taskLog()); ssn.taskLog().println();				
			}
			else if (ssn.openTransfer.getType().equals("A"))
			{
				Transfer t2 = TransferFactory.instance().create();
				t2.setEntityID(ssn.getEntityID());
				t2.setTransferDate(ssn.openTransfer.getTransferDate());
				t2.setTransferNum(xfer);
				t2.setDirection("I");
				t2.setType(ssn.openTransfer.getType());
			
				OpenTransfer peer = findAccountTransferPeer(ssn, ssn.openTransfer.getOtherTradeAcctNumID(),
					ssn.openTransfer.getTransferDate(), ssn.openTransfer.getTempTrade());
				// A missing peer aborts the run.
				if (peer == null)
				{
					WorkflowException w = new WorkflowException("senexException", new Attribute[]{
						new Attribute("Missing peer transfer")
					});
					log.info("Missing peer transfer", w);
					ssn.taskLog().println("Missing peer transfer");
					w.printStackTrace(ssn.taskLog());
					throw w;
				}
				
				t2.setTradeAcctNumID(peer.getTradeAcctNumID());
				t2.setWalletAcctNumID(0);
				t2.setOtherTradeAcctNumID(ssn.openTransfer.getTradeAcctNumID());
				t1.setOtherTradeAcctNumID(peer.getTradeAcctNumID());
				
				ssn.getTransaction().delete(peer);
				ssn.getTransaction().delete(ssn.openTransfer);		
				deleteTempTrade(ssn, peer.getTempTrade());
				
				String trade = "";
				
				// Lots move into the peer's trade account; unlike the wallet case, no tracker or
				// backout is touched here.
				for (RealizedTradesSession.TransferEntry r : ssn.transferList)
				{
					BigDecimal absQty = r.qty.abs();
					totalPrice = totalPrice.add(r.bTrade.decimalPrice.multiply(absQty));
					totalQty = totalQty.add(absQty);
					trade = transferTradeInto(ssn, r, ssn.openTransfer.getTransferDate(), ssn.getEntityID(), peer.getTradeAcctNumID(), true);
					
					tt = TransferTradeFactory.instance().create();
					tt.setEntityID(ssn.getEntityID());
					tt.setDirection("I");
					tt.setTradeNum(trade);
					tt.setTransferNum(t2.getTransferNum());
					ssn.getTransaction().insert(tt);	
					ssn.taskLog().printf("       TT: "); tt.print(ssn.taskLog()); ssn.taskLog().println();

				}
				
				boolean broken = false;
				BigDecimal averagePrice;
				// With nothing found, the average falls back to the current quote, or zero, but
				// the check below then marks the transfer broken.
				if (totalQty.compareTo(DataModel.zero) == 0)
				{
					// Look up the price
					averagePrice = model.getInstrumentQuote(ssn, ssn.transferOut.tradeAcctNumID,
					ssn.transferOut.tradeDate.getTime(), ssn.transferOut.instrument);
					if (averagePrice == null)
						averagePrice = DataModel.zero;
				}
				else	
					averagePrice = totalPrice.divide(totalQty, 20, RoundingMode.HALF_EVEN);

				InstrMaster im = model.getInstrLookup().lookup(ssn.transferOut.instrument.getInstrID());
				int curCode = im.getTradeCurrCodeID();
				
				if (totalQty.compareTo(DataModel.zero) == 0)
				{
					ssn.taskLog().println("Error: no lots were found to move. Cannot leave a short balance in an account");						
					AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, 
						ssn.transferOut.tradeAcctNumID, 
						AuditEntry.C_RT_XFERNOLOTS,
						"No lots were found to move. Cannot leave a short balance in an account");
					model.addAudit(e);
					broken = true;

					averagePrice = DataModel.one;
				}
				else if (totalQty.compareTo(ssn.transferOut.filledQty.multiply(DataModel.negativeOne)) != 0)
				{
					// The transfer did not find the trades to cover the request.
					
					ssn.taskLog().println("Error: could not fulfill the transfer." 
						+ " Lots found (" + totalQty.toPlainString() + ") != lots required (" + 
						ssn.transferOut.filledQty.multiply(DataModel.negativeOne).toPlainString() + ")");

					BigDecimal diff = ssn.transferOut.filledQty.multiply(DataModel.negativeOne).subtract(totalQty);
					
					AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, 
						ssn.transferOut.tradeAcctNumID, 
						AuditEntry.C_RT_XFERDIFF,
						"A difference of " + diff.toPlainString()
						+ " was found in a transfer. The trade " + 
	
					trade + " as adjusted");

					model.addAudit(e);

					averagePrice = totalPrice.divide(totalQty, 20, RoundingMode.HALF_EVEN);
					broken = true;
				}
			
				// A broken account transfer returns before either Transfer row or any journal line
				// is written. The OpenTransfer deletions, the peer temp-trade deletion and the lot
				// trades above stay in the transaction.
				String jeNumId = "rlz-" + SituateFactory.getInstance().makeMiniGUID();
				if (broken == true)
				{
					// Not fatal; the run continues with the transfer-out trade zeroed.

					ssn.taskLog().println("\n>> * FAILED * transfer for Xo trade " + ssn.transferOut.tradeNum + "\n");
					ssn.transferOut.newOpenQty = DataModel.zero;
					return;
				}
				
				t1.setAveragePrice(averagePrice);
				t1.setMarketPrice(marketPrice);
				t1.setInstrID(ssn.transferOut.instrument.getInstrID());	
				t1.setTotalQuantity(totalQty);

				t2.setAveragePrice(averagePrice);
				t2.setMarketPrice(marketPrice);
				t2.setInstrID(ssn.transferOut.instrument.getInstrID());	
				t2.setTotalQuantity(totalQty);

				ssn.getTransaction().insert(t1);
				ssn.getTransaction().insert(t2);
				ssn.taskLog().printf("        T: "); t1.print(ssn.taskLog()); ssn.taskLog().printf("\n        T: "); t2.print(ssn.taskLog()); ssn.taskLog().println();

				// averagePrice is reused as the requested-quantity value: e.g. 16 * -5 = -80. The
				// source EquityTransfers line then posts native 5 and base 80, long cost gets -80,
				// and the other account gets native -5 and base -80.
				averagePrice = averagePrice.multiply(ssn.transferOut.filledQty).setScale(20, RoundingMode.HALF_UP);

				GeneralLedger g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(ssn.transferOut.tradeDate);
				g1.setEntryDate(ssn.transferOut.tradeDate);
				g1.setJeNumId(jeNumId);
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
				g1.setNativeAmount(ssn.transferOut.filledQty.multiply(DataModel.negativeOne));
				g1.setBaseAmount(averagePrice.multiply(DataModel.negativeOne));
				g1.setTradeNum(ssn.transferOut.tradeNum);
				g1.setTradeAcctNumID(ssn.transferOut.tradeAcctNumID);
				g1.setTraderIdentID(ssn.transferOut.traderIdentID);
				g1.setCurrCodeID(curCode);
				g1.setIsBaseLocked(true);
				g1.setSource(XF);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().printf("       GL: "); g1.print(ssn.taskLog()); ssn.taskLog().println();

				// Record value in long cost for the source account

				g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(ssn.transferOut.tradeDate);
				g1.setEntryDate(ssn.transferOut.tradeDate);
				g1.setJeNumId(jeNumId);
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
				g1.setNativeAmount(averagePrice);
				g1.setBaseAmount(averagePrice);
				g1.setTradeNum(ssn.transferOut.tradeNum);
				g1.setTradeAcctNumID(ssn.transferOut.tradeAcctNumID);
				g1.setTraderIdentID(ssn.transferOut.traderIdentID);
				g1.setCurrCodeID(model.getDefaultCurrency());
				g1.setSource(XF);
				g1.setIsBaseLocked(true);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().printf("       GL: "); g1.print(ssn.taskLog()); ssn.taskLog().println();

				g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(ssn.transferOut.tradeDate);
				g1.setEntryDate(ssn.transferOut.tradeDate);
				g1.setJeNumId(jeNumId);
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
				g1.setNativeAmount(ssn.transferOut.filledQty);
				g1.setBaseAmount(averagePrice);
				g1.setTradeNum(ssn.transferOut.tradeNum);
				g1.setTradeAcctNumID(ssn.openTransfer.getOtherTradeAcctNumID());
				g1.setTraderIdentID(ssn.transferOut.traderIdentID);
				g1.setCurrCodeID(curCode);
				g1.setSource(XF);
				g1.setEntityID(ssn.getEntityID());
				g1.setIsBaseLocked(true);
				ssn.getTransaction().insert(g1);
				ssn.taskLog().printf("       GL: "); g1.print(ssn.taskLog()); ssn.taskLog().println();	
			}
			
			ssn.taskLog().println("\n>> Ended transfer for Xo trade " + ssn.transferOut.tradeNum + "\n");
		}
		else if (ssn.transferIn != null)
		{
			// Transfer into an account from a wallet: lots taken from the wallet are rebuilt in
			// the receiving account, and the temp transfer-in trade is removed.
			ssn.taskLog().println("\nCompleting transfer for XI trade " + ssn.transferIn.tradeNum + "\n");

			// transferList contains the amount to transfer out.

			BigDecimal total = DataModel.zero;
			// Entries hold the quantities taken from the wallet as negatives, so the negated sum
			// is what was available; e.g. -2 and -3 give 5.
			for (RealizedTradesSession.TransferEntry r : ssn.transferList)
				total = total.add(r.qty);
			total = total.multiply(DataModel.negativeOne);
				
			ssn.taskLog().println("    Total available to transfer: " + total.toPlainString() + ", total requested: " + ssn.transferIn.filledQty);
			// A shortfall is covered by a missing-basis entry for the difference, so the full
			// requested quantity still arrives.
			if (total.compareTo(ssn.transferIn.filledQty) != 0)
			{
				ssn.taskLog().println("Warning: Funds not available in wallet. Have = " + total.toPlainString() + ", need = " + ssn.transferIn.filledQty.toPlainString());
				ssn.taskLog().println("    Creating missing wallet entry with missing basis = true");

				RealizedTradesSession.TransferEntry te = makeIncompleteTransferEntry(ssn, total, ssn.openTransfer.getWalletAcctNumID());				
				ssn.transferList.add(te);
			}

			String newTradeNum = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
			Transfer t1 = TransferFactory.instance().create();
			t1.setEntityID(ssn.getEntityID());
			t1.setTransferNum(newTradeNum);
			t1.setTransferDate(ssn.openTransfer.getTransferDate());
			t1.setTradeAcctNumID(ssn.openTransfer.getTradeAcctNumID());
			t1.setDirection("I");
			t1.setType(ssn.openTransfer.getType());
			t1.setWalletAcctNumID(ssn.openTransfer.getWalletAcctNumID());
			// The incoming OpenTransfer row is consumed here.
			ssn.getTransaction().delete(ssn.openTransfer);	

			TransferTrade tt = TransferTradeFactory.instance().create();
			tt.setEntityID(ssn.getEntityID());
			tt.setDirection("I");
			tt.setTradeNum(ssn.transferIn.tradeNum);
			tt.setTransferNum(t1.getTransferNum());
			ssn.getTransaction().insert(tt);

			BigDecimal reduction = DataModel.zero;
			
			ssn.taskLog().println();
			for (RealizedTradesSession.TransferEntry r : ssn.transferList)
			{
				BigDecimal absQty = r.qty.abs();
				ssn.taskLog().print("    Incoming Trade: ");
				r.aTrade.print(model, ssn.taskLog()); ssn.taskLog().println();
				
				totalPrice = totalPrice.add(r.bTrade.decimalPrice.multiply(absQty));
				totalQty = totalQty.add(absQty);	
				if (r.bTrade.existingTrade)
					reduction = reduction.add(absQty.multiply(r.bTrade.decimalPrice)).setScale(20, RoundingMode.HALF_EVEN);									
				else  // existing trades dont drive tracker, they would double count, only new ones count
					updateTracker(ssn, r.bTrade, absQty);
				
				// Each wallet lot becomes a transfer-in trade in the receiving account, linked to
				// the Transfer as an outgoing TransferTrade.
				String trade = transferTradeInto(ssn, r, ssn.openTransfer.getTransferDate(), 
					ssn.getEntityID(), ssn.transferIn.tradeAcctNumID, true);

				tt = TransferTradeFactory.instance().create();
				tt.setEntityID(ssn.getEntityID());
				tt.setDirection("O");
				tt.setTradeNum(trade); 
				tt.setTransferNum(t1.getTransferNum());		
				ssn.getTransaction().insert(tt);	
				ssn.taskLog().printf("       TT: "); tt.print(ssn.taskLog()); ssn.taskLog().println();
			}
			// The weighted average covers all entries, including any missing-basis entry priced at
			// the quote.
			BigDecimal averagePrice = totalPrice.divide(totalQty, 20, RoundingMode.HALF_EVEN);

			BigDecimal marketPrice = model.getInstrumentQuote(ssn, ssn.transferIn.tradeAcctNumID,
				ssn.transferIn.tradeDate.getTime(), ssn.transferIn.instrument);

			ssn.taskLog().printf("        T: ");
			t1.setAveragePrice(averagePrice);
			t1.setTotalQuantity(totalQty);
			t1.setMarketPrice(marketPrice);
			t1.setInstrID(ssn.transferIn.instrument.getInstrID());	
			t1.print(ssn.taskLog()); ssn.taskLog().println();
			ssn.getTransaction().insert(t1);

			String jeNumId = "xin-" + SituateFactory.getInstance().makeMiniGUID();
			GeneralLedger g1;

			// Set up cost in the trade currency of this instrument.
			InstrMaster im = model.getInstrLookup().lookup(ssn.transferIn.instrument.getInstrID());
			int curCode = im.getTradeCurrCodeID();

			g1 = GeneralLedgerFactory.instance().create();
			g1.setFirmNameID(ssn.getEntityID());
			g1.setEffectDate(ssn.transferIn.tradeDate);
			g1.setEntryDate(ssn.transferIn.tradeDate);
			g1.setJeNumId(jeNumId);
			g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
			// The receiving-account line posts native -totalQty and base -totalPrice, e.g. -5 and
			// -80 for lots of 2 at 10 and 3 at 20.
			g1.setNativeAmount(totalQty.multiply(DataModel.negativeOne));
			g1.setBaseAmount(totalPrice.multiply(DataModel.negativeOne));
			g1.setTradeNum(ssn.transferIn.tradeNum);
			g1.setTradeAcctNumID(ssn.transferIn.tradeAcctNumID);
			g1.setTraderIdentID(ssn.transferIn.traderIdentID);
			g1.setCurrCodeID(curCode);
			g1.setIsBaseLocked(true);
			g1.setSource(XF);
			g1.setEntityID(ssn.getEntityID());
			ssn.getTransaction().insert(g1);
			ssn.taskLog().printf("       GL: "); g1.print(ssn.taskLog()); ssn.taskLog().println();

			// Record the quantity taken from the wallet

			if (total.compareTo(DataModel.zero) != 0)
			{
				g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(ssn.transferIn.tradeDate);
				g1.setEntryDate(ssn.transferIn.tradeDate);
				g1.setJeNumId(jeNumId);
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("EquityTransfers").getID());
				g1.setNativeAmount(total);
				g1.setBaseAmount(total.multiply(averagePrice).setScale(20, RoundingMode.HALF_EVEN));
				g1.setTradeNum(ssn.transferIn.tradeNum);
				g1.setTradeAcctNumID(ssn.openTransfer.getWalletAcctNumID());
				g1.setTraderIdentID(ssn.transferIn.traderIdentID);
				g1.setCurrCodeID(curCode);
				g1.setIsBaseLocked(true);
				g1.setSource(XF);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().printf("       GL: "); g1.print(ssn.taskLog()); ssn.taskLog().println();
			}
			
			// Back out the cost of existing trades moved out of the wallet

			if (reduction.compareTo(DataModel.zero) != 0)
			{
				reduction = reduction.multiply(DataModel.negativeOne);
				g1 = GeneralLedgerFactory.instance().create();
				g1.setFirmNameID(ssn.getEntityID());
				g1.setEffectDate(ssn.transferIn.tradeDate);
				g1.setEntryDate(ssn.transferIn.tradeDate);
				g1.setJeNumId(jeNumId);
				g1.setGLAcctNumID(model.getAcctMasterLookup().getByRecDesc("CryptoLongCost").getID());
				g1.setNativeAmount(reduction);
				g1.setBaseAmount(reduction);
				g1.setTradeNum(ssn.transferIn.tradeNum);
				g1.setTradeAcctNumID(ssn.openTransfer.getWalletAcctNumID());
				g1.setTraderIdentID(ssn.transferIn.traderIdentID);
				g1.setCurrCodeID(model.getDefaultCurrency());
				g1.setIsBaseLocked(true);
				g1.setSource(XF);
				g1.setEntityID(ssn.getEntityID());
				ssn.getTransaction().insert(g1);
				ssn.taskLog().printf("       GL: "); g1.print(ssn.taskLog()); ssn.taskLog().println();
			}
			
			ssn.taskLog().println("    deleting temporary trade: " + ssn.transferIn.tradeNum);

			// Deleting the temp transfer-in trade also queues it for removal from the realizer
			// after post-processing.
			deleteTempTrade(ssn, ssn.transferIn.tradeNum);
			
			ssn.taskLog().println("\n>> Ended transfer for XI trade " + ssn.transferIn.tradeNum + "\n");			
		}
	}
	
	// Create a transfer entry for the missing amount, priced from a quote and marked with missing
	// basis.
	
	private RealizedTradesSession.TransferEntry makeIncompleteTransferEntry(RealizedTradesSession ssn, BigDecimal total, int targetAccountID)
		throws WorkflowException
	{
		RealizableTrade xferIn = ssn.transferIn;
		// The basis comes from the instrument quote at the transfer-in date; with no quote, a
		// fixed constant price is used. Either way the lot is flagged missing basis and audited.
		BigDecimal basisPrice = model.getInstrumentQuote(ssn, xferIn.tradeAcctNumID,
			xferIn.tradeDate.getTime(), xferIn.instrument);

		if (basisPrice == null)
			basisPrice = new BigDecimal("9999999999");

		RealizableTrade a = new RealizableTrade();		
		a.buySell = "B";
		a.decimalPrice = basisPrice;
		
		// The missing quantity is requested minus available: e.g. 10 requested and 7 available
		// give a lot of 3, wrapped below as -3 to match the sign of wallet-taken entries.
		BigDecimal qty = xferIn.filledQty.subtract(total);
		
		a.openQty = qty;
		a.filledQty = qty;
		a.newOpenQty = qty;
		a.instrTypeCodeID = xferIn.instrTypeCodeID;
		a.instrument = xferIn.instrument;
		a.isFee = false;
		a.isMissingBasis = true;
		a.isTemp = false;
		a.isTransferIn = false;
		a.isTransferOut = false;
		a.lockedTradeAcctNumID = 0;
		a.tradeAcctNumID = targetAccountID;
		a.tradeNum = "make-" + SituateFactory.getInstance().makeMiniGUID();
		a.entryDate = ssn.transferIn.tradeDate;
		a.tradeDate = ssn.transferIn.tradeDate;
		
		a.exchCodeID = ssn.transferIn.exchCodeID;
		
		a.forceSave = true;
		// The equity transfer link routes this lot's tracker updates to the incoming trade, as
		// updateTracker does.
		a.equityTransferTrade = ssn.transferIn;

		// b needs only a price and a date, the two fields completeTransfer and transferTradeInto
		// read from bTrade.
		RealizableTrade b = new RealizableTrade();
		b.decimalPrice = basisPrice;
		b.tradeDate = xferIn.tradeDate;
		RealizedTradesSession.TransferEntry t = new RealizedTradesSession.TransferEntry(a, 
			xferIn.filledQty.subtract(total).multiply(DataModel.negativeOne), b);
		
		AuditEntry e = AuditEntry.create(ssn, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, 
			xferIn.tradeAcctNumID, 
			AuditEntry.C_RT_MAKEINCOMPLETE,
			"A trade was created in account " + 

			targetAccountID + " of " + total + " " + xferIn.instrument + " with price " + 
			
		basisPrice + " the basis price is built on a quote.");
		model.addAudit(e);
		
		return t;
	}	
	
	/**
	 * Finds the incoming OpenTransfer on otherAccount with exactly the given transfer date and
	 * loads it through the session transaction, returning null when none matches. If several rows
	 * match, the ID from the last row read is used.
	 */
	@SuppressWarnings("resource")
	private OpenTransfer findAccountTransferPeer(RealizedTradesSession ssn, int otherAccount, Timestamp transferDate, String tempTrade)
		throws WorkflowException
	{
		DataConverter.timestampToUTCString(transferDate);

		PreparedStatement ps2 = null;
		Connection c = null;
		ResultSet rs2 = null;
		long ID = 0;
		
		try
		{		
			// Pick the incoming transfer on the other account at the same transfer date.
			
			c = model.getConnector().getPoolConnection();		
			ps2 = c.prepareStatement(" SELECT " +
			" ID FROM OpenTransfer WHERE " +
			" TradeAcctNumID = ? AND TransferDate = ? AND Direction = 'I' ");	
			
			ps2.setInt(1, otherAccount);
			ps2.setTimestamp(2, transferDate);

			rs2 = ps2.executeQuery();
			while (rs2.next())
			{
				ID = rs2.getLong(1);
			}
		}
		catch (SQLException ex)
		{
			WorkflowException w = new WorkflowException("senexException", new Attribute[]{
				new Attribute("Database error removing trades perforing transfer")
			}, ex);
			log.info("Database error removing trades perforing transfer", w);
			ssn.taskLog().println("Database error removing trades perforing transfer");
			w.printStackTrace(ssn.taskLog());
			throw w;
		}
		finally
		{
			if (ps2 != null)
			{
				try
				{
					ps2.close();
				}
				catch (SQLException e)
				{
				}
			}
			if (rs2 != null)
			{
				try
				{
					rs2.close();
				}
				catch (SQLException e)
				{
				}
			}
			model.getConnector().returnConnection(c);
		}
		// An ID of 0 stands for "not found".
		if (ID == 0)
		{
			return null;
		}
		try
		{
			return (OpenTransfer)OpenTransferFactory.instance().loadFromKeys(ssn.getTransaction(), new Object[]
				{
					ID
				});
		}
		catch (SQLException | DAOException ex)
		{
			WorkflowException w = new WorkflowException("senexException", new Attribute[]{
				new Attribute("Unable to load open transfer")
			}, ex);
			log.info("Unable to load open transfer", w);
			ssn.taskLog().println("Unable to load open transfer");
			w.printStackTrace(ssn.taskLog());
			throw w;
		}					
	}
	
	/**
	 * Looks up the incoming OpenTransfer by temp trade number through a bound parameter; the last
	 * matching row read wins, and null means none.
	 */
	private OpenTransfer findTransferForTempTrade(RealizedTradesSession ssn, String tempTrade) throws WorkflowException
	{
		PreparedStatement ps2 = null;
		ResultSet rs2 = null;
		long ID = 0;
		Connection c = null;
		try
		{					
			c = model.getConnector().getPoolConnection();		
			ps2 = c.prepareStatement(" SELECT " +
			" ID FROM OpenTransfer WHERE " +
			" TempTrade = ? AND Direction = 'I' ");	
			
			ps2.setString(1, tempTrade);
	
			rs2 = ps2.executeQuery();
			while (rs2.next())
			{
				ID = rs2.getLong(1);
			}
		}
		catch (SQLException ex)
		{
			WorkflowException w = new WorkflowException("senexException", new Attribute[]{
				new Attribute("Database error removing trades perforing transfer")
			}, ex);
			log.info("Database error removing trades perforing transfer", w);
			ssn.taskLog().println("Database error removing trades perforing transfer");
			w.printStackTrace(ssn.taskLog());
			throw w;
		}
		finally
		{
			if (ps2 != null)
			{
				try
				{
					ps2.close();
				}
				catch (SQLException e)
				{
				}
			}
			if (rs2 != null)
			{
				try
				{
					rs2.close();
				}
				catch (SQLException e)
				{
				}
			}			
			if (c != null)
			{
				model.getConnector().returnConnection(c);
			}			
		}
		if (ID == 0)
			return null;
		
		try
		{
			return (OpenTransfer)OpenTransferFactory.instance().loadFromKeys(ssn.getTransaction(), new Object[]
				{ID});
		}
		catch (SQLException | DAOException ex)
		{
			WorkflowException w = new WorkflowException("senexException", new Attribute[]{
			new Attribute("Unable to load open transfer")
			}, ex);
			log.info("Unable to load open transfer", w);
			ssn.taskLog().println("Unable to load open transfer");
			w.printStackTrace(ssn.taskLog());
			throw w;
		}					
	}

	/**
	 * Writes a new trade for one transfer entry into account: a MainTrade and SubTrade for the
	 * negated entry quantity at bTrade's price. When open is true it also writes an OpenTrade and
	 * adds a RealizableTrade at the cursor. It returns the new trade number so callers can link it
	 * with a TransferTrade.
	 */
	private String transferTradeInto(RealizedTradesSession ssn, RealizedTradesSession.TransferEntry r, 
		Timestamp transferTime, int entityID, int account, boolean open) throws WorkflowException
	{

		// The import id is the run's current process time in whole seconds, shared by all three
		// rows.
		int importID = (int)(ssn.getCurProcessTime().getTime() / 1000);
		String xft = "wxf-" + SituateFactory.getInstance().makeMiniGUID();
		MainTrade mt = MainTradeFactory.instance().create();
		SubTrade st = SubTradeFactory.instance().create();
		OpenTrade ot = OpenTradeFactory.instance().create();
		
		// Entry quantities are negative for lots taken, so d is positive for what arrives; e.g.
		// qty -3 gives a buy of 3.
		BigDecimal d = r.qty.multiply(DataModel.negativeOne);

		mt.setDecimalPrice(r.bTrade.decimalPrice);
		if (d.compareTo(DataModel.zero) < 0)
			mt.setBuySell("S");
		else
			mt.setBuySell("B");
		mt.setFilledQty(d);
		mt.setDisplayPrice(r.bTrade.decimalPrice.toPlainString());
		mt.setInstrTypeCodeID(r.aTrade.instrTypeCodeID);
		mt.setTraderIdentID(r.aTrade.traderIdentID);
		mt.setExchCodeID(r.aTrade.exchCodeID);
		mt.setInstrumentID(r.aTrade.instrument.getInstrID());
		mt.setStrikePrice(r.aTrade.instrument.getStrikePrice());
		if (r.aTrade.instrument.getContractDate() != null)
			mt.setContractDate(new Timestamp(r.aTrade.instrument.getContractDate().getTime()));
		else
			mt.setContractDate(null);
		mt.setPutCall(r.aTrade.instrument.getPutCall());
		mt.setTradeNum(xft);
		mt.setSource(XF);
		mt.setImportID(importID);
		if (open == true)
			mt.setIsTransferIn(true);
		else
			mt.setIsTransferOut(true);
		// The trade date keeps the source lot's date, while the entry and effect dates take the
		// transfer time.
		mt.setTradeDate(r.bTrade.tradeDate);
		mt.setEntryDate(transferTime);
		mt.setEffectDate(transferTime);
		mt.setEntityID(entityID);
		mt.setIsFee(false);
		// When the destination account is isolated the trade is locked to it; otherwise it keeps
		// the source lot's locked account.
		if (model.isMasterIsolated(account) == true)
			mt.setLockedTradeAcctNumID(account);
		else
			mt.setLockedTradeAcctNumID(r.aTrade.lockedTradeAcctNumID);
		ssn.getTransaction().insert(mt);
		ssn.taskLog().printf("       MT: "); mt.print(ssn.taskLog()); ssn.taskLog().println();
					
		st.setQuantity(d);
		st.setTradeNum(xft);
		st.setTradeAcctNumID(account);
		st.setSource(XF);
		st.setEntityID(entityID);
		st.setImportID(importID);
		ssn.getTransaction().insert(st);
		ssn.taskLog().printf("       SU: "); st.print(ssn.taskLog()); ssn.taskLog().println();
	
		// Only open entries get an OpenTrade and a candidate record; every caller here passes
		// true.
		if (open == true)
		{
			ot.setOpenQty(d);
			ot.setSource(XF);
			ot.setImportID(importID);
			ot.setTradeAcctNumID(account);
			ot.setTradeNum(xft);
			ot.setEntityID(entityID);
			ssn.taskLog().printf("       OT: "); ot.print(ssn.taskLog()); ssn.taskLog().println();

			ssn.getTransaction().insert(ot);
		
			// Populate an RT record
			
			RealizableTrade rt = new RealizableTrade();
			rt.openTradeID = -1;
			rt.mainTradeID = -1;
			rt.subTradeID= -1;
			rt.tradeNum = xft;
			rt.newOpenQty = d;
			rt.openQty = d;
			rt.importID = importID;
			rt.instrTypeCodeID = r.aTrade.instrTypeCodeID;
			rt.instrument = r.aTrade.instrument;
			rt.exchCodeID = r.aTrade.exchCodeID;
			rt.tradeDate = r.bTrade.tradeDate;
			rt.entryDate = r.aTrade.tradeDate;
			rt.filledQty = d;
			rt.decimalPrice = r.bTrade.decimalPrice;
			rt.traderIdentID = r.aTrade.traderIdentID;
			rt.buySell = mt.getBuySell();
			rt.isFee = false;
			rt.tradeAcctNumID = account;
			rt.lockedTradeAcctNumID = mt.getLockedTradeAcctNumID();
			rt.isTemp = false;
			rt.isTransferIn = true;
			rt.isTransferOut = false;
			rt.isMissingBasis = r.aTrade.isMissingBasis;
			// The link points at the session's transfer-in trade, which is null during a
			// transfer-out, so tracker updates on those lots stay on the lot itself.
			rt.equityTransferTrade = ssn.transferIn;
			
			ssn.taskLog().printf("       RT: "); rt.print(model, ssn.taskLog()); ssn.taskLog().println();
			ssn.taskLog().println("    Adding new incoming trade at cursor");				
			ssn.addAtCursor(rt);
		}
		
		return xft;
	}
	
	/**
	 * Adds qty to the tracker of r, or of the trade r's equityTransferTrade points to when set;
	 * only one level of that link is followed.
	 */
	private void updateTracker(RealizedTradesSession ssn, RealizableTrade r, BigDecimal qty)
	{		
		RealizableTrade bp = r;
		if (bp.equityTransferTrade != null)
		 	bp = bp.equityTransferTrade;
		ssn.taskLog().print("        " + bp.tradeNum + " tracker update of: " + qty.toPlainString());		
		bp.nativeValueRecorded = bp.nativeValueRecorded.add(qty);
		ssn.taskLog().println(", new value is now: " + bp.nativeValueRecorded.toPlainString());		
	}		
	
	/**
	 * Queues trade for removal after post-processing, then deletes its MainTrade, OpenTrade and
	 * SubTrade in the session transaction. The queueing stays in place even if a lookup or delete
	 * then fails.
	 */
	private void deleteTempTrade(RealizedTradesSession ssn, String trade) throws WorkflowException
	{
		ssn.removeLater(trade);
		try
		{
			ssn.taskLog().println("Deleting temporary trade: " + trade);
			MainTrade ml = MainTradeFactory.findByTrade(ssn.getTransaction(), trade);
			OpenTrade ot = OpenTradeFactory.findByTrade(ssn.getTransaction(), trade);
			SubTrade st = SubTradeFactory.findByTrade(ssn.getTransaction(), trade);
			ssn.getTransaction().delete(ml);
			ssn.getTransaction().delete(ot);
			ssn.getTransaction().delete(st);
		}
		catch (SQLException | DAOException ex)
		{
			WorkflowException w = new WorkflowException("senexException", new Attribute[]{
				new Attribute("Database error removing trades perforing transfer")
			}, ex);
			log.info("Database error removing trades perforing transfer", w);
			ssn.taskLog().println("Database error removing trades perforing transfer");
			w.printStackTrace(ssn.taskLog());
			throw w;
		}
	}

	/**
	 * Returns true only for a temp transfer-in trade with exactly one incoming wallet
	 * OpenTransfer. On success it also stores that row in ssn.openTransfer for completeTransfer to
	 * use.
	 */
	boolean isWalletTranferIn(RealizedTradesSession ssn, RealizableTrade a) throws WorkflowException
	{
		if (a.isTemp == true && a.isTransferIn == true)
		{
			try
			{
				ArrayList<OpenTransfer> ot = OpenTransferFactory.instance().queryAll(
					ssn.getTransaction(), "TempTrade = '" + a.tradeNum.replace("'", "''") + "' AND Type = 'W' AND Direction = 'I'");
				if (ot.size() != 1)
				{
					return false;
				}
				ssn.openTransfer = ot.get(0);
				return true;
			}
			catch (SQLException | DAOException ex)
			{
				log.error("Unable to lookup transfer", ex);
				ssn.taskLog().println("Error: Unable to lookup transfer to match XI trade " + a.tradeNum + " to open transfer");
				throw new WorkflowException("senexException", new Attribute[] {new Attribute("Unable to lookup transfer to match XI trade " +
					a.tradeNum + " to open transfer")});			
			}		
		}
		return false;
	}

	/**
	 * Prints a fixed-width header, then one row per trade through RealizableTrade.print.
	 */
	@Override
	public void logTrades(PrintStream taskLog, ArrayList<RealizableTrade> rtList)
	{
		taskLog.println("Open trades are:");
		taskLog.println("Date                     TradeNum                            AcctID Instr B/S Open Qty                       Orig Qty                       Flags");
		taskLog.println("------------------------ ----------------------------------- ------ ----- --- ------------------------------ ------------------------------ ------------");
		for (RealizableTrade r : rtList)
		{
			r.print(model, taskLog);
			taskLog.println();
		}
		taskLog.println();			
	}

	/**
	 * Closes an expiring trade with a zero-priced backout trade (MainTrade, SubTrade, OpenTrade)
	 * for the negation of its open quantity, dated on the placeholder's trade date. A matching
	 * RealizableTrade is added at the cursor, carrying the expired disposition and the
	 * placeholder's specific match.
	 */
	@Override
	public void expireTrade(RealizedTradesSession ssn, RealizableTrade placeHolder) throws WorkflowException
	{
		ssn.taskLog().println("\n>>> generating backout trade and inserting at cursor");

		RealizableTrade r = placeHolder.expiringTrade;
		
		// This is the same seconds-based import id that transferTradeInto uses.
		int importID = (int)(ssn.getCurProcessTime().getTime() / 1000);
		String xft = "bot-" + SituateFactory.getInstance().makeMiniGUID();
		MainTrade mt = MainTradeFactory.instance().create();
		SubTrade st = SubTradeFactory.instance().create();
		OpenTrade ot = OpenTradeFactory.instance().create();
		
		// E.g. an expiring long with newOpenQty 4 yields a sell of -4.
		BigDecimal d = r.newOpenQty.multiply(DataModel.negativeOne);
		
		mt.setDecimalPrice(DataModel.zero);
		if (d.compareTo(DataModel.zero) < 0)
			mt.setBuySell("S");
		else
			mt.setBuySell("B");
		mt.setFilledQty(d);
		mt.setDisplayPrice(DataModel.zero.toPlainString());
		mt.setInstrTypeCodeID(r.instrTypeCodeID);
		mt.setTraderIdentID(r.traderIdentID);
		mt.setExchCodeID(r.exchCodeID);
		mt.setInstrumentID(r.instrument.getInstrID());
		mt.setStrikePrice(r.instrument.getStrikePrice());
		if (r.instrument.getContractDate() != null)
			mt.setContractDate(new Timestamp(r.instrument.getContractDate().getTime()));
		else
			mt.setContractDate(null);
		mt.setPutCall(r.instrument.getPutCall());
		mt.setTradeNum(xft);
		mt.setSource(BO);
		mt.setImportID(importID);
		mt.setTradeDate(placeHolder.tradeDate);
		mt.setEntryDate(placeHolder.tradeDate);
		mt.setEffectDate(placeHolder.tradeDate);
		mt.setEntityID(ssn.getEntityID());
		mt.setIsFee(false);
		// The locked account is copied from the expiring trade.
		mt.setLockedTradeAcctNumID(r.lockedTradeAcctNumID);
		ssn.getTransaction().insert(mt);
		ssn.taskLog().printf("       MT: "); mt.print(ssn.taskLog()); ssn.taskLog().println();
					
		st.setQuantity(d);
		st.setTradeNum(xft);
		st.setTradeAcctNumID(r.tradeAcctNumID);
		st.setSource(BO);
		st.setEntityID(ssn.getEntityID());
		st.setImportID(importID);
		ssn.getTransaction().insert(st);		
		ssn.taskLog().printf("       SU: "); st.print(ssn.taskLog()); ssn.taskLog().println();
	
		ot.setOpenQty(d);
		ot.setSource(BO);
		ot.setEntityID(ssn.getEntityID());
		ot.setImportID(importID);
		ot.setTradeAcctNumID(r.tradeAcctNumID);
		ot.setTradeNum(xft);
		ssn.taskLog().printf("       OT: "); ot.print(ssn.taskLog()); ssn.taskLog().println();

		ssn.getTransaction().insert(ot);
		
		// The backout trade is a zero-priced trade that offsets the open quantity of the expiring trade.
		
		RealizableTrade rt = new RealizableTrade();
		rt.openTradeID = -1;
		rt.subTradeID= -1;
		rt.mainTradeID = -1;
		rt.tradeNum = xft;
		rt.openQty = d;
		rt.newOpenQty = d;
		rt.importID = importID;
		rt.instrTypeCodeID = r.instrTypeCodeID;
		rt.instrument = r.instrument;
		rt.exchCodeID = r.exchCodeID;
		rt.tradeDate = placeHolder.tradeDate;
		// filledQty negates the original fill, while the open quantities use the remaining open
		// amount.
		rt.filledQty = r.filledQty.multiply(DataModel.negativeOne);
		rt.decimalPrice = DataModel.zero;
		rt.traderIdentID = r.traderIdentID;
		rt.buySell = mt.getBuySell();
		rt.isFee = false;
		rt.tradeAcctNumID = r.tradeAcctNumID;
		rt.lockedTradeAcctNumID = mt.getLockedTradeAcctNumID();
		rt.isTemp = false;
		rt.isTransferIn = true;
		rt.isTransferOut = false;
		rt.isMissingBasis = r.isMissingBasis;
		// The disposition is passed to model.getPrice and checked in realizeTrade's type 14
		// branch, where only 0 means a sale before expiration.
		rt.disposition = DataModel.PRICE_DISPOSITION_EXPIRED;
		rt.specificMatch = placeHolder.specificMatch;
		ssn.addAtCursor(rt);		
	}
}
