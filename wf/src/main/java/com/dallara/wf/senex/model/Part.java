/*
 * Holds one amount of an asset, with its instrument type and a conversion rate that can be set
 * later, as a mutable value that can be written out as a JSON object through a JBuilder.
 */
package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.math.BigDecimal;

public class Part implements Serializable,Cloneable,JSONSupport
{
	private BigDecimal amount;
	private String asset;
	private String instrumentType;
	private BigDecimal conversionRate;
	
	/**
	 * conversionRate is not set here and stays null until setConversionRate is called.
	 */
	public Part(BigDecimal amount, String asset, String instrumentType) {
		super();
		this.amount = amount;
		this.asset = asset;
		this.instrumentType = instrumentType;
	}
	
	public String getInstrumentType() {
		return instrumentType;
	}
	public void setInstrumentType(String instrumentType) {
		this.instrumentType = instrumentType;
	}
	public BigDecimal getAmount() {
		return amount;
	}
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
	public String getAsset() {
		return asset;
	}
	public void setAsset(String asset) {
		this.asset = asset;
	}	

	public BigDecimal getConversionRate() {
		return conversionRate;
	}

	public void setConversionRate(BigDecimal conversionRate) {
		this.conversionRate = conversionRate;
	}
	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
		// Writes one object with amount, asset and conversionRate in that order; instrumentType is
		// not part of the output.
		jb.startObject();
		jb.append("amount",amount);
		jb.append("asset",asset);
		jb.append("conversionRate",conversionRate);
		jb.endObject();		
		// Returns the same builder that was passed in, so calls can be chained.
		return jb;
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
