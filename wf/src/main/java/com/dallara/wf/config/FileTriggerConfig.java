package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The configuration for a file trigger.
 */
public class FileTriggerConfig extends TriggerConfigObject {

    /**
     * Returns a copy of this configuration with its own filter list.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone already copies every field by reference. The assignments below copy the same
        // strings and ints again.
        FileTriggerConfig c = (FileTriggerConfig) super.clone();

        if (directoryName != null) {
            c.directoryName = directoryName;
        }
        if (fileRegex != null) {
            c.fileRegex = fileRegex;
        }
        c.minSize = minSize;
        c.stableTime = stableTime;

        c.asset = asset;
        c.path = path;

        // A new list is built whenever filters is not null, and the filter objects themselves
        // stay shared. A null list stays null, as super.clone copied it.
        if (filters != null) {
            c.filters = new ArrayList<FileTriggerFilter>();
            for (FileTriggerFilter f : filters) {
                c.filters.add(f);
            }
        }
        return c;
    }

    /**
     * Returns the asset that the file trigger will examine.
     *
     * @return the name of the asset that the trigger will connect to.
     */
    public String getAsset() {
        return asset;
    }

    /**
     * Sets the asset that the trigger will examine.
     *
     * @param asset the name of the asset that the trigger will connect to.
     */
    public void setAsset(String asset) {
        this.asset = asset;
    }

    /**
     * The directory or file that this trigger will watch.
     *
     * @return directory name
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the directory or file that this trigger will watch.
     *
     * @param path the directory or file that contains the
     * file that this trigger will watch.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the directoryName
     */
    public String getDirectoryName() {
        return directoryName;
    }

    /**
     * @param directoryName the directoryName to set
     */
    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    /**
     * @return the fileRegex
     */
    public String getFileRegex() {
        return fileRegex;
    }

    /**
     * @param fileRegex the fileRegex to set
     */
    public void setFileRegex(String fileRegex) {
        this.fileRegex = fileRegex;
    }

    /**
     * @return the minSize
     */
    public int getMinSize() {
        return minSize;
    }

    /**
     * @param minSize the minSize to set
     */
    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    /**
     * @return the stableTime
     */
    public int getStableTime() {
        return stableTime;
    }

    /**
     * @param stableTime the stableTime to set
     */
    public void setStableTime(int stableTime) {
        this.stableTime = stableTime;
    }

    public List<FileTriggerFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<FileTriggerFilter> filters) {
        this.filters = filters;
    }

    public boolean isMatchOnExisting() {
        return matchOnExisting;
    }

    /**
     * Keeps the string twin in step with the boolean. readResolve treats a null twin as marking an
     * older serialized form.
     */
    public void setMatchOnExisting(boolean matchOnExisting) {
        this.matchOnExisting = matchOnExisting;
        _matchOnExisting = Boolean.toString(matchOnExisting);
    }

    // serialized forms without _matchOnExisting default to matching existing files
    private Object readResolve() {
        // Java serialization does not run field initializers, so a missing boolean would read back
        // as false. This restores true for forms written before the string field existed.
        if (_matchOnExisting == null) {
            matchOnExisting = true;
            _matchOnExisting = "true";
        }
        return this;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        // Both matchOnExisting and its string twin are written, so decodeJSON can restore each of
        // them.
        return b.
                append("asset", asset).
                append("path", path).
                append("fileRegex", fileRegex).
                append("minSize", minSize).
                append("stableTime", stableTime).
                append("matchOnExisting", matchOnExisting).
                append("_matchOnExisting", _matchOnExisting).
                append("filters", filters).
                endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        // These keys must match the ones written in encodeJSON.
        asset = jb.readString("asset");
        path = jb.readString("path");
        fileRegex = jb.readString("fileRegex");
        minSize = jb.readInt("minSize");
        stableTime = jb.readInt("stableTime");
        minSize = jb.readInt("minSize");
        matchOnExisting = jb.readBoolean("matchOnExisting");
        _matchOnExisting = jb.readString("_matchOnExisting");
        filters = jb.readArrayList(FileTriggerFilter.class, "filters");
        return jb;
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e) {
        super.queryDependencies(e);
        // Only the asset is tested. path and fileRegex are not, and replace rewrites only the
        // asset, under the same code 4.
        e.testMatch(DependencyQuery2.OBJ_ASSET, asset);
    }

    @Override
    public void replace(ReplaceSession e) {
        super.replace(e);
        asset = e.replaceString(DependencyQuery2.OBJ_ASSET, asset);
    }

    @Override
    public int hashCode() {
        // Each field is mixed in by multiplying by 37, and the int wraps silently on overflow.
        int hash = 3;
        hash = 37 * hash + Objects.hashCode(this.directoryName);
        hash = 37 * hash + Objects.hashCode(this.asset);
        hash = 37 * hash + Objects.hashCode(this.path);
        hash = 37 * hash + Objects.hashCode(this.fileRegex);
        hash = 37 * hash + this.minSize;
        hash = 37 * hash + this.stableTime;
        hash = 37 * hash + (this.matchOnExisting ? 1 : 0);
        hash = 37 * hash + Objects.hashCode(this._matchOnExisting);
        hash = 37 * hash + Objects.hashCode(this.filters);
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
        final FileTriggerConfig other = (FileTriggerConfig) obj;
        if (this.minSize != other.minSize) {
            return false;
        }
        if (this.stableTime != other.stableTime) {
            return false;
        }
        if (this.matchOnExisting != other.matchOnExisting) {
            return false;
        }
        if (!Objects.equals(this.directoryName, other.directoryName)) {
            return false;
        }
        if (!Objects.equals(this.asset, other.asset)) {
            return false;
        }
        if (!Objects.equals(this.path, other.path)) {
            return false;
        }
        if (!Objects.equals(this.fileRegex, other.fileRegex)) {
            return false;
        }
        if (!Objects.equals(this._matchOnExisting, other._matchOnExisting)) {
            return false;
        }
        if (!Objects.equals(this.filters, other.filters)) {
            return false;
        }
        return true;
    }

    private String directoryName;
    private String asset;
    private String path;
    private String fileRegex; //regex used to match files
    private int minSize; //a file must be this size before we trigger on it
    private int stableTime; //a file must have a stable size during this time to trigger on it
    /**
     * New objects default to true. _matchOnExisting stays null until setMatchOnExisting or
     * decodeJSON fills it.
     */
    private boolean matchOnExisting = true;
    private String _matchOnExisting;
    /**
     * The list starts empty, but setFilters and decodeJSON replace it with whatever they are
     * given, null included.
     */
    private List<FileTriggerFilter> filters = new ArrayList<FileTriggerFilter>();
    static final long serialVersionUID = -3380399245766450404L;
}
