/*
 * Operations a realized-trades engine offers its sessions and realizers: creating and running a
 * session, realizing a matched pair, expiring a trade, logging a trade list and exposing the
 * DataModel.
 */
package com.dallara.wf.senex.rt;

import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

public interface RealizedTradesEngine
{
	void run (RealizedTradesSession ssn) throws WorkflowException;

	/**
	 * FifoLifoTradeRealizer calls this after both trades' newOpenQty and A's realizedThisPass are
	 * set for the match.
	 */
	void realizeTrade (RealizedTradesSession ssn, RealizableTrade a, RealizableTrade b)
			throws WorkflowException;

	RealizedTradesSession createSession (DatabaseConnector connector, PrintStream taskLog,
			int entityID, Date lastProcessTime, Date curProcessTime) throws WorkflowException;

	DataModel getDataModel ();

	void expireTrade (RealizedTradesSession ssn, RealizableTrade rtrade) throws WorkflowException;

	void logTrades (PrintStream pw, final ArrayList<RealizableTrade> list);
}
