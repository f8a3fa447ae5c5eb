/*
 * Bundles the variable evaluation context, query variable set and chosen trigger reference so they
 * travel as one value; each can be replaced after construction.
 */
package com.dallara.wf;

import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.wf.var.VarEvalContext;

public class QueryVariableContext {
    private AbstractVariableSet variableSet;
    private Workflow.TriggerRef trigger;
    private VarEvalContext varEvalContext;

    /**
     * Stores the arguments as given, with no null checks; the trigger comes from bestTriggerRef.
     */
    public QueryVariableContext(VarEvalContext vc, AbstractVariableSet qvs, Workflow.TriggerRef bestTriggerRef) {
        this.varEvalContext = vc;
        this.trigger = bestTriggerRef;
        this.variableSet = qvs;
    }

    public AbstractVariableSet getVariableSet() {
        return variableSet;
    }

    public void setVariableSet(AbstractVariableSet variableSet) {
        this.variableSet = variableSet;
    }

    public Workflow.TriggerRef getTrigger() {
        return trigger;
    }

    public void setTrigger(Workflow.TriggerRef trigger) {
        this.trigger = trigger;
    }

    public VarEvalContext getVarEvalContext() {
        return varEvalContext;
    }

    public void setVarEvalContext(VarEvalContext varEvalContext) {
        this.varEvalContext = varEvalContext;
    }
}
