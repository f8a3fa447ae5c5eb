/*
 * Wraps a DependencyQuery2 as one search or replace criterion that can be written to and read from
 * JSON. The constructors fix the query level to LEVEL_WORKFLOW. The key/value form stores the
 * value in the query's id slot, which is why encodeJSON and decodeJSON map the JSON member "value"
 * to getId and setId. newValue and replaceOptions are always written and read as a pair.
 */
package com.dallara.wf.searchreplace;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.dependency.DependencyQuery2;

import java.io.Serializable;

/**
 *  Identical to DependencyQuery2 but implements JSONSupport
 */
public class SearchCriteria extends DependencyQuery2 implements JSONSupport, Serializable
{
    /**
     * Fields keep whatever the parent's no-argument constructor sets until decodeJSON or the
     * setters fill them.
     */
    public SearchCriteria()
    {
    }
    public SearchCriteria(int type,String id,int searchOptions)
    {
        super(type,id,LEVEL_WORKFLOW);
        super.setSearchOptions(searchOptions);
    }
    /**
     * The value, not the key, is passed to the parent as the id; the key is set afterwards.
     */
    public SearchCriteria(int type,String key,String value, int searchOptions)
    {
        super(type,value,LEVEL_WORKFLOW);
        super.setKey(key);
        super.setSearchOptions(searchOptions);
    }
    private static final long serialVersionUID = 2332905200768699515L;
    
    /**
     * objectType, value and searchOptions are always written. key is written only when non-null,
     * and replaceOptions only together with a non-null newValue. So a criterion built from a type,
     * an id and search options yields just three members.
     */
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject().append("objectType",getType()).append("value",getId()).append("searchOptions",getSearchOptions());
        // add optional arguments
        if( getKey() != null ) b.append("key",getKey());
        if( getNewValue() != null)
        {
            b.append("newValue",getNewValue());
            b.append("replaceOptions",getReplaceOptions());
        }
        return b.endObject();
    }

    /**
     * Absent members leave the current key, newValue and replaceOptions unchanged rather than
     * clearing them; replaceOptions is read only when newValue is present, matching encodeJSON.
     */
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
       super.setType(jb.readInt("objectType"));
       super.setId(jb.readString("value"));
       super.setSearchOptions(jb.readInt("searchOptions"));
       if(jb.hasMember("key")) super.setKey(jb.readString("key"));
       if(jb.hasMember("newValue"))
       {
          super.setNewValue(jb.readString("newValue"));
          super.setReplaceOptions(jb.readInt("replaceOptions"));
       }
       return jb;
    }
}
