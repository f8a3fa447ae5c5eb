/*
 * Caches every instrument row in memory under a one-part key of its ID and adds linear scans by
 * short name and record description. Until load runs, all searches return null; load takes a
 * connector and does not override the per-key fallback, so lookup misses also return null.
 */
package com.dallara.wf.senex;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.InstrMasterFactory;
import com.dallara.situate.wf.WorkflowException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Instrument lookup is keyed on instrument ID
 * 
 */
public class InstrLookup extends MultiKeyLookup<InstrMaster> 
{
	/**
	 * The input is upper-cased first, so only a stored short name that is already upper-case can
	 * match, and a null name throws.
	 */
	public InstrMaster lookupByName (String asset)
	{
		asset = asset.toUpperCase();
		for (InstrMaster m : this.values()) {
			if (m.getShortName().equals(asset)) {
				return m;
			}
		}
		return null;
	}

	public InstrMaster lookupByRecDesc (String rec)
	{
		for (InstrMaster m : this.values()) {
			if (m.getRecDesc().equals(rec)) {
				return m;
			}
		}
		return null;
	}
	
	public boolean load (DatabaseConnector c) throws WorkflowException
	{
		// Clearing first means a failed query leaves the cache empty rather than stale.
		this.clear();
		try {
			InstrMasterFactory f = InstrMasterFactory.instance();
			ArrayList<InstrMaster> l = f.queryAll(c);
			for (InstrMaster m : l) {
				this.set(m.getID(), m);
			}
		} catch (SQLException ex) {
			WorkflowException e = new WorkflowException("databaseOperationFailed", null, ex);
			throw e;
		} catch (DAOException ex) {
			WorkflowException e = new WorkflowException("senexException", null, ex);
			throw e;
		}
		return true;
	}

}
