/*
 * Caches every exchange master row in memory, keyed by its ID. load reloads the cache in full from
 * the database.
 */
package com.dallara.wf.senex;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.ExchangeMaster;
import com.senex.tableObj.ExchangeMasterFactory;
import com.dallara.situate.wf.WorkflowException;

import java.sql.SQLException;
import java.util.ArrayList;

public class ExchangeMasterLookup extends MultiKeyLookup<ExchangeMaster> {

	/**
	 * @param c
	 * @return
	 * @throws WorkflowException
	 */
	public boolean load(DatabaseConnector c) throws WorkflowException {
		// Clearing first drops rows that are no longer in the table. Database and DAO errors reach
		// the caller as WorkflowException, so load only ever returns true.
		clear();
		try {
			ExchangeMasterFactory f = ExchangeMasterFactory.instance();
			ArrayList<ExchangeMaster> l = f.queryAll(c);
			for (ExchangeMaster m : l) {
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

}
