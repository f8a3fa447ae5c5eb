/*
 * Caches the currency master table in memory, keyed by currency ID, and remembers the row flagged
 * as the base currency. load fills the cache from the database. lookupByName and lookupByRecDesc
 * then scan the cached rows, and getBaseCCY returns the flagged row.
 */
package com.dallara.wf.senex;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.CurrencyMasterFactory;
import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class CurrencyLookup extends MultiKeyLookup<CurrencyMaster> {
	private CurrencyMaster baseCCY = null;
	public static Log log = LogFactory.getLog(DataModelImpl.class);

	/**
	 * @param c
	 *            - connector
	 * @return true on success, false on failure
	 * @throws WorkflowException
	 *             on db error or other bad thing.
	 */
	public boolean load(DatabaseConnector c) throws WorkflowException {
		// Clearing first makes load a full reload, so rows removed from the table drop out of the
		// cache.
		clear();
		try {
			CurrencyMasterFactory f = CurrencyMasterFactory.instance();
			ArrayList<CurrencyMaster> l = f.queryAll(c);
			for (CurrencyMaster m : l) {
				// If several rows carry the base flag, the last one returned by the query is kept.
				if (m.isIsBaseCCY()) {
					baseCCY = m;
				}
				set(m.getID(), m);
			}
			return true;
		} catch (SQLException ex) {
			WorkflowException e = new WorkflowException("databaseOperationFailed", null, ex);
			throw e;
		} catch (DAOException ex) {
			WorkflowException e = new WorkflowException("senexException", null, ex);
			throw e;
		}
	}

	public CurrencyMaster lookupByName(String asset) {
		// Only the argument is upper-cased, so the stored code must be upper case to match. "btc"
		// becomes "BTC" and matches a row whose code is "BTC". A null argument throws
		// NullPointerException.
		String uc = asset.toUpperCase();
		for (CurrencyMaster m : this.values()) {
			if (m.getCurrCode().equals(uc)) {
				return m;
			}
		}
		return null;
	}

	public CurrencyMaster getBaseCCY() {
		return baseCCY;
	}

	/**
	 * Exact, case-sensitive match on the record description; returns the first hit found, or null.
	 */
	public CurrencyMaster lookupByRecDesc(String string) {
		for (CurrencyMaster m : this.values()) {
			if (m.getRecDesc().equals(string)) {
				return m;
			}
		}
		return null;
	}

}
