/*
 * Holds a host list and a concurrency level for concurrent tasks, and supports copying, difference
 * reporting and JSON encoding for them. clone rebuilds the list so that a copy never shares it
 * with the original. getDifferences compares only the host list, labelled "Assets". The JSON
 * methods write and read hostList and concurrency inside the same object as the superclass
 * members.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.ArrayList;
import java.util.List;

public class AbstractConcurrentTaskConfig extends WorkflowConfigObject {
    /**
     * @return the concurrency
     */
    public int getConcurrency() {
        return concurrency;
    }

    /**
     * @param concurrency the concurrency to set
     */
    public void setConcurrency(final int concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * @return the host list; can be a static host list, a conditional asset list
     * or a JavaScript function
     */
    public List<String> getHostList() {
        return hostList;
    }

    /**
     * @param hostname the hostname to set
     */
    public void setHostList(final List<String> hostname) {
        this.hostList = hostname;
    }

    @Override
    protected Object clone()  throws CloneNotSupportedException {
        // The list is rebuilt below so that the copy and the original each hold their own list
        // object, and adding hosts to one leaves the other unchanged.
        final AbstractConcurrentTaskConfig c = (AbstractConcurrentTaskConfig)super.clone();
        c.concurrency = concurrency;
        c.hostList = new ArrayList<>();
        for(final String host : hostList) {
            c.hostList.add(host);
        }
        return c;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {
        // The cast needs rhs to be this class or a subclass, otherwise a ClassCastException is
        // thrown.
        AbstractConcurrentTaskConfig r = (AbstractConcurrentTaskConfig)rhs;
        // Concurrency is not compared, so a change that affects only concurrency produces no
        // Difference.
        Difference.compareStringList(diffs,"Assets",hostList, r.hostList);
    }

    private List<String> hostList = new ArrayList<>();
    /**
     * Stays 1 until it is set or decoded.
     */
    private int concurrency = 1;
    
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    	// startObject comes first so that the superclass members are written into this same object
    	// before endObject closes it.
    	b.startObject();
    	super.encodeJSON(b);
    	return b.append("hostList",hostList).append("concurrency", concurrency).endObject();
    }
    
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    	super.decodeJSON(jb);
    	hostList = jb.readArrayList(String.class, "hostList");
    	concurrency = jb.readInt("concurrency");
    	return jb;
    }
    
    static final long serialVersionUID =  -624225800269819943L;
}
