/*
 * Extends Session for import runs, adding a data model reference, a creation timestamp and a list
 * for accumulated fee totals. The package-private constructor stores the data model. close and
 * commit only delegate to Session.
 */
package com.dallara.wf.senex;

import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.InstrMaster;
import com.dallara.situate.wf.WorkflowException;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class ImportSession extends Session {
	/**
	 * Set once, when the session object is constructed, in epoch milliseconds.
	 */
	private final long timestamp = System.currentTimeMillis();
	private DataModel dm;

	/**
	 * Running totals of quantity, absolute quantity, average price and total USD price for one
	 * instrument, together with its exchange, firm, account and trader.
	 */
	static class AccumulatedFee {
		int exchID;
		int firmID;
		int accountID;
		int traderID;
		InstrMaster instr;
		BigDecimal sumQuantity;
		BigDecimal sumAbsQuantity;
		BigDecimal runAvgPrice;
		BigDecimal totalUsdPrice;
	}

	/**
	 * A final reference, created empty along with the session.
	 */
	private final ArrayList<AccumulatedFee> accumFees = new ArrayList<AccumulatedFee>();

	/**
	 * @param dm
	 * @param c
	 * @param taskLog
	 * @param lastProcessTime
	 * @param curProcessTime
	 * @param entityID
	 * @throws WorkflowException
	 */
	ImportSession(DataModel dm, DatabaseConnector c, PrintStream taskLog, Date lastProcessTime, Date curProcessTime,
			int entityID) throws WorkflowException {
		super(c, taskLog, lastProcessTime, curProcessTime, entityID);
		this.dm = dm;
	}

	/**
	 * Leaves dm null, unlike the constructor above.
	 */
	public ImportSession(DatabaseConnector c, PrintStream taskLog, Date lastProcessTime, Date curProcessTime,
			int entityID) throws WorkflowException {
		super(c, taskLog, lastProcessTime, curProcessTime, entityID);
	}

	public void close() {
		super.close();
	}

	/**
	 * @return the timestamp
	 */
	long getTimestamp() {
		return timestamp;
	}

	@Override
	public void commit() throws WorkflowException {
		super.commit();
	}

	
}
