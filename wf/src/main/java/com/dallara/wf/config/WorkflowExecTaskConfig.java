/*
 * Configures a task that runs another workflow, holding the workflow to start, the trigger to fire
 * on it, a list of parameters and whether to wait for the child. Parameter is a variable/value
 * pair tagged with type and method codes, and it supports deep copy, equality, JSON encoding and
 * dependency matching. The outer class copies its parameter array element by element in clone and
 * reports a dependency when a query names the executed workflow. It also returns an Execute and
 * Read approval requirement on that workflow and writes and reads its fields through JSON after
 * the base class's own fields.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.approval.ApprovalType;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;

public class WorkflowExecTaskConfig extends WorkflowConfigObject {

    /**
     * A variable/value pair with integer type and method codes; serializable and JSON-encodable so
     * it can travel with the task config.
     */
    public static class Parameter implements Serializable, JSONSupport {

        private String variable;
        private String value;

        /**
         * Default Constructor
         */
        public Parameter() {
        }

        public Parameter(String variable, String value) {
            this.variable = variable;
            this.value = value;
        }

        public Parameter(String variable, String value, int type) {
            this.variable = variable;
            this.value = value;
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getVariable() {
            return variable;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getMethod() {
            return method;
        }

        public void setMethod(int method) {
            this.method = method;
        }

        /**
         * Copies both strings into new String objects so the copy shares no string instances with
         * this one; method is assigned afterwards because no constructor takes it.
         */
        public Object clone() {
            String var = null;
            String val = null;
            if(variable != null) {
                var = new String(variable);
            }
            if(value != null) {
                val = new String(value);
            }
            Parameter p = new Parameter(var, val, this.type);
            p.method = this.method;
            return p;
        }

        /**
         * Uses variable, value and type but not method, so parameters differing only in method
         * share a hash; equal objects still hash alike. Example: both strings null and type 3 give
         * 7*83*83 + 3 = 48226.
         */
        public int hashCode() {
            int hash = 7;
            hash = 83 * hash + (this.variable != null ? this.variable.hashCode() : 0);
            hash = 83 * hash + (this.value != null ? this.value.hashCode() : 0);
            hash = 83 * hash + this.type;
            return hash;
        }

        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Exact class comparison means an instance of a subclass is never equal to a plain
            // Parameter.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Parameter other = (Parameter) obj;
            if ((this.variable == null) ? (other.variable != null) : !this.variable.equals(other.variable)) {
                return false;
            }
            if ((this.value == null) ? (other.value != null) : !this.value.equals(other.value)) {
                return false;
            }
            if (this.type != other.type) {
                return false;
            }
            if (this.method != other.method) {
                return false;
            }
            return true;
        }

        /**
         * The type of value. It can either be specified by the workflow creator, or the user, or not used.
         */
        private int type = 0;
        private int method = 0;

        static final long serialVersionUID = -944365949240619909L;

        /**
         * A parameter given as a JavaScript expression (method 7) is matched like a trigger
         * variable of that method.
         */
        public void queryDependencies(DependencyQueryEngine e) {
            // Parameters with any other method add nothing to the engine.
            if (method == TriggerVarMap.METHOD_JS_EXPRESSION) {
                e.testMatch(DependencyQuery2.OBJ_JS_TRIGGERVAR, variable, value);
            }
        }

        /* (non-Javadoc)
         * @see com.dallara.situate.JSONSupport#encodeJSON(com.dallara.situate.JSONUtils.JBuilder)
         */
        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            b.startObject();
            b.append("variable", variable);
            b.append("value", value);
            b.append("type", type);
            b.append("method", method);
            return b.endObject();
        }
    }
    // The Name of the workflow to execute
    private String workflowName;
    // The Name of the trigger to execute on the sub-workflow
    private String triggerName;
    /**
     * May be null; clone and JSON encoding keep a null array as null rather than turning it into
     * an empty one.
     */
    private Parameter[] parameters;
    // true: the task completes as soon as the child workflow has started
    private boolean dontWait;

    /**
     * Names are shared by reference, since strings cannot change, while parameters are cloned one
     * by one. Every element must be non-null, because clone is called on each.
     */
    public Object clone() {
        WorkflowExecTaskConfig c = new WorkflowExecTaskConfig();

        if (workflowName != null) {
            c.workflowName = this.workflowName;
        } else {
            c.workflowName = null;
        }

        if (triggerName != null) {
            c.triggerName = this.triggerName;
        } else {
            c.triggerName = null;
        }

        if (parameters != null) {
            c.parameters = new Parameter[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                c.parameters[i] = (Parameter) parameters[i].clone();
            }
        } else {
            c.parameters = null;
        }

        // Copied last so the clone waits, or doesn't, exactly as the source does.
        c.dontWait = dontWait;
        return c;
    }

    public boolean isDontWait() {
        return dontWait;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public WorkflowExecTaskConfig setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
        return this;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public WorkflowExecTaskConfig setTriggerName(String triggerName) {
        this.triggerName = triggerName;
        return this;
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this config;
     * setParameters likewise stores the given array without copying it.
     */
    public Parameter[] getParameters() {
        return parameters;
    }

    public WorkflowExecTaskConfig setParameters(Parameter[] parameters) {
        this.parameters = parameters;
        return this;
    }

    public static final int TYPE_REQUIRED = 1;
    public static final int TYPE_UNUSED = 2;
    public static final int TYPE_SUPPLIED = 3;

    /**
     * Find any dependencies that the specified WorkflowExecTaskConfig has.
     * If the queried workflow is the one executed by this task, a dependency entry is returned.
     *
     * @param workflowName
     * @param workflowId
     * @param taskName
     * @param query
     * @return An array of dependencies, or null if there are none.
     */
    public Dependency[] findDependencies(String workflowName,
            String workflowId, String taskName, DependencyQuery query) {
        // A missing query or an unnamed one yields null, the same result as no match, never an
        // empty array.
        if ((query == null) || (query.getName() == null)) {
            return null;
        }

        // Check to see if the wf's name depends on the specified name
        if ((query.getType() == DependencyQuery2.OBJ_WORKFLOW) && query.getName().equals(this.workflowName)) {
            // The dependency records the caller's workflow name, id and task, which identify the
            // task holding this config, not the child workflow it runs.
            return new Dependency[]{
                        new Dependency(2, workflowName, workflowId, taskName)
                    };
        }

        return null;

    }

    public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
        // Always exactly one requirement, even when workflowName is null.
        ApprovalRequirement[] ar = new ApprovalRequirement[1];
        ar[0] = new ApprovalRequirement(ApprovalType.WORKFLOW, this.workflowName,
                new String[]{"Execute", "Read"});

        return ar;
    }

    /* (non-Javadoc)
     * @see com.dallara.situate.JSONSupport#encodeJSON(com.dallara.situate.JSONUtils.JBuilder)
     */
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        // Called after startObject so the base class's members land in the same JSON object as
        // this class's fields.
        super.encodeJSON(b);
        b.append("workflowName", workflowName);
        b.append("triggerName", triggerName);
        b.append("parameters", parameters);
        b.append("dontWait", dontWait);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        workflowName = jb.readString("workflowName");
        triggerName = jb.readString("triggerName");
        parameters = jb.readObjectArray(Parameter.class, "parameters");
        // A document without a dontWait member decodes as false, so JSON written before this flag
        // existed still loads.
        dontWait = jb.hasMember("dontWait") && jb.readBoolean("dontWait");
        return jb;
    }
    static final long serialVersionUID = 5111226400347178311L;
}
