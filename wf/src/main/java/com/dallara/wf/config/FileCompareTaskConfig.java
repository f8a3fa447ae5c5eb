/*
 * Holds five settings for a task, namely a variable reference name, a source host, a list of
 * destination hosts and two file names, and carries them to and from JSON. encodeJSON and
 * decodeJSON handle the inherited fields first, then these five under matching keys, so the two
 * methods must keep the same keys.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.util.ArrayList;
import java.util.List;

public class FileCompareTaskConfig extends WorkflowConfigObject{
    
    public FileCompareTaskConfig(){
    }
    
    public static final long serialVersionUID = -5539140063739799017L;
    
    /**
     * Inherited fields are written first, followed by the five compare fields, all inside the same
     * object.
     */
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        super.encodeJSON(b);
        return b.append("variableRefName", variableRefName).
                append("sourceHost", sourceHost).
                append("destinationHost", destinationHost).
                append("fileA", fileA).
                append("fileB", fileB).
                endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        // Inherited fields are read first, in the same order encodeJSON writes them.
        super.decodeJSON(jb);
        variableRefName = jb.readString("variableRefName");
        sourceHost = jb.readString("sourceHost");
        // destinationHost is the only list field, so it is read as an ArrayList of strings rather
        // than a single string, and this replaces the default empty list.
        destinationHost = jb.readArrayList(String.class, "destinationHost");
        fileA = jb.readString("fileA");
        fileB = jb.readString("fileB");
        return jb;
    }

    /**
     * Returns the live list, so callers that add hosts change this config directly.
     */
    public List<String> getDestinationHost() {
        return destinationHost;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes the caller makes to that
     * list show in this config; null is accepted as given.
     */
    public void setDestinationHost(List<String> destinationHost) {
        this.destinationHost = destinationHost;
    }

    public String getFileA() {
        return fileA;
    }
    
    public void setFileA(String fileA) {
        this.fileA = fileA;
    }

    public String getFileB() {
        return fileB;
    }

    public void setFileB(String fileB) {
        this.fileB = fileB;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public void setSourceHost(String host) {
        this.sourceHost = host;
    }

    public String getVariableRefName() {
        return variableRefName;
    }

    public void setVariableRefName(String variableRefName) {
        this.variableRefName = variableRefName;
    }
    

    private String variableRefName;
    private String sourceHost;
    /**
     * Starts as an empty list, so it is never null unless setDestinationHost passes null.
     */
    private List<String> destinationHost = new ArrayList<>();
    private String fileA;
    private String fileB;
    
}
