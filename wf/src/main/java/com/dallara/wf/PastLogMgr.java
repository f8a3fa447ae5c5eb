/*
 * Keeps a static cache of execution logs keyed by instance id and workflow id. On a miss it loads
 * the log from the install path, and it also accepts live logs through notifyNewLog. Every lookup
 * goes through find, which holds the class lock while reading or loading, so concurrent callers
 * for the same pair share one ExecutionLogImpl. Eviction follows insertion order and only removes
 * completed logs.
 */
package com.dallara.wf;

import com.dallara.situate.NotFoundException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.var.log.DebugRecord;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class PastLogMgr {
    private static final Log log = LogFactory.getLog(PastLogMgr.class);
    private static final int MAX_ENTRIES = 50;
    /**
     * Must be set before any lookup misses the cache, since find loads logs with it.
     */
    private static String installPath;

    public static void setInstallPath(String ip) {
        installPath = ip;
    }

    /**
     * Insertion-ordered map, so lookups do not move an entry. Once size exceeds MAX_ENTRIES of 50,
     * the eldest entry is closed and evicted only if it is complete. An incomplete eldest blocks
     * all eviction, and the cache grows past 50 until that log completes.
     */
    private static LinkedHashMap<String, ExecutionLogImpl> logs = new LinkedHashMap<String, ExecutionLogImpl>() {
      protected boolean removeEldestEntry(Map.Entry<String, ExecutionLogImpl> eldest) {
         boolean doit = size() > MAX_ENTRIES;

         // can't eliminate this entry if it is not complete
         if (doit) {
            ExecutionLogImpl execLog = eldest.getValue();
            if (execLog == null || execLog.isComplete() == false) {
               log.debug("PastLogMgr: cache expanded to: " + logs.size());
               return false;
            }

            eldest.getValue().close();
         }

         return doit;
      }
    };

    private static ExecutionLogImpl find(String iid, String wid) throws NotFoundException {
        synchronized (PastLogMgr.class) {
            // Key example: iid "7" and wid "3" give "7-3".
            String k = iid + "-" + wid;
            ExecutionLogImpl l = logs.get(k);
            if (l == null) {
               log.info("PastLogMgr: reloading log. wid = " + wid + ", iid = " + iid);
                // If the ExecutionLogImpl constructor throws NotFoundException, nothing is cached
                // for the key.
                l = new ExecutionLogImpl(installPath, wid, iid, 0, false);
                logs.put(k, l);
            }
            return l;
        }
    }

    public static ExecutionLog getLog(String iid, String wid) throws NotFoundException {
        return find(iid, wid);
    }

    public static WorkflowLogRecord[] getLogEntries(String iid, String wid, int nextToRead) throws NotFoundException {
        ExecutionLogImpl l = find(iid, wid);
        return l.getUpdatesSince(nextToRead);
    }

    public static WorkflowInstance getWorkflowInstance(String iid, String wid) throws NotFoundException {
        ExecutionLogImpl l = find(iid, wid);
        return l.getWorkflowInstance();
    }

    static DebugRecord getDebugRecord(String installPath, String path, String source, String iid, String wid) throws NotFoundException {
        ExecutionLogImpl l = find(iid, wid);
        return l.getDebugRecord(path, source);
    }

    /*package*/ static DebugRecord[] getStartupDebugRecords(String iid, String wid) throws NotFoundException {
        ExecutionLogImpl l = find(iid, wid);
        return l.getStartupDebugRecords();
    }

    /**
     * Replaces any cached log for the pair with the supplied live one; the parameters come wid
     * first, but the key is still iid-wid.
     */
    static void notifyNewLog(String wid, String iid, ExecutionLogImpl e) {
        synchronized (PastLogMgr.class) {
            String k = iid + "-" + wid;
            logs.put(k, e);
        }
    }

  static int getTotalRecords(String iid, String wid) throws NotFoundException {
    ExecutionLogImpl l = find(iid, wid);
    return l.getTotalEntries();
  }
}
