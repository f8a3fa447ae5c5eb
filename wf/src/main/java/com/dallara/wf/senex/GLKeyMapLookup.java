/*
 * Caches the G/L key map table, keyed by row ID. It finds entries by description or by system
 * value with linear scans over the cached rows.
 */
package com.dallara.wf.senex;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.GLKeyMap;
import com.senex.tableObj.GLKeyMapFactory;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;

import java.sql.SQLException;
import java.util.ArrayList;

public class GLKeyMapLookup extends MultiKeyLookup<GLKeyMap> {
	public static Log log = LogFactory.getLog(SituateFactory.class);

	/**
	 * @param c - connector
	 * @return true on success, false on failure
	 * @throws WorkflowException 
	 */
	public boolean load(DatabaseConnector c) throws WorkflowException {
        clear();
        try {
            GLKeyMapFactory f = GLKeyMapFactory.instance();
            ArrayList<GLKeyMap> l = f.queryAll(c);
            for (GLKeyMap m : l) {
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
	 * @param rd
	 * @return
	 */
	public GLKeyMap getByRecDesc(String rd) {
		// Compares against getDescr with an exact, case-sensitive match and returns the first hit,
		// or null. A row with a null description throws NullPointerException.
		for (GLKeyMap m : this.values()) {
			if (m.getDescr().equals(rd)) {
				return m;
			}
		} 
		return null;
	}

	/**
	 * @param s
	 * @return
	 */
	public GLKeyMap getKeyBySysValue(String s) {
		// Exact match on the system value; returns the first matching entry found, or null. A null
		// argument never matches.
		for (GLKeyMap k : values()) {
			if (k.getSysValue().equals(s)) {
				return k;
			}
		}		
		return null;
	}
}
