/*
 * Configures a task through a schema id, a type name, a parameter array and a from and a to
 * string. clone copies each parameter in turn, while the strings are shared. JSON encoding writes
 * these five values after the superclass's fields, and decoding reads them back under the same
 * keys. The task adds nothing to the dependency engine, returns null from findDependencies, and
 * asks for no approvals.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.util.Arrays;
import java.util.Objects;

public class CITaskConfig extends WorkflowConfigObject {

    private String schemaId;
    private String typeName;
    private WorkflowExecTaskConfig.Parameter[] parameters;
    private String from;
    private String to;
    static final long serialVersionUID = 5244226400347178311L;

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // The strings can be shared because they cannot change. The parameter array is rebuilt
        // with a clone of each element, so every entry must be non-null.
        CITaskConfig c = (CITaskConfig)super.clone();
        c.schemaId = schemaId;
        c.typeName = typeName;
        c.to = to;
        c.from = from;
        if (parameters != null) {
            c.parameters = new WorkflowExecTaskConfig.Parameter[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                c.parameters[i] = (WorkflowExecTaskConfig.Parameter)parameters[i].clone();
            }
        } else {
            c.parameters = null;
        }
        return c;
    }

    public WorkflowExecTaskConfig.Parameter[] getParameters() {
        return parameters;
    }

    public CITaskConfig setParameters(WorkflowExecTaskConfig.Parameter[] parameters) {
        this.parameters = parameters;
        return this;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /**
     * Adds nothing to the dependency engine.
     */
    @Override
    public void queryDependencies(DependencyQueryEngine e) {
    }

    /**
     * Returns null rather than an array, so callers must handle a null result.
     */
    @Override
    public Dependency[] findDependencies(String workflowName, String workflowId, String otherName,
            DependencyQuery query) {
        return null;
    }

    @Override
    public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
        // The empty array means this task asks for no approvals.
        ApprovalRequirement[] ar = new ApprovalRequirement[0];
        return ar;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        b.append("schemaId", this.schemaId);
        b.append("parameters", this.parameters);
        b.append("typeName", this.typeName);
        b.append("from", this.from);
        b.append("to", this.to);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        this.schemaId = jb.readString("schemaId");
        // The result of readObjectArray is cast to the Parameter array type, the same type
        // encodeJSON wrote under parameters.
        this.parameters = (WorkflowExecTaskConfig.Parameter[]) jb.readObjectArray(
                WorkflowExecTaskConfig.Parameter.class, "parameters");
        this.typeName = jb.readString("typeName");
        this.from = jb.readString("from");
        this.to = jb.readString("to");
        return jb;
    }

    @Override
    public int hashCode() {
        // Only schemaId and parameters go into the hash. equals also checks both, so equal objects
        // still hash alike, but objects that differ only in typeName, from or to share a hash.
        int hash = 3;
        hash = 37 * hash + Objects.hashCode(this.schemaId);
        hash = 37 * hash + Arrays.deepHashCode(this.parameters);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final CITaskConfig other = (CITaskConfig) obj;
        if (!Objects.equals(this.schemaId, other.schemaId)) {
            return false;
        }
        if (!Objects.equals(this.typeName, other.typeName)) {
            return false;
        }
        if (!Objects.equals(this.to, other.to)) {
            return false;
        }
        if (!Objects.equals(this.from, other.from)) {
            return false;
        }
        // deepEquals compares parameters element by element, and two null arrays count as equal.
        if (!Arrays.deepEquals(this.parameters, other.parameters)) {
            return false;
        }
        return true;
    }
}
