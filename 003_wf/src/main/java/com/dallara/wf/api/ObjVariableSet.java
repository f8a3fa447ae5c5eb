package com.dallara.wf.api;

import com.dallara.situate.sel.VariableSet;

public class ObjVariableSet extends VariableSet {
    /**
     * Any exception from defineVariable is swallowed, so a failed definition leaves nothing
     * defined.
     */
    public void addObject(String scriptName, GroupedObject go) {
	try {
	    defineVariable(scriptName, go);
	} catch (Exception e) {
	}
    }

}
