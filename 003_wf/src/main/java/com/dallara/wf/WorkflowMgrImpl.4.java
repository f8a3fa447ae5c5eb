package com.dallara.wf;
import com.dallara.situate.AssetMapper;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.alert.AlertDispatcher;
import com.dallara.situate.alert.AlertModelInterface;
import com.dallara.situate.cmdb2.CMDB;
import com.dallara.situate.domain.UserDataProvider;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.task.TaskData;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyLookup;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.server.DependencyLookupServerImpl;
import com.dallara.wf.dependency.server.DependencyQueryEngineImpl;
import com.dallara.wf.io.WorkflowIoHelper;
import com.dallara.wf.io.WorkflowIoHelperImpl;
import com.dallara.wf.jmx.WorkflowMgrInfo;
import com.dallara.wf.rootcause.RootCauseAnalyzer;
import com.dallara.wf.schedule.CalendarProvider;
import com.dallara.wf.schedule.ScheduleAnalyzer;
import com.dallara.wf.searchreplace.SearchEngine;
import com.dallara.wf.searchreplace.server.SearchEngineImpl;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.DataModelImpl;
import com.dallara.wf.timezone.XTimeZoneFactory;
import com.dallara.wf.validate.ValidationEngine;
import com.dallara.wf.validate.server.ValidationEngineImpl;
import com.dallara.wf.var.VarEngine;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.logging.Log;
import org.apache.velocity.app.VelocityEngine;

/**
 * Keeps submitted-but-unapproved and approved workflows in separate lists. Dependency queries read
 * both while holding the monitor of this.
 */
