package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Balance or position line for one instrument. It can be written to JSON, but decoding is not
 * supported.
 */
public class BalanceOrPosition implements JSONSupport
{
    private String      instrument;
    private String      instrumentType;
    private Date        contractDate;
    private String      putCall;
    private BigDecimal  strikePrice;
    private BigDecimal  amount;
    private BigDecimal  available;
    private BigDecimal  settlePrice;
    private BigDecimal  conversionRate;
    private Date        timestamp;
    private int         instrId;

    /**
     * @return the instrId
     */
    public int getInstrId()
    {
        return instrId;
    }

    /**
     * @param instrId the instrId to set
     */
    public void setInstrId(int instrId)
    {
        this.instrId = instrId;
    }


    public Date getTimestamp()
    {
        return timestamp;
    }


    /**
     * Stores the caller's Date reference, so later changes to that Date object show through here.
     */
    public void setTimestamp( Date timestamp )
    {
        this.timestamp = timestamp;
    }

    /**
     * @return the instrument
     */
    public String getInstrument()
    {
        return instrument;
    }

    /**
     * @param instrument the instrument to set
     */
    public void setInstrument(String instrument)
    {
        this.instrument = instrument;
    }


    /**
     * @return the instrumentType
     */
    public String getInstrumentType()
    {
        return instrumentType;
    }

    /**
     * @param instrumentType the instrumentType to set
     */
    public void setInstrumentType(String instrumentType)
    {
        this.instrumentType = instrumentType;
    }


    /**
     * @return the contractDate
     */
    public Date getContractDate()
    {
        return contractDate;
    }

    /**
     * @param contractDate the contractDate to set
     */
    public void setContractDate(Date contractDate)
    {
        // Stores the caller's Date reference as is; no copy is taken.
        this.contractDate = contractDate;
    }


    /**
     * @return the putCall
     */
    public String getPutCall()
    {
        return putCall;
    }

    /**
     * @param putCall the putCall to set
     */
    public void setPutCall(String putCall)
    {
        this.putCall = putCall;
    }


    /**
     * @return the strikePrice
     */
    public BigDecimal getStrikePrice()
    {
        return strikePrice;
    }

    /**
     * @param strikePrice the strikePrice to set
     */
    public void setStrikePrice(BigDecimal strikePrice)
    {
        this.strikePrice = strikePrice;
    }


    /**
     * @return the amount
     */
    public BigDecimal getAmount()
    {
        return amount;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(BigDecimal amount)
    {
        this.amount = amount;
    }

    /**
     * @return the available
     */
    public BigDecimal getAvailable() {
        return available;
    }

    /**
     * @param available the available to set
     */
    public void setAvailable(BigDecimal available) {
        this.available = available;
    }


    /**
     * @return the settlePrice
     */
    public BigDecimal getSettlePrice()
    {
        return settlePrice;
    }

    /**
     * @param settlePrice the settlePrice to set
     */
    public void setSettlePrice(BigDecimal settlePrice)
    {
        this.settlePrice = settlePrice;
    }


    /**
     * @return the conversionRate
     */
    public BigDecimal getConversionRate()
    {
        return conversionRate;
    }

    /**
     * @param conversionRate the conversionRate to set
     */
    public void setConversionRate(BigDecimal conversionRate)
    {
        this.conversionRate = conversionRate;
    }



    /**
     * Writes one JSON object with its keys in the order they are appended. Null fields are passed
     * to the builder as they are.
     */
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException
    {
        jb.startObject();
        jb.append("instrument", instrument);
        jb.append("instrumentType", instrumentType);
        jb.append("contractDate", contractDate);
        jb.append("putCall", putCall);
        jb.append("strikePrice", strikePrice);
        jb.append("settlePrice", settlePrice);
        jb.append("available", available);
        jb.append("amount", amount);
        jb.append("conversionRate", conversionRate);
        jb.append("timestamp", timestamp);
        jb.endObject();

        return jb;
    }

    /**
     * Always throws UnsupportedOperationException, so these objects can be written but never read
     * back through JSONSupport.
     */
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
