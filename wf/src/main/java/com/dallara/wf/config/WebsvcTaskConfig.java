/*
 * Settings for a request task: url, endpoint, verb code, timeout, a variable name and an optional
 * trigger variable map. The endpoint takes part in dependency handling: queryDependencies reports
 * it after the base class's own checks, and replace lets a ReplaceSession swap it. Encoding writes
 * the base fields and then these six into one object, and decoding reads them back in the same
 * order. getTriggerVarMap overrides a base method, so callers holding the base type can reach this
 * task's map.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

public class WebsvcTaskConfig extends WorkflowConfigObject implements Cloneable {
    public WebsvcTaskConfig() {
    }
    
    
    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    

    public int getTimeout() {
        return timeout;
    }


    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
            this.url = url;
    }
    
    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String url) {
            this.endpoint = url;
    }
   
    /**
     * May return null, because the field has no initial value and decoding can leave it unset.
     */
    @Override
    public TriggerVarMap getTriggerVarMap() {
        return triggerVarMap;
    }

    public void setTriggerVarMap(TriggerVarMap m) {
        this.triggerVarMap=m;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Built with super.clone, so base-class state is kept; this class's fields are also
        // copied here. The trigger variable map is cloned so its list can change independently.
        WebsvcTaskConfig c= (WebsvcTaskConfig) super.clone();
        // Both branches copy the reference, so the copy shares these strings; that is harmless
        // because strings cannot change.
        if (this.var!= null) 
            c.var= this.var; 
        else
            c.var= null;
        if (this.url!= null) 
            c.url= this.url; 
        else
            c.url= null;
        if (this.endpoint!= null) 
            c.endpoint= this.endpoint; 
        else
            c.endpoint= null;
        // TriggerVarMap.clone gives a new list but the same entry objects, so an entry edited
        // through the copy also changes here.
        if(this.triggerVarMap!=null)
            c.triggerVarMap=(TriggerVarMap)this.triggerVarMap.clone();
        else
           c.triggerVarMap = null;
        
        
	c.timeout = this.timeout;
        c.verb = this.verb;
        
        return c;
    }
    // the endpoint is matched and replaced as dependency type 7
    @Override
    public void queryDependencies(DependencyQueryEngine e){
        super.queryDependencies(e);
        // Runs after the base class, so the base's references are reported before the endpoint.
        // The endpoint is passed on even when it is null.
        e.testMatch(DependencyQuery2.OBJ_ENDPOINT, this.endpoint);
    }
    @Override
    public void replace(ReplaceSession e) {
       super.replace(e);
        // After the base class has made its replacements, the endpoint becomes whatever the
        // session returns for it.
        this.endpoint =e.replaceString(DependencyQuery2.OBJ_ENDPOINT, this.endpoint);
    }
    
    
    public int getVerb() {
        return verb;
    }

    public void setVerb(int verb) {
        this.verb = verb;
    }
    
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        super.encodeJSON(b.startObject());
        return b.append("url", url)
                .append("endpoint", endpoint)
                .append("var",      var)
                .append("timeout",  timeout)
                .append("verb",		verb)
                .append("triggerVarMap", triggerVarMap)
                .endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        url = jb.readString("url");
        endpoint = jb.readString("endpoint");
        var = jb.readString("var");
        timeout = jb.readInt("timeout");
        verb = jb.readInt("verb");
        // Decoded as a TriggerVarMap, which in turn decodes its list of entries.
        triggerVarMap = jb.readObject(TriggerVarMap.class, "triggerVarMap");
        return jb;
    }
    
    
    private String url;
    private String endpoint;
    private String var;
    private int    timeout;
    private int verb;
   
		
    
    private TriggerVarMap triggerVarMap;
    
    
    private static final long serialVersionUID = -6691110684843681253L;
}
