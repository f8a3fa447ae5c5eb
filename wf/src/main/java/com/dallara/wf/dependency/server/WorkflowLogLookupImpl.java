/*
 * Fills a workflow instance's search cache with asset ids from its past execution log, then
 * answers dependency lookups from that cache. preQuery fetches the log by instance and workflow
 * id. Only for an OBJ_ASSET query on an instance without a cached asset search, it walks the
 * records and stores each remote-exec host's asset id under the record's task name. extractFromLog
 * never reads the log, so asset values show up in its answers only after preQuery has filled the
 * cache.
 */
package com.dallara.wf.dependency.server;

import com.dallara.situate.NotFoundException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionLog;
import com.dallara.wf.PastLogMgr;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowLogRecord;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.WorkflowLogLookup;
import com.dallara.wf.task.RemoteExecTaskStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.logging.Log;

public class WorkflowLogLookupImpl implements WorkflowLogLookup
{
    private final static Log     log = LogFactory.getLog(WorkflowLogLookup.class);
    HashMap<String, Set<String>> cache;
    
    @Override
    public void preQuery(DependencyQueryEngine queryEngine, WorkflowInstance wi)
    {
        ExecutionLog wl;
        try
        {
            wl = PastLogMgr.getLog(wi.getId(), wi.getWorkflow().getId());
        }
        catch (NotFoundException ex)
        {
            // When no log exists, preQuery returns and leaves the cache as it was. The debug flag
            // only decides whether this is logged.
            if (queryEngine.isDebug())
                log.info("Dq: workflow log not found for iid = " + wi.getId() + ", wid = " + wi.getWorkflow().getId());
            return;
        }
        boolean collectAssets = false;
        boolean collectCommand = false;
        boolean collectUser = false;
        
        // Any other query type leaves collectAssets false, so the loop below still walks the log
        // but stores nothing.
        switch (queryEngine.getQuery().getType())
        {
            case DependencyQuery2.OBJ_ASSET:
                // An instance that already reports a cached asset search is not filled again.
                collectAssets = !wi.isSearchCached(DependencyQuery2.OBJ_ASSET);
                break;
        }

        // Reading starts at index 1. Each pass handles only the first record returned and asks
        // next from one past its index, so a record with index 4 makes the next request start at
        // 5. A null or empty batch ends the loop.
        int record = 1;
        WorkflowLogRecord[] lr;
        while ((lr = wl.getUpdatesSince(record)) != null && lr.length > 0)
        {
            WorkflowLogRecord l = lr[0];
            // advance past the record just handled
            record = l.getIndex() + 1;
            if (collectAssets)
                extractAssets(wi, l.getTaskStatus());
        }
    }

    /**
     * Adds one cache entry per host status, keyed by task name with a null key. Any other status
     * type adds nothing.
     */
    private void extractAssets(WorkflowInstance wi, TaskStatus r)
    {
        if (r instanceof RemoteExecTaskStatus)
        {
            RemoteExecTaskStatus rs = (RemoteExecTaskStatus)r;
            for (int i = 0; i < rs.getHostStatusSize(); i++)
            {
                RemoteExecTaskStatus.HostStatus hs = rs.getHostStatus(i);
                String id = hs.getAssetData().getId();
                wi.addSearchCache(DependencyQuery2.OBJ_ASSET, r.getTaskName(), null, id);
            }
        }
    }

    private void extractCommand(WorkflowInstance wi, TaskStatus r)
    {
        if (r instanceof RemoteExecTaskStatus)
        {
            RemoteExecTaskStatus rs = (RemoteExecTaskStatus)r;
            for (int i = 0; i < rs.getHostStatusSize(); i++)
            {
                RemoteExecTaskStatus.HostStatus hs = rs.getHostStatus(i);
                hs.getTaskData().getCommand();
            }
        }
    }

    @Override
    public ArrayList<String> extractFromLog(DependencyQueryEngine queryEngine, int objType, String keyFromWorkflow, String valueFromWorkflow, int specialEntity)
    {
        String curName = queryEngine.getCurrentWorkflowObjectName();
        // With no current object name the lookup returns null and does not consult the cache.
        if (curName != null)
            return queryEngine.getWorkflowInstance().getFromCache(objType, curName, keyFromWorkflow);
        else
            return null;
    }
}
