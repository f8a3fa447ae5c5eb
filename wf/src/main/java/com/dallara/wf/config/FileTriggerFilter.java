/*
 * Holds one pattern string and an integer type code for a file trigger, written to and read from
 * JSON under the keys "pattern" and "type", and compared by value over both fields.
 * FileTriggerConfig keeps a list of these and equals, hashes and encodes that list, so it relies
 * on these methods.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.Objects;

/**
 * One file pattern of a file trigger. type is a FileTriggerFilterType code (0 all, 1 regex,
 * 2 string, 3 group).
 */
public class FileTriggerFilter implements Serializable, Cloneable, JSONSupport {

    private static final long serialVersionUID = 1L;

    private String pattern;
    /**
     * There is no setter for type, so apart from its default of 0 only decodeJSON assigns it.
     */
    private int type;

    public FileTriggerFilter() {
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getType() {
        return type;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        return b.startObject().append("pattern", pattern).append("type", type).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // These keys must match the ones written in encodeJSON.
        pattern = jb.readString("pattern");
        type = jb.readInt("type");
        return jb;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FileTriggerFilter other = (FileTriggerFilter) obj;
        return type == other.type && Objects.equals(pattern, other.pattern);
    }

    @Override
    public int hashCode() {
        // Example: type 2 with a null pattern gives 31*2+0 = 62.
        return 31 * type + Objects.hashCode(pattern);
    }
}
