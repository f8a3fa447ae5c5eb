/*
 * Extends the import session with the engine that created it, the execution model and task
 * reference it runs under, and a trade realizer that is set after construction. The public
 * counters start at zero and are not changed here.
 */
package com.dallara.wf.senex.rt2;

import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.ImportSession;

import java.io.PrintStream;
import java.util.Date;

public class RealizedTradesSession extends ImportSession {

    /**
     * Package-visible and final, so code in this package can read the engine directly as well as
     * through getEngine.
     */
    final RealizedTradesEngineImpl engine;
    /**
     * Null until setTradeRealizer is called; getTradeRealizer returns whatever was set last.
     */
    private TradeRealizer tradeRealizer;

    public int startListSize;
    public int rollupTradesCreated;
    public int tradesRolledUp;
    public int tradesUpdated;
    public int tradesRemoved;
    int realizedTrades;

    private final ExecutionModel em;
    private final Workflow.TaskRef taskRef;

    RealizedTradesSession(
            RealizedTradesEngineImpl engine, DatabaseConnector senexConn,
            PrintStream logger,
            int launchEntityId,
            Date connectTime,
            Date batchStart,
            ExecutionModel em,
            Workflow.TaskRef taskRef,
            DataModel dm)
            throws WorkflowException {
        // launchEntityId goes to the parent as its last argument, after the two dates.
        super(senexConn, logger, connectTime, batchStart, launchEntityId);
        this.engine = engine;
        this.em = em;
        this.taskRef = taskRef;
    }

    public TradeRealizer getTradeRealizer() {
        return tradeRealizer;
    }

    ExecutionModel getExecutionModel() {
        return em;
    }

    Workflow.TaskRef getTaskRef() {
        return taskRef;
    }

    public RealizedTradesEngineImpl getEngine() {
        return engine;
    }

    @Override
    public void close() {
        super.close();
    }

    public void setTradeRealizer(TradeRealizer tradeRealizer) {
        this.tradeRealizer = tradeRealizer;
    }
}
