package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.util.Objects;

/**
 * Settings for a split step: how work is divided (kind), how many branches run at once, and what
 * happens when a path fails. Setters store any int without checking it against the constants.
 */
public class SplitConfig extends WorkflowConfigObject {

    public static final int SPLIT_KIND_EACH_PATH = 1;
    public static final int SPLIT_KIND_FOREVERY = 2;
    public static final int SPLIT_KIND_QUERY = 3;
    
    // constants for the failBehavior
    //
    // FAIL_TRY_ALL: try to run all paths even if they fail.
    // FAIL_STOP: stop looking for new work in failed paths, but
    //      keep looking in any other paths
    // FAIL_CANCEL: if one path fails, cancel all of the other split
    //      paths.
    //
    public static int FAIL_TRY_ALL = 1;
    public static int FAIL_STOP = 2;
    public static int FAIL_CANCEL = 3;
    
    private String iteratorVariable;
    private String listVariable;
    private String query;

    /**
     * Get kind
     * @return the int; one of the kinds listed above
     */
    public int getKind() {
        return kind;
    }

    /**
     * Set kind
     * @param kind one of the kinds listed above
     */
    public SplitConfig setKind(int kind) {
        this.kind = kind;
        return this;
    }

    /**
     * Clone
     * @return the object
     * @throws CloneNotSupportedException
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Every field here is a String or a primitive, so copying the references gives the clone
        // its own values with no deeper copy.
        SplitConfig c = (SplitConfig) super.clone();
        c.kind = kind;
        c.iteratorVariable = iteratorVariable;
        c.listVariable = listVariable;
        c.query = query;
        c.concurrency = concurrency;
        c.useLegacy = useLegacy;
        c.failBehavior = failBehavior;
        return c;
    }

    /**
     * Get the name of the iterator variable for each work unit.
     * @return a variable path
     */
    public String getIteratorVariable() {
        return iteratorVariable;
    }

    /**
     * Set the name of the iterator variable for each work unit.
     * @param iteratorVariable a variable path
     */
    public SplitConfig setIteratorVariable(String iteratorVariable) {
        this.iteratorVariable = iteratorVariable;
        return this;
    }

    /**
     * Get the name of the list variable for each work unit.
     * @return a variable path
     */
    public String getListVariable() {
        return listVariable;
    }

    /**
     * Set the name of the list variable
     * @param listVariable
     */
    public SplitConfig setListVariable(String listVariable) {
        this.listVariable = listVariable;
        return this;
    }

    /**
     * Get the query.
     * @return the query
     */
    public String getQuery() {
        return query;
    }

    /**
     * Set the query.
     * @param query the query
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Defaults to -1. setConcurrency stores any value without checking it.
     */
    public int getConcurrency() {
        return concurrency;
    }

    /**
     * Set the concurrency... how many simultaneous branches?
     * @param i the number of branches
     */
    public SplitConfig setConcurrency(int i) {
        this.concurrency = i;
        return this;
    }

    @Override
    public boolean isConfigured() {
        return true;
    }

    public boolean isUseLegacy() {
        return this.useLegacy;
    }

    public void setUseLegacy(boolean useLegacy) {
        this.useLegacy = useLegacy;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // The base class writes into the object opened here, so its fields and these share one
        // JSON object. Every key written here must be read back under the same name in decodeJSON.
        b.startObject();
        super.encodeJSON(b);
        b.append("iteratorVariable",iteratorVariable);
        b.append("listVariable",listVariable);
        b.append("query",query);
        b.append("kind",kind);
        b.append("concurrency",concurrency);
        b.append("useLegacy",useLegacy);
        b.append("failBehavior",failBehavior);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // Reads the keys encodeJSON writes, after the base class has read its own. Renaming a key
        // on only one side breaks the round trip.
        super.decodeJSON(jb);
        this.iteratorVariable = jb.readString("iteratorVariable");
        this.listVariable = jb.readString("listVariable");
        this.query = jb.readString("query");
        this.kind = jb.readInt("kind");
        this.concurrency = jb.readInt("concurrency");
        this.useLegacy = jb.readBoolean("useLegacy");
        this.failBehavior = jb.readInt("failBehavior");
        return jb;
    }

    /**
     * failBehavior and base-class state are left out of the hash. Equal objects still get equal
     * hashes, because equals checks a superset of these fields. With all three Strings null
     * (Objects.hashCode gives 0), the first steps give 7, 301, 12943, 556549. Later steps wrap on
     * int overflow.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 43 * hash + Objects.hashCode(this.iteratorVariable);
        hash = 43 * hash + Objects.hashCode(this.listVariable);
        hash = 43 * hash + Objects.hashCode(this.query);
        hash = 43 * hash + this.kind;
        hash = 43 * hash + this.concurrency;
        hash = 43 * hash + (this.useLegacy ? 1 : 0);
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
        // The exact class comparison means an instance of a subclass never equals a plain
        // SplitConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final SplitConfig other = (SplitConfig) obj;
        if (this.kind != other.kind) {
            return false;
        }
        if (this.concurrency != other.concurrency) {
            return false;
        }
        if (this.failBehavior != other.failBehavior) {
            return false;
        }
        if (this.useLegacy != other.useLegacy) {
            return false;
        }
        if (!Objects.equals(this.iteratorVariable, other.iteratorVariable)) {
            return false;
        }
        if (!Objects.equals(this.listVariable, other.listVariable)) {
            return false;
        }
        if (!Objects.equals(this.query, other.query)) {
            return false;
        }
        return true;
    }

    /**
     * Kind stays SPLIT_KIND_EACH_PATH until setKind or decodeJSON changes it.
     */
    private int kind = SPLIT_KIND_EACH_PATH;
    private int concurrency = -1;
    private boolean useLegacy = false;
    static final long serialVersionUID = 1609302608603438596L;  
    /**
     * The default lets every path run even when some fail. setFailBehavior does not check the 1 to
     * 3 range.
     */
    private int failBehavior = FAIL_TRY_ALL;

    public int getFailBehavior() {
        return failBehavior;
    }

    public void setFailBehavior(int b) {
        failBehavior = b;
    }
   
}
