/*
 * Has no state, so every instance behaves the same way: equals answers true, hashCode is constant,
 * queryDependencies adds nothing, encodeJSON writes an empty object and decodeJSON reads no keys.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;

/**
 * The extended variable item is used to define a var that must be parsed.
 *
 */
public class ExtendedVarItem implements Serializable, Cloneable, JSONSupport
{

    public static final long serialVersionUID = 1362596061654677109L;

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Any argument compares equal, which the constant hash below keeps consistent.
        return true;
    }

    public void queryDependencies(DependencyQueryEngine e)
    {
        // does nothing
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        return hash;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        return jb;
    }
}
