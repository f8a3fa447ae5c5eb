/*
 * Abstract base for trade realizers: it holds the engine, session and data model that subclasses
 * share. Subclasses implement realizeTrades.
 */
package com.dallara.wf.senex.rt;

import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

public abstract class TradeRealizer
{
   protected final RealizedTradesEngine engine;
   protected final RealizedTradesSession ssn;
   protected final DataModel dataModel;

   public TradeRealizer(RealizedTradesEngine engine,
                        RealizedTradesSession ssn,
                        DataModel model)
   {
      this.engine = engine;
      this.ssn = ssn;
      this.dataModel = model;
   }

   boolean isSameInstrument(RealizableTrade first, RealizableTrade second)
   {
      return first.instrument.equals(second.instrument);
   }

   protected abstract void realizeTrades() throws WorkflowException;

   /**
    * add and remove do nothing by default; subclasses may override them.
    */
   void add(RealizableTrade rt) throws WorkflowException
   {
   }

   void remove(String tradeNum) throws WorkflowException
   {
   }
}
