/*
 * Configures a task that starts or stops an application, with an asset, parameters, a timeout and
 * a wait flag, and reports what the workflow engine needs from it. getApprovalRequirements always
 * asks for Execute and Read on the application as a WORKFLOW approval, and adds an asset approval
 * only when starting. queryDependencies and replace expose the application and asset names to
 * dependency search and renaming. The JSON methods carry every field, and timeout and wait fall
 * back to defaults when they are absent.
 */
package com.dallara.wf.config;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.ApprovalRequirementFactory;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.approval.ApprovalType;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.Arrays;
import java.util.Objects;

public class ApplicationTaskConfig extends WorkflowConfigObject {

    public ApplicationTaskConfig() {
        super();
    }

    @Override
    public Dependency[] findDependencies(String workflowName, String workflowId, String otherName, DependencyQuery query) {
        // This form reports no dependencies by returning null; dependency matching for this task
        // goes through queryDependencies.
        return null;
    }

    /**
     * Because START is 0, a new config whose action was never set counts as a start.
     */
    public final static int START = 0;
    public final static int STOP = 1;

    /**
     * @return the timeout, defaults to 60
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout the timeout to set (default=60)
     */
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * @return the wait
     */
    public boolean isWait() {
        return wait;
    }

    /**
     * @param wait the wait to set
     */
    public void setWait(final boolean wait) {
        this.wait = wait;
    }

    /**
     * the application action - defaults to START
     */
    public int getAction() {
        return action;
    }

    /**
     * @param action the action to set
     */
    public void setAction(final int action) {
        this.action = action;
    }

    /**
     * Application that is considered an anchor item
     */
    public String getApplication() {
        return application;
    }

    /**
     * @param application the application to set
     */
    public void setApplication(final String application) {
        this.application = application;
    }

    @Override
    public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
        ApprovalRequirement []ar;
        // The array has two slots only for START; STOP, or any other action value, gets one.
        if(action == START) {
            ar = new ApprovalRequirement[2];
        }
        else {
            ar = new ApprovalRequirement[1];
        }

        // The application name passes through AnnotatedString, and its value becomes the policy
        // name of the WORKFLOW approval.
        AnnotatedString as = new AnnotatedString();
        try {
            as.setString(application);
        } catch (AnnotatedStringException ex) {
        }
        // For example, with action START and application "app1", the result is [WORKFLOW approval
        // on the value of "app1" with Execute and Read, asset approval built from asset].
        ar[0] = new ApprovalRequirement(ApprovalType.WORKFLOW,as.getValue(),new String[]{"Execute","Read"});
        if(action == START) {
            ar[1] = ApprovalRequirementFactory.buildForAsset(asset);
        }
        return ar;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        ApplicationTaskConfig rc;
        rc = (ApplicationTaskConfig)super.clone();
        rc.action = action;
        rc.application = application;
        rc.timeout = timeout;
        rc.wait = wait;
        return rc;
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e) {
        super.queryDependencies(e);
        // The application is matched when starting, or at any query level other than
        // LEVEL_WORKFLOW, so a STOP task skips it only for workflow-level queries.
        if(action == START || e.getQuery().getLevel() != DependencyQuery2.LEVEL_WORKFLOW) {
            e.testMatch(DependencyQuery2.OBJ_APPLICATION,application);
        }
        e.testMatch(DependencyQuery2.OBJ_ASSET,asset);

        // Parameters stay null until they are set or decoded, so the guard skips them in that
        // case.
        if(parameters != null) {
            for(WorkflowExecTaskConfig.Parameter p: parameters) {
                p.queryDependencies(e);
            }
        }
    }

    @Override
    public void replace(ReplaceSession e) {
        super.replace(e);
        // Only a starting task has its application renamed, even though queryDependencies can
        // still match a STOP task's application at non-workflow levels.
        if(action == START) {
            application = e.replaceString(DependencyQuery2.OBJ_APPLICATION, application);
        }
        // The asset is replaced whatever the action is.
        asset = e.replaceString(5, asset);
    }

    private int action;
    private String application;
    private WorkflowExecTaskConfig.Parameter[] parameters;
    private String asset;

    /**
     * Starts at 60, and decodeJSON restores 60 when the member is absent.
     */
    private int timeout = 60;
    private boolean wait = false;

    public WorkflowExecTaskConfig.Parameter[] getParameters() {
        return parameters;
    }

    public void setParameters(WorkflowExecTaskConfig.Parameter[] parameters) {
        this.parameters = parameters;
    }

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    	b.startObject();
    	super.encodeJSON(b);
    	// All six fields are written after the superclass members, inside one object.
    	return b.append("action", action).append("application",application).append("parameters",parameters).append("asset",asset).append("wait",wait).append("timeout",timeout).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    	super.decodeJSON(jb);
    	action = jb.readInt("action");
    	application = jb.readString("application");
        parameters = (WorkflowExecTaskConfig.Parameter[])jb.readObjectArray(WorkflowExecTaskConfig.Parameter.class,"parameters");
        asset = jb.readString("asset");
        // JSON without timeout or wait still decodes, falling back to 60 and false. The other four
        // members are read with no presence check.
        if(jb.hasMember("timeout")) {
            timeout = jb.readInt("timeout");
        }
        else {
            timeout = 60;
        }
        if(jb.hasMember("wait")) {
            wait = jb.readBoolean("wait");
        }
        else {
            wait = false;
        }
        return jb;
    }

    /**
     * timeout and wait take no part here, which matches equals, so configs differing only in them
     * hash and compare as equal.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 67 * hash + this.action;
        hash = 67 * hash + Objects.hashCode(this.application);
        // deepHashCode accepts a null array and hashes elements by content, which agrees with
        // deepEquals in equals.
        hash = 67 * hash + Arrays.deepHashCode(this.parameters);
        hash = 67 * hash + Objects.hashCode(this.asset);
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
        // The superclass's equality must also hold, so inherited state counts as well.
        if (!super.equals(obj)) {
            return false;
        }
        final ApplicationTaskConfig other = (ApplicationTaskConfig) obj;
        if (this.action != other.action) {
            return false;
        }
        if (!Objects.equals(this.application, other.application)) {
            return false;
        }
        if (!Objects.equals(this.asset, other.asset)) {
            return false;
        }
        if (!Arrays.deepEquals(this.parameters, other.parameters)) {
            return false;
        }
        return true;
    }

    static final long serialVersionUID = 8845637938936205931L;

}
