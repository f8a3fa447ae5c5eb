/*
 * Describes one match from a search. The id, name, queue state and optional workflow are fixed at
 * construction. Application attributes, nested application results, dependency arrays and
 * auxiliary data are attached later through setters. The object can only be written to JSON,
 * because decodeJSON always throws JSONException.
 */
package com.dallara.wf.searchreplace;

import com.dallara.situate.Attributes;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowAuxData;
import com.dallara.wf.dependency.Dependency2;

import java.io.Serializable;
import java.util.List;

/**
 * For search/replace
 * 
 */
public class SearchResult implements JSONSupport, Serializable
{
    private final String id;
    private final String name;
    private final int queueState;
    private final Workflow workflow;
    private Attributes sysdAttributes;
    /**
     * Results for related applications, nested as SearchResult objects and therefore encoded by
     * this same encodeJSON.
     */
    private SearchResult[] applications;
    private Dependency2[] dependencies;
    private Dependency2[] expandedDependencies;
    private WorkflowAuxData auxData;
    private static final long serialVersionUID = 9029263926179067628L;
    
    public SearchResult(String id,String name, int queueState,Workflow wf)
    {
        this.id = id;
        this.queueState = queueState;
        this.workflow = wf;
        this.name = name;
    }
    public void setSysdAttributes(Attributes sda)
    {
        this.sysdAttributes = sda;
    }
            
    /**
     * id, name and queueState are always written. Every other member is written only when set, and
     * the two dependency arrays only when non-empty, so an empty list passed to setDependencies
     * produces no dependencies member. sysdAttributes and auxData are written under the names
     * applicationState and applicationData.
     */
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder builder) throws NoJSONMappingException
    {
        builder.startObject().append("id",id).append("name",name).append("queueState",queueState);
        if( workflow != null ) builder.append("workflow",workflow);
        if( sysdAttributes != null) builder.append("applicationState",sysdAttributes);
        if( applications != null ) builder.append("applications",applications);
        if( dependencies != null && dependencies.length >0 ) builder.append("dependencies",dependencies);
        if( expandedDependencies != null && expandedDependencies.length >0 ) builder.append("expandedDependencies",expandedDependencies);
        if( auxData != null ) builder.append("applicationData", auxData);
        return builder.endObject();
    }

    /**
     * Decoding is refused outright, so a SearchResult can only be written out as JSON.
     */
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        throw new JSONException("It does not make sense to read a SearchResult");
    }


    public void setApplications(SearchResult[] apps)
    {
        this.applications = apps;
    }
    public String getId()
    {
        return id;
    }
    public String getName()
    {
        return name;
    }
    public int getQueueState()
    {
        return queueState;
    }
    public Workflow getWorkflow()
    {
        return workflow;
    }
    public Attributes getSysdAttributes()
    {
        return sysdAttributes;
    }
    public SearchResult[] getApplications()
    {
        return applications;
    }
    public Dependency2[] getDependencies()
    {
        return dependencies;
    }

    public Dependency2[] getExpandedDependencies() {
        return expandedDependencies;
    }

    public WorkflowAuxData getAuxData()
    {
        return auxData;
    }

    /**
     * Copies the list into an array, so later changes to the list do not reach this result; deps
     * must be non-null because toArray is called on it.
     */
    public void setDependencies(List<Dependency2> deps)
    {
        this.dependencies = deps.toArray(new Dependency2[0]);
    }

    /**
     * Same copy rule as setDependencies: a non-null list is required, and an empty one leaves
     * expandedDependencies out of the JSON.
     */
    public void setExpandedDependencies(List<Dependency2> deps)
    {
        this.expandedDependencies = deps.toArray(new Dependency2[0]);      
    }

    public void setAuxData(WorkflowAuxData auxData)
    {
        this.auxData = auxData;
    }
}
