/*
 * Task settings that name an agent and a version as plain strings. findDependencies reports the
 * agent only for asset-type queries. getApprovalRequirements builds one requirement for that
 * agent. Encoding and decoding put the base class's fields and these two strings into one JSON
 * object. clone relies on super.clone and returns the narrower type, so callers need no cast.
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

import java.util.Objects;

public class UpgradeAgentConfig extends WorkflowConfigObject {
    public UpgradeAgentConfig() {
    }
    
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    @Override
    public UpgradeAgentConfig clone() throws CloneNotSupportedException {
        UpgradeAgentConfig rc = (UpgradeAgentConfig) super.clone();
        rc.version = version;
        rc.agent = agent;
        
        return rc;
    }

    @Override
    public Dependency[] findDependencies(String workflowName, String workflowId, String otherName, DependencyQuery query) {
        // a query of type 4 on the agent id yields a dependency of type 2
        if (query.getType() == DependencyQuery2.OBJ_ASSET) {
            // The agent counts only when it is set, contains no ${ and equals the queried id. For
            // example, agent "${x}" never matches, even against a query id of the same text. No
            // match gives null, not an empty array.
            if ((agent != null) && ( ! agent.contains("${")) && agent.equals(query.getId())) {
                return new Dependency[] { new Dependency(2, workflowName, workflowId, otherName) };
            } else {
                return null;
            }
        }
        return null;
    }
    
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        super.encodeJSON(b.startObject());
        return b.append("version",version)
                .append("agent",agent)
                .endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        version = jb.readString("version");
        agent = jb.readString("agent");
        return jb;
    }

    @Override
    public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
        // Always returns exactly one requirement, built from agent as it is, even when agent is
        // null or contains ${.
        ApprovalRequirement[] requirements = new ApprovalRequirement[1];
        requirements[0] = ApprovalRequirementFactory.buildForAsset(agent);
        return requirements;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // The hash uses version and agent only, while equals also checks the base class, so equal
        // objects still hash alike.
        hash = 23 * hash + Objects.hashCode(this.version);
        hash = 23 * hash + Objects.hashCode(this.agent);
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
        final UpgradeAgentConfig other = (UpgradeAgentConfig) obj;
        if (!Objects.equals(this.version, other.version)) {
            return false;
        }
        if (!Objects.equals(this.agent, other.agent)) {
            return false;
        }
        return true;
    }
    

    private String version;
    private String agent;
    
    static final long serialVersionUID = 4122657497751301322L;
}
