package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.cmdb2.CMDB;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.reader.ExecLogMessage;
import com.dallara.wf.timezone.XTimeZone;
import com.dallara.wf.timezone.XTimeZoneFactory;
import com.dallara.wf.var.log.DebugRecord;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

/**
 * Keeps the in-memory state of workflows across all loaded queues: submitted and approved
 * definitions, plus active, recent and unconfirmed instances. Instance lookups search these lists
 * before falling back to PastLogMgr.
 */
public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener,
        SituatePropertiesListener {

    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

    protected String installPath;
    protected WorkflowFactory factory;

    /**
     * Submitted workflow containers from every queue loaded by loadWorkflowQueue; entries are
     * appended and never cleared here.
     */
    private final LinkedList<WorkflowBaseContainer> submittedList = new LinkedList<WorkflowBaseContainer>();
    /** Approved/saved workflow list */
    private final LinkedList<WorkflowContainer> approvedList = new LinkedList<WorkflowContainer>();
    /** active workflow instances */
    private final LinkedList<WorkflowInstance> activeList = new LinkedList<WorkflowInstance>();
    /** recently run workflow instances */
    private final LinkedList<WorkflowInstance> recentList = new LinkedList<WorkflowInstance>();
    /** unconfirmed workflow instances */
    private final LinkedList<WorkflowInstance> unconfirmedList = new LinkedList<WorkflowInstance>();

    /** the main audit log object */
    private AuditLogger al;
    protected ModuleClassLoader mcl;
    /** Localhosts domain */
    private String domain;

    /** the primary group manager object */
    protected GroupMgr groupMgr = null;
    private WorkflowQueueMgrImpl wqi;

    /** Zone info */
    private XTimeZoneFactory timezoneFactory;
    private CMDB cmdb;
    /**
     * Time zone IDs already seen, in first-seen order; an ID is added before its zone info is
     * created.
     */
    private ArrayList<String> timezones = new ArrayList<String>(); 
    /**
     * Zone info for the IDs in timezones that loaded without error, so it can be shorter than
     * timezones.
     */
    private ArrayList<XTimeZone> timezoneInfo = new ArrayList<XTimeZone>();
    /**
     * Reset at the start of each approved load, so it holds the Builtin count from the most recent
     * loadWorkflowQueue call only.
     */
    private int builtinWorkflowCnt = 0;
    private SituateProperties situateProperties;
    
    /**
     * Loads one queue in a fixed order: submitted, approved, unconfirmed, then instances left
     * running. A null queue name is logged as "default" and stored on workflows as "Master".
     * Definitions with a null or empty id or name are skipped and never reach the lists.
     */
    private void loadWorkflowQueue(String queueName){
            Queue q = WorkflowQueueList.getQueue(queueName);
            log.info("        Loading Queue: " + (queueName == null ? "default":queueName));
            // load submitted workflows...
            log.info("            Loading submitted ");
            ArrayList<Workflow> sl = q.loadSubmittedWorkflows();

            for (Workflow w: sl){
                if (w.getId() == null || w.getId().isEmpty()){
                    log.fatal("Workflow with empty or null id was skipped");
                } else {
                    if (w.getName() == null || w.getName().isEmpty()){
                        log.fatal("Workflow with empty or null name was skipped");
                    } else {
                        log.info("                " + w.getName() + "[" + w.getId() + "]");
                        if (w.getGroup() == null || w.getGroup().isEmpty()){
                            // A missing group defaults to "1" before the lookup below, so
                            // findGroup never gets an empty group.
                            w.setGroup("1");
                        }
                        // Group is checked before the ACL. Either check can move the workflow to
                        // the lost group, and the later check does not undo the earlier one.
                        if (groupMgr.findGroup(queueName, w.getGroup()) == null){
                            log.error("Workflow group is invalid for workflow " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                        }
                        Acl acl = w.getAcl();
                        if (acl == null){
                            log.error("Unable to import submitted workflow, missing ACL" + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            // The fallback ACL goes through the same fixImportedAcl call as a
                            // loaded one, so both end up adapted to this host's domain.
                            acl = new Acl("s`Administrator@sit-XXXXX/u`Administrators@sit-XXXXX/g```A,groupowner@BUILTIN/g,Read`A,owner@BUILTIN,Read`A,everyone@BUILTIN,Read");
                        }
                        // fix up the imported ACL for this domain
                        acl.fixImportedAcl(null, domain);
                        // Stores the ACL back because a fallback ACL built above is not yet
                        // attached to the workflow.
                        w.setAcl(acl);

                        if (w.getTimeZone() == null || "".equals(w.getTimeZone())){
                            log.info("                Fixing timezone for workflow: " + w.getName() + " setting to: " + TimeZone.getDefault().getID());
                            w.setTimeZone(TimeZone.getDefault().getID());
                        }
                        // Null and empty queue names both map to "Master".
                        if (queueName != null && queueName.length() > 0)
                            w.setQueueName(queueName);
                        else
                            w.setQueueName("Master");
                        if (w.getEditorType() != null && w.getEditorType().equals("x-systemd")){
                            log.error("Application of this type is no longer supported. " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            w.setSystemdEnabled(false);
                        }
                        if (w.getEditorType() != null && w.getEditorType().equals("x-systemd")){
                            log.error("Application of this type is no longer supported. " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            w.setSystemdEnabled(false);
                        }
                        // Tags Builtin workflows without duplicating the tag. For example, "net"
                        // becomes "net,builtin", and "builtin" is left as is. The check is a
                        // substring test, so any keyword containing "builtin" also counts.
                        if (queueName != null && queueName.equals("Builtin")){
                            String k = w.getKeywords();
                            if (k == null || k.length() == 0) {
                                w.setKeywords("builtin");
                            } else if (!k.contains("builtin")) {
                                w.setKeywords(k + ",builtin");
                            }
                            w.setType(-1);
                        }
                        // add to submittedList
                        WorkflowBaseContainerImpl c = new WorkflowBaseContainerImpl(this, q, w);
                        submittedList.add(c);
                        // Resaves even when nothing changed, whenever fix_hyphens is set or the
                        // CMDB reports an upgrade map.
                        if (situateProperties.getBooleanProperty("fix_hyphens", false) || (cmdb != null && cmdb.getUpgradeMap() != null)) {
                            // resave for upgrade
                            q.saveSubmitted(w);
                        }
                    }
                }
            }

            // Read once and used as the default for every approved workflow in this load.
            String defTimeZone = java.util.TimeZone.getDefault().getID();
            
            log.info("            Loading approved workflows");
            ArrayList<Workflow> approvedArray = q.loadApprovedWorkflows();
            // approvedList is shared by all queues, so the size before loading is kept to report
            // only this queue's additions in the debug count.
            int alsize = approvedList.size();
            builtinWorkflowCnt = 0;
            for (Workflow w : approvedArray){
                if (w.getId() == null || w.getId().isEmpty()){
                    log.fatal("Workflow with empty or null id was skipped");
                } else {
                    if (w.getName() == null || w.getName().isEmpty()){
                        log.fatal("Workflow with empty or null name was skipped");
                    } else {
                        log.info("                " + w.getName() + " [" + w.getId() + "] : loading...");
                        if (w.getGroup() == null || w.getGroup().isEmpty()){
                            w.setGroup("1");
                        }
                        if (groupMgr.findGroup(queueName, w.getGroup()) == null){
                            log.error("Workflow group is invalid for workflow" + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            // Moving an approved workflow to the lost group also disables all its
                            // triggers, so it cannot fire from there. The missing-ACL path below
                            // moves the group without disabling triggers.
                            for (Workflow.TriggerRef t : w.getTriggers()){
                                t.setTriggerEnabled("false");
                            }
                        }
                        // An x-application with a containedBy id must find that id among the
                        // approved workflows of this same queue load, not in approvedList as a
                        // whole. Workflows already in the lost group are not checked. The scan is
                        // linear per workflow, giving quadratic time in the queue size.
                        if (w.getEditorType() != null && w.getEditorType().equals("x-application") && !w.getGroup().equals(groupMgr.getLostGroup(queueName)) && w.getContainedBy() != null){
                            boolean found = false;
                            for (Workflow w2 : approvedArray){
                                if (w2.getId().equals(w.getContainedBy())){
                                    found = true;
                                }
                            }
                            if (!found){
                                log.error("Application has no system and is therefore invalid " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                                w.setGroup(groupMgr.getLostGroup(queueName));
                            }
                        }

                        Acl acl = w.getAcl();
                        if (acl == null){
                            log.error("Unable to import approve workflow, missing ACL" + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            acl = new Acl("s`Administrator@sit-XXXXX/u`Administrators@sit-XXXXX/g```A,groupowner@BUILTIN/g,Read`A,owner@BUILTIN,Read`A,everyone@BUILTIN,Read");
                        }
                        // fix up the imported ACL for this domain
                        acl.fixImportedAcl(null, domain);
                        w.setAcl(acl);

                        if (queueName != null && queueName.length() > 0)
                            w.setQueueName(queueName);
                        else
                            w.setQueueName("Master");
                        if (queueName != null && queueName.equals("Builtin")){
                            String k = w.getKeywords();
                            if (k == null || k.length() == 0) {
                                w.setKeywords("builtin");
                            } else if (!k.contains("builtin")) {
                                w.setKeywords(k + ",builtin");
                            }
                            w.setType(-1);
                            builtinWorkflowCnt++;
                        }

                        if (w.getEditorType() != null && w.getEditorType().equals("x-systemd")){
                            log.error("Application of this type is no longer supported. " + w.getName() + " [" + w.getId() + "], moving to lost_n_found");
                            w.setGroup(groupMgr.getLostGroup(queueName));
                            w.setSystemdEnabled(false);
                        }


                        // Tracks defaults and history values applied here so the workflow is saved
                        // only when something changed. With the upgrade flags set, it may be saved
                        // twice.
                        boolean modified = false;

                        // get last run info
                        try {
                            // Last-run data comes from the history entry. A DirectoryException is
                            // swallowed so the workflow still loads, just without last-run info.
                            Attributes attrs = getHistoryEntryAttrs(w.getId());
                            if (attrs != null) {
                                if (log.isDebugEnabled()){
                                    log.debug("Getting last known state for workflow: " + w.getName());
                                }
                                Any a = attrs.getAttribute("lastRun");
                                if (a != null){
                                    // lastRun is stored as a 64-bit epoch-millisecond value.
                                    w.setLastRun(new Date(a.getInt64()));
                                    modified = true;
                                }
                                a = attrs.getAttribute("runBy");
                                if (a != null){
                                    w.setLastRunBy(a.getString());
                                    modified = true;
                                }
                            }
                        } catch (DirectoryException e) {
                            /* ignore */
                        }
                        // A retention of 0 is treated as unset and replaced with 30 days.
                        if (w.getDaysToKeep() == 0){
                            w.setDaysToKeep(30);
                            modified = true;
                        }
                        if (w.getTimeZone() == null || w.getTimeZone().length() == 0){
                            w.setTimeZone(defTimeZone);
                            modified = true;
                        }
                        // add to approvedList
                        WorkflowContainer wc = new WorkflowContainerImpl(this, q, w, factory);
                        log.info("                " + wc.getUniqueName() + ": loaded");
                        // The container is added before saving, so it is in memory even if
                        // persisting happens afterwards.
                        approvedList.add(wc);
                        if (modified)
                            q.saveApproved(w, true);
                        if (situateProperties.getBooleanProperty("fix_hyphens", false) || (cmdb != null && cmdb.getUpgradeMap() != null)) {
                                // resave for upgrade
                                q.saveApproved(w, true);
                        }
                    }
                }
            }
            if (log.isDebugEnabled()){
                log.debug("                Loaded " + (approvedList.size() - alsize) + " to approved list");
            }

            log.info("            Loading Unconfirmed workflows");
            // Unconfirmed instances with an unknown group are dropped from memory only; their
            // persisted state is left untouched. The debug count below still reports ul.size(),
            // including dropped ones.
            ArrayList<WorkflowInstance> ul = q.loadUnconfirmedWorkflows();
            for (WorkflowInstance wi : ul){
                if (wi.getWorkflow().getGroup() == null || wi.getWorkflow().getGroup().isEmpty()){
                    wi.getWorkflow().setGroup("1");
                }
                if (groupMgr.findGroup(queueName, wi.getWorkflow().getGroup()) == null) {
                    log.info("Unconfimred workflow " + wi.getWorkflow().getName() + " rejected because it's group was invalid");
                    continue;
                }
                unconfirmedList.add(wi);
                // fill in attrs not logged
                wi.reloaded(this);
                wi.setInUnconfirmedList(true);
                // This branch reads fix_hyphens from the module's extended config rather than from
                // situateProperties as the definition loops do.
                if (mcl.getExtendedConfig().getProperty("fix_hyphens") != null){
                    q.saveUnconfirmed(wi);
                }
            }
            if (log.isDebugEnabled()){
                log.debug("                Loaded " + ul.size() + " to unconfirmed list");
            }

            log.info("            Loading workflows running when restarted");
            // Anything still marked running at load time was interrupted by the restart. It is
            // always removed from running and saved as unconfirmed, even when its group is invalid
            // and it is left out of memory.
            ul = q.loadRunning();
            for (WorkflowInstance wi : ul){
                if (wi.getWorkflow().getGroup() == null || wi.getWorkflow().getGroup().isEmpty()){
                    wi.getWorkflow().setGroup("1");
                }
                if (groupMgr.findGroup(queueName, wi.getWorkflow().getGroup()) == null) {
                    log.info("Unconfimred workflow " + wi.getWorkflow().getName() + " rejected because it's group was invalid");
                } else {
                    unconfirmedList.add(wi);
                    // fill in attrs not logged
                    wi.reloaded(this);
                    wi.setInUnconfirmedList(true);
                }
                // mark as unconfirmed (aborted)
                log.info("                workflow " + wi.getWorkflow().getName() + " abandoned on server restart");
                // remove from running
                q.removeRunning(wi);
                // save as unconfirmed
                q.saveUnconfirmed(wi);
            }
            if (log.isDebugEnabled()){
                // ul.size() includes instances rejected for an invalid group.
                log.debug("                Moved " + ul.size() + " to unconfirmed list");
            }

    }

    /**
     * Records a time zone as used and, the first time it is seen, loads its zone info.
     *
     * @param timeZone Timezone ID.
     */
    @Override
    public void checkTimezone(String timeZone){
        // A null ID is logged but not recorded. An ID whose zone info fails to load stays in
        // timezones, so later calls will not retry it.
        log.debug("TimeZone: adding time zone: " + timeZone);

        // Create a list of the zone info as well.
        if (timeZone != null && !timezones.contains(timeZone)){
            timezones.add(timeZone);
            try {
                timezoneInfo.add(timezoneFactory.create(timeZone));
            } catch (IOException ex) {
                log.error("Unable to load timezone", ex);
            }
        }
    }
    
    /**
     * Returns the zone info of the used time zones.
     * @return list of zone info.
     */
    @Override
    public List<XTimeZone> getZoneInfo(){
        // Returns the internal list itself, so callers see later additions and any change they
        // make affects this object.
        return timezoneInfo;
    }

    @Override
    public void federate() {
        new InstanceDirectoryImpl();
        new DirectoryImpl();
        new WorkflowMgrAdminImpl(this, al);
        // Only the queue manager is kept; the other objects are constructed without keeping a
        // reference.
        wqi = new WorkflowQueueMgrImpl(this, al);

    }

    @Override
    public WorkflowFactory getWorkflowFactory(){
        return factory;
    }

    /**
     * Searches only active instances and returns null otherwise. If several entries share the id,
     * the last one in the list wins.
     */
    public UserPrompt2 getUserPrompt(String instance){
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi != null)
            return wi.getUserPrompt();
        return null;
    }

    public void setUserPrompt(String instance, UserPrompt2 p){
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi != null)
            wi.setUserPrompt(p);
    }
    /**
     * Looks in active, then recent instances, and throws NotFoundException if neither holds the
     * id. Unconfirmed instances are not searched.
     */
    public TaskStatus getTaskStatus(String instance, String taskName) throws DirectoryException {
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null){
            throw new NotFoundException();
        }
        return wi.getLog().getTaskStatus(-1, taskName);
    }

    /**
     * Returns -1 when the instance is in neither the active nor the recent list. Otherwise the
     * checks run canceled, failed, then succeeded, mapping to 6, 4 and 5, and anything else gives
     * 3. An instance flagged both canceled and failed therefore reports 6.
     */
    public int getExitStatus(String instance){
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null)
            return -1;
        int state = -1;
        if (wi.isCanceled()){
            state = 6;
        } else if (wi.isFailed()){
            state = 4;
        } else if (wi.isSucceeded()){
            state = 5;
        } else {
            state = 3;
        }
        return state;
    }

    /**
     * Uses the in-memory log of an active or recent instance. Otherwise the past log is read,
     * which needs the workflow id; a null id there raises NotFoundException.
     */
    @Override
    public WorkflowLogRecord[] getLogEntries(String instance, String id, int nextToRead) throws DirectoryException {
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }

        if (wi == null || wi.getLog() == null){
            if (id == null)
                throw new NotFoundException();

            // check past directory.
            WorkflowLogRecord[] ts = PastLogMgr.getLogEntries(instance, id, nextToRead);
            return ts;
        } else {
            ExecutionLogImpl l = (ExecutionLogImpl) wi.getLog();
            WorkflowLogRecord[] ts = null;
            // Locking the log keeps the slice after nextToRead consistent while the instance may
            // still be writing to it.
            synchronized(l){
                ts = l.getUpdatesSince(nextToRead);
            }
            return ts;
        }
    }

    /**
     * Unconfirmed instances are always read from past logs, even if they hold an in-memory log.
     * The total record count always comes from PastLogMgr, including for live logs. State is -1
     * when no instance is known.
     */
    public ExecLogMessage getLogEntries2(String instance, String id, int nextToRead) throws DirectoryException {
        WorkflowInstance wi = null;
        boolean forcePast = false;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null){
            synchronized(unconfirmedList){
                for (WorkflowInstance w : unconfirmedList){
                    if (w.getId().equals(instance)){
                        forcePast = true;
                        wi = w;
                    }
                }
            }
        }

        ExecLogMessage m = new ExecLogMessage();
        if (wi == null || wi.getLog() == null || forcePast){
            if (id == null)
                throw new NotFoundException();
            // check past directory.
            WorkflowLogRecord[] ts = PastLogMgr.getLogEntries(instance, id, nextToRead);

            // add the log entries
            m.setRecords(ts);
            m.setTotalRecords(PastLogMgr.getTotalRecords(instance, id));
            if (wi != null)
                m.setState(wi.getQueueState());
            else
                m.setState(-1);
            return m;
        } else {
            ExecutionLogImpl l = (ExecutionLogImpl) wi.getLog();
            synchronized(l){
                WorkflowLogRecord[] ts = l.getUpdatesSince(nextToRead);
                // add the log entries
                m.setRecords(ts);
                m.setTotalRecords(PastLogMgr.getTotalRecords(instance, id));
                if (wi != null)
                    m.setState(wi.getQueueState());
                else
                    m.setState(-1);
                return m;
            }
        }
    }

    /**
     * Unconfirmed instances are considered only when they have a log; otherwise the lookup falls
     * back to PastLogMgr with installPath.
     */
    public DebugRecord getDebugRecord(String wfid, String instance, String path, String source) throws DirectoryException{
        log.debug("Get Debug Record, path = " + path + ", source = " + source);
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null){
            synchronized(unconfirmedList){
                for (WorkflowInstance w : unconfirmedList){
                    if (w.getId().equals(instance) && w.getLog() != null){
                        wi = w;
                    }
                }
            }
        }

        if (wi == null){
            return PastLogMgr.getDebugRecord(installPath, path, source, instance, wfid);
        } else {
            ExecutionLogImpl l = (ExecutionLogImpl) wi.getLog();
            return l.getDebugRecord(path, source);
        }
    }


    /**
     * Same lookup order as getDebugRecord. Each returned record is also written to the info log as
     * JSON. A record that cannot be converted is only logged as an error and is still returned.
     */
    public DebugRecord[] getStartupDebugRecords(String wfid, String instance) throws DirectoryException{
        log.info("Looking for debug records for instance, " + instance);
        WorkflowInstance wi = null;
        synchronized(activeList){
            for (WorkflowInstance w : activeList){
                if (w.getId().equals(instance)){
                    wi = w;
                }
            }
        }
        if (wi == null){
            synchronized(recentList){
                for (WorkflowInstance w : recentList){
                    if (w.getId().equals(instance)){
                        wi = w;
                    }
                }
            }
        }
        if (wi == null){
            synchronized(unconfirmedList){
                for (WorkflowInstance w : unconfirmedList){
                    if (w.getId().equals(instance) && w.getLog() != null){
                        wi = w;
                    }
                }
            }
        }

        if (wi == null){
            return PastLogMgr.getStartupDebugRecords(instance, wfid);
        } else {
            ExecutionLogImpl l = (ExecutionLogImpl) wi.getLog();
            DebugRecord[] d = l.getStartupDebugRecords();
            if (d != null){
                for (DebugRecord r : d){
                    try {
                        log.info("R = " + JSONUtils.convertToJSON(2, null, r));
                    } catch (NoJSONMappingException ex) {
                        log.error("Unable to print debug record", ex);
                    }
                }
            }
            return d;
        }
    }

    /**
     * Locks on this rather than on approvedList and returns the first match. A null id matches
     * nothing, and entries with a null workflow id are skipped.
     */
    public WorkflowContainer getApprovedWorkflow(String id){
        synchronized (this) {
            Iterator<WorkflowContainer> iterator = approvedList.iterator();
            while (iterator.hasNext()){
                WorkflowContainer w = iterator.next();
                if (w.getWorkflow().getId() != null && w.getWorkflow().getId().equals(id))
                    return w;
            }
        }
        return null;
    }

    /**
     * Get a workflow instance from the active or unconfirmed list. Past logs are not read.
     * @param id instance id
     * @return the instance, or null if not found
     */
    public WorkflowInstance getWorkflowInstance(String id){
        // Active instances are checked before unconfirmed ones and the first match is returned.
        // Unlike the log lookups, recent instances are not searched.
        synchronized (activeList) {
            for (WorkflowInstance wi: activeList){
                if (wi.getId().equals(id))
                    return wi;
            }
        }
        synchronized (unconfirmedList){
            for (WorkflowInstance wi: unconfirmedList){
                if (wi.getId().equals(id))
                    return wi;
            }
        }
        return null;
    }

}
