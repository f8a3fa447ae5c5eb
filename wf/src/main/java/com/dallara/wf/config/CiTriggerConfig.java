/*
 * Adds a variable name and a type id to the base trigger settings and carries them through
 * cloning, JSON encoding and decoding, dependency queries and equality. Both JSON methods let the
 * base class handle its fields first and then use the keys "variable" and "typeId", so the two
 * methods must keep the same key names to round-trip.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.util.Objects;

/**
 * Trigger settings: a variable name and a type id.
 */
public class CiTriggerConfig extends TriggerConfigObject {

    @Override
    public Object clone()
        throws CloneNotSupportedException {
        CiTriggerConfig c = (CiTriggerConfig)super.clone();
        // Both fields are immutable strings, so the copy can share them.
        c.variable = variable;
        c.typeId = typeId;
        return c;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The base fields are written after the object is opened and before the two fields added
        // here.
        b.startObject();
        super.encodeJSON(b);
        b.append("variable", this.variable);
        b.append("typeId", this.typeId);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // Base fields are read first, in the same order encodeJSON writes them.
        super.decodeJSON(jb);
        this.variable = jb.readString("variable");
        this.typeId = jb.readString("typeId");
        return jb;
    }
    
    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e) {
        super.queryDependencies(e);
        // Base class dependencies are queried first, then typeId is tested under match kind 9.
        e.testMatch(DependencyQuery2.OBJ_CMDB_SCHEMA, typeId);
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Both fields hashed here are also compared in equals, keeping the two consistent.
        hash = 23 * hash + Objects.hashCode(this.typeId);
        hash = 23 * hash + Objects.hashCode(this.variable);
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
        // Comparing exact classes means an instance of any subclass never equals a
        // CiTriggerConfig, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final CiTriggerConfig other = (CiTriggerConfig) obj;
        // Objects.equals treats two null typeIds as equal, so two configs with no typeId set can
        // still match.
        if (!Objects.equals(this.typeId, other.typeId)) {
            return false;
        }
        if (!Objects.equals(this.variable, other.variable)) {
            return false;
        }
        return true;
    }

    /**
     * Only typeId takes part in dependency queries; variable does not.
     */
    private String typeId;
    private String variable;
    static final long serialVersionUID = -3317799245766450414L;

}
