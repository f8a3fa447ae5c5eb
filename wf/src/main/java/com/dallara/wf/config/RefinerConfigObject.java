package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;
import java.util.Objects;

/**
 * Base class for configuration of refiner components.
 */
public class RefinerConfigObject extends WorkflowConfigObject {

    /**
     * refine variable from STDOUT to a String
     */
    public final static int BHV_SINGLE = 1;

    /**
     * refines first of encountered values in STDOUT to a List
     */
    public final static int BHV_FIRST_ONLY = 2;

    /**
     * refines all values in STDOUT to a List.
     */
    public final static int BHV_ARRAY_OF_ALL = 3;

    /**
     * refine subvariables from STDOUT to a String, and fail if there are multiple possible values
     */
    public final static int BHV_FAIL_IF_MULTIPLE = 4;

    /**
     * Gets the name of the variable to refine.
     *
     * @return the name of the variable to refine;
     * null if name was not set.
     */
    public String getVarName() {
        return varName;
    }

    /**
     * Sets the name of the variable to refine.
     *
     * @param varName name of the variable to refine
     */
    public void setVarName(String varName) {
        this.varName = varName;
    }

    /**
     * Gets the behavior to perform when refining.
     *
     * @return the behavior to perform when refining
     * one of the BHV_* constants.
     * If behavior was never set, default to BHV_SINGLE.
     */
    public int getBehavior() {
        return behavior;
    }

    /**
     * Sets the behavior to perform when refining.
     *
     * @param behavior one of the BHV_* constants
     */
    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    /**
     * Gets the encoding to use when parsing the tool output.
     *
     * @return the encoding to use when parsing the tool output
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the encoding to use when parsing the tool output.
     *
     * @param encoding the encoding to use when parsing the tool output
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // All three fields are Strings or primitives, so copying the references shares nothing
        // that can be changed.
        RefinerConfigObject c = (RefinerConfigObject) super.clone();

        c.varName = this.varName;
        c.behavior = this.behavior;
        c.encoding = this.encoding;

        return c;
    }


    /**
     * Covers the same three fields that equals compares. equals also requires super.equals.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 23 * hash + Objects.hashCode(this.varName);
        hash = 23 * hash + this.behavior;
        hash = 23 * hash + Objects.hashCode(this.encoding);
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

        final RefinerConfigObject other = (RefinerConfigObject) obj;
        if (this.behavior != other.behavior) {
            return false;
        }
        if (!Objects.equals(this.varName, other.varName)) {
            return false;
        }
        if (!Objects.equals(this.encoding, other.encoding)) {
            return false;
        }

        return true;
    }

    /**
     * Finds differences between this and another Refiner configuration.
     *
     * @param diffs where to place the differences (if any).
     * @param r     configuration to be compared against.
     *              If there are differences between this and the other object,
     *              add a new Difference object into the diffs list.
     */
    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject r) {
        // r must be a RefinerConfigObject, or this cast throws ClassCastException. A null
        // varName or encoding on either side is compared like any other value. A null on
        // rhs is reported as a change. Only these three fields are compared here.
        RefinerConfigObject rhs = (RefinerConfigObject) r;

        if (Objects.equals(this.varName, rhs.varName) == false) {
            diffs.add(new Difference(Difference.DF_MODIFIED, "Variable name was changed", this.varName, rhs.varName));
        }

        if (Objects.equals(this.encoding, rhs.encoding) == false) {
            diffs.add(new Difference(Difference.DF_MODIFIED, "Encoding was changed", this.encoding, rhs.encoding));
        }

        if (this.behavior != rhs.behavior) {
            // Behaviors are recorded as decimal text. For example, a change from BHV_SINGLE to
            // BHV_ARRAY_OF_ALL is recorded as "1" and "3".
            diffs.add(new Difference(Difference.DF_MODIFIED, "behavior was changed", "" + this.behavior, "" + rhs.behavior));
        }

    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // Keys written here must match those read in decodeJSON. The superclass fields are written
        // first, inside the same object.
        b.startObject();
        super.encodeJSON(b);
        b.append("varName", varName);
        b.append("behavior", behavior);
        b.append("encoding", encoding);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader b) throws JSONException {
        // The superclass reads first, in the same order encodeJSON writes.
        super.decodeJSON(b);
        this.varName = b.readString("varName");
        this.behavior = b.readInt("behavior");
        this.encoding = b.readString("encoding");
        return b;
    }


    private static final long serialVersionUID = 7813259816729423991L;

    private String varName = null;
    /**
     * A new object refines with BHV_SINGLE until setBehavior or decodeJSON replaces it.
     */
    private int behavior = BHV_SINGLE;
    private String encoding = null;

} // end class RefinerConfigObject
