package com.dallara.wf.senex.exchgl;

import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.Session;

import java.util.Date;

/**
 * Revalues one account's foreign-currency ledger rows at the current quote and posts the resulting
 * gain/loss adjustments.
 */
public interface ExchGLEngine {
    /**
     * 
     * @throws WorkflowException
     * When an error occurs with either processing, a Workflow error is
     * thrown so that the workflow engine can report an issue
     */
    public void exchangeGainLoss(Session ssn,
    		                int accountID,
    		                Date lastProcessingTime,
    		                Date curProcessingTime) throws WorkflowException;
}
