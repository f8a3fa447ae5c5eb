/*
 * Caches the G/L account master table, keyed by account ID. It answers three searches over the
 * cached rows: the default-asset account, an account by record description, and an account's type
 * ID. Every search scans the cached values, so load must run first.
 */
package com.dallara.wf.senex;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.GLAcctMaster;
import com.senex.tableObj.GLAcctMasterFactory;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;

import java.sql.SQLException;
import java.util.ArrayList;

public class GLAcctMasterLookup extends MultiKeyLookup<GLAcctMaster> {
	public static Log log = LogFactory.getLog(SituateFactory.class);
	/**
	 * Filled by the first getDefAsset call that finds a flagged row, and returned as is after
	 * that.
	 */
	GLAcctMaster defAsset = null;
	
	/**
	 * @param c - connector
	 * @return true on success, false on failure
	 * @throws WorkflowException 
	 */
	public boolean load(DatabaseConnector c) throws WorkflowException {
        clear();
        try {
            GLAcctMasterFactory f = GLAcctMasterFactory.instance();
            ArrayList<GLAcctMaster> l = f.queryAll(c);
            for (GLAcctMaster m : l) {
            	set(m.getID(),m);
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

	/**
	 * @return the G/L account entry flagged as default asset
	 */
	public GLAcctMaster getDefAsset() {
		// A cached result skips the scan. While no row is flagged, every call repeats the scan and
		// returns null.
		if (defAsset != null)
			return defAsset;
		for (GLAcctMaster m : this.values()) {
			// The loop has no break, so when several rows are flagged, the last one scanned wins.
			if (m.isIsDefAsset()) {
				defAsset = m; 
			}
		}
		return defAsset;
	}

	/**
	 * @param rd
	 * @return
	 */
	public GLAcctMaster getByRecDesc(String rd) {
		for (GLAcctMaster m : this.values()) {
			if (m.getRecDesc().equals(rd)) {
				return m;
			}
		} 
		return null;
	}

	/**
	 * Returns 0 when no cached account has the given ID, so callers cannot tell a missing account
	 * from one whose type ID is 0.
	 */
	public int getAcctTypeID(int glAcctID) {
		for (GLAcctMaster m : this.values()) {
			if (m.getID()==glAcctID) {
				return m.getGLAcctTypeID();
			}
		}
		return 0;
	}

}
