/*
 * Holds one fee amount with its fee name and asset. Fees uses it as the unit it merges, and
 * encoding writes only the amount and the asset.
 */
package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.math.BigDecimal;

public class Fee implements Serializable, Cloneable, JSONSupport {

	private String fee;
	private BigDecimal amount;
	private String asset;

	public Fee(String fee, BigDecimal amount, String asset) {
		this.fee = fee;
		this.amount = amount;
		this.asset = asset;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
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

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {

		// The fee name is not written here; Fees.encodeJSON uses it as the key that wraps this
		// object, so the amount appears under "fee".
		jb.startObject();
		jb.append("fee", amount);
		jb.append("asset", asset);
		jb.endObject();
		return jb;
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {
		// Decoding throws an unchecked UnsupportedOperationException, not the declared
		// JSONException.
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
