package com.dallara.wf.senex;

import com.senex.tableObj.AltProcessData;
import com.senex.tableObj.AltProcessDataFactory;
import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.ExchangeMaster;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.senex.tableObj.MainTradeFactory;
import com.senex.tableObj.OpenTrade;
import com.senex.tableObj.OpenTradeFactory;
import com.senex.tableObj.SubTrade;
import com.senex.tableObj.SubTradeFactory;
import com.dallara.situate.Attribute;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class DataModelImpl implements DataModel
{
	/**
	 * Inserts one MainTrade, SubTrade and OpenTrade row in the session transaction, in that order.
	 * All three share orderID, importID, entityID and source "IM"; the SubTrade and OpenTrade rows
	 * belong to masterID. Returns the MainTrade.
	 */
	public MainTrade importCryptoLeg (ImportSession is, int importID, int exchangeID, int entityID, int traderID, int masterID, String orderID, String origtxid, BigDecimal price, String buysell, Date execTime, Date effectTime, int instrID, int instrTypeCode, String displayInstr, String theoInst, Date expiration, BigDecimal strikePrice, BigDecimal qty, boolean isFee, boolean isTransferIn, boolean isTransferOut, boolean isTemp, boolean isMissingBasis, boolean isMasterAccount, boolean isSwap, boolean isRollupCandidate, String ticketnum) throws WorkflowException {
        /*import security execution as a (MainTrade, SubTrade, OpeningTrade) into the database*/
    	
        is.taskLog().println("    importCryptoLeg: orderID = " + orderID + ", USD price = " + price.toPlainString() + ", side = " + buysell + ", instrument = " + instrID + ", quantity = " + qty.toPlainString() + ", exchID = " + exchangeID + ", entityID = " + entityID);

        // Create rows for MainTrade, SubTrade, and OpenTrade
        MainTrade mt = MainTradeFactory.instance().create();
        SubTrade st = SubTradeFactory.instance().create();
        OpenTrade ot = OpenTradeFactory.instance().create();

        // lookup the instrument
        InstrMaster m = getInstrLookup().lookup(instrID);

        // Set MainTrade information
        if (buysell.equals("B")) {
            // Only an exact "B" is a buy; any other side, such as "b" or "X", is stored as "S".
            mt.setBuySell("B");
        } else {
            mt.setBuySell("S");
        }
        mt.setFilledQty(qty);

        // Store the price into MainTrade
        mt.setDisplayPrice(price.toPlainString());
        mt.setDecimalPrice(price);

        mt.setInstrTypeCodeID(instrTypeCode);
        mt.setTraderIdentID(traderID);
        mt.setEntityID(entityID);
        mt.setExchCodeID(exchangeID);
        mt.setEntityID(entityID);
        mt.setInstrumentID(instrID);
        mt.setTradeNum(orderID);
        mt.setSource("IM");
        mt.setImportID(importID);
        // The trade date comes from execTime, while the entry and effect dates both come from
        // effectTime.
        mt.setTradeDate(new Timestamp(execTime.getTime()));
        mt.setTicket(ticketnum);
        mt.setEntryDate(new Timestamp(effectTime.getTime()));
        mt.setEffectDate(new Timestamp(effectTime.getTime()));
        mt.setIsFee(isFee);
        mt.setIsTransferIn(isTransferIn);
        mt.setIsTransferOut(isTransferOut);
        mt.setIsMissingBasis(isMissingBasis);
        mt.setIsTemp(isTemp);
        mt.setPutCall(theoInst);
        // The contract date is left unset when there is no expiration.
        if (expiration != null) mt.setContractDate(new Timestamp(expiration.getTime()));
        mt.setStrikePrice(strikePrice);

        // The trade is locked to masterID only when that master is isolated.
        if (isMasterIsolated(masterID)) {
            mt.setLockedTradeAcctNumID(masterID);
        }

        mt.setTraderTrade(isMasterAccount);
        mt.setIsSwap(isSwap);
        mt.setDisplayInstrument(displayInstr);
        mt.setShouldRollup(isRollupCandidate);

        /* Insert MainTrade row */
        is.taskLog().print("        MT: ");
        mt.print(is.taskLog());
        is.taskLog().println();
        is.getTransaction().insert(mt);

        // Set SubTrade information
        st.setQuantity(qty);
        st.setTradeNum(orderID);
        st.setQuantity(qty);
        st.setTradeAcctNumID(masterID);
        st.setSource("IM");
        st.setEntityID(entityID);
        st.setImportID(importID);
        /* Insert SubTrade row */
        is.getTransaction().insert(st);
        is.taskLog().print("        SU: ");
        st.print(is.taskLog());
        is.taskLog().println();

        // Set OpenTrade information
        ot.setOpenQty(qty);
        ot.setSource("IM");
        ot.setEntityID(entityID);
        ot.setImportID(importID);

        ot.setTradeAcctNumID(masterID);
        ot.setTradeNum(orderID);

        /* Insert OpenTrade row */
        is.getTransaction().insert(ot);
        is.taskLog().print("        OT: ");
        ot.print(is.taskLog());
        is.taskLog().println();

        return mt;
    }


    /**
     * Throws instead of returning null when the exchange has no instrument of that name.
     */
    public int getInstrIDForExchangeAndName (int exchangeID, String instNameValue, String instNameType)
        throws WorkflowException
    {
        Integer instrID = exchInstrLookup.find(exchangeID, instNameValue, instNameType);
        if (instrID == null) throw new WorkflowException(
            "senexXactError",
            new Attribute[] { new Attribute(instNameValue), new Attribute("The instrument " + instNameValue + " could not be found in ExchInstr (exchID = " + exchangeID + ")")
        });

        return instrID;
    }

    /**
     * Never returns null; a missing instrument throws WorkflowException.
     */
    public InstrMaster getInstrument (int instrID)
        throws WorkflowException
    {
        InstrMaster m = instrLookup.lookup(instrID);
        if (m == null) throw new WorkflowException(
            "senexXactError",
            new Attribute[] { new Attribute(instrID), new Attribute("The instrument " + instrID + " could not be found in InstrMaster")
        });

        return m;
    }

    /**
     * Two-step lookup: exchange name to instrument ID, then the master record; each step throws
     * its own error when nothing is found.
     */
    public InstrMaster getInstrForExchangeAndName (int exchangeID, String instNameValue, String instNameType)
        throws WorkflowException
    {
        Integer instrID = exchInstrLookup.find(exchangeID, instNameValue, instNameType);
        if (instrID == null) throw new WorkflowException(
            "senexXactError",
            new Attribute[] { new Attribute(instNameValue), new Attribute("The instrument " + instNameValue + " could not be found in ExchInstr (exchID = " + exchangeID + ")")
        });
        InstrMaster m = instrLookup.lookup(instrID);
        if (m == null) throw new WorkflowException(
            "senexXactError",
            new Attribute[] { new Attribute(instNameValue), new Attribute("The instrument " + instNameValue + " could not be found in InstrMaster (instrD = " + instrID + ")")
        });
        return m;
    }

    // Returns the currency lookup
    public CurrencyLookup getCurrencyLookup ()
    {
        return currencyLookup;
    }


    // Resets the alt prices
    public void resetAltPrices ()
    {
        // clear all old alt prices
        altPrices.clear();
    }


    // Adds a manual price for the underlying to use for settlement price
    public void addRequiredSettlePrice (ImportSession ssn, int entityID, int accountID, int instrID, Date contractDate, BigDecimal strikePrice, String putCall, Date curProcessTime, BigDecimal price) throws WorkflowException
    {
        // We always insert new alt prices
        AltProcessData ad = AltProcessDataFactory.instance().create();
        // Each call inserts a new row and never updates an earlier one.
        ad.setEntityID(entityID);
        ad.setTradeAcctNumID(accountID);
        ad.setInstrID(instrID);
        if (contractDate != null) ad.setContractDate(new Timestamp(contractDate.getTime()));
        ad.setStrikePrice(strikePrice);
        ad.setPutCall(putCall);
        ad.setType(1);
        ad.setValue(price);

        // Initially the alt price is good going forward
        ad.setEffectDate(new Timestamp(curProcessTime.getTime()));
        ssn.getTransaction().insert(ad);
        ssn.taskLog().print("    AL: ");
        ad.print(ssn.taskLog());
        ssn.taskLog().println();
    }

    /**
     * Lookup order: an alt price at exactly tradeTime, then the fixed rate one for instruments
     * traded in the default currency, then a redirect to the instrument's quote instrument, then
     * the quote engine.
     */
    public BigDecimal getInstrumentQuote (Session ssn, int accountID, long tradeTime, Instrument instrID) throws WorkflowException
    {
        // First check for an alt price

        // Iterate through the alt prices for one at exactly this time
        for (AltPrice p : altPrices) {
            if (p.instr.equals(instrID)) {
                // Return the price on this particular date
                if (tradeTime == p.time.getTime()) {
                    return p.price;
                }
            }
        }

        InstrMaster im = getInstrument(instrID.getInstrID());
        if (im != null && im.getTradeCurrCodeID() == getDefaultCurrency()) {
            return one;
        }
        if (im != null && im.getQuoteInstrID() != 0) {
            Instrument i = null;
            try {
               i = (Instrument)instrID.clone();
            }catch (CloneNotSupportedException ex) {

            }

            // The quote instrument ID is set on the clone, not on the caller's Instrument; other
            // fields of the clone are kept.
            i.setInstrID(im.getQuoteInstrID());
            instrID = i;
        }
        return quoteEngine.getInstrumentQuote(ssn, accountID, tradeTime, instrID);
    }

    /**
     * A currency whose instrument has a quote instrument goes through getInstrumentQuote, so alt
     * prices and the default currency rule apply; an unknown currency goes straight to the quote
     * engine.
     */
    public BigDecimal getCurrencyQuote (Session ssn, int accountID, long tradeTime, int currencyID) throws WorkflowException
    {
        CurrencyMaster cm = currencyLookup.lookup(currencyID);
        if (cm != null) {
            // See if the instrument has a quoteID
            InstrMaster im = getInstrument(cm.getInstrID());
            if (im.getQuoteInstrID() != 0) {
                Instrument i = new Instrument(im.getID(), null, null, null);
                return getInstrumentQuote(ssn, accountID, tradeTime, i);
            }
        }
        return quoteEngine.getCurrencyQuote(ssn, accountID, tradeTime, currencyID);
    }

    /**
     * An alt price is matched by instr and time only; tradeAcctNumID plays no part in
     * getInstrumentQuote.
     */
    static class AltPrice
    {
        int          tradeAcctNumID;
        Instrument   instr;
        Timestamp    time;
        BigDecimal   price;

    }

    /**
     * resetAltPrices empties this list.
     */
    ArrayList<AltPrice> altPrices = new ArrayList<AltPrice>();

    /* These hold all of the data lists. */
    final private CurrencyLookup     currencyLookup     = new CurrencyLookup();
    final private ExchInstrLookup    exchInstrLookup    = new ExchInstrLookup();
    final private InstrLookup        instrLookup        = new InstrLookup();
    final private ExchangeMasterLookup exchangeMasterLookup = new ExchangeMasterLookup();
    final private QuoteEngine        quoteEngine;
    private DatabaseConnector        connector;

	// A static reference to a logger
	public static Log log = LogFactory.getLog(DataModelImpl.class);

	/**
	 * Result of findPeerAccount; a value of 0 in either field means not yet found.
	 */
	static class PeerAccount
	{
	    int entityID;
	    int otherAcctID;

	}

    PeerAccount findPeerAccount (ImportSession is, String transactionID, int exchID, int traderID, int acctID, String otherAcct)
	  throws WorkflowException
    {
	    PeerAccount pa = new PeerAccount();

	    // Look up the exchange
	    ExchangeMaster em = exchangeMasterLookup.lookup(exchID);
	    // The exchange must exist for every form of otherAcct, even though only the sub account
	    // branch uses its parent exchange.
	    if (em == null) {
	        WorkflowException w = new WorkflowException(
	            "senexXactError",
	            new Attribute[]{
	                new Attribute(transactionID),
	                new Attribute("The exchange (exchID = " + exchID + ") could not be found")
	            }
	        );
	        is.taskLog().println("The exchange " + exchID + " was not found");
	        w.printStackTrace(is.taskLog());
	        throw w;
	    }

	    if (otherAcct.startsWith("!")) {

	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        Connection c = null;

	        try {
	            c = connector.getPoolConnection();
	            ps = c.prepareStatement("SELECT EntityID FROM AccountMaster WHERE AccountMaster.ID = ?");

	            ps.setInt(1, acctID);
	            rs = ps.executeQuery();
	            while (rs.next()) {
	                pa.entityID = rs.getInt(1);
	            }
	        }
	        catch (SQLException ex) {
                WorkflowException w = new WorkflowException(
                    "senexXactError",
                    new Attribute[]{
                        new Attribute(transactionID),
                        new Attribute("The main account matching account " + acctID + " could not be found")
                    },
                    ex
                );
                is.taskLog().println("The main account matching account " + acctID + " could not be found");
                w.printStackTrace(is.taskLog());
                throw w;
	        }
	        finally {
                // Close failures are swallowed so they do not replace an exception already being
                // thrown, and the connection is returned to the pool on every path.
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
                try {
                    if (rs != null) rs.close();
                } catch (SQLException ex) {}
                connector.returnConnection(c);
	        }

	        // getInt yields 0 both when no row matched and when EntityID is NULL, so 0 means the
	        // calling account has no usable entity.
	        if (pa.entityID == 0) {
	            WorkflowException w = new WorkflowException(
	                "senexXactError",
	                new Attribute[]{
	                    new Attribute(transactionID),
	                    new Attribute("Exchange account " + otherAcct + " did not match an account in AccountMaster")
	                }
	                );
	            is.taskLog().println("More than one account matched the exchange provided");
	            w.printStackTrace(is.taskLog());
	            throw w;
	        }

            // The text after "!" is read as a numeric AccountMaster ID, e.g. "!42" gives 42; a
            // non-numeric remainder raises NumberFormatException rather than WorkflowException.
            pa.otherAcctID = Integer.parseInt(otherAcct.substring(1));

	        // Check if the acct number is in the same entity
            int entity = 0;
            // The previous finally block returned the connection, so a fresh one is taken here; c,
            // ps and rs are reused for the second query.
            try {
                c = connector.getPoolConnection();
                ps = c.prepareStatement("SELECT EntityID FROM AccountMaster WHERE AccountMaster.ID = ?");

                ps.setInt(1, pa.otherAcctID);
                rs = ps.executeQuery();
                while (rs.next()) {
                    entity = rs.getInt(1);
                }
            }
            catch (SQLException ex) {
                WorkflowException w = new WorkflowException(
                    "senexXactError",
                    new Attribute[]{
                        new Attribute(transactionID),
                        new Attribute("The main account matching account " + acctID + " could not be found")
                    },
                    ex
                );
                is.taskLog().println("The main account matching account " + acctID + " could not be found");
                w.printStackTrace(is.taskLog());
                throw w;
            }
            finally {
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
                try {
                    if (rs != null) rs.close();
                } catch (SQLException ex) {}
                connector.returnConnection(c);
            }

            if (entity == 0) {
                WorkflowException w = new WorkflowException(
                "senexXactError",
                new Attribute[]{
                    new Attribute(transactionID),
                    new Attribute("Exchange account " + pa.otherAcctID + " did not match an account in AccountMaster")
                }
                );
                is.taskLog().println(
                    "The account specified does not exist in AccountMaster or does not have entityID set correctly");
                w.printStackTrace(is.taskLog());
                throw w;
            }

            // A "!" account is accepted only when it belongs to the same entity as acctID.
            if (entity != pa.entityID) {
                WorkflowException w = new WorkflowException(
                "senexXactError",
                new Attribute[]{
                    new Attribute(transactionID),
                    new Attribute("Exchange account " + pa.otherAcctID + " is not of the same entity. Permission denied")
                }
                );
                is.taskLog().println("The account specified is not in the same entity as the account being processed");
                w.printStackTrace(is.taskLog());
                throw w;
            }

	    }

	    else if (otherAcct.equals("*/main")) {

	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        Connection c = null;

	        try {
	            c = connector.getPoolConnection();
	            ps = c.prepareStatement("SELECT MasterAccountID, EntityID FROM AccountMaster WHERE AccountMaster.ID = ?");

	            ps.setInt(1, acctID);
	            rs = ps.executeQuery();
	            while (rs.next()) {

	                // otherAcctID is still 0 on the first row, so a second row for the same ID is
	                // an error instead of being silently overwritten.
	                if (pa.otherAcctID != 0) {
	                    WorkflowException w = new WorkflowException(
	                        "senexXactError",
	                        new Attribute[]{
	                            new Attribute(transactionID),
	                            new Attribute("More than one account matched the exchange account provided")
	                        }
	                    );
	                    is.taskLog().println("More than one account matched the exchange provided");
	                    w.printStackTrace(is.taskLog());
	                    throw w;
	                }
	                pa.otherAcctID = rs.getInt(1);
	                // A MasterAccountID of 0 or NULL means the trade account has no master, which
	                // is an error here.
	                if (pa.otherAcctID == 0) {
	                    WorkflowException w = new WorkflowException(
	                        "senexXactError",
	                        new Attribute[]{
	                            new Attribute(transactionID),
	                            new Attribute("No master account indicated by trade account")
	                        }
	                    );
	                    is.taskLog().println("No master account indicated by trade account");
	                    w.printStackTrace(is.taskLog());
	                    throw w;
	                }
	                pa.entityID = rs.getInt(2);
	            }
	        }
	        catch (SQLException ex) {
                WorkflowException w = new WorkflowException(
                    "senexXactError",
                    new Attribute[]{
                        new Attribute(transactionID),
                        new Attribute("The main account matching account " + acctID + " could not be found")
                    },
                    ex
                );
                is.taskLog().println("The main account matching account " + acctID + " could not be found");
                w.printStackTrace(is.taskLog());
                throw w;
	        }
	        finally {
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
                try {
                    if (rs != null) rs.close();
                } catch (SQLException ex) {}
                connector.returnConnection(c);
	        }

	    }

	    else if (otherAcct.contains("/")) {

	        String subAccountType;

	        // Extract the trader account and subaccount type from a string
	        // such as [Trader Account]/[Sub account]
	        int searchTraderID = 0;

	        if (otherAcct.startsWith("*/")) {
	            is.taskLog().println("    Using calling trader: " + traderID);
	            subAccountType = otherAcct.substring(2);
	            searchTraderID = traderID;
	        }
            else if (otherAcct.startsWith("/")) {
                is.taskLog().println("    Using calling trader: " + traderID);
                subAccountType = otherAcct.substring(1);
                searchTraderID = traderID;
            }
	        else {

    	        // Only the first "/" splits the string, so "ABC/hedge/x" gives trader account
    	        // "ABC" and sub account type "hedge/x".
    	        int i = otherAcct.indexOf("/");
    	        String masterAccount = otherAcct.substring(0, i);
    	        subAccountType = otherAcct.substring(i+1);


	            is.taskLog().println("    Using trader account: " + masterAccount);

    	        // Now lookup the trader account

                PreparedStatement ps = null;
                Connection c = null;
                ResultSet rs = null;
                try {
                    c = connector.getPoolConnection();
                    // Only TraderAccount links with RoleID 101 are considered when mapping the
                    // trade account number to a trader.
                    ps = c.prepareStatement(
                            "SELECT" +
                            "     TraderID" +
                            " FROM" +
                            "     AccountMaster, TraderAccount" +
                            " WHERE" +
                            "    AccountMaster.TradeAcctNum = ?" +
                            "     AND TraderAccount.AccountID = AccountMaster.ID" +
                            "     AND TraderAccount.RoleID = 101 "
                    );

                    ps.setString(1, masterAccount);

                    rs = ps.executeQuery();
                    // If several traders are linked to the account, the last row read is kept.
                    while (rs.next()) {
                        searchTraderID = rs.getInt(1);
                    }

                    // This WorkflowException is not an SQLException, so it passes the catch below
                    // unchanged; the finally block still returns the connection.
                    if (searchTraderID == 0) {
                        WorkflowException w = new WorkflowException(
                            "senexXactError",
                            new Attribute[]{
                                new Attribute(transactionID),
                                new Attribute("The account matching the TradeAcctNum provided " + masterAccount + " could not be found")
                            }
                        );
                        is.taskLog().println("The account matching the TradeAcctNum provided " + masterAccount + " could not be found");
                        w.printStackTrace(is.taskLog());
                        throw w;
                    }

                    is.taskLog().println( "        Found traderID " + searchTraderID);
                }
                catch (SQLException ex) {
                    WorkflowException w = new WorkflowException(
                        "senexXactError",
                        new Attribute[]{
                            new Attribute("Unable to query sub account")
                        },
                        ex
                    );
                    log.info("Unable to query sub account", w);
                    is.taskLog().println("Unable to query sub account");
                    w.printStackTrace(is.taskLog());
                    throw w;
                }
                finally {
                    try {
                        if (ps != null) ps.close();
                    } catch (SQLException ex) {}
                    try {
                        if (rs != null) rs.close();
                    } catch (SQLException ex) {}
                    connector.returnConnection(c);
                }
	        }

            is.taskLog().println("    Using SubAccountType: " + subAccountType);

	        // Sub accounts are searched under the parent exchange when the exchange has one,
	        // otherwise under exchID itself.
	        int parentExchange = exchID;
	        if (em.getParentExchange() != 0) {
	            is.taskLog().println("    Parent exchange: " + em.getParentExchange());
	            parentExchange = em.getParentExchange();
	        }

            PreparedStatement ps = null;
            Connection c = null;
            ResultSet rs = null;
            try {
                c = connector.getPoolConnection();
                ps = c.prepareStatement(
                        "SELECT" +
                        "     AccountMaster_ID, EntityID" +
                        " FROM" +
                        "     SubAccount, AccountMaster" +
                        " WHERE" +
                        "    SubAccount.TraderMaster_ID = ?" +
                        "     AND SubAccount.ExchangeMaster_ID = ?" +
                        "     AND SubAccount.SubAccountType = ?" +
                        "     AND SubAccount.AccountMaster_ID = AccountMaster.ID "
                );

                ps.setInt(1, searchTraderID);
                ps.setInt(2, parentExchange);
                ps.setString(3, subAccountType);

                rs = ps.executeQuery();
                // If several sub accounts match, the last row read is kept.
                while (rs.next()) {
                    pa.otherAcctID = rs.getInt(1);
                    pa.entityID = rs.getInt(2);
                }

                if (pa.otherAcctID == 0) {
                    WorkflowException w = new WorkflowException(
                        "senexXactError",
                        new Attribute[]{
                            new Attribute(transactionID),
                            new Attribute("The Sub account " + subAccountType + " not found for traderID = " + traderID + ", exchID = " + exchID)
                        }
                    );
                    is.taskLog().println("Exception in importTransactions");
                    w.printStackTrace(is.taskLog());
                    throw w;
                }
                is.taskLog().println( "    will use alt account " + pa.otherAcctID + " based on sub-account lookup");

            }
            catch (SQLException ex) {
                WorkflowException w = new WorkflowException(
                    "senexXactError",
                    new Attribute[]{
                        new Attribute("Unable to query sub account")
                    },
                    ex
                );
                log.info("Unable to query sub account", w);
                is.taskLog().println("Unable to query sub account");
                w.printStackTrace(is.taskLog());
                throw w;
            }
            finally {
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
                try {
                    if (rs != null) rs.close();
                } catch (SQLException ex) {}
                connector.returnConnection(c);
            }
	    }

	    else {

	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        Connection c = null;
	        try {
	            c = connector.getPoolConnection();
	            // Unlike the sub account branch, this matches the exchange account number against
	            // exchID itself, not its parent exchange.
	            ps = c.prepareStatement("SELECT ID, EntityID FROM AccountMaster, AccountExch WHERE AccountMaster.TradeAcctNum = ? AND AccountExch.ExchID = ? AND AccountExch.AccountID = AccountMaster.ID");

	            ps.setString(1, otherAcct);
	            ps.setInt(2, exchID);
	            rs = ps.executeQuery();
	            while (rs.next()) {
	                // A second matching row is an error; accounts are never chosen by row order in
	                // this branch.
	                if (pa.otherAcctID != 0) {
	                    WorkflowException w = new WorkflowException(
	                        "senexXactError",
	                        new Attribute[]{
	                            new Attribute(transactionID),
	                            new Attribute("More than one account matched the exchange account provided")
	                        }
	                    );
	                    is.taskLog().println("More than one account matched the exchange provided");
	                    w.printStackTrace(is.taskLog());
	                    throw w;
	                }
	                pa.otherAcctID = rs.getInt(1);
	                pa.entityID = rs.getInt(2);
	            }
	        }
	        catch (SQLException ex) {
	            WorkflowException w = new WorkflowException(
	                "senexXactError",
	                new Attribute[]{
	                    new Attribute(transactionID),
	                    new Attribute("The exchange account " + otherAcct + " provided could not be found")
	                },
	                ex
	            );
	            is.taskLog().println("The exchange account provied did not match any account");
	            w.printStackTrace(is.taskLog());
	            throw w;
	        }
	        finally {
                try {
                    if (ps != null) ps.close();
                } catch (SQLException ex) {}
	            try {
	                if (rs != null) rs.close();
	            } catch (SQLException ex) {}
                connector.returnConnection(c);
	        }
	    }

	    // Every branch ends here, so an unmatched lookup that left entityID at 0 is rejected
	    // before a PeerAccount is returned.
	    if (pa.entityID == 0) {
	        WorkflowException w = new WorkflowException(
	        "senexXactError",
	        new Attribute[]{
	            new Attribute(transactionID),
	            new Attribute("Exchange account " + otherAcct + " did not match an account in AccountMaster")
	        }
	        );
	        is.taskLog().println("More than one account matched the exchange provided");
	        w.printStackTrace(is.taskLog());
	        throw w;
	    }

	    return pa;
	}
}
