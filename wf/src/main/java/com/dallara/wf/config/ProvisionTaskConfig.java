/*
 * Holds the settings of a provision task: a comma-separated asset pool list plus asset, retry and
 * affinity counts, persisted through JSON encode/decode and Java serialization. Three methods walk
 * the asset pool list the same way, splitting it on commas. findDependencies checks it against one
 * asset query, queryDependencies offers each entry to a query engine, and replace rewrites each
 * entry through a replace session and rebuilds the string. Entries containing a "${" variable
 * reference are skipped by the first two and kept unchanged by replace. Encode, decode,
 * queryDependencies, replace, clone and equals each call the superclass first.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Metadata for a provision task that is part of a workflow.
 */
public class ProvisionTaskConfig extends WorkflowConfigObject {
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // super.encodeJSON runs between startObject and endObject, so its output is written inside
        // this object together with the four keys below.
        b.startObject();
        super.encodeJSON(b);
        b.append("assetPool", this.assetPool);
        b.append("assets", this.assets);
        b.append("retries", this.retries);
        b.append("affinity", affinity);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader b) throws JSONException {
        // The superclass reads its keys first; the four key names here must match those written by
        // encodeJSON or the fields come back unset.
        super.decodeJSON(b);
        this.assetPool = b.readString("assetPool");
        this.assets = b.readInt("assets");
        this.retries = b.readInt("retries");
        affinity = b.readInt("affinity");
        return b;
    }

    /**
     * Comma separated list of asset pools.
     */
    private String assetPool;

    private int assets;

    private int retries;

    private int affinity;

    /**
     * Changing this value stops previously serialized instances from being deserialized.
     */
    static final long serialVersionUID = -8492945511100163812L;

    public ProvisionTaskConfig() {
    }

    /**
     * Stores all four values without checks; assetPool must be non-null before findDependencies,
     * queryDependencies or replace run, since each hands it to a StringTokenizer.
     */
    public ProvisionTaskConfig(String assetPool, int assets, int retries, int affinitiy) {
        this.assetPool = assetPool;
        this.assets = assets;
        this.retries = retries;
        this.affinity = affinitiy;
    }

    /**
     * Only asset queries are examined, and both a different query type and an id matching no entry
     * give null rather than an empty array. Entries are trimmed before comparing: with assetPool
     * "poolA, poolB", query id "poolB" matches the second token " poolB", and the one-element
     * array is returned at the first match.
     */
    @Override
    public Dependency[] findDependencies(String workflowName, String workflowId, String otherName, DependencyQuery query) {
        if (query.getType() == DependencyQuery2.OBJ_ASSET) {
            // StringTokenizer drops empty fields, so "a,,b" yields only "a" and "b"; a field of
            // spaces still yields a token, which trims to an empty string.
            StringTokenizer t = new StringTokenizer(assetPool, ",");
            while (t.hasMoreTokens()) {
                String tx = t.nextToken();
                // entries with variable references cannot be matched
                if (tx.contains("${") == true) {
                    continue;
                }

                if (tx.trim().equals(query.getId()) == true) {
                    return new Dependency[]{new Dependency(2, workflowName, workflowId, otherName)};
                }
            }
        }
        return null;
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e) {
        super.queryDependencies(e);

        // Each non-variable entry is offered trimmed; nothing is returned, so any matches stay
        // with the engine.
        StringTokenizer t = new StringTokenizer(this.assetPool, ",");
        while (t.hasMoreTokens()) {
            String tx = t.nextToken();
            if (tx.contains("${") == true) {
                continue;
            }

            e.testMatch(DependencyQuery2.OBJ_ASSET, tx.trim());
        } // end while
    }

    @Override
    public void replace(ReplaceSession e) {
        super.replace(e);

        // The list is rebuilt from scratch, with entries trimmed and rejoined by bare commas. So
        // "a, b" becomes "a,b" even when nothing is replaced, and empty fields dropped by the
        // tokenizer vanish.
        StringBuilder b = new StringBuilder();
        boolean first = true;

        StringTokenizer t = new StringTokenizer(this.assetPool, ",");
        while (t.hasMoreTokens()) {
            String tx = t.nextToken();
            String s;
            if (tx.contains("${") == true) {
                // entries with variable references are kept as they are
                s = tx.trim();
            } else {
                s = e.replaceString(DependencyQuery2.OBJ_ASSET, tx.trim());
            }

            // The flag keeps a comma from being written before the first entry.
            if (first) {
                first = false;
            } else {
                b.append(",");
            }

            b.append(s);
        } // end while

        // An assetPool that was empty or held only commas becomes an empty string.
        this.assetPool = b.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Strings and ints are immutable values, so copying the references after super.clone gives
        // a fully independent copy of these fields.
        ProvisionTaskConfig c = (ProvisionTaskConfig) super.clone();
        c.assetPool = this.assetPool;
        c.assets = this.assets;
        c.retries = this.retries;
        c.affinity = this.affinity;
        return c;
    }

    @Override
    public int hashCode() {
        // Only this class's four fields are mixed in; equal objects still hash alike because
        // equals compares these same fields.
        int hash = 7;
        hash = 13 * hash + (this.assetPool != null ? this.assetPool.hashCode() : 0);
        hash = 13 * hash + this.assets;
        hash = 13 * hash + this.retries;
        hash = 13 * hash + this.affinity;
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
        // Exact class comparison means a subclass instance never equals a plain
        // ProvisionTaskConfig.
        if (getClass() != obj.getClass()) {
            return false;
        }

        if (super.equals(obj) == false) {
            return false;
        }

        final ProvisionTaskConfig other = (ProvisionTaskConfig) obj;
        if (this.assets != other.assets) {
            return false;
        }
        if (this.retries != other.retries) {
            return false;
        }
        if (this.affinity != other.affinity) {
            return false;
        }
        if (!Objects.equals(this.assetPool, other.assetPool)) {
            return false;
        }
        return true;
    }

    public String getAssetPool() {
        return assetPool;
    }

    public void setAssetPool(String assetPool) {
        this.assetPool = assetPool;
    }

    public int getAssets() {
        return assets;
    }

    public void setAssets(int assets) {
        this.assets = assets;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    
    public int getAffinity() {
        return affinity;
    }

    
    public void setAffinity(int affinity) {
        this.affinity = affinity;
    }
}
