package com.dallara.wf;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.io.Serializable;
import java.util.List;

/**
 * A preferences object that belongs to a workflow.
 */
public class WorkflowConfigObject implements Serializable, Cloneable, JSONSupport {
    private static final long serialVersionUID = 246660353080724699L;

    /**
     * Base preferences object whose methods are no-op defaults for subclasses to override.
     */
    public WorkflowConfigObject() {
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Protected here, so only subclasses and classes in this package can clone.
        return super.clone();
    }

    public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
        // The default returns null rather than an empty array.
        return null;
    }
    
    /**
     * Add to query if any dependencies exist
     * @param engine
     */
    public void queryDependencies(DependencyQueryEngine engine) {
        // do nothing by default, implemented in subclass
    }
    
    /**
     * Replace entities or regular expressions in the workflow preferences
     * object based on a set that was built by a dependency query 
     * and dependency object undergoing a rename.
     * @param session
     */
    public void replace(ReplaceSession session) { }
        
    /**
     * Returns the dependencies associated with this workflow; none by default
     */
    public Dependency[] findDependencies(String workflowName, 
                        String workflowId, 
                        String otherName,
                        DependencyQuery query)
    {
        // The default returns null rather than an empty array.
        return null;
    }

    /**
     * Called when a task is renamed, so the values in the workflow config
     * object can reflect the new task name. The workflow config object is
     * given the old and new names.
     */
    public void taskRenamed(String oldName, String newName) {
    }

    /**
     * Returns true if the element is configured. An element may be added
     * to the workflow but not "configured" which means that built-in defaults
     * can be used.
     *
     * @return true if the considered to be configured.
     */
    public boolean isConfigured() {
        // The default reports the element as unconfigured, so built-in defaults apply.
        return false;
    }

    /**
     * Called when a task is going to be deleted or otherwise modified
     * Return true if the delete is OK. False
     * if it should be cancelled.
     *
     * @return true if it is OK to delete the task
     */
    public boolean testTaskDelete(String taskGroup) {
       // The default never blocks a task delete.
       return true;
    }

    public void getDifferences(List<Difference> differences, WorkflowConfigObject to) {
    }
    
    /**
     * The base object reports version 1.
     */
    public int getObjectVersion() {
	   return 1;
    }
    

    /**
	 * Subclasses may override this method. The default implementation
     * of this method returns null. If non-null value is returned, the trigger var
     * map contains string identifiers that refer to complex structures in the trigger
     * config object that require more complier/compile treatment in order to resolve.
     * 
     * @return "compiled" trigger var map or null.
     */
	public TriggerVarMap getTriggerVarMap() {
		return null;
	}
	
    /**
     * Called by dependency engine. Will find all runtime "resources" that
     * exist in workflow config object
     * 
     * @param resources List to add runtime resources to 
     */
	public void findRuntimeResources(List<RuntimeResource> resources) {
	    return;
	}
	
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
            throws NoJSONMappingException {
        // The base class has no state, so it encodes as an empty object and decoding reads
        // nothing.
        return b.startObject().
                endObject();
    }
    
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        return jb;
    }

    @Override
    public boolean equals(Object obj) {
        // With no state in the base class, any two instances of the same concrete class are equal.
        // Subclasses that add fields need their own equals.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = hash + getClass().hashCode();
        return hash;
    }
}
