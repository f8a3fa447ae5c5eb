/*
 * Gives evaluation code its acting principal, a log level and a record sink.
 */
package com.dallara.wf.var;

import com.dallara.situate.Principal;
import com.dallara.wf.var.log.RecordEntry;

public interface VarEvalContext {
	public Principal getEffectiveUser();
	
	public int getLogLevel();
	
	public void log( RecordEntry e );
}
