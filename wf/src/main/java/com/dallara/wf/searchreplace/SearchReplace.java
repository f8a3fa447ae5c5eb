/*
 * Carries one search-and-replace request: a list of search criteria, a list of replace actions, a
 * returnOptions int, three optional string lists, groups and a queue. The int constants give codes
 * for object types, match modes, replace modes and return flags. encodeJSON writes every field
 * under fixed member names. decodeJSON reads the same names but skips any that are absent.
 */
package com.dallara.wf.searchreplace;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data class used to hold and transfer search and replace data across
 * the wire
 * 
 */
public class SearchReplace implements JSONSupport, Serializable
{
    private static final long serialVersionUID = 433707173402678617L;
    
    
    /**
     * Sequential object type codes 0 through 21, with OBJ_ALL at 0.
     */
    public static final int OBJ_ALL = 0;
    public static final int OBJ_WORKFLOW = 1;
    public static final int OBJ_USER = 2;
    public static final int OBJ_CALENDAR = 3;
    public static final int OBJ_ASSET = 4;
    public static final int OBJ_SCRIPT = 5;
    public static final int OBJ_APPLICATION = 6;
    public static final int OBJ_ENDPOINT = 7;
    public static final int OBJ_GROUP = 8;
    public static final int OBJ_CMDB_SCHEMA = 9;
    public static final int OBJ_TIMEZONE = 10;
    public static final int OBJ_EDITORTYPE = 11;
    public static final int OBJ_WORKFLOW_GROUP = 12;
    public static final int OBJ_TAGS = 13;
    public static final int OBJ_COMMAND = 14;
    public static final int OBJ_TRIGGERVAR = 15;
    public static final int OBJ_WORKFLOW_NAME = 16;
    public static final int OBJ_FILE_OR_DIRECTORY = 17;
    public static final int OBJ_OTHER_EXPAND = 18;
    public static final int OBJ_PARAMETER = 19;
    public static final int OBJ_WIN_SERVICE = 20;
    public static final int OBJ_ANNOTATION = 21;
    

    
    public static final int SEARCH_OPTIONS_STRING_ID_EXACT = 0;
    public static final int SEARCH_OPTIONS_STRING_NAME_EXACT = 1;
    public static final int SEARCH_OPTIONS_SUBSTRING = 2;
    public static final int SEARCH_OPTIONS_REGEX = 3;
    public static final int SEARCH_OPTIONS_SUBSTRING_NO_CASE = 4;
    
    public static final int REPLACE_NONE = 0;
    public static final int REPLACE_MATCHING = 1;
    public static final int REPLACE_COMPLETELY = 2;

    /**
     * The return flags are distinct powers of two, so several can be ORed into one int; for
     * example RETURN_SUBMITTED | RETURN_APPROVED is 6, and 6 & RETURN_APPROVED is non-zero,
     * showing that flag is set.
     */
    public static final int RETURN_ENTIRE_WORKFLOW = 1;
    public static final int RETURN_SUBMITTED = 2;
    public static final int RETURN_APPROVED = 4;
    public static final int RETURN_APPSTATUS = 8;
    public static final int RETURN_APPLICATIONS = 16;
    public static final int RETURN_DEPENDENCIES = 32;
    public static final int RETURN_DETAIL_EXPANDED = 64;
    public static final int RETURN_UNCONFIRMED = 128;
    
    
    
    /**
     * Both lists start empty and are never null, because decodeJSON replaces a null read with a
     * new empty list and no setter exists.
     */
    private List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
    private List<SearchCriteria> replaceActions = new ArrayList<SearchCriteria>();
    
    /**
     * These start null and change only through their setters or decodeJSON, which stores whatever
     * readArrayList returns without substituting an empty list.
     */
    private java.util.List<String> submittedList;
    private java.util.List<String> approvedList;
    private java.util.List<String> unconfirmedList;
    
    private String[] groups;
    private String queue;
    
    /**
     * Combination of RETURN_ flags; 0 selects none of them.
     */
    private int returnOptions = 0;

    public String[] getGroups()
    {
        return groups;
    }

    public void setGroups(String[] groups)
    {
        this.groups = groups;
    }
    
    
    public String getQueue()
    {
        return queue;
    }

    public void setQueue(String queue)
    {
        this.queue = queue;
    }
    
    
    public SearchReplace()
    {
    }
    
    public void addCrieria( SearchCriteria criteria)
    {
        searchCriteria.add(criteria);
    }
    
    /**
     * Returns the field itself, so changes made by the caller alter this request.
     */
    public List<SearchCriteria> getSearchCriteria()
    {
        return searchCriteria;
    }
    
    public void addReplace( SearchCriteria criteria)
    {
        replaceActions.add(criteria);
    }
    
    public List<SearchCriteria> getReplaceActions()
    {
        return replaceActions;
    }
    
    public int getReturnOptions()
    {
        return returnOptions;
    }

    public void setReturnOptions(int returnOptions)
    {
        this.returnOptions = returnOptions;
    }
    
    public List<String> getSubmittedList()
    {
        return submittedList;
    }

    public void setSubmittedList(List<String> l)
    {
        submittedList = l;
    }
    
    public List<String> getApprovedList()
    {
        return approvedList;
    }

    public void setApprovedList(List<String> l)
    {
        approvedList = l;
    }

    public List<String> getUnconfirmedList()
    {
        return unconfirmedList;
    }

    public void setUnconfirmedList(List<String> l)
    {
        unconfirmedList = l;
    }

    /**
     * Every field is appended, including groups, queue and the three string lists when they are
     * null, whereas decodeJSON treats each of those as optional.
     */
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder builder) throws NoJSONMappingException
    {
        return builder.startObject().append("searchCriteria",searchCriteria).append("replaceActions",replaceActions)
                    .append("returnOptions",returnOptions).append("submittedList",submittedList). 
                    append("approvedList",approvedList).append("unconfirmedList",unconfirmedList)
                    .append("queue",queue).append("groups",groups).endObject();
    }

    /**
     * Each member except returnOptions is read only if present, so a missing member keeps the
     * field's current value; returnOptions is always read.
     */
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
    	if( jb.hasMember("searchCriteria") )
    	{
	        searchCriteria = jb.readArrayList(SearchCriteria.class,"searchCriteria");
	        if( searchCriteria == null ) searchCriteria = new ArrayList<SearchCriteria>();
    	}
        if( jb.hasMember("replaceActions") )
        {
        	replaceActions = jb.readArrayList(SearchCriteria.class,"replaceActions");
        	if( replaceActions == null ) replaceActions = new ArrayList<SearchCriteria>();
        }
        if( jb.hasMember("submittedList") ) submittedList = jb.readArrayList(String.class,"submittedList");
        if( jb.hasMember("approvedList") ) approvedList = jb.readArrayList(String.class,"approvedList");
        if( jb.hasMember("unconfirmedList") ) unconfirmedList = jb.readArrayList(String.class,"unconfirmedList");
        if( jb.hasMember("queue") ) queue = jb.readString("queue");
        if( jb.hasMember("groups") )
        {
        	// groups is read as a list and copied into a String array of the same size; a null
        	// list leaves groups null.
        	List<String> g = jb.readArrayList(String.class,"groups");
        	groups = g == null ? null : g.toArray(new String[g.size()]);
        }
        returnOptions = jb.readInt("returnOptions");
        return jb;
    }
    
}
