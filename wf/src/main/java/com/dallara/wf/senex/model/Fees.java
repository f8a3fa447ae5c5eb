/*
 * Accumulates Fee entries into a positive and a negative list, merging entries with the same fee
 * name and asset so each list holds one running total per pair. Encoding writes one JSON object
 * whose keys are fee names, with positives written first.
 */
package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Multiple fees
 *
 */
public class Fees implements Serializable, Cloneable, JSONSupport {

	ArrayList<Fee> positiveFees = new ArrayList<>();
	ArrayList<Fee> negativeFees = new ArrayList<>();

	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {

		// A fee with both positive and negative totals appears under the same key twice, once from
		// each list.
		jb.startObject();
		for (Fee f : positiveFees) {
			jb.append(f.getFee(), f);
		}
		for (Fee f : negativeFees) {
			jb.append(f.getFee(), f);
		}
		jb.endObject();

		return jb;
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {

		// Returns the reader without reading anything, so the lists stay as they were.
		return reader;
	}

	/**
	 * Combine into totals with one entry per fee and asset, kept apart by sign
	 *
	 * @param fee
	 */
	public void add(Fee fee) {

		// Zero amounts are dropped, so neither list ever holds a zero entry added here.
		if (fee.getAmount().compareTo(BigDecimal.ZERO) == 0) {
			return;
		}

		ArrayList<Fee> l;
		if (fee.getAmount().compareTo(BigDecimal.ZERO) < 0) {
			l = negativeFees;
		} else {
			l = positiveFees;
		}

		boolean found = false;
		for (Fee f : l) {
			if (f.getAsset().equals(fee.getAsset()) && f.getFee().equals(fee.getFee())) {
				found = true;
				// The first Fee stored for a name and asset is changed in place: adding (x, 5, A)
				// then (x, 3, A) leaves the caller's first object holding 8. Both amounts share a
				// sign, so the total stays in the right list.
				f.setAmount(f.getAmount().add(fee.getAmount()));
			}
		}

		if (!found) {
			l.add(fee);
		}
	}

	/**
	 * Each of the other set's Fee objects is passed through add, so an unmatched one is stored by
	 * reference and may later be mutated by merges here.
	 */
	public void add(Fees fees) {
		for (Fee f : fees.negativeFees) {
			add(f);
		}
		for (Fee f : fees.positiveFees) {
			add(f);
		}
	}

	/**
	 * Returns the live list, so changes by the caller alter this set.
	 */
	public List<Fee> getPositiveFees() {
		return positiveFees;
	}

	public List<Fee> getNegativeFees() {
		return negativeFees;
	}

}
