/*
 * Holds an instrument's description, trade details and purchase pricing as mutable bean
 * properties, and serializes them into one JSON object through the JSONSupport builder. Callers
 * fill the object with the setters, then pass a JBuilder to encodeJSON, which writes the keys and
 * returns that same builder so further output can follow.
 */
package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.math.BigDecimal;
import java.util.Date;

public class Position implements JSONSupport {
	private String instrument;

	private String instrumentType;

	private Date contractDate;

	/**
	 * Kept as BigDecimal, like quantity, purchase price and conversion rate, so decimal amounts
	 * are held exactly rather than as binary floating point.
	 */
	private BigDecimal strike;

	private String putCall;

	private Date tradeDate;

	private BigDecimal quantity;

	private BigDecimal purchasePrice;

	private BigDecimal conversionRate;

	private String purchasePriceCurrency;

	private Date effectDate;

	public Date getEffectDate() {
		return effectDate;
	}

	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
	}

	public String getPurchasePriceCurrency() {
		return purchasePriceCurrency;
	}

	public void setPurchasePriceCurrency(String purchasePriceCurrency) {
		this.purchasePriceCurrency = purchasePriceCurrency;
	}

	public BigDecimal getConversionRate() {
		return conversionRate;
	}

	public void setConversionRate(BigDecimal conversionRate) {
		this.conversionRate = conversionRate;
	}

	public String getInstrument() {
		return instrument;
	}

	public void setInstrument(String instrument) {
		this.instrument = instrument;
	}

	public String getInstrumentType() {
		return instrumentType;
	}

	public void setInstrumentType(String instrumentType) {
		this.instrumentType = instrumentType;
	}

	public Date getContractDate() {
		return contractDate;
	}

	public void setContractDate(Date contractDate) {
		this.contractDate = contractDate;
	}

	public BigDecimal getStrike() {
		return strike;
	}

	public void setStrike(BigDecimal strike) {
		this.strike = strike;
	}

	public String getPutCall() {
		return putCall;
	}

	public void setPutCall(String putCall) {
		this.putCall = putCall;
	}

	public Date getTradeDate() {
		return tradeDate;
	}

	public void setTradeDate(Date tradeDate) {
		this.tradeDate = tradeDate;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public BigDecimal getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(BigDecimal purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
		// Opens the object before any key is appended and closes it after the last, so the nine
		// keys land inside one JSON object; purchasePriceCurrency and effectDate are held on the
		// object but are not written here.
		jb.startObject();

		jb.append("instrument", instrument);
		jb.append("instrumentType", instrumentType);
		jb.append("contractDate", contractDate);
		jb.append("strike", strike);
		jb.append("putCall", putCall);
		jb.append("tradeDate", tradeDate);
		jb.append("quantity", quantity);
		jb.append("purchasePrice", purchasePrice);
		jb.append("conversionRate", conversionRate);

		jb.endObject();

		// Returns the builder it was given rather than a new one, so the caller keeps writing to
		// the same output.
		return jb;
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
