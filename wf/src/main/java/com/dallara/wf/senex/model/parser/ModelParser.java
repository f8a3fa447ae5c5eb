/*
 * Turns loosely typed attribute maps (CAnyMap objects whose values are Any) into the model objects
 * Trade, Fees, Transaction, SettlePrice and LedgerEntry. Each parse method reads the fields in a
 * fixed order, checks whether each is present, null or of the right type, and stops at the first
 * problem with a ModelParserException that carries the source map's line. parseTransaction calls
 * parseFees for its own fees and parseTrade for each nested trade, and parseTrade calls parseFees
 * for trade fees. One shared instance comes from instance(), and its list of allowed instrument
 * types is filled in the constructor and only read afterwards. When the generic flag is set,
 * trades, transactions and settle prices must also carry an integer exchange.
 */
package com.dallara.wf.senex.model.parser;

import com.dallara.situate.Any;
import com.dallara.situate.AnyConverter;
import com.dallara.situate.DataConversionException;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.TypeException;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.model.Fee;
import com.dallara.wf.senex.model.Fees;
import com.dallara.wf.senex.model.LedgerEntry;
import com.dallara.wf.senex.model.SettlePrice;
import com.dallara.wf.senex.model.Trade;
import com.dallara.wf.senex.model.Transaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class ModelParser
{
    /**
     * Created on the first call to instance() and returned unchanged on every later call.
     */
    static private ModelParser instance = null;

    /**
     * Allowed instrumentType values for trades and settle prices. contains() matches exactly and
     * is case-sensitive, so "Pair" or "PAIR" is rejected. The list is filled only in the
     * constructor.
     */
    private ArrayList<String> tradeTypes = new ArrayList<String>();

    /**
     * Private, so instance() is the only way to get a parser. It fills the allowed instrument
     * types once.
     */
    private ModelParser()
    {
        tradeTypes.add("pair");
        tradeTypes.add("option");
        tradeTypes.add("future");
        tradeTypes.add("currency");
        tradeTypes.add("complexpair");
    }

    /**
     * Lazily builds the single parser on first use. The check and assignment are not synchronized.
     */
    static public ModelParser instance()
    {
        if(instance == null)
        {
            instance=new ModelParser();
        }

        return instance;
    }

    /**
     * Builds a Trade from one trade map. With generic set, an integer exchange is also required.
     * Fields are read top to bottom and the first failure throws, so the Trade is never returned
     * half-filled. Several checks further down depend on instrumentType and side read earlier, and
     * the sign of quantity is adjusted after side, quantity and fees are all read.
     */
    public Trade parseTrade(CAnyMap tradeLinesObj, boolean generic)
    throws ModelParserException
    {
        // Reused for every attribute lookup. Each block overwrites it before reading it.
        Any anyObj;

        Trade trade=new Trade();

        // When generic is false the exchange attribute is never read, so any exchange value in the
        // map is ignored and the Trade keeps its default.
        if(generic)
        {
            // exchange
            try
            {
                anyObj=tradeLinesObj.getAttribute("exchange");
                if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"exchange is a required field and may not be null");
                }
                // getInt32 throws TypeException for a value that is not a 32-bit integer (a string
                // such as "7", for example), which the catch below reports as "exchange must be a
                // number".
                trade.setExchange(anyObj.getInt32());
            }
            catch(TypeException e)
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"exchange must be a number",e);
            }
        }

        // order ID
        try
        {
            // Required pattern: a Java null, an explicit null and an undefined value are all
            // rejected before getString is tried.
            anyObj=tradeLinesObj.getAttribute("orderId");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"orderID is a required field and may not be null");
            }
            trade.setOrderId(anyObj.getString());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"orderID must be a string",e);
        }

        // instrument type
        try
        {
            anyObj=tradeLinesObj.getAttribute("instrumentType");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"instrumentType is a required field and may not be null");
            }
            trade.setInstrumentType(anyObj.getString());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"instrumentType must be a string",e);
        }

        // Runs before price, quantity, topPrice, bottomQuantity and bottomPrice because all of
        // those branch on instrumentType. An unknown value such as "swap" stops parsing here.
        if(!tradeTypes.contains(trade.getInstrumentType()))
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"Invalid instrumentType "+trade.getInstrumentType());
        }

        // timestamp

        try
        {
            // Timestamp is required. Only DataConversionException is caught, so any failure must
            // come out of AnyConverter.convertToDate.
            anyObj=tradeLinesObj.getAttribute("timestamp");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"timestamp is a required field and may not be null");
            }
            // The field name is passed so the converter can name the field in its own failure.
            Date ts=AnyConverter.convertToDate(anyObj,"timestamp");
            trade.setTimestamp(ts);
        }
        catch(DataConversionException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"timestamp must be a well-formed ISO-8601 date",e);
        }

        // client order ID
        try
        {
            // A Java null or an explicit null is accepted and stored as null. Only a value that is
            // present but undefined is rejected.
            anyObj=tradeLinesObj.getAttribute("clientOrderId");
            if(anyObj!=null && !anyObj.isNull())
            {
                if(anyObj.isUndefined())
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"clientOrderID is a required field but may be null");
                }

                // getString throws TypeException for a non-string value such as a number, which
                // the catch turns into a parse error.
                trade.setClientOrderId(anyObj.getString());
            }
            else
            {
                // clientOrderID may be null
                trade.setClientOrderId(null);
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"orderID must be a string",e);
        }

        // price
        try
        {
            // Same null handling as clientOrderId, except that a null price is only allowed for
            // complexpair trades.
            anyObj=tradeLinesObj.getAttribute("price");
            if(anyObj!=null && !anyObj.isNull())
            {
                if(anyObj.isUndefined())
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"price is a required field but may be null");
                }
                // Parsed from the string form so no binary rounding is introduced. "101.25" gives
                // 101.25 with scale 2, "1e3" gives 1E+3, and "abc" throws NumberFormatException,
                // which the catch reports.
                BigDecimal bd=new BigDecimal(anyObj.getString());
                trade.setPrice(bd);
            }
            else
            {
                // The null is set before the instrument check. When the check throws, this Trade
                // is discarded.
                trade.setPrice(null);
                // Example: instrumentType "complexpair" with price null passes. "pair" with price
                // null throws.
                if(!trade.getInstrumentType().equals("complexpair"))
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"price is a required field that may not be null for this instrument type");
                }
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"price must be a BigDecimal represented as a string",e);
        }

        // side
        try
        {
            // Side is required and may not be null in any form, whatever the message text says.
            anyObj=tradeLinesObj.getAttribute("side");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"side is a required field but may be null");
            }
            trade.setSide(anyObj.getString());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"side must be a string",e);
        }

        // Only the exact lowercase strings pass. "BUY", "b" or "Sell" are rejected here, so later
        // code only ever sees "buy" or "sell".
        if(!trade.getSide().equals("buy") && !trade.getSide().equals("sell"))
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"side must be buy or sell");
        }

        // status
        try
        {
            anyObj=tradeLinesObj.getAttribute("status");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"status is a required field but may be null");
            }
            trade.setStatus(anyObj.getString());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"status must be a string",e);
        }

        // instrument
        try
        {
            anyObj=tradeLinesObj.getAttribute("instrument");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"instrument is a required field and may not be null");
            }
            // Upper-cased before storing. "btc-usd" is stored as "BTC-USD". toUpperCase uses the
            // default locale.
            trade.setInstrument(anyObj.getString().toUpperCase());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"instrument must be a string",e);
        }

        // displayInstrument
        try
        {
            // displayInstrument must be present but may be an explicit null: a Java null or
            // undefined throws, while an isNull value stores null.
            anyObj=tradeLinesObj.getAttribute("displayInstrument");
            if(anyObj==null || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"displayInstrument is a required field and may be null");
            }
            if(anyObj.isNull())
            {
                trade.setDisplayInstrument(null);
            }
            else
            {
                trade.setDisplayInstrument(anyObj.getString());
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"displayInstrument must be a string",e);
        }

        // quantity
        try
        {
            // Same handling as price: null is allowed only for complexpair, and the stored value
            // may be negated further down for sells.
            anyObj=tradeLinesObj.getAttribute("quantity");
            if(anyObj!=null && !anyObj.isNull())
            {
                if(anyObj.isUndefined())
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"price is a required field but may be null");
                }
                // Example: "2.5" becomes 2.5. A sell later turns it into -2.5.
                BigDecimal bd=new BigDecimal(anyObj.getString());
                trade.setQuantity(bd);
            }
            else
            {
                trade.setQuantity(null);
                if(!trade.getInstrumentType().equals("complexpair"))
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"price is a required field that may not be null for this instrument type");
                }
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"quantity must be a BigDecimal represented as a string",e);
        }

        // topPrice
        try
        {
            // topPrice is optional. A missing, null or undefined value leaves it unset. A real
            // value is allowed only when instrumentType is exactly "pair".
            anyObj=tradeLinesObj.getAttribute("topPrice");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                if(!trade.getInstrumentType().equals("pair"))
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"topPrice is only valid when instrumentType is pair");
                }

                BigDecimal bd=new BigDecimal(anyObj.getString());
                trade.setTopPrice(bd);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"topPrice must be a BigDecimal represented as a string",e);
        }

        // bottomQuantity
        try
        {
            anyObj=tradeLinesObj.getAttribute("bottomQuantity");
            // The literal string "null" is treated the same as a missing value. getString is
            // called inside the condition, so a non-string value such as a number throws
            // TypeException here and is reported as a BigDecimal error.
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined() && !anyObj.getString().equals("null"))
            {
                // Reached only with a real value, so a non-pair trade may still send "null" or
                // omit the field.
                if(!trade.getInstrumentType().equals("pair"))
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"bottomQuantity is only valid when instrumentType is pair");
                }

                BigDecimal bd=new BigDecimal(anyObj.getString());
                trade.setBottomQuantity(bd);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"bottomQuantity must be a BigDecimal represented as a string",e);
        }

        // bottomPrice
        try
        {
            anyObj=tradeLinesObj.getAttribute("bottomPrice");
            // Same handling as bottomQuantity, including treating the string "null" as absent.
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined() && !anyObj.getString().equals("null"))
            {
                if(!trade.getInstrumentType().equals("pair"))
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"bottomPrice is only valid when instrumentType is pair");
                }

                BigDecimal bd=new BigDecimal(anyObj.getString());
                trade.setBottomPrice(bd);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"bottomPrice must be a BigDecimal represented as a string",e);
        }

        // putCall
        try
        {
            // putCall must be present but may be an explicit null, in which case null is stored.
            anyObj=tradeLinesObj.getAttribute("putCall");
            if(anyObj==null || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"putCall is a required field and may be null");
            }
            if(anyObj.isNull())
            {
                trade.setPutCall(null);
            }
            else
            {
                trade.setPutCall(anyObj.getString());
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"putCall must be a string",e);
        }

        // contractDate
        try
        {
            // Must be present. An explicit null is accepted and stores null, and any other value
            // must convert to a date.
            anyObj=tradeLinesObj.getAttribute("contractDate");
            if(anyObj==null || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"contractDate is a required field but it may not be null");
            }
            if(anyObj.isNull())
            {
                trade.setContractDate(null);
            }
            else
            {
                Date contractDate=AnyConverter.convertToDate(anyObj,"contractDate");
                trade.setContractDate(contractDate);
            }
        }
        catch(DataConversionException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"contractDate must be a well-formed ISO-8601 date",e);
        }

        // strike
        try
        {
            // Must be present. An explicit null stores null, and otherwise the string must parse
            // as a BigDecimal.
            anyObj=tradeLinesObj.getAttribute("strike");
            if(anyObj==null || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"strike is a required field that may be null");
            }
            if(anyObj.isNull())
            {
                trade.setStrike(null);
            }
            else
            {
                BigDecimal strike=new BigDecimal(anyObj.getString());
                trade.setStrike(strike);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"strike must be a BigDecimal represented as a string",e);
        }

        // fees
        Fees fees=null;
        try
        {
            anyObj=tradeLinesObj.getAttribute("fees");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                // getMap throws TypeException for a non-object value, reported as "fees must be a
                // JSON object". Errors inside a fee entry come from parseFees with its own
                // message.
                fees=parseFees((CAnyMap)anyObj.getMap());
            }
            // Always called, so a trade without fees has fees explicitly set to null.
            trade.setFees(fees);
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"fees must be a JSON object",e);
        }

        // Sells are kept with a negative quantity.
        String side=trade.getSide();
        // The side check above leaves only "buy" or "sell" at this point, so buy is true for "buy"
        // and false for "sell".
        boolean buy=side.equals("B") || side.equals("b") || side.equals("buy");

        // Only a positive quantity is negated. Sell with "2.5" becomes -2.5, sell with "-2.5"
        // stays -2.5, and sell with 0 or a null complexpair quantity is left as it is. This also
        // means the step can run twice without flipping the sign back.
        if(!buy &&
           trade.getQuantity()!=null &&
           trade.getQuantity().compareTo(DataModel.zero)>0)
        {
            // DataModel.negativeOne is used instead of negate(). Multiplying keeps the scale of
            // the input, so "2.50" becomes -2.50.
            trade.setQuantity(trade.getQuantity().multiply(DataModel.negativeOne));
        }

        // ticket
        try
        {
            // Optional. A missing, null or undefined ticket leaves the field unset rather than
            // setting null.
            anyObj=tradeLinesObj.getAttribute("ticket");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                trade.setTicket(anyObj.getString());
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"ticket must be a string",e);
        }

        // comment
        try
        {
            // Optional free text with the same absent handling as ticket.
            anyObj=tradeLinesObj.getAttribute("comment");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                trade.setComment(anyObj.getString());
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"comment must be a string",e);
        }

        return trade;
    }

    /**
     * Each attribute name in the map is a fee name, and its value must be an object holding fee
     * and asset. Example: {"trading":{"fee":"0.5","asset":"usd"}} yields one Fee ("trading", 0.5,
     * "USD"). An empty map returns an empty, non-null Fees. Entries are added in the order
     * getAttributeNames returns them, and every error reports the line of this outer map, not of
     * the entry.
     */
    public Fees parseFees(CAnyMap map)
    throws ModelParserException
    {
        Any anyObj;

        Fees fees=new Fees();
        String[] attrNames=map.getAttributeNames();
        // The first bad entry throws, so no partial Fees is returned.
        for(String feeName : attrNames)
        {
            try
            {
                anyObj=map.getAttribute(feeName);
                if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
                {
                    throw new ModelParserException(map.getLine(),"Sub-object of fees is missing or undefined");
                }

                // A non-object entry makes getMap throw TypeException, which falls through to the
                // outer catch and is reported as "Object expected in fees" without the cause
                // attached.
                CAnyMap oneFeeMap=(CAnyMap)anyObj.getMap();

                BigDecimal feeAmt;

                // fee
                try
                {
                    // fee is required. Its string form must parse as a BigDecimal, for example
                    // "0.25".
                    anyObj=oneFeeMap.getAttribute("fee");
                    if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
                    {
                        throw new ModelParserException(map.getLine(),"fee missing from fee object");
                    }

                    // The inner catch handles NumberFormatException and TypeException from this
                    // amount only, so they get the more specific message, not the outer one.
                    feeAmt=new BigDecimal(anyObj.getString());
                }
                catch(NumberFormatException | TypeException e)
                {
                    throw new ModelParserException(map.getLine(),"fee attribute must be a BigDecimal represented as a string",e);
                }

                // assetID
                String assetID;
                try
                {
                    // asset is required and upper-cased, the same way trade instruments are.
                    anyObj=oneFeeMap.getAttribute("asset");
                    if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
                    {
                        throw new ModelParserException(map.getLine(),"asset missing from fee object");
                    }
                    assetID=anyObj.getString().toUpperCase();
                }
                catch(TypeException e)
                {
                    throw new ModelParserException(map.getLine(),"asset must be a string",e);
                }

                // Built only after both fee and asset have been read successfully.
                Fee feeObj=new Fee(feeName,feeAmt,assetID);
                fees.add(feeObj);
            }
            catch(TypeException e)
            {
                throw new ModelParserException(map.getLine(),"Object expected in fees");
            }
        }

        return fees;
    }

    /**
     * Builds a Transaction from one map. A new import id is always generated. type is required and
     * controls whether direction and tradeAcctNum are required. Most other fields are optional.
     * Nested trades are parsed with the same generic flag, so any failure in a trade aborts the
     * whole transaction. time is the only required field besides type (and exchange when generic).
     */
    public Transaction parseTransaction(CAnyMap transactionLinesObj, boolean generic)
    throws ModelParserException
    {
        Any anyObj;

        // exchange is handled below the same way as in parseTrade: required only when generic is
        // set.
        Transaction transaction=new Transaction();

        if(generic)
        {
            // exchange
            try
            {
                anyObj=transactionLinesObj.getAttribute("exchange");
                if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
                {
                    throw new ModelParserException(transactionLinesObj.getLine(),"exchange is a required field and may not be null");
                }
                transaction.setExchange(anyObj.getInt32());
            }
            catch(TypeException e)
            {
                throw new ModelParserException(transactionLinesObj.getLine(),"exchange must be a number",e);
            }
        }

        // import transaction ID
        try
        {
            // The id read here is only an input to the generated import id and is overwritten a
            // few lines below.
            anyObj=transactionLinesObj.getAttribute("id");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                transaction.setId(anyObj.getString());
            }
            else
            {
                transaction.setId(null);
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"id must be a string",e);
        }

        // generate the internal import ID
        SituateFactory factory=SituateFactory.getInstance();
        String newID=factory.makeMiniGUID();
        String importID=transaction.getId();
        // With a generated id G: no id or an empty id gives "imx-G", and id "42" gives "imx-G-42".
        // The imx- prefix is added in both cases.
        if(importID==null || importID.isEmpty())
        {
            importID=newID;
        }
        else
        {
            importID=newID+"-"+importID;
        }
        importID="imx-"+importID;
        transaction.setId(importID);

        // transaction type
        try
        {
            // Read before direction and tradeAcctNum, which call getType().equals. Because this
            // field is required, those calls always have a non-null type.
            anyObj=transactionLinesObj.getAttribute("type");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(transactionLinesObj.getLine(),"type is a required field and may not be null");
            }
            transaction.setType(anyObj.getString());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"type must be a string",e);
        }

        // transaction ID; type 3 is a 32-bit integer, type 4 a 64-bit integer
        try
        {
            // The id is stored as text whatever form it arrives in. An integer 17 becomes "17" and
            // a string stays as it is. Absent values leave it unset.
            anyObj=transactionLinesObj.getAttribute("transactionId");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                if(anyObj.getType()==3)
                {
                    transaction.setTransactionId(""+anyObj.getInt32());
                }
                else if(anyObj.getType()==4)
                {
                    // getInt64 keeps values outside the 32-bit range, for example 5000000000
                    // becomes "5000000000".
                    transaction.setTransactionId(""+anyObj.getInt64());
                }
                else
                {
                    // Any other type goes through getString, so a boolean or object value raises
                    // TypeException and is reported as "must be a string".
                    transaction.setTransactionId(anyObj.getString());
                }
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"transactionId must be a string",e);
        }

        // address
        try
        {
            // Optional. A present but empty string is stored as null, while a missing value leaves
            // the field untouched.
            anyObj=transactionLinesObj.getAttribute("address");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                String address=anyObj.getString();
                if(address.isEmpty())
                {
                    address=null;
                }
                transaction.setAddress(address);
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"address must be a string",e);
        }

        // direction, only processed for transfers
        try
        {
            // The attribute is looked up for every type but only used for "transfer", which
            // requires it. For other types any direction value is ignored.
            anyObj=transactionLinesObj.getAttribute("direction");
            if(transaction.getType().equals("transfer"))
            {
                if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
                {
                    throw new ModelParserException(transactionLinesObj.getLine(),"direction is a required field when type is 'transfer'");
                }
                transaction.setDirection(anyObj.getString());
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"direction must be a string",e);
        }

        // tradeAcctNum, required for transfers, optional otherwise
        try
        {
            // For "transfer" the value is required. For any other type it is optional and simply
            // stored when present. The match is exact, so "Transfer" takes the optional path.
            if(transaction.getType().equals("transfer"))
            {
                anyObj=transactionLinesObj.getAttribute("tradeAcctNum");
                if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
                {
                    throw new ModelParserException(transactionLinesObj.getLine(),"tradeAcctNum is a required field and may not be null when type is 'transfer'");
                }
                transaction.setTradeAcctNum(anyObj.getString());
            }
            else
            {
                anyObj=transactionLinesObj.getAttribute("tradeAcctNum");
                if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
                {
                    transaction.setTradeAcctNum(anyObj.getString());
                }
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"tradeAcctNum must be a string",e);
        }

        // asset
        try
        {
            // Optional, upper-cased like trade instruments: "eth" is stored as "ETH".
            anyObj=transactionLinesObj.getAttribute("asset");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                transaction.setAsset(anyObj.getString().toUpperCase());
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"asset must be a string",e);
        }

        // amount
        try
        {
            // Optional. Unlike trade quantity, no sign change is made here, so the amount is
            // stored as given.
            anyObj=transactionLinesObj.getAttribute("amount");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                BigDecimal bd=new BigDecimal(anyObj.getString());
                transaction.setAmount(bd);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"amount must be a BigDecimal represented as a string",e);
        }

        // time
        try
        {
            // The only date this method requires. A missing or unconvertible value stops parsing.
            anyObj=transactionLinesObj.getAttribute("time");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(transactionLinesObj.getLine(),"time is a required field and may not be null");
            }
            Date ts=AnyConverter.convertToDate(anyObj,"time");
            transaction.setTime(ts);
        }
        catch(DataConversionException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"time must be a well-formed ISO-8601 date",e);
        }

        // tradeDate Not required
        try
        {
            // Optional. Only a present value is converted, and a failed conversion still throws.
            anyObj=transactionLinesObj.getAttribute("tradeDate");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                Date ts=AnyConverter.convertToDate(anyObj,"tradeDate");
                transaction.setTradeDate(ts);
            }
        }
        catch(DataConversionException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"tradeDate must be a well-formed ISO-8601 date",e);
        }

        // basisPrice
        try
        {
            anyObj=transactionLinesObj.getAttribute("basisPrice");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                BigDecimal bd=new BigDecimal(anyObj.getString());
                transaction.setBasisPrice(bd);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"basisPrice must be a string convertable to a BigDecimal",e);
        }

        // createPeerTransfer
        try
        {
            // getBoolean raises TypeException for a non-boolean such as the string "true", which
            // is reported as needing a boolean.
            anyObj=transactionLinesObj.getAttribute("createPeerTransfer");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                boolean b=anyObj.getBoolean();
                transaction.setCreatePeerTransfer(b);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"createPeerTransfer must be a boolean value",e);
        }

        // ticket
        try
        {
            anyObj=transactionLinesObj.getAttribute("ticket");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                transaction.setTicket(anyObj.getString());
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"ticket must be a string",e);
        }

        // comment
        try
        {
            anyObj=transactionLinesObj.getAttribute("comment");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                transaction.setComment(anyObj.getString());
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"comment must be a string",e);
        }

        // fees
        Fees fees=null;
        // Same handling as trade fees: null when absent, otherwise delegated to parseFees.
        try
        {
            anyObj=transactionLinesObj.getAttribute("fees");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                fees=parseFees((CAnyMap)anyObj.getMap());
            }
            transaction.setFees(fees);
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"fees must be a JSON object",e);
        }

        // trades
        ArrayList<Trade> trades=null;
        try
        {
            anyObj=transactionLinesObj.getAttribute("trades");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                // getArray raises TypeException for a non-array value, which the catch below
                // reports as an incorrectly presented trades sub-object.
                CAnyArray arrayObj=(CAnyArray)anyObj.getArray();
                Trade trade;
                if(arrayObj!=null)
                {
                    for(int i=0;i<arrayObj.size();i++)
                    {
                        // Created lazily on the first element. This is what makes an empty array
                        // give null, not an empty list.
                        if(trades==null)
                        {
                            trades=new ArrayList<Trade>();
                        }

                        anyObj=arrayObj.get(i);
                        // Each element must be an object. A failed trade throws its own
                        // ModelParserException carrying the trade's line, which passes through
                        // this catch unchanged because only TypeException is caught here.
                        trade=parseTrade((CAnyMap)anyObj.getMap(),generic);
                        trades.add(trade);
                    }
                }
            }
            // Always called, so trades is explicitly null when nothing was parsed.
            transaction.setTrades(trades);
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"trades sub-object incorrectly presented",e);
        }

        // instrument type
        try
        {
            // Optional and stored as given. The allowed-types check used for trades and settle
            // prices is not applied here.
            anyObj=transactionLinesObj.getAttribute("instrumentType");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                transaction.setInstrumentType(anyObj.getString());
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"instrumentType must be a string",e);
        }

        // putCall
        try
        {
            // This and the following optional fields explicitly store null when absent, unlike
            // ticket or amount, which are left untouched.
            anyObj=transactionLinesObj.getAttribute("putCall");
            if(anyObj!=null && !anyObj.isUndefined() && !anyObj.isNull())
            {
                transaction.setPutCall(anyObj.getString());
            }
            else
            {
                transaction.setPutCall(null);
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"putCall must be a string",e);
        }

        // contractDate
        try
        {
            anyObj=transactionLinesObj.getAttribute("contractDate");
            if(anyObj!=null && !anyObj.isUndefined() && !anyObj.isNull())
            {
                Date contractDate=AnyConverter.convertToDate(anyObj,"contractDate");
                transaction.setContractDate(contractDate);
            }
            else
            {
                transaction.setContractDate(null);
            }
        }
        catch(DataConversionException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"contractDate must be a well-formed ISO-8601 date",e);
        }

        // strike
        try
        {
            anyObj=transactionLinesObj.getAttribute("strike");
            if(anyObj!=null && !anyObj.isUndefined() && !anyObj.isNull())
            {
                BigDecimal strike=new BigDecimal(anyObj.getString());
                transaction.setStrike(strike);
            }
            else
            {
                transaction.setStrike(null);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"strike must be a BigDecimal represented as a string",e);
        }

        // settle price
        try
        {
            anyObj=transactionLinesObj.getAttribute("settlePrice");
            if(anyObj!=null && !anyObj.isUndefined() && !anyObj.isNull())
            {
                // Parsed the same way as strike, from a string into a BigDecimal.
                BigDecimal strike=new BigDecimal(anyObj.getString());
                transaction.setSettlePrice(strike);
            }
            else
            {
                transaction.setSettlePrice(null);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"settlePrice must be a BigDecimal represented as a string",e);
        }

        // changeInPNL
        try
        {
            // Optional, signed as given. "-12.5" is stored as -12.5.
            anyObj=transactionLinesObj.getAttribute("changeInPNL");
            if(anyObj!=null && !anyObj.isUndefined() && !anyObj.isNull())
            {
                BigDecimal bd=new BigDecimal(anyObj.getString());
                transaction.setChangeInPNL(bd);
            }
            else
            {
                transaction.setChangeInPNL(null);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"changeInPNL must be a BigDecimal represented as a string",e);
        }

        // assetTo
        try
        {
            // Upper-cased like asset. "usd" is stored as "USD".
            anyObj=transactionLinesObj.getAttribute("assetTo");
            if(anyObj!=null && !anyObj.isUndefined() && !anyObj.isNull())
            {
                transaction.setAssetTo(anyObj.getString().toUpperCase());
            }
            else
            {
                transaction.setAssetTo(null);
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"assetTo must be a string",e);
        }

        // ledgerAccount; type 3 is a 32-bit integer
        try
        {
            anyObj=transactionLinesObj.getAttribute("ledgerAccount");
            if(anyObj!=null && !anyObj.isUndefined() && !anyObj.isNull())
            {
                // A 32-bit value is read directly. Any other type is read as 64 bits and narrowed
                // with an int cast, which keeps the low 32 bits.
                if(anyObj.getType()==3)
                {
                    transaction.setLedgerAccount(anyObj.getInt32());
                }
                else
                {
                    transaction.setLedgerAccount((int)anyObj.getInt64());
                }
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(transactionLinesObj.getLine(),"ledgerAccount must be an integer",e);
        }

        return transaction;
    }

    /**
     * Builds a SettlePrice using the same rules parseTrade applies to the matching fields:
     * exchange when generic, instrumentType checked against the allowed list, required timestamp
     * and instrument, price nullable only for complexpair, and putCall, contractDate and strike
     * that must be present but may be null. There is no side, quantity, fees or sign handling.
     */
    public SettlePrice parseSettlePrice(CAnyMap tradeLinesObj, boolean generic)
    throws ModelParserException
    {
        Any anyObj;

        SettlePrice settlePrice=new SettlePrice();

        if(generic)
        {
            // exchange
            try
            {
                anyObj=tradeLinesObj.getAttribute("exchange");
                if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"exchange is a required field and may not be null");
                }
                settlePrice.setExchange(anyObj.getInt32());
            }
            catch(TypeException e)
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"exchange must be a number",e);
            }
        }

        // instrument type
        try
        {
            anyObj=tradeLinesObj.getAttribute("instrumentType");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"instrumentType is a required field and may not be null");
            }
            settlePrice.setInstrumentType(anyObj.getString());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"instrumentType must be a string",e);
        }

        // Must come before price, whose null check depends on instrumentType.
        if(!tradeTypes.contains(settlePrice.getInstrumentType()))
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"Invalid instrumentType "+settlePrice.getInstrumentType());
        }

        // timestamp

        try
        {
            anyObj=tradeLinesObj.getAttribute("timestamp");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"timestamp is a required field and may not be null");
            }
            Date ts=AnyConverter.convertToDate(anyObj,"timestamp");
            settlePrice.setTimestamp(ts);
        }
        catch(DataConversionException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"timestamp must be a well-formed ISO-8601 date",e);
        }

        // price
        try
        {
            anyObj=tradeLinesObj.getAttribute("price");
            // Example: instrumentType "complexpair" with price null stores null, while "future"
            // with price null throws.
            if(anyObj!=null && !anyObj.isNull())
            {
                if(anyObj.isUndefined())
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"price is a required field but may be null");
                }
                BigDecimal bd=new BigDecimal(anyObj.getString());
                settlePrice.setPrice(bd);
            }
            else
            {
                settlePrice.setPrice(null);
                if(!settlePrice.getInstrumentType().equals("complexpair"))
                {
                    throw new ModelParserException(tradeLinesObj.getLine(),"price is a required field that may not be null for this instrument type");
                }
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"price must be a BigDecimal represented as a string",e);
        }

        // instrument
        try
        {
            anyObj=tradeLinesObj.getAttribute("instrument");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"instrument is a required field and may not be null");
            }
            // Upper-cased so settle prices use the same instrument form as parsed trades.
            settlePrice.setInstrument(anyObj.getString().toUpperCase());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"instrument must be a string",e);
        }

        // putCall
        try
        {
            anyObj=tradeLinesObj.getAttribute("putCall");
            // Must be present. An explicit null stores null.
            if(anyObj==null || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"putCall is a required field and may be null");
            }
            if(anyObj.isNull())
            {
                settlePrice.setPutCall(null);
            }
            else
            {
                settlePrice.setPutCall(anyObj.getString());
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"putCall must be a string",e);
        }

        // contractDate
        try
        {
            anyObj=tradeLinesObj.getAttribute("contractDate");
            if(anyObj==null || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"contractDate is a required field but it may not be null");
            }
            if(anyObj.isNull())
            {
                settlePrice.setContractDate(null);
            }
            else
            {
                Date contractDate=AnyConverter.convertToDate(anyObj,"contractDate");
                settlePrice.setContractDate(contractDate);
            }
        }
        catch(DataConversionException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"contractDate must be a well-formed ISO-8601 date",e);
        }

        // strike
        try
        {
            anyObj=tradeLinesObj.getAttribute("strike");
            // Must be present. An explicit null stores null, and otherwise the value must parse as
            // a BigDecimal.
            if(anyObj==null || anyObj.isUndefined())
            {
                throw new ModelParserException(tradeLinesObj.getLine(),"strike is a required field that may be null");
            }
            if(anyObj.isNull())
            {
                settlePrice.setStrike(null);
            }
            else
            {
                BigDecimal strike=new BigDecimal(anyObj.getString());
                settlePrice.setStrike(strike);
            }
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(tradeLinesObj.getLine(),"strike must be a BigDecimal represented as a string",e);
        }

        return settlePrice;
    }

    /**
     * Builds a LedgerEntry from one map. It takes no generic flag and reads no exchange.
     * nativeAmount, baseAmount, currency, locked and effectDate are required, while glAcctNumID,
     * ticket and memo are optional.
     */
    public LedgerEntry parseLedgerEntry(CAnyMap ledgerEntryObj)
    throws ModelParserException
    {
        Any anyObj;

        LedgerEntry ledger=new LedgerEntry();

        // glAcctNumID (GL account number)
        try
        {
            anyObj=ledgerEntryObj.getAttribute("glAcctNumID");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                // Optional. Only a present value is read, and it must be a 32-bit integer.
                ledger.setgLAcctNumID(anyObj.getInt32());
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(ledgerEntryObj.getLine(),"glAccount must be a number",e);
        }

        // native
        try
        {
            anyObj=ledgerEntryObj.getAttribute("nativeAmount");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(ledgerEntryObj.getLine(),"nativeAmount is required");
            }
            // The amount must be a numeric string. "100.00" keeps scale 2, and a JSON number fails
            // getString with TypeException.
            ledger.setNativeAmount(new BigDecimal(anyObj.getString()));
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(ledgerEntryObj.getLine(),"native must be a number",e);
        }

        // base
        try
        {
            anyObj=ledgerEntryObj.getAttribute("baseAmount");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(ledgerEntryObj.getLine(),"baseAmount is required");
            }
            // Parsed the same way as nativeAmount. The two amounts are not compared with each
            // other.
            ledger.setBaseAmount(new BigDecimal(anyObj.getString()));
        }
        catch(NumberFormatException | TypeException e)
        {
            throw new ModelParserException(ledgerEntryObj.getLine(),"base must be a number",e);
        }

        // currCodeID (currency code ID)
        try
        {
            // The currency attribute holds an integer code id, not a currency string. "USD" fails
            // getInt32 and is reported as currCodeID.
            anyObj=ledgerEntryObj.getAttribute("currency");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(ledgerEntryObj.getLine(),"currency is required");
            }
            ledger.setCurrCodeID(anyObj.getInt32());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(ledgerEntryObj.getLine(),"currCodeID must be a number",e);
        }

        // ticket
        try
        {
            anyObj=ledgerEntryObj.getAttribute("ticket");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                ledger.setTicket(anyObj.getString());
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(ledgerEntryObj.getLine(),"Ticket must be a string",e);
        }

        // memo
        try
        {
            anyObj=ledgerEntryObj.getAttribute("memo");
            if(anyObj!=null && !anyObj.isNull() && !anyObj.isUndefined())
            {
                ledger.setMemo(anyObj.getString());
            }
        }
        catch(TypeException e)
        {
            throw new ModelParserException(ledgerEntryObj.getLine(),"Memo must be a string",e);
        }

        // locked
        try
        {
            anyObj=ledgerEntryObj.getAttribute("locked");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(ledgerEntryObj.getLine(),"locked is a required filed");
            }
            // A required boolean. A string "false" fails with TypeException.
            ledger.setLocked(anyObj.getBoolean());
        }
        catch(TypeException e)
        {
            throw new ModelParserException(ledgerEntryObj.getLine(),"locked must be a boolean value",e);
        }

        // effectDate
        try
        {
            anyObj=ledgerEntryObj.getAttribute("effectDate");
            if(anyObj==null || anyObj.isNull() || anyObj.isUndefined())
            {
                throw new ModelParserException(ledgerEntryObj.getLine(),"entryDate is a required field and may not be null");
            }
            // Converted like other dates. Any conversion failure is reported as an effectDate
            // error by the catch below.
            Date ts=AnyConverter.convertToDate(anyObj,"timestamp");
            ledger.setEffectDate(ts);
        }
        catch(DataConversionException e)
        {
            throw new ModelParserException(ledgerEntryObj.getLine(),"effectDate must be a well-formed ISO-8601 date",e);
        }

        // Returned only after every required field has passed.
        return ledger;
    }
}