public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener, SituatePropertiesListener
{
    private int daysOfJobsToKeep = 30;
    private CalendarProvider calendarProvider;
    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);
    protected String installPath;
    protected WorkflowFactory factory;
    private DataModel snxDataModel = null;
    /**
     * This is the List of workflows that have been submitted but not yet
     * approved.
     */
    private final LinkedList<WorkflowBaseContainer> submittedList = new LinkedList<WorkflowBaseContainer>();
    /**
     * This is the List of workflows that have been approved.
     */
    private final LinkedList<WorkflowContainer> approvedList = new LinkedList<WorkflowContainer>();
    private VelocityEngine engine, engineStrictOff;
    private AssetMapper assetMapper;
    /** schedule analyzer */
    protected ScheduleAnalyzer scheduleAnalyzer;
    protected ApprovalEngine approvalEngine;
    private AlertModelInterface alertModelInterface = null;
    private AuditLogger al;
    private AlertDispatcher alertDispatcher = null;
    protected ModuleClassLoader mcl;
    private String domain;
    protected WorkflowIoHelper workflowIoHelper;
    private Date startDate;
    protected GroupMgr groupMgr = null;
    protected VarEngine varEngine = null;
    private XTimeZoneFactory timezoneFactory;
    private CMDB cmdb;
    private UserDataProvider udp;
    private Queue masterQueue;
    private RootCauseAnalyzer rca;
    private ValidationEngine ve;
    private DependencyLookup dl;
    private SituateProperties situateProperties;
    SoftwareDeployer softwareDeployer;
    SearchEngine searchEngine;
    private SituateWorkflowInfo swi;

    /**
     * Registration uses a fixed name, so a second registration in the same JVM throws. That error
     * is logged and not rethrown.
     */
    private void registerMbean(WorkflowMgrInfo workflowMgrInfo)
    {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try
        {
            ObjectName name = new ObjectName("com.dallara.management:type=workflowMgr");
            mbs.registerMBean(workflowMgrInfo, name);
        }
        catch (Exception ex)
        {
            log.error("Errors while registering com.dallara.management mbeans", ex);
        }
    }

    @Override
    public List<Dependency2> queryDependencies(Principal caller, DependencyQuery2 query, boolean includeSubmitted)
    {
        DependencyQueryEngine dqe = new DependencyQueryEngineImpl(this, caller, query);
        dqe.setQuery(query);
        // Both lists are read under the monitor of this, approved first, then submitted. Results
        // are collected after the lock is released.
        synchronized (this)
        {
            for (WorkflowContainer wc : approvedList)
            {
                wc.getWorkflow().queryDependencies(dqe);
            }
            if (includeSubmitted == true)
            {
                for (WorkflowBaseContainer w : submittedList)
                {
                    w.getWorkflow().queryDependencies(dqe);
                }
            }
        }
        return dqe.getResults();
    }

    public Dependency[] findDependencies(DependencyQuery dq)
    {
        ArrayList<Dependency> list = null;

        synchronized (this)
        {
            for (WorkflowContainer approvedWf : approvedList)
            {
                // The workflow named by the query is skipped, so its dependencies on itself are
                // not reported.
                if (approvedWf != null && !approvedWf.getWorkflow().getName().equals(dq.getName()))
                {
                    Dependency[] d = approvedWf.getWorkflow().findDependencies(dq);
                    if (d != null)
                    {
                        if (list == null)
                        {
                            list = new ArrayList<Dependency>();
                        }
                        Collections.addAll(list, d);
                    }
                }
            }
            for (WorkflowBaseContainer c : submittedList)
            {
                Workflow submittedWf = c.getWorkflow();
                if (submittedWf != null && !submittedWf.getName().equals(dq.getName()))
                {
                    Dependency[] d = submittedWf.findDependencies(dq);
                    if (d != null)
                    {
                        for (int i = 0; i < d.length; i++)
                        {
                            // Dependencies from submitted workflows are flagged so callers can
                            // tell them apart from approved ones.
                            d[i].setSubmitted(true);
                        }
                        if (list == null)
                        {
                            list = new ArrayList<Dependency>();
                        }
                        Collections.addAll(list, d);
                    }
                }
            }
        }
        // When no workflow yields anything, the result is null, not an empty array.
        if (list == null)
        {
            return null;
        }
        return list.toArray(new Dependency[0]);
    }

    public VariableSet convertToVariableSet(UserPrompt2 p)
    {
        VariableSet v = new VariableSet();
        for (UserPrompt2.UserPromptInfo u : p.getPrompts())
        {
            try
            {
                // Prompts of type 100 define the variable as a list of their choices. All other
                // prompts define it with their single value.
                if (u.getType() == 100)
                {
                    ArrayList l = new ArrayList<String>();
                    for (String s : u.getChoices())
                    {
                        l.add(s);
                    }
                    v.defineVariable(u.getVar(), l);
                }
                else
                {
                    v.defineVariable(u.getVar(), u.getValue());
                }
            }
            catch (ReadOnlyVariableSetException e)
            {
            }
        }
        return v;
    }

    @Override
    public AlertDispatcher getAlertDispatcher()
    {
        // If construction throws, null is returned and construction is tried again on the next
        // call.
        if (alertDispatcher == null)
        {
            try
            {
                alertDispatcher = new AlertDispatcherImpl();
            }
            catch (DirectoryException ex)
            {
                log.error("Unable to create alert dispatcher", ex);
            }
        }
        return alertDispatcher;
    }

    @Override
    public AlertModelInterface getAlertModelInterface()
    {
        // The model is created on first use from installPath, which must already be set by then.
        if (alertModelInterface == null)
            alertModelInterface = new AlertModelImpl(installPath);
        return alertModelInterface;
    }

    public void setDaysOfJobsToKeep(int v)
    {
        daysOfJobsToKeep = v;
    }

    /** parameterless ctor. */
    protected WorkflowMgrImpl()
    {
    }

    /**
     *
     * @param factory factory
     * @param p calendar provider
     * @param am asset mapper
     * @param scheduleAnalyzer schedule analyzer
     * @param ae approval engine
     * @param wioh workflow io helper
     * @param al audit logger
     * @param groupMgr group mgr
     * @param varEngine var engine
     * @param rca root cause analyzer
     * @param mcl module class loader
     * @param situateProperties situate properties
     */
    public WorkflowMgrImpl(WorkflowFactory factory, CalendarProvider p, AssetMapper am,
                ScheduleAnalyzer scheduleAnalyzer, ApprovalEngine ae, WorkflowIoHelper wioh,
                AuditLogger al, GroupMgr groupMgr, VarEngine varEngine,
                RootCauseAnalyzer rca, ModuleClassLoader mcl,
                SituateProperties situateProperties)
    {
        this.scheduleAnalyzer = scheduleAnalyzer;
        this.rca = rca;
        approvalEngine = ae;
        workflowIoHelper = wioh;
        this.groupMgr = groupMgr;
        this.groupMgr.setWorkflowMgr(this);
        this.varEngine = varEngine;
        // mcl must be set before init runs, because init reads license values from it and
        // registers this as its properties listener.
        this.mcl = mcl;
        this.situateProperties = situateProperties;
        // init runs before the approval engine, event listener and cleanup timer are wired up, so
        // those must not be needed by anything init triggers.
        init(factory, p, am, al);
        ae.setWorkflowMgr(this);

        // we are a Situate event listener.
        SitEventHelper.addSitEventListener(this);
        scheduleCleanup();
        // dl is created first because the search and validation engines take it as an argument.
        dl = new DependencyLookupServerImpl(this);
        searchEngine = new SearchEngineImpl(this, dl);
        ve = new ValidationEngineImpl(mcl.getServesDomain(), this, groupMgr, dl);
        softwareDeployer = new SoftwareDeployerImpl(this);
    }

    @Override
    public ModuleClassLoader getMcl()
    {
        return mcl;
    }

    private void scheduleCleanup()
    {
        // The delay is 1000 * 60 * 2 = 120000 ms, which is two minutes between the end of one run
        // and the start of the next.
        ThreadPool.setTimer(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    testCleanup();
                }
                catch (Exception ex)
                {
                    log.error("Unexpected error from testCleanup()." +
                            " Please report this to AcmeSoft", ex);
                }
                // The timer fires once, so each run queues the next one. This happens after the
                // try/catch, so a failing testCleanup still keeps the cycle alive.
                scheduleCleanup();
            }

        }, 1000 * 60 * 2);
    }

    @Override
    public GroupMgr getGroupMgr()
    {
        return groupMgr;
    }

    WorkflowIoHelper getWorkflowIoHelper()
    {
        return workflowIoHelper;
    }

    /**
     * common init method.
     *
     * @param factory factory
     * @param p calendar provider
     * @param am asset mapper
     * @param al audit logger
     */
    final protected void init(WorkflowFactory factory, CalendarProvider p, AssetMapper am, AuditLogger al)
    {
        log.info("        Creating workflow manager");
        SituateFactory.getInstance().registerClass(2000, TaskData.class);
        timezoneFactory = new XTimeZoneFactory("/usr/share/zoneinfo");
        this.startDate = new Date();
        this.al = al;
        this.factory = factory;
        this.calendarProvider = p;
        assetMapper = am;
        // This overrides the field default of 30, so every instance built through init keeps 90
        // days until setDaysOfJobsToKeep is called.
        daysOfJobsToKeep = 90;
        // This is a static hook, so the most recently initialised manager replaces any earlier
        // one.
        com.dallara.wf.var.api.CMDB.wfm = this;
        engine = new VelocityEngine();
        engineStrictOff = new VelocityEngine();
        try
        {
            engine.setProperty("runtime.log.logsystem.class",
                    "org.apache.velocity.runtime.log.Log4JLogChute");
            engineStrictOff.setProperty("runtime.log.logsystem.class",
                    "org.apache.velocity.runtime.log.Log4JLogChute");
            engine.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
            engineStrictOff.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
            engine.setProperty("runtime.log.invalid.references", true);
            engineStrictOff.setProperty("runtime.log.invalid.references", true);
            // Only engine has strict references turned on. engineStrictOff shares the same logging
            // settings but leaves strict references off.
            engine.setProperty("runtime.references.strict", true);
            engine.init();
            engineStrictOff.init();
        }
        catch (Exception ex)
        {
            log.error("Velocity initialization error, " + ex.getMessage());
        }
        try
        {
            registerMbean(new WorkflowMgrInfo(this));
        }
        catch (Exception ex)
        {
            log.error("Failed to register com.dallara.management mbean");
        }
        boolean startSnx = false;
        String s = mcl.getLicenseValue("module-all");
        if (s != null && s.equalsIgnoreCase("enabled"))
        {
            startSnx = true;
        }

        // When module-senex is present, it decides on its own and overrides module-all. For
        // example, module-all "enabled" with module-senex "disabled" leaves the data model
        // unstarted. When module-senex is absent, module-all decides.
        s = mcl.getLicenseValue("module-senex");
        if (s != null)
        {
            if (s.equalsIgnoreCase("enabled"))
            {
                startSnx = true;
            }
            else
            {
                startSnx = false;
            }
        }
        if (startSnx)
        {
            snxDataModel = new DataModelImpl(this);
        }
        mcl.addSituatePropertiesListener(this);
        // This is called once right after registering, so the current property values take effect
        // without waiting for a change event.
        propertiesChanged();
        log.info("        Workflow manager created");
    }

    @Override
    public DataModel getSnxModel()
    {
        return snxDataModel;
    }

    /**
     * @param d date to escape
     * @return 0 if date argument is null, or date.getTime() if not null.
     */
    protected long escDate(Date d)
    {
        // A null date maps to 0, so callers cannot tell it apart from the epoch.
        if (d != null)
        {
            return d.getTime();
        }
        else
        {
            return 0;
        }
    }

    public void setDomain(String dom)
    {
        domain = dom;
    }

    @Override
    public String getDomain()
    {
        return domain;
    }

    /** Set the CMDB value */
    public void setCMDB(CMDB cmdb)
    {
        this.cmdb = cmdb;
        // A null CMDB is stored, but it leaves the existing upgrade map in place.
        if (cmdb != null)
        {
            WorkflowIoHelperImpl.setCMDBUpgradeMap(cmdb.getUpgradeMap());
        }
    }

    @Override
    public CMDB getCMDB()
    {
        return cmdb;
    }

    /** Get the user data provider */
    @Override
    public UserDataProvider getUserDataProvider()
    {
        return udp;
    }

    protected WorkflowInteractMgr createInteractMgr()
    {
        return new WorkflowInteractMgrImpl(this);
    }

    public Queue getMasterQueue()
    {
        return masterQueue;
    }

    @Override
    public SituateWorkflowInfo getWorkflowInfo()
    {
        return swi;
    }
}
