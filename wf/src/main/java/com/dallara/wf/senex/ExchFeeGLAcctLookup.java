/*
 * Resolves which fee G/L account rule applies to a fee, by exchange, fee name and the sign of the
 * amount. When the given exchange has no rule, it falls back to rules stored under exchange 0.
 * load keys each rule by exchange ID, lower-cased fee name and sign.
 */
package com.dallara.wf.senex;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.ExchFeeGLAcct;
import com.senex.tableObj.ExchFeeGLAcctFactory;
import com.dallara.situate.wf.WorkflowException;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

public class ExchFeeGLAcctLookup extends MultiKeyLookup<ExchFeeGLAcct> {
	
	/**
	 * Positive amounts try sign "P" then "B", while zero or negative amounts try "N" then "B". For
	 * exchange 5, fee "Maker" and amount -0.1, the keys tried are (5, maker, N), (5, maker, B),
	 * (0, maker, N) and (0, maker, B). Recursion stops at exchange 0, so it goes at most one level
	 * deep. name and amount must be non-null.
	 */
	public ExchFeeGLAcct findRule(int exchID, String name, BigDecimal amount) {
		name = name.toLowerCase();
		ExchFeeGLAcct a;
		if (amount.compareTo(DataModel.zero) > 0) {
			a = lookup(exchID, name, "P");
			if (a==null) {
				a = lookup(exchID, name, "B");
			}
		} else {
			a = lookup(exchID, name, "N");
			if (a==null) {
				a = lookup(exchID, name, "B");
			}
			
		}
		
		if (exchID != 0 && a == null) {
			a = findRule(0, name, amount);
		}
		return a;
	}
	/**
	 * @param cx
	 * @return
	 * @throws WorkflowException
	 */
	public boolean load(DatabaseConnector cx) throws WorkflowException {
		clear();
		try {
			ExchFeeGLAcctFactory f = ExchFeeGLAcctFactory.instance();
			ArrayList<ExchFeeGLAcct> l = f.queryAll(cx);
			for (ExchFeeGLAcct m : l) {
				// Fee names are lower-cased here and in findRule, so lookups ignore the case of
				// the fee name.
				MultiKey mk = new MultiKey(new Object[] { m.getExchID(), m.getFee().toLowerCase(), m.getSign() });
				put(mk, m);
				set(m.getExchID(), m.getFee().toLowerCase(), m.getSign(), m);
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
