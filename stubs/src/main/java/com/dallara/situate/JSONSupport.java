// Stand-in for the platform library's JSON mapping interface (com.dallara.situate is not in the repository).
package com.dallara.situate;

public interface JSONSupport
{
    JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException;

    /** By default, sets each field of this object that has a member of the same name. */
    default JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        r.readFields(this);
        return r;
    }
}
