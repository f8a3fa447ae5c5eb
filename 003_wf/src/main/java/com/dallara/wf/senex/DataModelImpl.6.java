package com.dallara.wf.senex;

import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.ExchFeeGLAcct;
import com.senex.tableObj.ExchangeMaster;
import com.senex.tableObj.GLAcctMaster;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.OpenTransfer;
import com.senex.tableObj.OpenTransferFactory;
import com.senex.tableObj.Transfer;
import com.senex.tableObj.TransferFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.text.TextFormatter;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.model.Trade;
import com.dallara.wf.senex.model.Transaction;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;

/**
 * Posts imported exchange transactions as trade legs, open transfers, ledger entries and
 * transfers. The method code on the matching ExchFeeGLAcct rule picks the handler.
 */
public class DataModelImpl implements DataModel {

	/**
	 * Lookups are held per instance, so every import through this object shares them.
	 */
	private final CurrencyLookup currencyLookup = new CurrencyLookup();
	private final ExchInstrLookup exchInstrLookup = new ExchInstrLookup();
	private final InstrLookup instrLookup = new InstrLookup();
	private final ExchFeeGLAcctLookup exchFeeGLAcctLookup = new ExchFeeGLAcctLookup();
	private final GLAcctMasterLookup glAcctMasterLookup = new GLAcctMasterLookup();
	private final ExchangeMasterLookup exchangeMasterLookup = new ExchangeMasterLookup();

