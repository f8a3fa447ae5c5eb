package com.dallara.wf;

import com.dallara.situate.AuditLogger;
import com.dallara.situate.Const;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.agent.LogHelper;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.domain.UserDataProvider;
import com.dallara.situate.dommgr.database.DbProvider;
import com.dallara.situate.ha.CriticalFile;
import com.dallara.situate.ha.CriticalFiles;
import com.dallara.situate.ha.HaNotifier;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.wf.api.ObjVariableSet;
import com.dallara.wf.api.WorkflowNamespace;
import com.dallara.wf.io.WorkflowQueueList;
import com.dallara.wf.var.VarEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener, SituatePropertiesListener
{    
    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);
    protected String installPath;

    /** Workflow timer processor thread */
    private TimerThread timerThread;

    /** Historical list of workflows. As workflows are submitted we keep a per-app (workflow) id reference to the instance id.
     * This is because what we are looking for is the most recently approved workflow's instance id. */
    private final LinkedList<HistoryEntry> historyList = new LinkedList<HistoryEntry>();

    /** Workflows that have been approved.  These workflows are currently ready to execute and will
     * be executed according to their scheduled schedule. */
    private final LinkedList<WorkflowContainer> approvedList = new LinkedList<WorkflowContainer>();
    
    private HashMap<String,WorkflowHistoryEntry> lastHistoryMap = new  HashMap<String,WorkflowHistoryEntry>();
    
    protected ApprovalEngine approvalEngine;
    
    private AuditLogger al;
    
    /** Flag to indicate a new install */
    private boolean newInstall = false;
    
    protected ModuleClassLoader mcl;
    private String domain;
    
    private boolean wfShutdown = true;
    protected GroupMgr groupMgr = null;
    protected VarEngine varEngine = null;
    
    public boolean testMode = false;
    private HaNotifier ha;
    private UserDataProvider udp;
    
    private WorkflowInteractMgr im;
    private Queue masterQueue;
    
    private AbstractVariableSet wfmVarSet;
    
    private SituateWorkflowInfo swi;
    
    public static  WorkflowMgr instance;
    
    /**
     * Pairs a workflow name with its last known instance id, used only while building
     * lastHistoryMap at startup.
     */
    class WorkflowHistoryEntry
    {
        public String name;
        public String lastInstanceId;
        
        public WorkflowHistoryEntry(String name, String lastInstanceId)
        {
            this.name = name;
            this.lastInstanceId = lastInstanceId;
        }
    }
    
    /**
     * One submitted workflow instance: name, instance id, workflow id and start time in epoch
     * milliseconds.
     */
    public class HistoryEntry
    {                
        private final String name;
        private final String id;
        private final String wfId;
        private final long startTime;
        private boolean upgraded;
        
        public HistoryEntry(String name, String id, String workflowId, long startTime, boolean upgraded)
        {
            this.name = name;
            this.id = id;
            this.wfId = workflowId;
            this.startTime = startTime;
            this.upgraded = upgraded;
        }
        
        public HistoryEntry(String name, String id, String workflowId, Date startTime)
        {
            this.name = name;
            this.id = id;
            this.wfId = workflowId;
            this.startTime = startTime.getTime();
            this.upgraded = false;
        }
        
        public boolean isUpgraded()
        {
            return this.upgraded;
        }

        public String getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public long getStartTime()
        {
            return startTime;
        }   
        
        private String getWfId()
        {
            return this.wfId;
        }
        
        private void setUpgraded(boolean b)
        {
            this.upgraded = b;
        }
    }
    
    @Override
    public void startup(String installPath, ModuleClassLoader mcl,
            DomainConfigHelper ch, ObjVariableSet obj, final DbProvider db, HaNotifier ha, UserDataProvider up)
    {
        this.installPath = installPath;
        this.ha = ha;
        
        this.im = createInteractMgr();
        this.udp = up;
        instance = this;
        
        PastLogMgr.setInstallPath(installPath);
        
        // A class loader already set before startup is kept; the domain below is still read from
        // the argument.
        if (this.mcl == null)
            this.mcl = mcl;
        domain = mcl.getServesDomain();
        if (approvalEngine != null)
        {
            ((ApprovalEngineImpl)approvalEngine).setDomain(domain);
        }
               
        // If the variable set is read-only, the workflows namespace is silently not defined.
        try
        {
        obj.defineVariable("workflows", new WorkflowNamespace(this));
        }
        catch (ReadOnlyVariableSetException e){}
                        
        // required components
        File htmlDataImgDir = new File(installPath + File.separator
                + Const.PROP_WEB_RESOURCE_IMG_DIR);
        if (!htmlDataImgDir.exists())
        {
            htmlDataImgDir.mkdirs();
            log.info("Created required critical directory: "
                    + htmlDataImgDir.getAbsolutePath());
        }
        log.info("        Reading workflow history");
        this.recoverHistoryList();    
        if (log.isDebugEnabled())
            log.debug("            History entries loaded: "
                    + historyList.size());
        // Entries later in the history overwrite earlier ones with the same workflow id, so the
        // map holds the last listed instance per workflow.
        synchronized (historyList)
        {
            for (HistoryEntry he : historyList)
            {
                lastHistoryMap.put(he.getWfId(), new WorkflowHistoryEntry(he.getName(), he.getId()));
            }
        }
        
        this.varEngine.set(this, mcl, obj, (this.swi = new SituateWorkflowInfo(mcl, ch)));
        this.wfmVarSet = this.varEngine.buildWorkflowManagerVariableSet(this);
        
        Queue qe;
        qe = new Queue(getInstallPath(), getWorkflowIoHelper(), "Master", installPath + File.separator + "data" + File.separator + "workflows", false, testMode);
        this.masterQueue = qe;
        WorkflowQueueList.addQueue(qe);
        if (groupMgr != null)
        {
            groupMgr.addQueue(qe);
        }
        loadWorkflowQueue("Master");
        if (!testMode)
        {
            // Critical file modes are octal literals: 0775 for directories, 0664 for files.
            CriticalFile c = new CriticalFile("data/workflows", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/submitted", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/submitted", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/approved", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/approved", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/unconfirmed", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/unconfirmed", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/execlogs", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/execlogs", 0664, 1, true, ".ser");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/execlogs", 0664, 1, true, ".idx");
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/execlogs/index.dat", 0664, 5);
            CriticalFiles.add(c);
            c = new CriticalFile("data/workflows/groups.xml", 0664, 5);
            CriticalFiles.add(c);
        }
        String el = getInstallPath() + "/data/workflows/execlogs";
        if (!testMode)
            LogHelper.addLog(el);
        qe = new Queue(getInstallPath(), getWorkflowIoHelper(), "Builtin", installPath + File.separator + "data" + File.separator + "builtin-workflows", true, true);
        WorkflowQueueList.addQueue(qe);
        if (groupMgr != null)
        {
            groupMgr.addQueue(qe);
        }
        if (!testMode)
        {
            CriticalFile c = new CriticalFile("data/builtin-workflows", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/submitted", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/submitted", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/approved", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/approved", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/unconfirmed", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/unconfirmed", 0664, 1, true, ".xml");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/execlogs", 0775);
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/execlogs", 0664, 1, true, ".ser");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/execlogs", 0664, 1, true, ".idx");
            CriticalFiles.add(c);
            c = new CriticalFile("data/builtin-workflows/execlogs/index.dat", 0664, 5);
            CriticalFiles.add(c);
        }
        el = getInstallPath() + "/data/" + "builtin-workflows" + "/execlogs";
        if (!testMode)
            LogHelper.addLog(el);
        loadWorkflowQueue("Builtin");
        String p = mcl.getSituateProperty("addQueues");
        if (p != null)
        {
            // The format is "name,path,mode" entries separated by ';', for example
            // "Q1,/opt/q1,test;Q2,/opt/q2,false". An entry without exactly three fields is logged
            // and skipped.
            StringTokenizer t = new StringTokenizer(p, ";");
            while (t.hasMoreTokens())
            {
                StringTokenizer t2 = new StringTokenizer(t.nextToken(), ",");
                if (t2.countTokens() != 3)
                {
                    log.error("addQueues - property value makes no sense.  Use queueName,path,true/false;...");
                    continue;
                }
                String qn = t2.nextToken();
                String qp = t2.nextToken();
                String mode = t2.nextToken();
                boolean test = false;
                boolean readOnly = false;
                // Only the literal "test" sets test mode; any other third field leaves it false.
                if ("test".equals(mode))
                    test = true;
                File queueDir = new File(qp);
                if (!queueDir.exists())
                {
                    queueDir.mkdirs();
                }
                // A queue directory the process cannot write to is opened read-only.
                readOnly |= !queueDir.canWrite();
                qe = new Queue(getInstallPath(), getWorkflowIoHelper(), qn, qp, readOnly, true, test);
                groupMgr.addQueue(qe);
                WorkflowQueueList.addQueue(qe);
                loadWorkflowQueue(qn);
                // The queue path is appended directly to the install path, so with an install path
                // "/opt/s" and qp "/q1" the log is "/opt/s/q1/execlogs".
                el = getInstallPath() + qp + "/execlogs";
                LogHelper.addLog(el);
            }
        }
        // A missing execlogs directory marks a new install; the directory is created so later
        // checks see it.
        File execLogsDir = new File(installPath + "/data/" + "workflows" + "/execlogs");
        if (!execLogsDir.exists())
        {
            newInstall = true;
            execLogsDir.mkdirs();
        }
        final File workflowsDir = new File(installPath + "/logs/workflows");
        if (workflowsDir.exists())
        {
            Runnable cleanupOldWorkflowLogs = new Runnable()
            {               
                @Override
                public void run()
                {
                    // Each pass counts entries before deleting, so it stops on the 500th entry
                    // without deleting it. That is at most 499 deletions per pass, and the log
                    // then reports 500.
                    int i = 0;
                    
                    try
                    {
                        Path oldLogDir = FileSystems.getDefault().getPath(workflowsDir.getAbsolutePath());
                        DirectoryStream<Path> stream = Files.newDirectoryStream(oldLogDir);
                        for (Path workflowLog : stream)
                        {
                            i = i + 1;
                            if (i >= 500)
                            {
                                break;
                            }
                            File logToDelete = workflowLog.toFile();
                            logToDelete.delete();
                        }
                        stream.close();
                        log.info("Cleaning old workflow log directory finished. Removed [" + i + "] log files.");
                        
                        if (i < 500)
                        {
                            log.info("Situate workflow logs in directory: " + workflowsDir.getAbsolutePath() + " have been deleted!");
                        }
                        else
                        {
                            // While a pass hits the limit, the same task runs again every 3
                            // minutes (180000 ms) until a pass sees fewer than 500 entries. Only
                            // files are removed; the directory itself stays.
                            ThreadPool.setTimer(this, 3* 60000);
                        }
                    }
                    catch (IOException ex)
                    {
                        log.error("Unable to clean up old workflow logs directory!");
                    }
                }
            };
            log.warn("Situate workflow logs directory: " + workflowsDir.getAbsolutePath() + " is no longer required. Contents will be deleted.");
            // The first cleanup pass runs 90 seconds after startup.
            ThreadPool.setTimer(cleanupOldWorkflowLogs, 90 * 1000);    
        }
        
        // Timer thread whose run loop is runTimer(); running can only go from true to false,
        // through stopQueue().
        timerThread = new TimerThread()
        {
            private boolean paused = false;
            private boolean running = true;

            public void run()
            {
                runTimer();
            }

            public void setPaused(boolean pause)
            {
                this.paused = pause;
            }

            public boolean isPaused()
            {
                return paused;
            }

            public synchronized void stopQueue()
            {
                running = false;
            }

            public synchronized boolean isRunning()
            {
                return running;
            }
        };
        log.info("        Readying approved workflows");
        List<WorkflowContainer> approvedToDelete = new ArrayList<WorkflowContainer>();
        // Both deferred lists are non-null only while the approved list is being readied, so any
        // approveManagedCopy or deleteManagedCopy call made from wc.ready() is queued instead of
        // changing approvedList during the iteration below.
        deferredAddList = new ArrayList<WorkflowContainer>();
        deferredDeleteList = new ArrayList<WorkflowContainer>();
        Iterator<WorkflowContainer> j = approvedList.iterator();
        while (j.hasNext())
        {
            WorkflowContainer wc = j.next();            
            // Copies are not readied here; only workflows that are not copies get ready() and the
            // auto-delete check.
            if (wc.getWorkflow().getCopyOf() != null)
            {
                log.info("            " + wc.getUniqueName() + ": copy of "
                        + wc.getWorkflow().getCopyOf()
                        + ", will defer to system");
                continue;
            }
            log.info("            " + wc.getUniqueName()
                    + ": approved workflow ready to run");
            wc.ready(null);
            // A workflow with no next execution is a removal candidate only if its scheduled
            // trigger is not disabled, and it is removed only if canAutoDelete() allows it.
            if (!wc.hasNextExecution() && !wc.isScheduledTriggerDisabled())
            {
                if (wc.canAutoDelete())
                {
                    approvedToDelete.add(wc);
                }
                else
                {
                    log.info(wc.getUniqueName() + ": would have deleted prior to wf fix");
                }
            }
        }
        // The list is detached and the field set to null before the loop, so approveManagedCopy
        // now acts directly instead of appending to the list being iterated.
        ArrayList<WorkflowContainer> wl  = deferredAddList;
        deferredAddList = null;
        log.info("Approving managed copies");
        for (WorkflowContainer w : wl)
        {
            approveManagedCopy(w);
        }
        // Same as above for deletions: with the field null, deleteManagedCopy removes the copy at
        // once.
        wl = deferredDeleteList;
        deferredDeleteList = null;
        log.info("Removing unused managed copies");
        for (WorkflowContainer w : wl)
        {
            deleteManagedCopy(w);
        }
        // Removals happen under the same lock on this that guards approvedList elsewhere, and they
        // touch both the queue's approved store and the in-memory list.
        synchronized (this)
        {
            for (WorkflowContainer wc : approvedToDelete)
            {
                if ((wc != null)
                        && (wc.getWorkflow() != null))
                {
                    Queue q = WorkflowQueueList.getQueue(wc.getWorkflow().getQueueName());
                    q.removeApproved(wc.getWorkflow());
                    approvedList.remove(wc);
                    wc.close();
                    al.log(
                            257,
                            null,
                            null,
                            wc.getWorkflow().getId(),
                            wc.getWorkflow().getName(),
                            wc.getWorkflow().getId(),
                            "Workflow",
                            (String) null,
                            AuditLogger.KEYS_WORKFLOW,
                            new String[] { wc.getWorkflow().getName(), wc.getWorkflow().getId() },
                            null,
                            "Approved workflow was removed because no next execution time exists.",
                            null,
                            null);
                    log.info(wc.getUniqueName() + ": approved workflow was removed because no next execution time exists.");
                }
            }
        }
        // safety cleanup
        this.lastHistoryMap = null;
        
        int max = getMaxWorkflows();        
        // Integer.MAX_VALUE means the license sets no limit, so nothing is logged.
        if (max < Integer.MAX_VALUE)
        {
            log.info("        Approved workflows limited to " + max + " by license. " + this.approvedList.size() + " were loaded.");
        }
        // The timer thread starts 10 seconds after startup, and wfShutdown becomes false only at
        // that point.
        ThreadPool.setTimer(new Runnable()
        {
            public void run()
            {
                log.info("        Timer queue started");
                timerThread.start();
                wfShutdown = false;
                // The handler is attached after start(); it logs and audits the exit of the timer
                // thread.
                timerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable e)
                    {
                        log.fatal("FATAL: Timer thread has exited. ", e);
                        al.log(259, null, null, null, null, null,
                                "System", (String) null, null, null, null,
                                "Workflow manager timer queue thread exited", null, null);           
                    }
                });
            }
        }, 10 * 1000);
        // The warning fires when the count equals the limit too, for example 10 loaded with
        // max-workflows 10.
        if (this.approvedList.size() >= max)
        {
            log.warn("WARN: License Error, more workflows were loaded than the license allows.  Please contact ExampleVendor to properly provision license.");
        }
    }

    /**
     * A missing license value means unlimited. A non-integer value yields 0, so the startup limit
     * check always warns in that case.
     */
    public int getMaxWorkflows()
    {
        String ma = this.mcl.getLicenseValue("max-workflows");
        if (ma == null)
            return Integer.MAX_VALUE;
        try
        {
            int max = Integer.parseInt(ma);
            return max;
        }
        catch (NumberFormatException ex)
        {
            log.fatal("The value provied to 'max-workflows' in the license is not a valid integer value", ex);
            return 0;
        }
    }
    
    @Override
    public ArrayList<WorkflowContainer> getManagedChildren(String id)
    {
        ArrayList<WorkflowContainer> a = new ArrayList<WorkflowContainer>();
        synchronized(this)
        {
            for (WorkflowContainer wc : approvedList)
            {
                // id must not be null; getContainedBy() may return null. Children in group "2" are
                // excluded.
                if (id.equals(wc.getWorkflow().getContainedBy()))
                {
                    if (!wc.getWorkflow().getGroup().equals("2"))
                    {
                        a.add(wc);
                    }
                }    
            }
        }
        return a;
    }
    
    @Override
    public void deleteManagedCopy(WorkflowContainer wc)
    {
        // During startup the copy is only queued; it is deleted after every approved workflow has
        // been readied.
        if (deferredDeleteList != null)
        {
            deferredDeleteList.add(wc);
            return;
        }
        // The queue store is updated outside the lock on this; only the in-memory list change and
        // the notification are synchronized.
        Queue q = wc.getQueue();
        synchronized (this)
        {
            log.info(wc.getUniqueName() + " deleting managed copy");
            approvedList.remove(wc);
            sendNotify(wc, false, 2);
        }
        q.removeApproved(wc.getWorkflow());
    }
    
    @Override
    public void managedCopyChanged(WorkflowContainer wc)
    {
        Queue q = wc.getQueue();
        q.saveApproved(wc.getWorkflow());
    }
    
    @Override
    public void approveManagedCopy(WorkflowContainer wc)
    {
        // During startup the copy is only queued; it is added to approvedList after the readying
        // loop has finished.
        if (deferredAddList != null)
        {
            deferredAddList.add(wc);
            return;
        }
        Queue q = wc.getQueue();
        synchronized (this)
        {
            log.info(wc.getUniqueName() + " managed copy approved");
            approvedList.add(wc);
        }
        q.saveApproved(wc.getWorkflow());
        sendNotify(wc, false, 0);
    }
    
    @Override
    public WorkflowContainer findApplicationTemplate(String objectId)
    {
        // A template is the approved workflow with this id that is not itself a copy; the first
        // such match is returned.
        synchronized (this)
        {
            for (WorkflowContainer wc : this.approvedList)
            {
                if (objectId.equals(wc.getWorkflow().getId()) && (wc.getWorkflow().getCopyOf() == null))
                {
                    return wc;
                }
            }
            return null;
        }
    }
    
    private ArrayList<WorkflowContainer> deferredAddList = null;
    private ArrayList<WorkflowContainer> deferredDeleteList = null;
}
