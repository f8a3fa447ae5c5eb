/*
 * Holds one approval requirement: a numeric kind, a name, the operations it covers and a failure
 * reason. It turns the requirement into text and converts it to and from JSON through the
 * JSONSupport builder and reader. The kind is read and written through getKind/setKind, although
 * both the field and the JSON key are "type". Equality covers kind, name and operations, and
 * hashing covers only kind and name. Neither one looks at whyFailed, so attaching a failure reason
 * does not change a requirement's identity.
 */
package com.dallara.wf;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.approval.ApprovalType;

import java.io.Serializable;
import java.util.Arrays;

public class ApprovalRequirement implements Serializable, JSONSupport {

    private int type;
    private String name;
    private String [] operations;
    /**
     * Reason text set after a failed check; both constructors leave it null.
     */
    private String whyFailed;

    private static final long serialVersionUID = -7980859217323596455L;

    public ApprovalRequirement() {
        
    } 

    public ApprovalRequirement(int type, String name, String[] operations) {
        this.type = type;
        this.name = name;
        // The array reference is stored as given, not copied, so later changes the caller makes to
        // it show through getOperations.
        this.operations = operations;
    }

    public int getKind() {
        return type;
    }

    public void setKind(int kind) {
        this.type = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getOperations() {
        return operations;
    }

    public void setOperations(String[] operations) {
        this.operations = operations;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ApprovalRequirement other = (ApprovalRequirement) obj;
        if (this.type != other.type) {
            return false;
        }
        if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
            return false;
        }
        // Compares operations element by element, so order matters; two null arrays count as
        // equal.
        return Arrays.deepEquals(operations, other.operations);
    }

    @Override
    public int hashCode() {
        // Operations are left out of the hash, which stays consistent with equals because equals
        // also checks kind and name. Example: kind 2 with a null name gives 29 * (29 * 7 + 2) + 0
        // = 29 * 205 = 5945.
        int hash = 7;
        hash = 29 * hash + this.type;
        hash = 29 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    public String getWhyFailed() {
        return whyFailed;
    }

    public void setWhyFailed(String whyFailed) {
        this.whyFailed = whyFailed;
    }

    @Override
    public String toString() {
        String s = "";
        // ApprovalType.get maps the stored kind to its printed form; the loop below joins the
        // operations with ", " inside brackets.
        s = "type = " + ApprovalType.get(type) + ", name = " + name + ", operations = [";
        boolean first = true;
        for (int i = 0; i < operations.length; i++) {
            if (first) {
                first = false;
            }
            else {
                s = s + ", ";
            }
            s = s + operations[i];
        }
        s = s + "]";
        s = s + ", whyFailed = " + whyFailed;
        return s;
    }



    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        return b.startObject()
            .append("type", type)
            .append("name", name)
            .append("operations", operations)
            .append("whyFailed", whyFailed)
        .endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // Reads the same four keys encodeJSON writes, including "type" for the kind.
        this.type = jb.readInt("type");
        this.name = jb.readString("name");
        this.operations = (String[]) jb.readObjectArray(String.class, "operations");
        this.whyFailed = jb.readString("whyFailed");
        return jb;
    }
}
