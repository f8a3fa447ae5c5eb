/*
 * Configures a task that substitutes a user, keeping a single user string that may be a literal ID
 * or a variable reference. That string drives the approval requirements, the runtime resource
 * list, dependency matching and dependency replacement. Clone, JSON encoding and decoding, equals
 * and hashCode carry only this field on top of the superclass.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.RuntimeResource;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.approval.ApprovalType;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.List;
import java.util.Objects;

public class SubstituteUserTaskConfig extends WorkflowConfigObject {

    static final long serialVersionUID = 4318687718461435912L;

    /**
     * Get user to substitute; this may contain a variable reference.
     */

    public String getUser() {
        return user;
    }

    /**
     * Set user to substitute 
     * @param user User who will substitute
     */

    public SubstituteUserTaskConfig setUser(String user) {
        this.user = user;
        return this;
    }



    /**
     * Return an array holding the one ApprovalRequirement for this object.
     * If the user ID starts with "$" or contains "<?", the approval goes to
     * the Administrators; otherwise it names the user.
     * <p/>
     * Returns an empty array (length zero) if the user string is null, empty,
     * "*" or "+".
     *
     */

    @Override
    public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
        // "*" and "+" count as no user, so, like null or empty, they need no approval; for
        // example, user "+" yields a zero-length array.
        if ((user == null) || user.isEmpty() || user.equals("*") || user.equals("+")) {
            ApprovalRequirement[] ar = new ApprovalRequirement[0];
            return ar;
        }
        ApprovalRequirement[] ar = new ApprovalRequirement[1];
        String cleanUser = user;
        // A "$" prefix or "<?" marks a value only known at runtime, so approval is asked of the
        // Administrators group; for example, "${owner}" gives a GROUP requirement, while "u1"
        // gives a USER requirement for "u1", each needing Execute and Read.
        if (cleanUser.startsWith("$") || cleanUser.contains("<?"))
            ar[0] = new ApprovalRequirement(ApprovalType.GROUP, "Administrators", new String[]{"Execute", "Read"});
        else
            ar[0] = new ApprovalRequirement(ApprovalType.USER, user, new String[]{"Execute", "Read"});

        return ar;     
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
    	SubstituteUserTaskConfig c = (SubstituteUserTaskConfig) super.clone();
    	c.user = this.user;
    	return c;
    }
    
    @Override
    public void findRuntimeResources(List<RuntimeResource> resources) {
    	// A single RuntimeResource is added from the constant 4 and the raw user string, even when
    	// that string is null or a variable reference.
    	resources.add(new RuntimeResource(4,user));
    }
    
	@Override
	public void queryDependencies(DependencyQueryEngine e) {
		super.queryDependencies(e);
		e.testMatch(DependencyQuery2.OBJ_USER,user);
	}
	
	@Override
	public void replace(ReplaceSession e) {
		super.replace(e);
		// The result is assigned back, so the session can rewrite the user field in place.
		user = e.replaceString(DependencyQuery2.OBJ_USER,user);
	}

	@Override
	public Dependency[] findDependencies(String workflowName, String workflowId, String otherName,
			DependencyQuery query) {
		
		// For the substitute, the user here can be a little tricky.
		// We'll only handle static ones.
		String u = null;
		// Only strings without "${" are resolved; for a variable reference u stays null and no
		// query can match.
		if ((user != null) && (!user.contains("${"))) {
			ModuleClassLoader mcl = (ModuleClassLoader) Thread.currentThread().getContextClassLoader();
			// The cast requires the thread's context class loader to be a ModuleClassLoader; for
			// user "u1" and served domain "d" this builds "u1@sit-d/u".
			u = user + "@" + "sit-" + mcl.getServesDomain() + "/u";
		}
		
		// A match needs a user-type query whose ID equals the qualified string, and yields a
		// one-element array.
		if (query.getType() == DependencyQuery2.OBJ_USER && u != null && u.equals(query.getId())) {
			Dependency d = new Dependency(2,workflowName,workflowId,otherName);
			Dependency[] deps = new Dependency[1];
			deps[0] = d;
			return deps;
		}
		
		// Callers get null, not an empty array, when nothing matches.
		return null;
	}
    
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        b.append("user",user);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        this.user = jb.readString("user");
        return jb;
    }

    @Override
    public int hashCode() {
        int hash = 5 + super.hashCode();
        hash = 17 * hash + Objects.hashCode(this.user);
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
        final SubstituteUserTaskConfig other = (SubstituteUserTaskConfig) obj;
        if (!Objects.equals(this.user, other.user)) {
            return false;
        }
        return true;
    }

    private String user;
}
