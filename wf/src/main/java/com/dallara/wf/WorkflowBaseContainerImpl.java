/*
 * Base workflow container that wraps a Workflow with its manager and queue and computes derived
 * state lazily. getQueryVariableContexts builds one QueryVariableContext per candidate trigger
 * from getBestTriggerRef, layering trigger-specific variable entries over global ones. The
 * variables are evaluated through an inner context that runs as the workflow's run-as user or the
 * admin user. The contexts are cached until notifyCIChange or notifyGroupChange clears them. Tags
 * are cached under the object's monitor, and the trace and debug flags are computed on first use
 * by propertiesChanged.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.wf.config.ManualTriggerConfig;
import com.dallara.wf.config.TriggerConfigObject;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.var.VarEvalContext;
import com.dallara.wf.var.log.RecordEntry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class WorkflowBaseContainerImpl implements WorkflowBaseContainer {
    /**
     * The logger is keyed on WorkflowContainerImpl, not on this class.
     */
    private static final Log log = LogFactory.getLog(WorkflowContainerImpl.class);
    
    protected Workflow w;
    protected final WorkflowMgr wfm;
    protected final Queue q;
    protected boolean trace;
    protected boolean debug;
    /**
     * Stays false until propertiesChanged has run once. isTraceEnabled and isDebugEnabled use it
     * to compute the flags on first read.
     */
    private boolean loggingSet = false;
    
    public WorkflowBaseContainerImpl(WorkflowMgr workflowMgr, Queue q, Workflow w) {
        // The assert only runs when assertions are enabled, so a null workflow can still get
        // through.
        assert (w != null);
        this.w = w;
        this.q = q;
        this.wfm = workflowMgr;
    }

    /**
     * An inner, non-static class, so it reads the enclosing container's w and wfm at call time.
     */
    public class QueryStartEmVarEvalContext implements VarEvalContext {
        /**
         * Falls back to the admin user both when no run-as principal is found and when logging in
         * that principal throws DirectoryException.
         */
        public Principal getEffectiveUser() {
            try {
                PrincipalName pn = getRunAsUserForQuery();
                if (pn == null) {
                    return wfm.getAdminUser();
                }
                return wfm.loginUser(pn.getName());
            } catch (DirectoryException ex) {
                return wfm.getAdminUser();
            }
        }
        
        /**
         * Option bit 8 is checked last, so it wins. Options 12 give level 1, options 4 give 2, and
         * neither bit gives 3.
         */
        public int getLogLevel() {
            int logLevel = 3;
            // workflow option bits 4 and 8 lower the log level
            if ((w.getOptions() & 4) != 0) {
                logLevel = 2;
            }
            if ((w.getOptions() & 8) != 0) {
                logLevel = 1;
            }
            return logLevel;
        }
        
        /**
         * Records from query-time evaluation are discarded.
         */
        public void log(RecordEntry re) {
            // do nothing
        }
    };
    
    /**
     * Cache of built query contexts, guarded by its own monitor. An empty list means it has not
     * been built yet.
     */
    private final ArrayList<QueryVariableContext> queryVariableSet = new ArrayList<QueryVariableContext>();

    /**
     * Returns null, not an empty list, when option bit 2 is clear.
     */
    public List<QueryVariableContext> getQueryVariableContexts() {
        // query contexts exist only when workflow option bit 2 is set
        if ((w.getOptions() & 2) == 0) {
            return null;
        }
        // The lock is held for the whole build, so concurrent callers cannot build the cache
        // twice.
        synchronized(queryVariableSet) {
            // A new evaluation context is created on every call, but it is only used when the
            // cache is empty and has to be built.
            QueryStartEmVarEvalContext vcc = new
                    QueryStartEmVarEvalContext();
            if (queryVariableSet.isEmpty()) {
                AbstractVariableSet base =
                        wfm.getVarEngine().
                          buildWorkflowContainerVariableSet(
                              wfm.getRootVariableSet(), this);
                // add group information to query variable set
                if (w.getGroup() != null) {
                    try {
                        if (isDebugEnabled()) {
                            log.info(getUniqueName() + ": injecting group, " + w.getGroup());
                        }
                        // Group resources go into base before any per-trigger set is built from
                        // it. A DirectoryException here is swallowed, and the build continues
                        // without them.
                        wfm.getVarEngine().injectGroupTraceResources(vcc, base,
                                null, q.getQueueName(), w.getGroup(), null);
                    } catch (DirectoryException e) {
                        // if we fail to obtain the group, we
                        // don't give up entirely.
                    }
                }
                //
                // This loop iterates over all of the possible triggers we can invoke
                // this query context on.
                //
                
                // Get best trigger ref .. usually the default manual
                // trigger
                List<Workflow.TriggerRef> refs = getBestTriggerRef();
                for (Workflow.TriggerRef bestTriggerRef : refs) {
                	
                    List<TriggerVarMap.TriggerVarEntry> varList =
                        new ArrayList<TriggerVarMap.TriggerVarEntry>();
                    // Each trigger gets its own CVariableSet built from base, so trigger variables
                    // are injected into qvs rather than into base.
                    AbstractVariableSet qvs = new CVariableSet((CVariableSet) base);
                    
                    // Add global trigger vars first. Later, if necessary, we
                    // will override with specific trigger vars
                    if (w.getGlobalTriggerConfig() != null && 
                            w.getGlobalTriggerConfig().getTriggerVarMap() != null) 
                    {
                        varList.addAll(w.getGlobalTriggerConfig().getTriggerVarMap().getList());
                    }
                    
                    // then look at trigger var map
                    if (bestTriggerRef != null) {
                        TriggerConfigObject tc = (TriggerConfigObject)
                                bestTriggerRef.getTriggerConfig();
                        if (tc != null) {
                            TriggerVarMap tm = tc.getTriggerVarMap();
                            if (tm != null)
                                // update list but preserve global entries if override
                                for (TriggerVarMap.TriggerVarEntry tve : tm.getList()) {
                                    int i=0;
                                    TriggerVarMap.TriggerVarEntry entryInList = null;
                                    for (TriggerVarMap.TriggerVarEntry entry : varList) {
                                        if (entry.getVarName().equals(tve.getVarName())) {
                                            entryInList = entry;
                                            break;
                                        }
                                        ++i;
                                    }
                                    if (entryInList != null) {
                                        varList.add(i, tve);
                                        varList.remove(entryInList);
                                    }
                                    else {
                                        varList.add(tve);
                                    }
                                }
                        }
                        // Drains the merged list in order. Prompt, parameter and date entries are
                        // skipped, since they are not evaluated here.
                        while (!varList.isEmpty()) {
                            TriggerVarMap.TriggerVarEntry e =
                                varList.remove(0);
                            // skip vars whose method is not evaluated for queries
                            if (e.getMethod() == TriggerVarMap.METHOD_PROMPT) {
                                             continue;
                            } else if (e.getMethod() == TriggerVarMap.METHOD_PARAMETER) {
                                continue; 
                            } else if (e.getMethod() == TriggerVarMap.METHOD_DATE) {
                            	continue;
                            }
                            try {
                            	// The source label has the form trigger/<triggerName>/<varName>.
                            	String source = "trigger/" + bestTriggerRef.getTriggerName() + "/" + e.getVarName();
                                wfm.getVarEngine().
                                    injectVar(vcc, 
                                    		  source,
                                              qvs,
                                              null, e, null, null, null,
                                              true, false);
                            } catch (DirectoryException ex) {
                                // One failing variable is logged, and evaluation continues with
                                // the rest of the list.
                                log.error("From Query: Unable to evaluate variable " + e.getVarName(), ex);
                            }
                        }
                    }
                    QueryVariableContext qc =
                            new QueryVariableContext(vcc, qvs, bestTriggerRef);
                    queryVariableSet.add(qc);
                }
            }
        }
        // The live cached list is returned, not a copy, so callers see later clears.
        return queryVariableSet;
    }
    
    /**
     * Get the trigger refs to use for evaluating 
     * query variables: default manual triggers first, then
     * the other manual and schedule triggers
     * @return
     */
    private List<Workflow.TriggerRef> getBestTriggerRef() {
        // First collects default manual triggers, then adds other manual and schedule triggers.
        // The cap of 10 is only checked in the second pass: 3 defaults and 20 schedule triggers
        // give 3 + 7 = 10, but 12 defaults return 12. The cast assumes every manual trigger
        // carries a ManualTriggerConfig.
        List<Workflow.TriggerRef> refs = new ArrayList<Workflow.TriggerRef>();
        
        for (Workflow.TriggerRef tr : w.getTriggers()) {
        	if (tr.isTriggerManual()) {
        		ManualTriggerConfig mc = (ManualTriggerConfig) tr.getTriggerConfig();
        		if (mc.isDefault()) {
        			if (!refs.contains(tr))
        			    refs.add(tr);
        		}
        	}
        }
        
        for (Workflow.TriggerRef tr : w.getTriggers()) {
        	if ((tr.isTriggerManual() || tr.isTriggerSchedule()) && (!refs.contains(tr))) {
        		refs.add(tr);
        	}
        	
        	// don't grow the list beyond 10
        	if (refs.size() >= 10) 
        	    return refs;
        }
        
        return refs;
    }
    
    private PrincipalName getRunAsUserForQuery()
            throws DirectoryException {
    	// The cast requires this class to be loaded by a ModuleClassLoader, otherwise it throws
    	// ClassCastException.
    	ModuleClassLoader mcl = (ModuleClassLoader) this.getClass().getClassLoader();
    	
		// Documents of version 8 or later name the run-as user directly. It is qualified with the
		// domain "sit-" followed by the loader's served domain.
		if (this.w.getWorkflowDocumentVersion() >= 8) {
			String runAsUser = this.w.getRunAsUser();
			if (runAsUser == null) {
				return null;
			}
			
			// if the user has a variable, return null, this will trigger
			// the query to be ran as admin user
			if (runAsUser.contains("<?") || runAsUser.contains("${")) {
                return null;
			}
			
			// qualify
			return new PrincipalName(runAsUser, "sit-" + mcl.getServesDomain(), false);
			
		} else {
			// Older documents take the user from the ACL's suid setting, and get none when the ACL
			// has no suid.
			Acl acl = this.w.getAcl();
			if (acl == null) {
                log.error(getUniqueName() + ": unable to login as service account. Pre-version 8 workflow has no ACL");
                return null;
            }
			if (acl.isSuid()) {
				return acl.getSuidUser();
			}
			else {
				if (isDebugEnabled()) {
					// This is logged at error level, but only when debug is enabled for the
					// container.
					log.error(getUniqueName() + ": pre-version 8 workflow has no suid, returning null from getRunAsUser()");
				}
				return null;
			}
		}
    }

    /**
     * Called when a CI that this workflow depends on changes
     * 
     * @param changedCIName qualified CI name
     */
    public void notifyCIChange(String changedCIName) {
        // clear the query variable cache whenever any ci that the trigger depends on changes
        synchronized(queryVariableSet) {
            // Any CI change drops both the query contexts and the tag cache.
            queryVariableSet.clear();
        }
        clearCachedItems();
    }
    
    /**
     * Called when a group changes
     * @param newGroupName
     */
    public void notifyGroupChange(String newGroupName) {
        // clear query variables anyway
        synchronized(queryVariableSet) {
            queryVariableSet.clear();
        }
             
        // if the group name matches, clear cached tags
        if (w.getGroup() != null && w.getGroup().equals(newGroupName)) {
            clearCachedItems();
        }
    }
    
    /**
     * Both caches are package-private and guarded by this object's monitor through the
     * synchronized methods. cachedTags being null means neither cache is filled.
     */
    String cachedTags = null;
    Workflow.Tag[] tags;
    
    protected synchronized void clearCachedItems() {
        cachedTags = null;
        tags = null;
    }
    
    /**
     * Get tags as a string
     */
    public synchronized String getTagsAsString() {
        // Fills tags and cachedTags together, so getTags can rely on the string cache to know the
        // array is current.
        if (cachedTags == null) {
            this.tags = wfm.getTagsForWorkflow(w);
            this.cachedTags = WorkflowUtils.tagsToString(this.tags);
        }
        return cachedTags;
    }
    
    public synchronized Workflow.Tag[] getTags() {
        // Called only to fill the cache. The monitor is reentrant, so the nested synchronized call
        // does not block.
        getTagsAsString();
        return tags;
    }
    
    public String getUniqueName() {
    	if (w != null) {
    		return w.getName() + " [" + w.getId() + "/" + (w.getGroup() == null ? "<none>" : w.getGroup()) + "]";
    	}
    	return "";
    }
    
    public Queue getQueue() {
    	return this.q;
    }
    
    public final Workflow getWorkflow() {
        return this.w;
    }
    
    public WorkflowMgr getWorkflowMgr() {
        return wfm;
    }
    
    public boolean isTraceEnabled() {
        if (!loggingSet) {
            propertiesChanged();
        }
        return trace;
    }
    
    public boolean isDebugEnabled() {
        if (!loggingSet) {
            propertiesChanged();
        }
        return debug;
    }
    
    /**
     * Options mask 0xc turns on trace for either bit 4 or bit 8, while debug only follows bit 4.
     * Options 8 therefore give trace true and debug false. With null properties, only the option
     * bits count.
     */
    public void propertiesChanged() {
        SituateProperties situateProperties = wfm.getSituateProperties();
        trace = (this.w.getOptions() & 0xc) != 0 ||
            (situateProperties != null && situateProperties.isTraceEnabled("log_container")) ||
            (situateProperties != null && situateProperties.isTraceEnabled("log_wf_" + w.getName()));
        
        debug = (this.w.getOptions() & 4) != 0 ||
            (situateProperties != null && situateProperties.isDebugEnabled("log_container")) ||
            (situateProperties != null && situateProperties.isDebugEnabled("log_wf_" + w.getName()));
        // Set last, and the method is not synchronized, so two threads may both compute the flags.
        // They produce the same values.
        loggingSet = true;
    }
}
