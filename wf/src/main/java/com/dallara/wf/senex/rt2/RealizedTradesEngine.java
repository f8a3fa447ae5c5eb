package com.dallara.wf.senex.rt2;

import com.senex.tableObj.DatabaseConnector;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.senex.DataModel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * The realizer calls realizeTrade once per match, after newOpenQty on both trades and
 * realizedThisPass on A are already updated, so a partly offset A can trigger several calls.
 * expireTrade is called only for expiration placeholders whose expiring trade still has nonzero
 * open quantity.
 */
public interface RealizedTradesEngine {
    /**
     * Run the realized trades engine.
     *
     * @param ssn Session
     * @throws WorkflowException senexException
     */
    void run(RealizedTradesSession ssn) throws WorkflowException;

    /**
     * Do what needs to be done when a trade was realized
     *
     * @param ssn Session
     * @param sa  Segment A
     * @param sb  Segment B
     * @param a   Trade A
     * @param b   Trade B
     * @throws WorkflowException senex
     */
    void realizeTrade(RealizedTradesSession ssn, Segment sa, Segment sb, RealizableTrade a, RealizableTrade b) throws WorkflowException;

    /**
     * Create a run session
     *
     * @param em            ExecutionModel
     * @param taskRef       TaskRef
     * @param senexConn     DatabaseConnector
     * @param logger        PrintStream
     * @param batchEntityId int
     * @param connectTime   Date
     * @param batchStart    Date
     * @return Session
     * @throws WorkflowException WorkflowException
     */
    RealizedTradesSession createSession(
            ExecutionModel em,
            Workflow.TaskRef taskRef,
            DatabaseConnector senexConn,
            PrintStream logger,
            int batchEntityId,
            Date connectTime,
            Date batchStart) throws WorkflowException;

    /**
     * @return DataModel
     */
    DataModel getDataModel();

    /**
     * Expire a trade.
     *
     * @param ssn   Session
     * @param sa    Segment A
     * @param sb    Segment B
     * @param trade RealizableTrade
     * @throws WorkflowException WorkflowException
     */
    void expireTrade(RealizedTradesSession ssn, Segment sa, Segment sb, RealizableTrade trade) throws WorkflowException;

    void logTrades(PrintStream log, ArrayList<RealizableTrade> trades);
}
