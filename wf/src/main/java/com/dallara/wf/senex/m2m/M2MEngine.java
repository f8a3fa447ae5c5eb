/*
 * Declares the mark-to-market step run for one account between a first and a post process time,
 * reporting failure as a WorkflowException.
 */
package com.dallara.wf.senex.m2m;

import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.Session;

import java.util.Date;

public interface M2MEngine {
	void markToMarket(Session ssn, int accountId, Date firstProcessTime, Date postProcessTime) throws WorkflowException;
}
