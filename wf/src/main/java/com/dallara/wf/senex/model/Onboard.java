/*
 * Turns onboarding data into JSON. The root object holds an effect date, a file name and a list of
 * accounts. Each account holds two numeric ids, an action and many optional lists of records, and
 * cash entries are currency and amount pairs. The root's encodeJSON opens an object, appends its
 * date and account list, and closes it, and the nested classes write their own objects the same
 * way into the builder they are given. Decoding is not implemented at any level: every decodeJSON
 * throws. The classes only hold values, and callers fill them through setters before encoding.
 */
package com.dallara.wf.senex.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

/**
 * the root element of the onboarding data structure
 *
 */
public class Onboard implements JSONSupport {

	/**
	 * A currency and amount pair. Both keys are appended on every encode, whether or not the
	 * fields are set.
	 */
	public static class Cash implements JSONSupport {
		private String currency;
		private BigDecimal amount;

		public String getCurrency() {
			return currency;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}
		
		/**
		 * Opens an object, writes the two keys in a fixed order, closes it, and returns the same
		 * builder it was given, so a caller can keep writing into it.
		 */
		@Override
		public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
			jb.startObject();
			jb.append("currency", currency);
			jb.append("amount", amount);
			jb.endObject();

			return jb;
		}
		
		@Override
		public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {
			// This throws an unchecked exception rather than the declared JSONException, so a
			// caller that catches only JSONException will not catch it.
			throw new UnsupportedOperationException("Not supported yet.");
		}


	}

	/**
	 * The data for one account. Encoding always writes both ids, writes the action only when it is
	 * non-null, and writes each list only when it is non-null and non-empty.
	 */
	public static class Account implements JSONSupport {
		/**
		 * These ids are primitives, so an id that was never set is written as 0 rather than left
		 * out.
		 */
		private int accountId, traderId;

		private String action;

		private Date effectDate;

		/**
		 * Setters store the caller's list and getters return that same list, so changes a caller
		 * makes to it later show up in the next encode.
		 */
		private ArrayList<Transaction> transactions;

		private ArrayList<Trade> trades;

		private ArrayList<ImportOverride> overrides;

		/**
		 * Plain strings, appended under the "sql" key like the other lists.
		 */
		private ArrayList<String> sql;

		private ArrayList<Cash> cashes;

		private ArrayList<LedgerEntry> ledgerEntries;
		
		private ArrayList<Position> positions;
		
		private ArrayList<BalanceOrPosition> balances;
		
		private ArrayList<SettlePrice> prices;
		
		/**
		 * Uses the same Position type as positions but is written under its own "reconcileEntries"
		 * key, so the two lists stay apart in the output.
		 */
		private ArrayList<Position> reconcileEntries;
		
		private ArrayList<RewriteRule> rewriteRules;

		public int getAccountId() {
			return accountId;
		}

		public void setAccountId(int accountId) {
			this.accountId = accountId;
		}

		public Date getEffectDate() {
			return effectDate;
		}

		public void setEffectDate(Date effectDate) {
			this.effectDate = effectDate;
		}

		public ArrayList<RewriteRule> getRewriteRules() {
			return rewriteRules;
		}

		public void setRewriteRules(ArrayList<RewriteRule> rewriteRules) {
			this.rewriteRules = rewriteRules;
		}

		public ArrayList<Position> getReconcileEntries() {
			return this.reconcileEntries;
		}

		public void setReconcileEntries(ArrayList<Position> reconcileEntries) {
			this.reconcileEntries = reconcileEntries;
		}

		public ArrayList<SettlePrice> getPrices() {
			return prices;
		}

		public void setPrices(ArrayList<SettlePrice> prices) {
			this.prices = prices;
		}

		public int getTraderId() {
			return traderId;
		}

		public void setTraderId(int traderId) {
			this.traderId = traderId;
		}

		public ArrayList<Position> getPositions() {
			return positions;
		}

		public void setPositions(ArrayList<Position> positions) {
			this.positions = positions;
		}

		public ArrayList<BalanceOrPosition> getBalances() {
			return balances;
		}

		public void setBalances(ArrayList<BalanceOrPosition> balances) {
			this.balances = balances;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public ArrayList<Transaction> getTransactions() {
			return transactions;
		}

		public void setTransactions(ArrayList<Transaction> transactions) {
			this.transactions = transactions;
		}

		public ArrayList<Trade> getTrades() {
			return trades;
		}

		public void setTrades(ArrayList<Trade> trades) {
			this.trades = trades;
		}

		public ArrayList<ImportOverride> getOverrides() {
			return overrides;
		}

		public void setOverrides(ArrayList<ImportOverride> overrides) {
			this.overrides = overrides;
		}

		public ArrayList<String> getSql() {
			return sql;
		}

		public void setSql(ArrayList<String> sql) {
			this.sql = sql;
		}

		public ArrayList<Cash> getCashes() {
			return cashes;
		}

		public void setCashes(ArrayList<Cash> cashes) {
			this.cashes = cashes;
		}

		public ArrayList<LedgerEntry> getLedgerEntries() {
			return ledgerEntries;
		}

		public void setLedgerEntries(ArrayList<LedgerEntry> ledgerEntries) {
			this.ledgerEntries = ledgerEntries;
		}

		/**
		 * A null list and an empty list give the same output, because the key is left out in both
		 * cases. For example, with action null, two trades and every other list null, the object
		 * holds only accountId, traderId and trades.
		 */
		@Override
		public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
			jb.startObject();
			jb.append("accountId", accountId);
			jb.append("traderId", traderId);
			
			// Only null is checked here, so an empty action string is still written.
			if ( action != null ) {
				jb.append("action", action);
			}
			
			if ( transactions != null && !transactions.isEmpty() ) {
				jb.append("transactions", transactions);
			}
			
			if ( trades != null && !trades.isEmpty() ) {
				jb.append("trades", trades);
			}
			
			if ( overrides != null && !overrides.isEmpty() ) {
				jb.append("overrides", overrides);
			}
			
			if ( sql != null && !sql.isEmpty() ) {
				jb.append("sql", sql);
			}
			
			// The key is the singular "cash", although the field is cashes. The output follows
			// this string, so renaming the field does not change the key.
			if ( cashes != null && !cashes.isEmpty() ) {
				jb.append("cash", cashes);
			}
			
			if ( ledgerEntries != null && !ledgerEntries.isEmpty() ) {
				jb.append("ledgerEntries", ledgerEntries);
			}
			
			if ( positions != null && !positions.isEmpty() ) {
				jb.append("positions", positions);
			}
			
			if ( balances != null && !balances.isEmpty() ) {
				jb.append("balances", balances);
			}
			
			if ( prices != null && !prices.isEmpty() ) {
				jb.append("prices", prices);
			}
			
			if ( reconcileEntries != null && !reconcileEntries.isEmpty() ) {
				jb.append("reconcileEntries", reconcileEntries);
			}
			
			if ( rewriteRules != null && !rewriteRules.isEmpty() ) {
				jb.append("rewriteRules", rewriteRules);
			}
			
			// Keys appear in the output in the order of the appends above, with the ids first and
			// rewriteRules last.
			jb.endObject();

			return jb;
		}

		@Override
		public JSONUtils.JReader decodeJSON(JSONUtils.JReader reader) throws JSONException {
			// Like Cash, this throws an unchecked exception instead of the declared JSONException.
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}

	/**
	 * Unlike the optional account fields, this is appended on every encode, even when it is null.
	 */
	private Date effectDate;

	private ArrayList<Account> accounts;

	private String fileName;

	public Date getEffectDate() {
		return effectDate;
	}

	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
	}

	public ArrayList<Account> getAccounts() {
		return accounts;
	}

	public void setAccounts(ArrayList<Account> accounts) {
		this.accounts = accounts;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The root writes both keys with no null or empty checks, so a null or empty accounts list is
	 * still handed to the builder, and JSONUtils decides what is written for it.
	 */
	@Override
	public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
		jb.startObject();

		jb.append("effectDate", effectDate);
		jb.append("accounts", accounts);

		jb.endObject();

		return jb;
	}

	@Override
	public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
		// This throws the checked JSONException named in the signature, while the nested classes
		// throw an unchecked exception.
		throw new JSONException(
				"Decode to EndpointData requires unsupported Attributes");
	}

}
