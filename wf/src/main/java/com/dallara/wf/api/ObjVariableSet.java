package com.dallara.wf.api;

import com.dallara.situate.sel.VariableSet;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjVariableSet extends VariableSet {
    private static final Log log = LogFactory.getLog(ObjVariableSet.class);

    /**
     * Any exception from defineVariable is logged with its cause, and nothing is defined.
     */
    public void addObject(String scriptName, GroupedObject go) {
	try {
	    defineVariable(scriptName, go);
	} catch (Exception e) {
	    log.error("Could not define variable " + scriptName, e);
	}
    }

}
