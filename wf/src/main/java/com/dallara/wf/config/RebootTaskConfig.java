/*
 * Holds a reboot task's agent name and timeout, and treats the agent string as an asset reference.
 * queryDependencies offers it to the query engine, findDependencies compares it with an asset
 * query, replace rewrites it through a replace session, and getApprovalRequirements builds one
 * asset-based requirement from it. JSON encode/decode, clone, equals and hashCode cover both
 * fields after calling the superclass.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.ApprovalRequirementFactory;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.Objects;

/**
 * Metadata for a reboot task that is part of a workflow.
 */
public class RebootTaskConfig extends WorkflowConfigObject {

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    private String agent;
    private int timeout;

    /**
     * Changing this value stops previously serialized instances from being deserialized.
     */
    static final long serialVersionUID = -7103477772896739146L;

    @Override
    public int hashCode() {
        // Seeds from super.hashCode() times 7 so the superclass fields count too. Then it mixes in
        // agent, which counts as 0 when null through Objects.hashCode, and timeout.
        int hash = 7 * super.hashCode();
        hash = 23 * hash + Objects.hashCode(this.agent);
        hash = 23 * hash + this.timeout;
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
        if (super.equals(obj) == false) {
            return false;
        }

        RebootTaskConfig other = (RebootTaskConfig) obj;
        if (this.timeout != other.timeout) {
            return false;
        }
        if (!Objects.equals(this.agent, other.agent)) {
            return false;
        }

        return true;
    }

    /**
     * The covariant return type lets callers use the copy as a RebootTaskConfig without a cast.
     */
    @Override
    public RebootTaskConfig clone() throws CloneNotSupportedException {
        RebootTaskConfig rc = (RebootTaskConfig) super.clone();
        rc.agent = this.agent;
        rc.timeout = this.timeout;
        return rc;
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e) {
        super.queryDependencies(e);

        // The agent is offered as stored: it is neither trimmed nor filtered for "${" references,
        // unlike in findDependencies.
        e.testMatch(DependencyQuery2.OBJ_ASSET, agent);
    }

    @Override
    public void replace(ReplaceSession e) {
        super.replace(e);

        // The session's result replaces the agent outright.
        this.agent = e.replaceString(DependencyQuery2.OBJ_ASSET, agent);
    }

    @Override
    public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
        // The array holds exactly one requirement, built from the agent.
        ApprovalRequirement[] ar = new ApprovalRequirement[1];
        ar[0] = ApprovalRequirementFactory.buildForAsset(this.agent);
        return ar;
    }

    @Override
    public Dependency[] findDependencies(String workflowName, String workflowId, String otherName, DependencyQuery query) {
        // Queries of any type other than asset end here with null.
        if (query.getType() != DependencyQuery2.OBJ_ASSET) {
            return null;
        }

        String tx = this.agent;
        // an agent given by a variable reference cannot be matched
        if (tx.contains("${") == true) {
            return null;
        }

        // The comparison is exact and untrimmed, so an agent of " host1" does not match the query
        // id "host1".
        if (tx.equals(query.getId()) == true) {
            return new Dependency[]{new Dependency(2, workflowName, workflowId, otherName)};
        }

        return null;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // super.encodeJSON writes inside the same object, so the superclass keys and agent/timeout
        // share one JSON object.
        b.startObject();
        super.encodeJSON(b);
        b.append("agent", this.agent);
        b.append("timeout", this.timeout);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader b) throws JSONException {
        // The superclass reads first; the key names must match those written by encodeJSON.
        super.decodeJSON(b);
        this.agent = b.readString("agent");
        this.timeout = b.readInt("timeout");
        return b;
    }

}
