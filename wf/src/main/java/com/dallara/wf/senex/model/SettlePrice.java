/*
 * Plain data holder for one settle price: exchange, timestamp, account, instrument fields and
 * price. It is a separate class from com.senex.tableObj.SettlePrice, which the balance computation
 * queries. JSON encoding writes an empty object whatever the fields hold, and decoding always
 * fails with a JSONException, so none of these values pass through JSON.
 */
package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class SettlePrice implements Serializable, Cloneable, JSONSupport {

	/**
	 * Exchange is kept as a numeric code.
	 */
	private int exchange;
	private Date timestamp;
	private String tradeAcctNum;
	private BigDecimal price;
	private String instrument;
	private String instrumentType;
	private String putCall;
	/**
	 * Contract date and strike are plain fields with no checks, so null values are accepted.
	 */
	private Date contractDate;
	private BigDecimal strike;

	public int getExchange() {
		return exchange;
	}

	public void setExchange(int exchange) {
		this.exchange = exchange;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getTradeAcctNum() {
		return tradeAcctNum;
	}

	public void setTradeAcctNum(String tradeAcctNum) {
		this.tradeAcctNum = tradeAcctNum;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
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

	public String getPutCall() {
		return putCall;
	}

	public void setPutCall(String putCall) {
		this.putCall = putCall;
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

	/**
	 * None of the fields are written; the output is always an empty JSON object.
	 */
	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {

		jb.startObject();
		jb.endObject();
		return jb;
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {

		// Always throws, so a SettlePrice can never be built from JSON.
		throw new JSONException("Decode to EndpointData requires unsupported Attributes");
	}
}
