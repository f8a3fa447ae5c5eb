/*
 * Defines the strategy that the worker threads use to order trades and then realize the trades of
 * one chain segment, with access to its account's all-trades segment as well as the shared engine,
 * session and data model.
 */
package com.dallara.wf.senex.rt2;

import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

import java.util.ArrayList;

public abstract class TradeRealizer {

    protected final RealizedTradesEngine engine;
    protected final RealizedTradesSession ssn;
    protected final DataModel dataModel;

    public TradeRealizer(RealizedTradesEngine engine, RealizedTradesSession ssn, DataModel model) {
        this.engine = engine;
        this.ssn = ssn;
        dataModel = model;
    }

    abstract public void sort(ArrayList<RealizableTrade> trades);

    protected abstract void realizeTrades(Segment s, Segment allTrades) throws WorkflowException;
}
