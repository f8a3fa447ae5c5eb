package com.dallara.wf.senex;
import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.CurrencyMasterFactory;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.ExchFeeGLAcct;
import com.senex.tableObj.ExchangeMaster;
import com.senex.tableObj.GLAcctMaster;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.InstrMasterFactory;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.OpenTradeFee;
import com.senex.tableObj.OpenTradeFeeFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.text.TextFormatter;
import com.dallara.situate.wf.WorkflowException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

/**
 * Books imported fee and income amounts as general ledger entries and open trade fee records,
 * creating crypto trade legs where the amount is paid in a crypto asset. Lookups are held per
 * instance and reloaded after rows are created.
 */
public class DataModelImpl implements DataModel
{
    private final CurrencyLookup currencyLookup = new CurrencyLookup();
    private final ExchInstrLookup exchInstrLookup = new ExchInstrLookup();
    private final InstrLookup instrLookup = new InstrLookup();
    private final GLAcctMasterLookup glAcctMasterLookup = new GLAcctMasterLookup();
    private DatabaseConnector connector;

    /**
     * Books one income item. The item's lookups must all resolve, or a WorkflowException is logged
     * and thrown before anything is inserted.
     */
    @Override
    public void processIncome(ImportSession is, int exchID, int firmID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, String tradeLeg1, String tradeLeg2, String feeName, String asset, BigDecimal nativeAmount, int n, ExchangeMaster em, ExchFeeGLAcct glAcctID, BigDecimal basisPrice) throws WorkflowException  {
        // split takes a regex, so the dash is escaped. Trailing empty parts are dropped, so "ABC-"
        // yields one part and takes the else branch.
        String[] oid = orderID.split("\\-");
        String of = null;
        if (oid.length > 1) {
            // The journal entry number is built from the first two dash-separated parts of the
            // order ID plus the fee index. For example, "ABC-123-X" with n = 2 becomes
            // "ABC-123-I2-X". Any parts after the third are dropped.
            of=oid[0]+"-"+oid[1]+ "-I" + n;
        } else {
            of = oid[0]+"-F" + n;
        }
        if (oid.length > 2) {
            of = of + "-" + oid[2];
        }
        // The journal entry number is kept at 39 characters or fewer by cutting it to its first
        // 39.
        if (of.length() >= 40) {
            of = of.substring(0,39);
        }

        // Debit-side accounts get the sign flipped. Every amount booked below, including the
        // crypto trade leg, follows this signed value.
        if (!glAcctID.isIsCredit()) {
            nativeAmount = nativeAmount.multiply(negativeOne);
        }
        GLAcctMaster defAsset = glAcctMasterLookup.getDefAsset();
        if (defAsset == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Could not find the default asset account in GLAcctMaster")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        Integer feeInstrID = exchInstrLookup.find(exchID, asset, "currency");
        if (feeInstrID == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The instrument " + asset + " could not be found in ExchInstr (exchID = " + exchID + ")")});
            is.taskLog().println("The instrument " + asset + " could not be found in ExchInstr (exchID = " + exchID + ")");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        InstrMaster feeInstr = instrLookup.lookup(feeInstrID);
        if (feeInstr == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The instrument (ID = " + feeInstrID + ") could not be found in InstrMaster")});
            is.taskLog().println("The instrument " + asset + " could not be found in InstrMaster (exchID = " + exchID + ")");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        CurrencyMaster feeCurrency = currencyLookup.lookup(feeInstr.getTradeCurrCodeID());
        if (feeCurrency == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The currency " + asset + " could not be found in CurrencyMaster (exchID = " + exchID + ")")});
            is.taskLog().println("The currency " + asset + " could not be found in CurrencyMaster (exchID = " + exchID + ")");
            w.printStackTrace(is.taskLog());
            throw  w;
        }

        int curCodeID = feeCurrency.getID();
        BigDecimal usdAmount;
        if (curCodeID != getDefaultCurrency()) {
            // A supplied basisPrice takes priority over a looked-up quote. It is treated as a rate
            // per unit of the fee currency in the default currency.
            BigDecimal d = basisPrice;
            if (d == null) {
                d = getCurrencyQuote(is, accountID, tradeDate.getTime(), curCodeID);
                if (d != null) {
                    is.taskLog().println("    Currency quote for " + curCodeID + " is " + d.toPlainString());
                }
            } else {
                is.taskLog().println("    Using supplied basisPrice of " + d.toPlainString());
            }
            if (d == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Unable to get currency quote for currency (ID = " + curCodeID + ")")});
                is.taskLog().println("Unable to get currency quote for currency (ID = " + curCodeID + ")");
                w.printStackTrace(is.taskLog());
                throw  w;
            }
            // Converted at scale 20, half-even, to line up with the 20-decimal lot precision used
            // for crypto instruments.
            usdAmount = nativeAmount.multiply(d).setScale(20,RoundingMode.HALF_EVEN);
            if (feeCurrency.isIsCrypto()) {
                // The crypto trade leg moves the opposite quantity to the income. It is a buy
                // ("B") only when that quantity is positive; zero is sent as a sell.
                BigDecimal q = nativeAmount.multiply(negativeOne);
                String id1 = "ic-" + SituateFactory.getInstance().makeMiniGUID();
                importCryptoLeg(is, 0, exchID, firmID, traderID, accountID, id1, null, d, q.compareTo(DataModel.zero) > 0 ? "B" : "S", tradeDate, tradeDate, feeInstr.getID(), feeInstr.getInstrTypeCodeID(), null, null, null, null, q, true, false, false, false, false, false, false, true, null);
            }
        } else {
            usdAmount = nativeAmount;
        }
        // For fiat income, this default-asset entry carries the negated converted amount, so its
        // base amount cancels the income entry below. For crypto income, the trade leg above takes
        // this role instead.
        if (!feeCurrency.isIsCrypto()) {
            GeneralLedger gl = GeneralLedgerFactory.instance().create();
            gl.setTradeAcctNumID(accountID);
            gl.setTraderIdentID(traderID);
            gl.setGLAcctNumID(getAcctMasterLookup().getDefAsset().getID());
            gl.setNativeAmount(usdAmount.multiply(negativeOne));
            gl.setBaseAmount(usdAmount.multiply(negativeOne));
            gl.setCurrCodeID(getDefaultCurrency());
            gl.setMemo(glAcctID.getComment());
            gl.setSource("IM");
            gl.setEntryDate(new Timestamp(tradeDate.getTime()));
            gl.setEffectDate(new Timestamp(tradeDate.getTime()));
            gl.setEntityID(firmID);
            gl.setJeNumId(of);
            gl.setTradeNum(tradeLeg1);
            gl.setTradeNum2(tradeLeg2);
            gl.setIsBaseLocked(true);

            is.getTransaction().insert(gl);
            is.taskLog().print("            GL: ");
            gl.print(is.taskLog());
            is.taskLog().println();
        }
        // Now book the income
        GeneralLedger gl = GeneralLedgerFactory.instance().create();
        gl.setCreated(true);
        gl.setTradeAcctNumID(accountID);
        gl.setTraderIdentID(traderID);
        gl.setGLAcctNumID(glAcctID.getRealizedGLAcctNumID());
        gl.setNativeAmount(nativeAmount);
        gl.setBaseAmount(usdAmount);
        gl.setCurrCodeID(curCodeID);
        gl.setMemo(glAcctID.getComment());
        gl.setSource("IM");
        gl.setEntryDate(new Timestamp(tradeDate.getTime()));
        gl.setEffectDate(new Timestamp(tradeDate.getTime()));
        gl.setEntityID(firmID);
        gl.setJeNumId(of);
        gl.setTradeNum(tradeLeg1);
        gl.setTradeNum2(tradeLeg2);
        gl.setIsBaseLocked(true);

        is.getTransaction().insert(gl);
        is.taskLog().print("            GL: ");
        gl.print(is.taskLog());
        is.taskLog().println();
    }

    /**
     * Books one exchange fee. A fiat fee becomes a pair of GL entries; a crypto fee becomes a
     * trade leg plus an unrealized entry. Each path ends by recording open fees against the trade
     * legs. Lookup failures stop the import with a WorkflowException.
     */
    public void processFee(ImportSession is, int importID, int exchID, int firmID, int traderID, int accountID, String orderID, String clientOrderID, Date tradeDate, Date entryDate, String tradeLeg1, String tradeLeg2, String feeName, String asset, BigDecimal nativeAmount, int n, ExchangeMaster em, ExchFeeGLAcct glAcctID, GLAcctMaster defAsset) throws WorkflowException  {
        String exchangeName = em.getExchName();
        String[] oid = orderID.split("\\-");
        String of = null;
        if (oid.length > 1) {
            of=oid[0]+"-"+oid[1] + "-F" + n;
        } else {
            of = oid[0] + "-F" + n;
        }
        if (oid.length > 2) {
            of = of + "-" + oid[2];
        }
        // The fee journal entry number is held to 38 characters at most, one shorter than the
        // limit used for income.
        if (of.length() >= 39) {
            of = of.substring(0,38);
        }

        Integer feeInstrID = exchInstrLookup.find(exchID, asset, "currency");
        if (feeInstrID == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The instrument " + asset + " could not be found in ExchInstr (exchID = " + exchID + ") and it is not a currency either")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        InstrMaster feeInstr = instrLookup.lookup(feeInstrID);
        if (feeInstr == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The instrument (ID = " + feeInstrID + ") could not be found in InstrMaster")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        CurrencyMaster feeCurrency = currencyLookup.lookup(feeInstr.getTradeCurrCodeID());
        if (feeCurrency == null) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("The currency (ID = " + feeInstr.getTradeCurrCodeID() + ") could not be found in CurrencyMaster")});
            is.taskLog().println("Exception in importFees");
            w.printStackTrace(is.taskLog());
            throw  w;
        }
        // The amount is fixed at scale 20, half-up, before either branch, so the GL entries and
        // open fee records share one precision.
        nativeAmount = nativeAmount.setScale(20, RoundingMode.HALF_UP);
        if (!feeCurrency.isIsCrypto()) {
            // Fiat fee: book it against the default asset account and open the unrealized GL account for the amount
            is.taskLog().println("                asset is not an instrument but is a currency so fee is in a fiat currency");
            BigDecimal baseAmount;
            // A fee already in the base currency needs no quote, and its base amount equals its
            // native amount.
            if (feeCurrency.isIsBaseCCY()) {
                baseAmount = nativeAmount;
            } else {
                BigDecimal feeQ = getCurrencyQuote(is, accountID, tradeDate.getTime(), feeCurrency.getID());
                is.taskLog().println("                quote: currency = " + feeCurrency.getCurrName() + ", amount (USD) = " + feeQ);
                if (feeQ == null) {
                    WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Unable to obtain quote for " + feeCurrency.getRecDesc() + " to process fee")});
                    is.taskLog().println("Exception in importFees");
                    w.printStackTrace(is.taskLog());
                    throw  w;
                }
                baseAmount = nativeAmount.multiply(feeQ).setScale(20,RoundingMode.HALF_UP);
                is.taskLog().println("                implied base amount (USD) = " + baseAmount);
            }
            // A fiat fee is booked as a pair: the default asset account takes the amount and the
            // unrealized account takes its negation, so the pair nets to zero in both native and
            // base terms.
            GeneralLedger gl = GeneralLedgerFactory.instance().create();
            gl.setImportID(importID);
            gl.setTradeAcctNumID(accountID);
            gl.setTraderIdentID(traderID);
            gl.setGLAcctNumID(getAcctMasterLookup().getDefAsset().getID());
            gl.setNativeAmount(nativeAmount);
            gl.setBaseAmount(baseAmount);
            gl.setCurrCodeID(feeCurrency.getID());
            gl.setMemo(TextFormatter.toCamelCase(exchangeName + " " + feeName));
            gl.setSource("IM");
            gl.setEntryDate(new Timestamp(entryDate.getTime()));
            gl.setEffectDate(new Timestamp(entryDate.getTime()));
            gl.setEntityID(firmID);
            gl.setJeNumId(of);
            gl.setTradeNum(tradeLeg1);
            gl.setTradeNum2(tradeLeg2);
            gl.setIsBaseLocked(true);

            is.getTransaction().insert(gl);
            is.taskLog().print("            GL: ");
            gl.print(is.taskLog());
            is.taskLog().println();

            gl = GeneralLedgerFactory.instance().create();
            gl.setCreated(true);
            gl.setImportID(importID);
            gl.setTradeAcctNumID(accountID);
            gl.setTraderIdentID(traderID);
            gl.setGLAcctNumID(glAcctID.getUnrealizedGLAcctNumID());
            gl.setNativeAmount(nativeAmount.multiply(negativeOne));
            gl.setBaseAmount(baseAmount.multiply(negativeOne));
            gl.setCurrCodeID(feeCurrency.getID());
            gl.setMemo(TextFormatter.toCamelCase(exchangeName + " " + feeName));
            gl.setSource("IM");
            gl.setEntryDate(new Timestamp(entryDate.getTime()));
            gl.setEffectDate(new Timestamp(entryDate.getTime()));
            gl.setEntityID(firmID);
            gl.setJeNumId(of);
            gl.setTradeNum(tradeLeg1);
            gl.setTradeNum2(tradeLeg2);
            gl.setIsBaseLocked(true);

            is.getTransaction().insert(gl);
            is.taskLog().print("            GL: ");
            gl.print(is.taskLog());
            is.taskLog().println();
            insertOpenTradeFee(is, importID, feeName, glAcctID.getUnrealizedGLAcctNumID(), glAcctID.getRealizedGLAcctNumID(), null, feeCurrency.getID(), nativeAmount, nativeAmount, tradeLeg1, tradeLeg2);
        } else {
            // Crypto fee: open a new trade leg to buy or sell the asset.
            BigDecimal feeQ = getInstrumentQuote(is, accountID, tradeDate.getTime(), new Instrument(feeInstr.getID(), null, null, null));
            is.taskLog().println("            quote: currency = " + feeInstr.getShortName() + ", amount (USD) = " + feeQ);
            if (feeQ == null) {
                WorkflowException w = new WorkflowException("senexXactError", new Attribute[]{new Attribute(orderID), new Attribute("Unable to obtain quote for " + feeCurrency.getRecDesc() + " to process fee")});
                is.taskLog().println("Exception in importFees");
                w.printStackTrace(is.taskLog());
                feeQ = new BigDecimal("9999999999");
            }
            BigDecimal baseAmount = nativeAmount.multiply(feeQ).setScale(20, RoundingMode.HALF_EVEN);
            is.taskLog().println("            implied base amount (USD) = " + baseAmount);
            is.taskLog().println("            will apply to GL account, ID = " + glAcctID.getUnrealizedGLAcctNumID());

            // The unrealized entry is linked to this fee's journal entry number, which ties it to
            // the trade leg opened for the fee.
            String linked = of;
            is.taskLog().println("            fee is paid in crypto so must create trade leg for fee");
            String id1 = "ic-"+SituateFactory.getInstance().makeMiniGUID();
            importCryptoLeg(is, 0, exchID, firmID, traderID, accountID, id1, null, feeQ, nativeAmount.compareTo(DataModel.zero) > 0 ? "B" : "S", tradeDate, tradeDate, feeInstr.getID(), feeInstr.getInstrTypeCodeID(), null, null, null, null, nativeAmount, true, false, false, false, false, false, false, true, null);
            // Now mark fee as paid from unrealized loss account
            GeneralLedger gl = GeneralLedgerFactory.instance().create();
            gl = GeneralLedgerFactory.instance().create();
            gl.setImportID(importID);
            gl.setTradeAcctNumID(accountID);
            gl.setTraderIdentID(traderID);
            gl.setGLAcctNumID(glAcctID.getUnrealizedGLAcctNumID());
            gl.setNativeAmount(nativeAmount.multiply(negativeOne));
            gl.setBaseAmount(baseAmount.multiply(negativeOne));
            gl.setCurrCodeID(feeCurrency.getID());
            gl.setMemo(TextFormatter.toCamelCase(exchangeName + " " + feeName));
            gl.setSource("IM");
            gl.setEntryDate(new Timestamp(entryDate.getTime()));
            gl.setEffectDate(new Timestamp(entryDate.getTime()));
            gl.setEntityID(firmID);
            gl.setJeNumId(of);
            gl.setTradeNum(tradeLeg1);
            gl.setTradeNum2(tradeLeg2);
            gl.setLinkedTrade(linked);
            gl.setIsBaseLocked(true);

            is.getTransaction().insert(gl);
            is.taskLog().print("            xGL: ");
            gl.print(is.taskLog());
            is.taskLog().println();
            insertOpenTradeFee(is, importID, feeName, glAcctID.getUnrealizedGLAcctNumID(), glAcctID.getRealizedGLAcctNumID(), feeInstr, feeCurrency.getID(), nativeAmount, baseAmount, tradeLeg1, tradeLeg2);
        }


    }

    public void insertOpenTradeFee(ImportSession is, int importID, String feeName, int unRealizedTradeAccount, int realizedTradeAccount, InstrMaster instr, int feeCurrency, BigDecimal nativeAmount, BigDecimal baseAmount, String tradeLeg1, String tradeLeg2) throws WorkflowException {
        // Open fee records exist only per trade leg, so with neither leg there is nothing to
        // record.
        if ((tradeLeg1 == null) && (tradeLeg2 == null)) {
            return;
        }
        // Fiat fees are split at 2 decimals. Instrument-priced fees use the instrument's lot
        // precision.
        int scale = 2;
        if (instr != null) {
            scale = instr.getLotDecimal();
        }
        if (tradeLeg2 != null) {
            // With a second leg the amount is halved and the halves are rounded in opposite
            // directions so they add back to the whole on an exact tie. For example, 0.05 at scale
            // 2 gives 0.03 here and 0.02 on the next line. Remainders beyond the scale can round
            // both halves the same way.
            BigDecimal nativeAmount2 = nativeAmount.divide(DataModel.two, scale, RoundingMode.HALF_UP);
            nativeAmount = nativeAmount.divide(DataModel.two, scale, RoundingMode.HALF_DOWN);
            BigDecimal baseAmount2 = baseAmount.divide(DataModel.two, scale, RoundingMode.HALF_UP);
            baseAmount = baseAmount.divide(DataModel.two, scale, RoundingMode.HALF_DOWN);

            OpenTradeFee f = OpenTradeFeeFactory.instance().create();
            f.setEntityID(is.getEntityID());
            f.setCurrencyID(feeCurrency);
            f.setFee(feeName);
            f.setImportID(importID);
            f.setNativeAmount(nativeAmount2);
            f.setRealizedAccountID(realizedTradeAccount);
            f.setInitialBaseAmount(baseAmount);
            f.setInitialNativeAmount(nativeAmount);
            f.setTradeNum(tradeLeg2);
            f.setBaseAmount(baseAmount2);
            f.setUnrealizedAccountID(unRealizedTradeAccount);
            is.getTransaction().insert(f);
            is.taskLog().print("        OF: ");
            f.print(is.taskLog());
            is.taskLog().println();
        }
        // The first leg always gets a record, holding the whole amount or the rounded-down half
        // when a second leg exists.
        OpenTradeFee f = OpenTradeFeeFactory.instance().create();
        f.setCurrencyID(feeCurrency);
        f.setEntityID(is.getEntityID());
        f.setFee(feeName);
        f.setImportID(importID);
        f.setNativeAmount(nativeAmount);
        f.setRealizedAccountID(realizedTradeAccount);
        f.setTradeNum(tradeLeg1);
        f.setBaseAmount(baseAmount);
        f.setInitialBaseAmount(baseAmount);
        f.setInitialNativeAmount(nativeAmount);
        f.setUnrealizedAccountID(unRealizedTradeAccount);
        is.getTransaction().insert(f);
        is.taskLog().print("        OF: ");
        f.print(is.taskLog());
        is.taskLog().println();
    }

    /**
     * Looks up a currency by its upper-cased code, first as a plain record and then with the
     * "-CRYPTO" suffix. If neither exists, it creates a crypto currency together with a matching
     * currency instrument and links the two. A null code fails on toUpperCase.
     */
    private CurrencyMaster importOrFindCurrency(ImportSession ssn, String currency) throws WorkflowException {
        currency = currency.toUpperCase();
        ssn.taskLog().println("    importOrFindCurrency: currency = " + currency);
        CurrencyMaster c = currencyLookup.lookupByRecDesc(currency);
        if (c != null) {
            return c;
        }
        c = currencyLookup.lookupByRecDesc(currency + "-CRYPTO");
        if (c != null) {
            ssn.taskLog().println("        found currency ID = " + c.getID());
            return c;
        }
        ssn.taskLog().println("        Not found, will create");
        c = CurrencyMasterFactory.instance().create();
        c.setCurrName(currency);
        c.setCurrCode(currency);
        c.setIsBaseCCY(false);
        c.setIsCrypto(true);
        c.setRecDesc(currency + "-CRYPTO");
        // The new row's ID is assigned only on insert. The session transaction is committed and
        // the cache reloaded, and the row is then read back by its description to get the ID.
        ssn.getTransaction().insert(c);
        ssn.getTransaction().commit();
        currencyLookup.load(connector);

        c = currencyLookup.lookupByRecDesc(currency + "-CRYPTO");
        ssn.taskLog().println("        Created currency ID = " + c.getID());

        InstrMaster m = InstrMasterFactory.instance().create();
        // Lot decimal 20 matches the scale-20 amounts used when booking fees and income.
        m.setInstrTypeCodeID(13);
        m.setIncomeCurrCodeID(currencyLookup.getBaseCCY().getID());
        m.setTradeCurrCodeID(c.getID());
        m.setRecDesc(currency + "-CURRENCY");
        m.setShortName(currency);
        m.setLongName(currency);
        m.setMultiplier(new BigDecimal("1.0"));
        m.setDecimalAction("M");
        m.setLotDecimal(20);
        m.setPairDecimal(2);
        ssn.getTransaction().insert(m);
        ssn.getTransaction().commit();
        instrLookup.load(connector);
        m = instrLookup.lookupByRecDesc(currency + "-CURRENCY");
        ssn.taskLog().println("        Created instrument for currency, ID = " + m.getID());

        // The currency is linked to its instrument only after both rows exist. After this commit
        // the cache is reloaded again so later lookups see the link.
        c.setInstrID(m.getID());
        ssn.getTransaction().update(c);
        ssn.getTransaction().commit();
        currencyLookup.load(connector);
        return c;
    }

    HashMap<Integer, CAnyMap> exchangeConfig = new HashMap<>();

}
