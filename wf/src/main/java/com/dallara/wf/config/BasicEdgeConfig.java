/*
 * Describes an edge between workflow steps by a condition code and an optional trigger variable
 * map. A new edge uses the success condition. getDifferences reports a changed condition by
 * looking up readable names in a table. clone, JSON encoding and equality each cover the map and
 * the condition together, after the superclass's part.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;
import java.util.Objects;

public class BasicEdgeConfig extends WorkflowConfigObject {

    /**
     * The condition codes also serve as indexes into conditionNames, where slot 0 holds an empty
     * name; the lookup expects codes 0 to 3.
     */
    public static final int COND_ON_COMPLETION = 0x01;
    public static final int COND_ON_SUCCESS = 0x02;
    public static final int COND_ON_FAILURE = 0x03;
    private static String[] conditionNames = {"", "Completion", "Success", "Failure"};

    public int getCondition() {
        return condition;
    }

    public BasicEdgeConfig setCondition(int condition) {
        this.condition = condition;
        return this;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The trigger variable map is cloned so the copy gets its own map; a null map stays null.
        BasicEdgeConfig c = (BasicEdgeConfig) super.clone();
        if (triggerVarMap != null) {
            c.triggerVarMap = (TriggerVarMap) triggerVarMap.clone();
        } else {
            c.triggerVarMap = null;
        }
        c.condition = condition;
        return c;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {
        // rhs must be a BasicEdgeConfig, or the cast throws. Only the condition is compared here,
        // and the superclass's differences are not collected. For example, 2 against 3 adds a
        // change from Success to Failure.
        BasicEdgeConfig r = (BasicEdgeConfig) rhs;
        if (condition != r.condition) {
            diffs.add(new Difference(
                Difference.DF_MODIFIED,
                "Condition was changed",
                conditionNames[condition],
                conditionNames[r.condition])
            );
        }
    }

    @Override
    public TriggerVarMap getTriggerVarMap() {
        return triggerVarMap;
    }

    public BasicEdgeConfig setTriggerVarMap(TriggerVarMap triggerVarMap) {
        this.triggerVarMap = triggerVarMap;
        return this;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        b.append("triggerVarMap", this.triggerVarMap);
        b.append("condition", this.condition);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        // readObject rebuilds the map that encodeJSON wrote under the same key, and stores
        // whatever the reader returns.
        this.triggerVarMap = (TriggerVarMap) jb.readObject(TriggerVarMap.class, "triggerVarMap");
        this.condition = jb.readInt("condition");
        return jb;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 89 * hash + Objects.hashCode(this.triggerVarMap);
        hash = 89 * hash + this.condition;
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
        final BasicEdgeConfig other = (BasicEdgeConfig) obj;
        if (this.condition != other.condition) {
            return false;
        }
        if (!Objects.equals(this.triggerVarMap, other.triggerVarMap)) {
            return false;
        }
        return true;
    }

    private TriggerVarMap triggerVarMap = null;
    /**
     * Edges follow the success condition unless set otherwise.
     */
    private int condition = COND_ON_SUCCESS;
    static final long serialVersionUID = 826327588731513375L;

}
