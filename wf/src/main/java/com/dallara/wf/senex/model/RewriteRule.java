/*
 * Describes a rule for a wallet and transaction id that pairs a from action with a to action, held
 * as four string properties set one by one and written out as a flat JSON object.
 */
package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;

public class RewriteRule implements Serializable, Cloneable, JSONSupport {

	private String wallet;

	private String transactionId;

	private String fromAction;
	
	private String toAction;
	
	public String getWallet() {
		return wallet;
	}

	public void setWallet(String wallet) {
		this.wallet = wallet;
	}

	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * The value is stored in transactionId, and that is also the key encodeJSON writes.
	 */
	public void setTransactionId(String transactionID) {
		this.transactionId = transactionID;
	}

	public String getFromAction() {
		return fromAction;
	}

	public void setFromAction(String fromAction) {
		this.fromAction = fromAction;
	}

	public String getToAction() {
		return toAction;
	}

	public void setToAction(String toAction) {
		this.toAction = toAction;
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
		// Writes the four keys in declaration order inside one object and returns the same
		// builder, the same pattern Position uses.
		jb.startObject();
			jb.append("wallet", wallet);
			jb.append("transactionId", transactionId);
			jb.append("fromAction", fromAction);
			jb.append("toAction", toAction);
		jb.endObject();
		return jb;
	}
}
