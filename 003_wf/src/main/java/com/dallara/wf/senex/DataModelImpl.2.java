package com.dallara.wf.senex;

import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.ExchFeeGLAcct;
import com.senex.tableObj.ExchangeMaster;
import com.senex.tableObj.GLAcctMaster;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.model.Fee;
import com.dallara.wf.senex.model.Fees;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * Turns exchange crypto trades and their fees into legs and general ledger entries. Every lookup
 * failure is logged to the task log before the WorkflowException is thrown.
 */
public class DataModelImpl implements DataModel {

    /**
     * Each instance holds its own lookup objects, so lookups are not shared between DataModelImpl
     * instances.
     */
    private final CurrencyLookup currencyLookup = new CurrencyLookup();
    private final ExchInstrLookup exchInstrLookup = new ExchInstrLookup();
    private final InstrLookup instrLookup = new InstrLookup();
    private final ExchFeeGLAcctLookup exchFeeGLAcctLookup = new ExchFeeGLAcctLookup();
    private final GLAcctMasterLookup glAcctMasterLookup = new GLAcctMasterLookup();
    private final ExchangeMasterLookup exchangeMasterLookup = new ExchangeMasterLookup();
    private final QuoteEngine quoteEngine;

    @Override
    public void importCryptoTrade(ImportSession is, int importID, int exchID, int entityID, int traderID, int accountID, String orderID, String clientOrderID, BigDecimal price, String side, long tradeTime, long entryTime, String instrument, String displayInstrument, String type, String putCall, Date contractDate, BigDecimal strikePrice, BigDecimal quantity, TradingFees tf) throws WorkflowException {

        is.taskLog().println("importCryptoTrades: importID = " + importID + ", exchID = " + exchID + ", entityID = " + entityID + ", traderID = " + traderID + ", orderID = " + orderID + ", price = " + price + ", side = " + side + ", tradeTime = " + tradeTime + ", instrument = " + instrument + ", quantity = " + quantity);

        // Resolves the exchange's instrument name and type to an InstrID. A miss is logged to the
        // task log and aborts the import.
        Integer instrID = exchInstrLookup.find(exchID, instrument, type);
        if (instrID == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                new Attribute("The instrument " + instrument + " could not be found in ExchInstr (exchID = " + exchID + ")")});
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        InstrMaster instr = instrLookup.lookup(instrID);
        if (instr == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                new Attribute("The instrument (ID = " + instrID + ") could not be found in InstrMaster")});
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        String s = instrumentToString(instr, contractDate, strikePrice, putCall);
        is.taskLog().println("    Instument: " + s);

        // Dispatch is on the instrument type code. The log lines name 11 as a crypto pair, 12 as a
        // future, 14 as an option and 13 as a crypto bought with fiat. Any other code is rejected
        // at the end.
        if (instr.getInstrTypeCodeID() == 11) {

            is.taskLog().println("    Instrument is a crypto pair. Splitting pair legs");

            // Look up the first currency leg of this pair. Note the pair refers to the currency not the instrument
            CurrencyMaster c1 = currencyLookup.lookup(instr.getCurrencyPair1());
            if (c1 == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                    new Attribute("The instrument " + instrument + " references a currency pair " + instr.getCurrencyPair1() + " that does not exist")});
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            // Look up the instrument for the first currency leg
            InstrMaster ci1 = instrLookup.lookup(c1.getInstrID());
            if (ci1 == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                    new Attribute("The currency " + c1.getCurrName() + " does not have a relationship to InstrMaster")});
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            is.taskLog().println("    Leg1: currID = " + c1.getID() + " (" + c1.getCurrName() + ") maps to instrument " + ci1.getID() + " (" + ci1.getRecDesc() + ")");

            // Look up the second currency leg of this pair
            CurrencyMaster c2 = currencyLookup.lookup(instr.getCurrencyPair2());
            if (c2 == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                    new Attribute("The instrument " + instrument + " references a currency pair " + instr.getCurrencyPair2() + " that does not exist")});
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            // Look up the instrument for the second currency leg
            InstrMaster ci2 = instrLookup.lookup(c2.getInstrID());
            if (ci2 == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                    new Attribute("The currency " + c2.getCurrName() + " does not have a relationship to InstrMaster")});
                is.taskLog().println("failure in importCryptoTrades");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            is.taskLog().println("    Leg2: currID = " + c2.getID() + " (" + c2.getCurrName() + ") maps to instrument " + ci2.getID() + " (" + ci2.getRecDesc() + ")");

            // If the second leg is currency 185, 341 or 372, then we use the provided price for the valuations
            BigDecimal qtyC1, qtyC2, c1Price, c2Price;
            BigDecimal p = price;

            // Otherwise, we must lookup the market price for the instrument in the first leg
            if (c2.getID() == 185 || c2.getID() == 341 || c2.getID() == 372) {
                qtyC1 = quantity;
                qtyC2 = quantity.multiply(p);
                c1Price = price;
                c2Price = one;
            } else {
                // The first leg's market price is looked up at the trade time for the account,
                // because the trade price is in the second currency.
                BigDecimal pc1 = getInstrumentQuote(is, accountID, tradeTime, new Instrument(ci1.getID(), null, null, null));
                if (pc1 == null) {
                    WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                        new Attribute("Unable to obtain quote for " + ci1.getRecDesc())});
                    is.taskLog().println("failure in importCryptoTrades");
                    w.printStackTrace(is.taskLog());
                    pc1 = new BigDecimal("9999999999");
                }
                is.taskLog().println("    Quote for " + ci1.getShortName() + " is " + pc1);

                qtyC1 = quantity;
                qtyC2 = quantity.multiply(p);
                c1Price = pc1;
                // The second leg's price is pc1 * qtyC1 / qtyC2, which reduces to pc1 / price. For
                // example, quantity 2, price 30000 and quote 29000 give qtyC2 = 60000 and c2Price
                // = 0.96666666666666666667 at scale 20. A zero quantity or price makes qtyC2 zero,
                // and the divide then throws ArithmeticException.
                c2Price = (pc1.multiply(qtyC1)).divide(qtyC2, 20, RoundingMode.HALF_UP);
            }

            // Create the legs for the GUID
            String[] oid = orderID.split("\\-");
            // orderID must contain at least one '-', otherwise oid[1] throws
            // ArrayIndexOutOfBoundsException. "A-B-C" gives "A-B-L1-C" and "A-B-L2-C". Only the
            // third part is kept, so "A-B-C-D" also gives "A-B-L1-C". A trailing '-' is dropped by
            // split, so "A-B-" gives "A-B-L1".
            String o1 = oid[0] + "-" + oid[1] + "-L1";
            String o2 = oid[0] + "-" + oid[1] + "-L2";
            if (oid.length > 2) {
                o1 = o1 + "-" + oid[2];
                o2 = o2 + "-" + oid[2];
            }

            // Determine if the trade was a buy or a sell. If a buy, then we buy currency one with currency two
            boolean buy = false;
            // Only "B", "b" and "buy" count as a buy. Any other value, including "Buy" or "BUY",
            // is booked as a sell. A null side throws NullPointerException.
            if (side.equals("B") || side.equals("b") || side.equals("buy")) {
                buy = true;
                // The sign flip happens after the prices are derived, so the c2Price division
                // above always sees the unsigned quantities.
                qtyC2 = qtyC2.multiply(negativeOne);                        // we buy the first currency so we sell the second
            } else {
                qtyC1 = qtyC1.multiply(negativeOne);                        // we sell the first currency so we buy the second
            }

            // Leg 1 carries the trade's side and leg 2 the opposite side, so a buy posts B for
            // currency one and S for currency two.
            is.taskLog().println("    Trade is: " + (buy ? "buy" : "sell") + " " + c1.getCurrName() + " with " + c2.getCurrName());

            // Save the trade time and entry time
            Date d = new Date(tradeTime);
            Date d2 = new Date(entryTime);

            // Import the first currency
            importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, o1, clientOrderID, c1Price, (buy ? "B" : "S"), d, d2, ci1.getID(), ci1.getInstrTypeCodeID(), null, null, null, null, qtyC1,
                    false, false, false, false, false, true, true, false, null);

            // Import the second currency
            importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, o2, clientOrderID, c2Price, (buy ? "S" : "B"), d, d2, ci2.getID(), ci2.getInstrTypeCodeID(), null, null, null, null, qtyC2,
                    false, false, false, false, false, true, true, false, null);

            // Import the fees
            importFees(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, d, d2, tf, o1, o2);

        } // end processing currency pairs
        else if (instr.getInstrTypeCodeID() == 12) {

            is.taskLog().println("    Instrument is a crypto future");

            boolean buy = false;
            if (side.equals("B") || side.equals("b") || side.equals("buy")) {
                buy = true;
            }
            // A sell forces the quantity negative. A buy keeps the quantity exactly as given, so a
            // negative buy quantity stays negative.
            if (!buy) {
                if (quantity.compareTo(zero) > 0) {
                    quantity = quantity.multiply(negativeOne);
                }
            }

            // Save the trade time and entry time
            Date d = new Date(tradeTime);
            Date d2 = new Date(entryTime);

            // A future is booked as a single leg under the original orderID, with no second fee
            // leg.
            importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, price, (buy ? "B" : "S"), d, d2, instr.getID(), instr.getInstrTypeCodeID(), displayInstrument, null, contractDate, null, quantity, false, false, false, false, false, true, false, false, null);

            // Import the fees
            importFees(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, d, d2, tf, orderID, null);

        } // end importing crypto currency futures
        else if (instr.getInstrTypeCodeID() == 14) {

            is.taskLog().println("    Instrument is a crypto option");

            boolean buy = false;
            if (side.equals("B") || side.equals("b") || side.equals("buy")) {
                buy = true;
            }

            // Same sign rule as futures: only a positive sell quantity is flipped.
            if (!buy) {
                if (quantity.compareTo(zero) > 0) {
                    quantity = quantity.multiply(negativeOne);
                }
            }

            // Create the legs for the GUIDs
            String[] oid = orderID.split("\\-");
            // The option leg gets "-O" and the proceeds leg gets "-P", built the same way as the
            // pair legs. orderID needs at least one '-'.
            String o1 = oid[0] + "-" + oid[1] + "-O";
            String o2 = oid[0] + "-" + oid[1] + "-P";
            if (oid.length > 2) {
                o1 = o1 + "-" + oid[2];
                o2 = o2 + "-" + oid[2];
            }

            // Save the trade time and entry time
            Date d = new Date(tradeTime);
            Date d2 = new Date(entryTime);

            MainTrade t = importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, o1, clientOrderID,
                    price, (buy ? "B" : "S"), d, d2, instr.getID(), instr.getInstrTypeCodeID(), displayInstrument,
                    putCall, contractDate, strikePrice, quantity, false, false, false, false, false, true, false, false, null);

            // now we need to handle the proceeds of the option play
            // 1. figure out what the income currency is, looking up the CurrencyMaster for the instrument
            // 2. figure out the current base price of the currency
            // 3. if the CurrencyMaster is fiat(!is.isCrypto), then book it as a deposit
            // 4. if the CurrencyMaster is crypto, then book it as a crypto sell
            CurrencyMaster c = getCurrencyLookup().lookup(instr.getIncomeCurrCodeID());
            // The notional takes its sign from quantity, so it is negative for a sell. It is
            // rounded HALF_UP to scale 20.
            BigDecimal nExprID = quantity.multiply(price).setScale(20, RoundingMode.HALF_UP);
            // Converts the notional from the income currency into the base currency at the trade
            // time.
            BigDecimal baseRate = quoteEngine.getCurrencyQuote(is, accountID, tradeTime, instr.getIncomeCurrCodeID());
            BigDecimal baseShareVal = baseRate.multiply(nExprID).setScale(20, RoundingMode.HALF_UP);

            // Set the journal entry number.
            String of = "imp-" + SituateFactory.getInstance().makeMiniGUID();

            // Set the time for the journal entry.
            Timestamp ts = new Timestamp(tradeTime);
            // A null CurrencyMaster for the income currency throws NullPointerException here.
            if (c.isIsCrypto() != true) {

                // The trade is a deposit, booked against the default asset account
                GeneralLedger gl = GeneralLedgerFactory.instance().create();

                gl = GeneralLedgerFactory.instance().create();
                gl.setCreated(true);
                gl.setImportID(importID);
                gl.setTradeAcctNumID(accountID);
                gl.setTraderIdentID(traderID);
                gl.setGLAcctNumID(getAcctMasterLookup().getByRecDesc("DefAsset").getID());
                // Native and base amounts are both the negated base value, and the currency is set
                // to the default currency so the two agree.
                gl.setNativeAmount(baseShareVal.multiply(DataModel.negativeOne));
                gl.setBaseAmount(baseShareVal.multiply(DataModel.negativeOne));
                gl.setCurrCodeID(getDefaultCurrency());
                gl.setSource("IM");
                gl.setEntryDate(ts);
                gl.setEffectDate(ts);
                gl.setEntityID(entityID);
                gl.setJeNumId(of);
                // Ties the journal entry to the option trade just imported.
                gl.setTradeNum(t.getTradeNum());
                gl.setIsBaseLocked(true);
                is.getTransaction().insert(gl);

                is.taskLog().print("        GL: ");
                gl.print(is.taskLog());
                is.taskLog().println();

            } // end if currency is fiat
            else {

                // the trade is a sell of crypto. We must buy crypto and the default base asset and sell crypto
                // for the crypto income asset (first leg)
                BigDecimal p2, q2;

                // setup the second leg of the trade
                p2 = baseRate;
                // This is the same product as nExprID, but it is rounded HALF_EVEN.
                q2 = quantity.multiply(price).setScale(20, RoundingMode.HALF_EVEN);

                // The proceeds leg takes the opposite side to the option, uses the base rate as
                // its price and has its quantity negated. It is booked with type code 13.
                importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, o2, clientOrderID, p2, (buy ? "S" : "B"),
                        d, d2, c.getInstrID(), 13, null, null,
                        null, null, q2.multiply(DataModel.negativeOne), false, false, false, false, false, false, false, false, null);

                GeneralLedgerFactory.instance().create();
            }

            // Finally, import the fees
            importFees(is, importID, exchID, entityID, traderID, accountID, o2, clientOrderID, d, d2, tf, orderID, null);

        } // end importing crypto currency options
        else if (instr.getInstrTypeCodeID() == 13) {

            is.taskLog().println("    Instrument is a crypto buy w. fiat");

            boolean buy = false;
            if (side.equals("B") || side.equals("b") || side.equals("buy")) {
                buy = true;
            }

            // Same sign rule as futures: only a positive sell quantity is flipped.
            if (!buy) {
                if (quantity.compareTo(zero) > 0) {
                    quantity = quantity.multiply(negativeOne);
                }
            }

            // Save the trade time and entry time
            Date d = new Date(tradeTime);
            Date d2 = new Date(entryTime);

            // Booked as a single leg under the original orderID, like futures, but it also passes
            // the option fields through.
            importCryptoLeg(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, price, (buy ? "B" : "S"), d, d2, instr.getID(), instr.getInstrTypeCodeID(), displayInstrument, putCall, contractDate, strikePrice, quantity, false, false, false, false, false, true, false, false, null);

            // Import the fees
            importFees(is, importID, exchID, entityID, traderID, accountID, orderID, clientOrderID, d, d2, tf, orderID, null);

        } // end importing crypto currency instrument
        else {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID),
                new Attribute("The instrument (ID = " + instrID + ") does not appear to be a crypto trade")});
            is.taskLog().println("failure in importCryptoTrades");
            w.printStackTrace(is.taskLog());
            throw w;
        }

    }

    @Override
    public void importFees(ImportSession is, int exchID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, Fees tf, String tradeLeg1, String tradeLeg2) throws WorkflowException {
        is.taskLog().println("    importFees: ");
        int n = 1;

        // process the positive fees first
        for (Fee f : tf.getPositiveFees()) {
            // Each fee is posted with its sign reversed, so 5 becomes -5. n keeps counting across
            // both loops, so positive fees take sequence numbers 1..k and negative fees continue
            // from k+1.
            BigDecimal nativeAmount = f.getAmount().multiply(negativeOne);
            // This overload always posts with importID 0 and takes the entity from the session
            // rather than from a parameter.
            importFee(is, 0, exchID, is.getEntityID(), traderID, accountID, orderID, clientOrderID, tradeDate, entryDate,
                    tradeLeg1, tradeLeg2, f.getFee(), f.getAsset(), nativeAmount, n++);
        }

        // now process the negative fees
        for (Fee f : tf.getNegativeFees()) {
            BigDecimal nativeAmount = f.getAmount().multiply(negativeOne);
            importFee(is, 0, exchID, is.getEntityID(), traderID, accountID, orderID, clientOrderID, tradeDate, entryDate,
                    tradeLeg1, tradeLeg2, f.getFee(), f.getAsset(), nativeAmount, n++);
        }
    }

    /**
     * Import all fees, creating general ledger entries where necessary
     *
     * @param is The ImportSession the importer is using
     * @param importID The ImportID of this import operation
     * @param exchID The exchange ID
     * @param firmID The entity that owns the account
     * @param traderID The trader number
     * @param accountID The account number
     * @param orderID The orderID
     * @param tradeDate The trade date
     * @param tf The fees applied to the trade
     * @param tradeLeg1 The OrderID of the first leg
     * @param tradeLeg2 The OrderID of the second leg
     * @throws WorkflowException Thrown on a variety of errors
     */
    @Override
    public void importFees(ImportSession is, int importID, int exchID, int firmID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, TradingFees tf, String tradeLeg1, String tradeLeg2) throws WorkflowException {
        is.taskLog().println("    importFees: ");
        int n = 1;

        // process the positive fees first
        for (Map.Entry<MultiKey, BigDecimal> m : tf.getPositiveFees()) {
            // implementaion detail: the feeName field is always key 0, the asset key 1
            String feeName = (String) m.getKey().get()[0];
            String asset = (String) m.getKey().get()[1];

            // The same numbering and sign reversal apply here as in the Fees overload. A key
            // element that is not a String throws ClassCastException.
            BigDecimal nativeAmount = m.getValue();
            nativeAmount = nativeAmount.multiply(negativeOne);
            importFee(is, importID, exchID, firmID, traderID, accountID, orderID, clientOrderID, tradeDate, entryDate, tradeLeg1, tradeLeg2, feeName, asset, nativeAmount, n++);
        }

        // now process the negative fees
        for (Map.Entry<MultiKey, BigDecimal> m : tf.getNegativeFees()) {
            // implementaion detail: the feeName field is always key 0, the asset key 1
            String feeName = (String) m.getKey().get()[0];
            String asset = (String) m.getKey().get()[1];
            BigDecimal nativeAmount = m.getValue();
            nativeAmount = nativeAmount.multiply(negativeOne);
            importFee(is, importID, exchID, firmID, traderID, accountID, orderID, clientOrderID, tradeDate, entryDate, tradeLeg1, tradeLeg2, feeName, asset, nativeAmount, n++);
        }
    }

    /**
     *
     * Apply an individual trading fee
     *
     * @param is The import session to use
     * @param importID The current import ID
     * @param exchID The exchange ID value
     * @param firmID The firm number for this import
     * @param traderID The trader that issued the trade
     * @param accountID The trade account number
     * @param tradeDate The trade date
     * @throws WorkflowException Thrown when the exchange, the fee's GL account or the default asset account cannot be found
     */
    public void importFee(ImportSession is, int importID, int exchID, int firmID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, String tradeLeg1, String tradeLeg2, String feeName, String asset, BigDecimal nativeAmount, int n) throws WorkflowException {

        // Each fee needs the exchange, a GL rule for its name and sign, and the default asset
        // account. A missing one throws before anything is posted.
        is.taskLog().println("        fee: feeName = " + feeName + ", asset = " + asset + ", nativeAmount = " + nativeAmount.toPlainString() + ", tradeDate: " + format(tradeDate));

        // Look up the exchange
        ExchangeMaster em = exchangeMasterLookup.lookup(exchID);
        if (em == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The exchange (exchID = " + exchID + ") could not be found")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        // Lookup the GL account we are going to use. Note: this is the opposite polarity from the amount
        ExchFeeGLAcct glAcctID = exchFeeGLAcctLookup.findRule(exchID, feeName, nativeAmount.multiply(DataModel.negativeOne));
        if (glAcctID == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The fee name " + feeName + " could not be mapped to a GL account (exchID = " + exchID + ")")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        is.taskLog().print("            found rule: [");
        glAcctID.print(is.taskLog());
        is.taskLog().println("]");

        // Now lookup the default asset account.
        GLAcctMaster defAsset = glAcctMasterLookup.getDefAsset();
        if (defAsset == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Could not find the default asset account in GLAcctMaster")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw w;
        }

        // The logic changes depending on the fee method:
        //  - F: the amount is processed as a fee
        //  - I: the amount is processed as income
        switch (glAcctID.getMethod()) {

            case "F":
                processFee(is, importID, exchID, firmID, traderID, accountID, orderID, clientOrderID, tradeDate, entryDate, tradeLeg1, tradeLeg2, feeName, asset, nativeAmount, n, em, glAcctID, defAsset);
                break;
            case "I":
                // The income path takes no importID, and it gets null in place of the default
                // asset account.
                processIncome(is, exchID, firmID, traderID, accountID, orderID, clientOrderID, tradeDate, entryDate, tradeLeg1, tradeLeg2, feeName, asset, nativeAmount, n, em, glAcctID, null);
                break;
            default:
                break;
        }
    }

}
