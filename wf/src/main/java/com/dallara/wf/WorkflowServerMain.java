package com.dallara.wf;

import com.dallara.situate.AssetMapper;
import com.dallara.situate.AuditLogger;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.agent.module.LocalCalendarProvider;
import com.dallara.situate.agent.module.LocalDomainConfig;
import com.dallara.situate.cmdb2.CMDB;
import com.dallara.situate.di.SituateContainer;
import com.dallara.situate.domain.DomMgrFactory;
import com.dallara.wf.api.ObjVariableSet;
import com.dallara.wf.io.WorkflowIoHelperImpl;
import com.dallara.wf.rootcause.RootCauseAnalyzerImpl;
import com.dallara.wf.schedule.CalendarProvider;
import com.dallara.wf.schedule.ScheduleAnalyzer;
import com.dallara.wf.schedule.ScheduleAnalyzerImpl;
import com.dallara.wf.var.VarEngineImpl;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Start of the workflow module. The platform loads this class through the module's
 * ModuleClassLoader and calls moduleMain, as it does ServerMain.moduleMain for the web gateway.
 * It assembles the workflow manager from its parts, starts it (queues, history, timer thread)
 * and federates its directory providers.
 */
public class WorkflowServerMain
{
    private static final Log log = LogFactory.getLog(WorkflowServerMain.class);

    /**
     * @param mcl the module's class loader (install folder, properties, licence)
     * @param props the module's properties (not used by the workflow module)
     */
    public static void moduleMain(ModuleClassLoader mcl, Properties props)
    {
        if (mcl == null)
        {
            log.fatal("Unable to start workflow server, ModuleClassLoader is null");
            System.exit(1);
        }
        String installPath = mcl.getInstallPath();
        try
        {
            SituateProperties sp = new SituateProperties(mcl);
            SituateContainer container = new SituateContainer();
            container.addComponent(SituateProperties.class, sp);
            CalendarProvider calendars = new LocalCalendarProvider(installPath);
            ScheduleAnalyzer sa = new ScheduleAnalyzerImpl(calendars);
            // The constructor runs init and registers the manager for events and properties.
            WorkflowMgrImpl wfm = new WorkflowMgrImpl(new WorkflowFactoryImpl(), calendars,
                    new AssetMapper(), sa, new ApprovalEngineImpl(), new WorkflowIoHelperImpl(container),
                    new AuditLogger(), new GroupMgrImpl(), new VarEngineImpl(),
                    new RootCauseAnalyzerImpl(installPath), mcl, sp);
            wfm.setCMDB(new CMDB(installPath));
            // No DbProvider: the module never uses it. The HA heartbeat has no listener here.
            wfm.startup(installPath, mcl, new LocalDomainConfig(installPath), new ObjVariableSet(),
                    null, ts -> { }, DomMgrFactory.get().getUserDataProvider());
            wfm.federate();
            new WorkflowAnalyzerImpl(wfm, sa);
        }
        catch (Exception e)
        {
            log.fatal("Unable to start workflow server. " + e.getMessage(), e);
            System.exit(3);
        }
    }
}