	// ==============================================
	// transfer between accounts
	//   crypto: create the trade legs and open transfers
	//   otherwise: post the ledger entries and a transfer
	// ==============================================
	public void processAccountTransfer(ImportSession is, int exchID, int traderID, int accountID, Transaction t, ExchFeeGLAcct glAcctID) throws WorkflowException {
		is.taskLog().println("processAccountTransfer: ");

		// Every lookup below is checked before anything is inserted. A missing row throws before
		// this method writes a record.
		GLAcctMaster defAsset = glAcctMasterLookup.getDefAsset();
		if ( defAsset == null ) {
			WorkflowException w = new WorkflowException("senexXactError", 
					new Attribute[] {
							new Attribute(t.getId()),
							new Attribute("Could not find the default asset account in GLAcctMaster")
					});
			is.taskLog().println("Exception in importFees");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		// look up the instrument
		Integer instrID = exchInstrLookup.find(exchID, t.getAsset(), "currency");
		if (instrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInst") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		InstrMaster instr = instrLookup.lookup(instrID);
		if (instr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (ID = " + instrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}

		// The currency comes from the instrument's trade currency code, and its crypto flag picks
		// the branch below.
		CurrencyMaster c1 = currencyLookup.lookup(instr.getTradeCurrCodeID());
		if (c1 == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The currency for instrument " + t.getAsset() + " could not be found (getCurrencyPair1 may not be set correctly in InstrMaster) (getCurrencyPair1 = " + instr.getCurrencyPair1() + ")") });
			is.taskLog().println("failure in importCryptoTrades");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		ExchangeMaster em = exchangeMasterLookup.lookup(exchID);
		if (em == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The exchange (exchID = " + exchID + ") could not be found") });
			is.taskLog().println("Exception in importTransactions");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		// Verify we can find the Trade Account for the target portfolio
		PeerAccount pa = findPeerAccount(is, t.getId(), exchID, traderID, accountID, t.getTradeAcctNum());
		// An entityID of 0 means no trade account matched the exchange account number.
		if (pa.entityID == 0) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("Exchange account " + t.getTradeAcctNum() + " did not match an account in AccountMaster")  });
			is.taskLog().println("More than one account matched the exchange provided");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		// NOTE: incoming amounts are made positive, outgoing amounts negative
		BigDecimal amount = t.getAmount();
		boolean b;
		// Only "in" counts as incoming, and any other value is treated as outgoing. A null
		// direction throws NullPointerException here.
		if ( t.getDirection().equals("in") ) {
			// money coming in
			b = true;
			if ( amount.compareTo(DataModel.zero) < 0 ) amount = amount.multiply(DataModel.negativeOne);
		} else {
			b = false;
			if ( amount.compareTo(DataModel.zero) > 0 ) amount = amount.multiply(DataModel.negativeOne);
		}
		// Crypto transfers become trade legs plus open transfers and post no ledger entries. Price
		// and fees stay unknown, so the legs carry a zero price.
		if ( c1.isIsCrypto() ) {
			is.taskLog().println("    Transaction is in crypto so must create trade leg");
			is.taskLog().println("    Note: the trade time, fees and price are unknown and need to be entered by the customer (no cost basis)");
			// Side is "B" for incoming and "S" for outgoing, and the quantity already carries the
			// sign set above.
			importCryptoLeg(is, 0, exchID, pa.entityID, traderID, accountID, t.getId(), null, DataModel.zero, b ? "B" : "S", t.getTime(), t.getTime(), 
					instr.getID(), instr.getInstrTypeCodeID(), null, null, null, null, amount, false, b, !b, b, !b, false, false, false, null);
			
			OpenTransfer ot = OpenTransferFactory.instance().create();
			ot.setEntityID(is.getEntityID());
			ot.setTempTrade(t.getId());
			ot.setTransferDate(new Timestamp(t.getTime().getTime()));
			ot.setType("A");
			ot.setDirection(b ? "I" : "O");
			ot.setExchangeTransactionID(t.getTransactionId());
			ot.setTradeAcctNumID(accountID);
			ot.setOtherTradeAcctNumID(pa.otherAcctID);
			ot.setTransactionID(t.getTransactionId());
			is.taskLog().print("    OT: ");
			ot.print(is.taskLog());
			is.taskLog().println();
			is.getTransaction().insert(ot);
			
			// The peer leg sits on the other account with the opposite side. Its quantity is the
			// raw amount negated and does not go through the sign step above.
			if ( t.isCreatePeerTransfer() ) {
				is.taskLog().println("    Transaction requests that we create the peer transaction as well");
				// The peer open transfer's temp trade key is the transaction id plus "-peer", e.g.
				// "abc" becomes "abc-peer".
				String id = t.getId() + "-peer";
				importCryptoLeg(is, 0, exchID, pa.entityID, traderID, pa.otherAcctID, t.getId(), null, DataModel.zero, b ? "S" : "B", t.getTime(), t.getTime(), 
						instr.getID(), instr.getInstrTypeCodeID(), null, null, null, null, t.getAmount().multiply(DataModel.negativeOne), false, !b, b, !b, false, false, false, false, null);
				
				ot = OpenTransferFactory.instance().create();
				ot.setEntityID(is.getEntityID());
				ot.setTempTrade(id);
				ot.setTransferDate(new Timestamp(t.getTime().getTime()));
				ot.setType("A");
				// The peer's direction is the opposite of the first open transfer's.
				ot.setDirection(!b ? "I" : "O");
				ot.setExchangeTransactionID(t.getTransactionId());
				// The accounts are swapped relative to the first open transfer, so each side
				// points at the other.
				ot.setTradeAcctNumID(pa.otherAcctID);
				ot.setOtherTradeAcctNumID(accountID);
				ot.setTransactionID(t.getTransactionId());
				is.taskLog().print("    OT: ");
				ot.print(is.taskLog());
				is.taskLog().println();
				is.getTransaction().insert(ot);
			}
		} else {
			String type = "accountTransfer";
			// The amount is reread from the raw value, so here the sign follows the rule's credit
			// flag rather than the direction. For example, a credit rule turns -5 into 5 and a
			// debit rule turns 5 into -5.
			amount = t.getAmount();
			if ( glAcctID.isIsCredit() ) {
				// want credits to be positive, if sign is wrong, convert to positive
				if ( amount.compareTo(DataModel.zero) < 0 ) amount = amount.multiply(DataModel.negativeOne);
			} else {
				// debit, want amount to default negative
				if ( amount.compareTo(DataModel.zero) > 0 ) amount = amount.multiply(DataModel.negativeOne);
			}
			
			BigDecimal feeQ;
			if ( instr != null ) {
				feeQ = getInstrumentQuote(is, accountID, t.getTime().getTime(), new Instrument(instr.getID(), null, null, null));
			} else {
				feeQ = getCurrencyQuote(is, accountID, t.getTime().getTime(), c1.getID());
			}
			if ( feeQ == null ) {
				WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("Unable to obtain quote for " + t.getAsset() + " to process transaction") });
				is.taskLog().println("Exception in importTransactions");
				w.printStackTrace(is.taskLog());
				feeQ = new BigDecimal("9999999999");
			}
			is.taskLog().println("    quote: currency = " + t.getAsset() + ", amount (USD) = " + feeQ);
			
			GeneralLedger gl = GeneralLedgerFactory.instance().create();
			gl.setTradeAcctNumID(accountID);
			gl.setTraderIdentID(traderID);
			gl.setGLAcctNumID(defAsset.getID());
			gl.setNativeAmount(amount);
			// Base amount is native amount times the quote, e.g. 2 × 30000 = 60000.
			gl.setBaseAmount(amount.multiply(feeQ));
			gl.setCurrCodeID(c1.getID());
			gl.setMemo(TextFormatter.toCamelCase(em.getExchName() + " " + type));
			gl.setSource("IM");
			gl.setEntityID(is.getEntityID());
			gl.setEffectDate(new Timestamp(t.getTime().getTime()));
			gl.setEntryDate(new Timestamp(t.getTime().getTime()));
			gl.setJeNumId(t.getId());
			is.getTransaction().insert(gl);

			// The offsetting entry to the realized account nets the default asset entry to zero in
			// both native and base amounts.
			gl = GeneralLedgerFactory.instance().create();
			gl.setTradeAcctNumID(accountID);
			gl.setTraderIdentID(traderID);
			gl.setGLAcctNumID(glAcctID.getRealizedGLAcctNumID());
			// offsetting entry: native and base amounts are both negated
			gl.setNativeAmount(amount.multiply(DataModel.negativeOne));
			gl.setBaseAmount(amount.multiply(feeQ).multiply(DataModel.negativeOne));
			gl.setCurrCodeID(c1.getID());
			gl.setMemo(TextFormatter.toCamelCase(em.getExchName() + " " + type));
			gl.setEntityID(is.getEntityID());
			gl.setSource("IM");
			gl.setEffectDate(new Timestamp(t.getTime().getTime()));
			gl.setEntryDate(new Timestamp(t.getTime().getTime()));
			gl.setJeNumId(t.getId());
			is.getTransaction().insert(gl);
			
			// The transfer number is a fresh mini GUID with an "xfr-" prefix, so it does not
			// depend on the transaction id.
			String id = "xfr-" + SituateFactory.getInstance().makeMiniGUID();
			Transfer tx = TransferFactory.instance().create();
			tx.setEntityID(is.getEntityID());
			tx.setTransferNum(id);
			tx.setTransferDate(new Timestamp(t.getTime().getTime()));
			tx.setTradeAcctNumID(accountID);
			tx.setDirection("I");
			tx.setType("C");
			tx.setAveragePrice(feeQ);
			tx.setInstrID(c1.getInstrID());
			tx.setMarketPrice(feeQ);
			tx.setTotalQuantity(amount);
			tx.setTransactionID(t.getTransactionId());
			tx.setJeNumID(t.getId());
			is.getTransaction().insert(tx);
		}
		// Fees are imported for both branches, and only when the transaction carries them.
		if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
	}

	// ==============================================
	// add the peer leg and wrap the transaction
	// ==============================================
	public void processWrap(ImportSession is, int exchID, int traderID, int accountID, Transaction t, ExchFeeGLAcct glAcctID) throws WorkflowException {
		is.taskLog().println("processWrap: ");

		// look up the instrument we are converting from
		Integer fromInstrID = exchInstrLookup.find(exchID, t.getAsset(), "currency");
		if (fromInstrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInst") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		InstrMaster fromInstr = instrLookup.lookup(fromInstrID);
		if (fromInstr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (ID = " + fromInstrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}

		// look up the instrument we are converting to
		Integer toInstrID = exchInstrLookup.find(exchID, t.getAssetTo(), "currency");
		if (toInstrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (" + t.getAssetTo() + ") could not be found in ExchInst") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		InstrMaster toInstr = instrLookup.lookup(toInstrID);
		if (toInstr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (ID = " + toInstrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importAccountTransfer");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		// Create the to leg - we don't create a price for this as we don't know it
		importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, t.getId(), null, DataModel.zero, "B", t.getTime(), t.getTime(), 
				toInstr.getID(), toInstr.getInstrTypeCodeID(), null, null, null, null, t.getAmount(), false, true, false, true, false, false, false, false, null);
		
		// create the peer transaction 
		String id = t.getId() + "-peer";
		importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, t.getId(), null, DataModel.zero, "S", t.getTime(), t.getTime(), 
				fromInstr.getID(), fromInstr.getInstrTypeCodeID(), null, null, null, null, t.getAmount().multiply(DataModel.negativeOne), false, false, true, false, false, false, false, false, null);
		
		// the open transfer
		OpenTransfer ot = OpenTransferFactory.instance().create();
		ot.setEntityID(is.getEntityID());
		ot.setTempTrade(t.getId());
		ot.setTransferDate(new Timestamp(t.getTime().getTime()));
		// Both wrap open transfers use type "Z" and name this account on both sides. Only
		// direction ("I" for the to leg, "O" for the peer) and temp trade key tell them apart.
		ot.setType("Z");
		ot.setDirection("I");
		ot.setExchangeTransactionID(t.getTransactionId());
		ot.setTradeAcctNumID(accountID);
		ot.setOtherTradeAcctNumID(accountID);
		ot.setAssetTo(t.getAssetTo());
		ot.setTransactionID(t.getTransactionId());
		is.taskLog().print("    OT: ");
		ot.print(is.taskLog());
		is.taskLog().println();
		is.getTransaction().insert(ot);
		

		// the open transfer peer
		ot = OpenTransferFactory.instance().create();
		ot.setEntityID(is.getEntityID());
		ot.setTempTrade(id);
		ot.setTransferDate(new Timestamp(t.getTime().getTime()));
		ot.setType("Z");
		ot.setDirection("O");
		ot.setExchangeTransactionID(t.getTransactionId());
		ot.setTradeAcctNumID(accountID);
		ot.setOtherTradeAcctNumID(accountID);
		ot.setAssetTo(t.getAssetTo());
		ot.setTransactionID(t.getTransactionId());
		is.taskLog().print("    OT: ");
		ot.print(is.taskLog());
		is.taskLog().println();
		is.getTransaction().insert(ot);
		
		if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
	}
	
	@Override
	public void importTransaction(ImportSession is, int exchID, int traderID, int accountID, Transaction t) throws WorkflowException {
		is.taskLog().println("\nimportTransaction: " + t);

		ExchangeMaster em = exchangeMasterLookup.lookup(exchID);
		if (em == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The exchange (exchID = " + exchID + ") could not be found") });
			is.taskLog().println("Exception in importTransactions");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		// get the rule that applies for the transaction type and amount
		ExchFeeGLAcct glAcctID = exchFeeGLAcctLookup.findRule(exchID, t.getType(), t.getAmount());
		if (glAcctID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The transaction name " + t.getType() + " could not be mapped to a GL account (exchID = " + exchID + ")") });
			is.taskLog().println("Exception in importTransactions");
			w.printStackTrace(is.taskLog());
			throw w;
		}
		
		is.taskLog().println("    Rule is: " + glAcctID.getComment());
		
		switch (glAcctID.getMethod()) {
		case "T":
			importTransfer(is, exchID, traderID, accountID, t, glAcctID);
			break;
		case "I":
			processIncome(is, exchID, is.getEntityID(), traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), null, null, t.getType(), t.getAsset(), t.getAmount(), 0, em, glAcctID, t.getBasisPrice());
			// Income is the only method whose fees are imported here rather than inside its
			// handler.
			if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
			
			break;
		case "A":
			processAccountTransfer(is, exchID, traderID, accountID, t, glAcctID);
			break;
		case "S":
			processSettleAmount(is, exchID, traderID, accountID, t);
			break;
		case "W":
			processWrap(is, exchID, traderID, accountID, t, glAcctID);
			break;
		case "Z":
			// No Op
			processNoOp(is, exchID, traderID, accountID, t, glAcctID);
			break;
		case "P":
			processPay(is, exchID, traderID, accountID, t, glAcctID);
			break;
		default:
			break;
		}

		// Handle any trades that are part of the transaction
		int n = 1;
		if ( t.getTrades() != null ) {
			for (Trade tt : t.getTrades() ) {
				String oid = t.getId() + "-t" + n++;
				importCryptoTrade(is, exchID, traderID, accountID, oid, tt, t.getTime());	
			}
		}
	}

	// ==============================================
	// Only the fees of the transaction are imported
	// ==============================================
	public void processNoOp(ImportSession is, int exchID, int traderID, int accountID, Transaction t, ExchFeeGLAcct glAcctID) throws WorkflowException {
		is.taskLog().println("processNoOp: ");
			
		if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
	}

	// ==============================================
	// Pay transaction: post the ledger leg and a trade leg
	// ==============================================
	public void processPay(ImportSession is, int exchID, int traderID, int accountID, Transaction t, ExchFeeGLAcct glAcctID) throws WorkflowException {
		is.taskLog().println("processPay: ");

		if ( t.getLedgerAccount() == 0 ) {
			
		}
		// look up the associated instrument
		Integer instrID = exchInstrLookup.find(exchID, t.getAsset(), "currency");
		if (instrID == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (" + t.getAsset() + ") could not be found in ExchInsr") });
			is.taskLog().println("failure in importTransaction");
			throw w;
		}
		InstrMaster instr = instrLookup.lookup(instrID);
		if (instr == null) {
			WorkflowException w = new WorkflowException("senexXactError", new Attribute[] { new Attribute(t.getId()), new Attribute("The instrument (ID = " + instrID + ") could not be found in InstrMaster") });
			is.taskLog().println("failure in importTransaction");
			throw w;
		}
		
		// Get the price: the basis price if supplied, else the settle price, else a quote
		Instrument i = new Instrument(instr.getID(), null, null, null);
		// Price precedence is the basis price, then the settle price, then a quote at the
		// transaction time.
		BigDecimal p = t.getBasisPrice();
		if ( p == null ) 
			p = t.getSettlePrice();
		if ( p == null )
			p = getInstrumentQuote(is, accountID, t.getTime().getTime(), i);
		
		// compute the base amount of the trade
		BigDecimal amt = t.getAmount().multiply(p).setScale(20, RoundingMode.HALF_EVEN);
		
		// toPlainString keeps large or small values out of exponent notation in the log.
		is.taskLog().println("    quote is: " + p.toPlainString() + ", amount: " + amt.toPlainString());

		GeneralLedger gl = GeneralLedgerFactory.instance().create();

		// create the main ledger leg
		gl = GeneralLedgerFactory.instance().create();
		gl.setTradeAcctNumID(accountID);
		gl.setTraderIdentID(traderID);
		gl.setGLAcctNumID(t.getLedgerAccount());
		// The ledger leg carries the negated native and base amounts, so it offsets the trade
		// leg's positive quantity.
		gl.setNativeAmount(t.getAmount().multiply(DataModel.negativeOne));
		gl.setBaseAmount(amt.multiply(DataModel.negativeOne));
		gl.setCurrCodeID(instr.getTradeCurrCodeID());
		// The base amount is locked at the price chosen above.
		gl.setIsBaseLocked(true);
		gl.setMemo(TextFormatter.toCamelCase(t.getType()));
		gl.setSource("PM");
		gl.setEntityID(is.getEntityID());
		gl.setEffectDate(new Timestamp(t.getTime().getTime()));
		gl.setEntryDate(new Timestamp(t.getTime().getTime()));
		gl.setJeNumId(t.getId());
		
		is.taskLog().print("    GL: ");
		gl.print(is.taskLog());
		is.taskLog().println();
		is.getTransaction().insert(gl);
		
		// create the trade leg
		importCryptoLeg(is, 0, exchID, is.getEntityID(), traderID, accountID, t.getId(), null, p, amt.compareTo(BigDecimal.ZERO) > 0 ? "B" : "S", t.getTime(), t.getTime(), 
				instr.getID(), instr.getInstrTypeCodeID(), null, null, null, null, t.getAmount(), false, false, false, false, false, false, false, false, t.getTicket());
		
		if ( t.getFees() != null ) importFees(is, exchID, traderID, accountID, t.getId(), null, t.getTime(), t.getTime(), t.getFees(), null, null);
	}

	/**
	 * Result of matching an exchange account. An entityID of 0 means no match. otherAcctID is the
	 * account on the other side of a transfer.
	 */
	static class PeerAccount {
		int entityID;
		int otherAcctID;
	};
	
}
