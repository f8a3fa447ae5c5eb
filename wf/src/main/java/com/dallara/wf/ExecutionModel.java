/*
 * Tracks one branch of a workflow run as a node in a tree of models: the top model is built from a
 * WorkflowInstance, and each split builds a child whose path array extends the parent's path with
 * a fresh index. Each model keeps a stack of Frames that hold its variable sets and the container
 * (group) tasks managing them, and adjustFrames pushes and pops that stack as execution moves
 * between groups. Final task statuses live only in the top model's map, while status reports climb
 * parent by parent to the instance. Completion runs in two steps: strategyComplete reports the
 * branch result, and once no children remain a queued executionComplete tells the monitors, so the
 * parent can drop the child or keep it for restart.
 */
package com.dallara.wf;

import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.AssetData;
import com.dallara.situate.AssetMapper;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.LicenseViolationException;
import com.dallara.situate.LoginException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitFile;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.WorkloadItem;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.task.AbstractContainerTask;
import com.dallara.wf.var.VarEngine;
import com.dallara.wf.var.VarEvalContext;
import com.dallara.wf.var.log.RecordEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;

public abstract class ExecutionModel implements ExecutionModelMonitor
{
    /**
     * Held only for callers through getInputFile and setInputFile.
     */
    private SitFile inputFile = null;

    /**
     * Set by internalFailure and reported by strategyComplete in place of the normal final status;
     * a non-null value also makes strategy and execution completion pop all frames above the
     * initial one.
     */
    private TaskStatus internalFailureStatus = null;

    /**
     * Read by the queueWork and setTimer wrappers, which skip queued work once this is set and end
     * the strategy instead.
     */
    private boolean hadInternalFailure = false;

    private String resumeAfter = null;

    private boolean resumeAfterNone = false;

    private String goalTask = null;

    /**
     * Guards strategyComplete so only its first call reports, and is one of the two conditions
     * testExecutionComplete needs.
     */
    private boolean strategyCompleted = false;

    /**
     * Keyed by task name, so a later status for the same task replaces the earlier one. Only the
     * top model's map is used, reached through getTopModel, and every access synchronizes on the
     * map itself.
     */
    protected final HashMap<String,TaskStatus> finalStatus =
        new HashMap<String,TaskStatus>();

    protected ExecutionModel parent;

    protected WorkflowInstance wi;

    /**
     * Source of child indexes; the first child gets 1 and each later one the next number, taken
     * under this model's lock.
     */
    private int nextIndex = 1;

    /**
     * Path of this model in the tree: a top model starts as [1], and a child copies its parent's
     * path and appends its own index. Restart setup rewrites only element 0.
     */
    protected int[] ep;

    /**
     * Receives strategy-complete, execution-complete and internal-failure notices; a top model
     * registers its WorkflowInstance and a child registers its parent.
     */
    private final Vector<ExecutionModelMonitor> monitors =
        new Vector<ExecutionModelMonitor>();

    /**
     * Live child models, guarded by synchronizing on this list; a child leaves it when it
     * completes, fails internally or never starts, and an empty list is one condition for this
     * model's completion.
     */
    protected final LinkedList<ExecutionModel> children =
        new LinkedList<ExecutionModel>();

    /**
     * Children that ended FAILED or CANCELED without popping out of their initial frame, kept so
     * findRestart and canAllChildrenRestart can find them.
     */
    protected final LinkedList<ExecutionModel> restartable =
        new LinkedList<ExecutionModel>();

    /**
     * Only the top model's vector is used; listeners registered on any model in the tree go there.
     */
    private final Vector<ExecutionModelListener> listeners =
        new Vector<ExecutionModelListener>();

    private static final Log log = LogFactory.getLog(ExecutionModel.class);

    /**
     * Top of the frame stack; it is null only after forceCleanup.
     */
    private Frame currentFrame = null;

    /**
     * Bottom frame of this model's own stack; pop loops stop here.
     */
    protected Frame initialFrame = null;

    /**
     * Task name of the group whose managed frame is innermost; a child starts with its parent's
     * value.
     */
    private String currentManagedFrameTaskName = null;

    /**
     * Names of the splits that led to this model, outermost first; a top model holds a single
     * empty string.
     */
    private final String[] initiatingSplits;

    /**
     * True only when the instance was started by a manual or scheduled trigger; it decides whether
     * forceCleanup disposes the current frame.
     */
    private boolean isTopLevel = false;

    /**
     * Copied from the status that strategyComplete reports, and read by the parent to classify the
     * child when execution completes.
     */
    private int finalEmStatus = TaskStatus.INITIAL;

    /**
     * Makes executionComplete run its notifications at most once between restarts.
     */
    boolean executionComplete = false;

    protected WorkflowTask curTask = null;
    
    /**
     * Must be set before recordVariableDefinition is called, which takes the task name from it.
     */
    protected Workflow.TaskRef curTaskRef = null;
    
    /**
     * Passed with every queueWork job so the thread pool can group this model's work; its
     * concurrency limit is the pool's preferred concurrency.
     */
    private WorkloadItem wli = new WorkloadItem()
    {
        @Override
        public int getMaxConcurrency()
        {
            return ThreadPool.getPreferredConcurrency();
        }
    };

    public boolean isNotConnectAtSplit()
    {
        return notConnectedAtSplit;
    }

    public void setNotConnectedAtSplit(boolean v)
    {
        this.notConnectedAtSplit = v;
    }

    public WorkloadItem getWorkloadItem()
    {
        return wli;
    }

    public int getWorkflowOptions()
    {
        return getWorkflowInstance().getWorkflow().getOptions();
    }

    /**
     * Identity comes from the path and the split-name chain only, matching equals, so frames,
     * status and children play no part.
     */
    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 89 * hash + Arrays.hashCode(this.ep);
        hash = 89 * hash + Arrays.deepHashCode(this.initiatingSplits);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Exact class comparison, so instances of two different subclasses never compare equal
        // even with the same path.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final ExecutionModel other = (ExecutionModel) obj;
        if (!Arrays.equals(this.ep, other.ep))
        {
            return false;
        }
        if (!Arrays.deepEquals(this.initiatingSplits, other.initiatingSplits))
        {
            return false;
        }
        return true;
    }

    /**
     * Builds a top-level model whose single initial frame wraps a fresh VariableSet over the
     * legacy set and runs as the instance's initial user.
     */
    public ExecutionModel(WorkflowInstance wi, AbstractVariableSet wiVs,
            AbstractVariableSet legacyVs)
    {
        assert wi != null;
        assert legacyVs != null;

        VariableSet firstVarSet = new VariableSet(legacyVs);

        currentFrame = new Frame(this, wiVs, firstVarSet, wi.getInitialUser());
        this.initialFrame = currentFrame;
        this.wi = wi;
        parent = null;
        // Top-level identity: splits [""] and path [1]; restart setup later raises element 0.
        initiatingSplits = new String[1];
        initiatingSplits[0] = "";
        ep = new int[1];
        ep[0] = 1;

        // Registers the instance as a monitor so it receives this model's completion and failure
        // notices.
        addMonitor(wi);

        if (wi.getTriggerRef() != null)
        {
            if (wi.getTriggerRef().isTriggerManual() || wi.getTriggerRef().isTriggerSchedule())
            {
                isTopLevel = true;
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug(getUniqueName()
                    + ": New top-level ExecutionModel created");
        }
    }

    /**
     * Builds a child for one branch of a split; its first frame is built from the parent's current
     * frame, so the branch starts from the variables in scope at the split.
     */
    public ExecutionModel(ExecutionModel parent, String initiatingSplit)
    {

        currentFrame = new Frame(parent.currentFrame);
        initialFrame = currentFrame;

        wi = parent.wi;
        this.parent = parent;

        if (parent.currentManagedFrameTaskName != null)
        {
            currentManagedFrameTaskName = parent.currentManagedFrameTaskName;
        }
        else
        {
            currentManagedFrameTaskName = null;
        }

        int index;
        int[] mp;
        // The index and the parent path are read together under the parent's lock so two children
        // created at once never share an index.
        synchronized (parent)
        {
            index = parent.nextIndex++;
            mp = parent.getExecutionModelPath();
        }

        // Adding to the list and registering the parent as monitor happen before any work runs, so
        // the parent cannot look finished while this child is live. Example: parent splits ["",
        // "s1"] and split "s2" give ["", "s1", "s2"].
        synchronized (parent.children)
        {
            parent.children.add(this);

            this.addMonitor(parent);

            initiatingSplits = new String[parent.getInitiatingSplits().length + 1];
            System.arraycopy(parent.getInitiatingSplits(), 0,
                    initiatingSplits, 0, parent.getInitiatingSplits().length);
            initiatingSplits[parent.getInitiatingSplits().length] = initiatingSplit;
        }

        // Example: parent path [1,2] with index 3 gives [1,2,3].
        ep = new int[mp.length + 1];
        for (int i = 0; i < mp.length; i += 1)
        {
            ep[i] = mp[i];
        }

        ep[mp.length] = index;

        log.debug(getUniqueName() + ": New child ExecutionModel created");
    }

    public String[] getInitiatingSplits()
    {
        return initiatingSplits;
    }

    /**
     * Instance name followed by the path string, e.g. the instance name then " >>> 1/2/3".
     */
    public final String getUniqueName()
    {
        String s = getWorkflowInstance().getUniqueName() + " "
                + getExecutionModelPathString();
        return s;
    }

    /**
     * Entry point for clearing a task's recorded status and, unless pseudoRestartSplits is set,
     * that of every task reachable from it, starting at split depth 0.
     */
    public void clearFinalStatus(String taskName, boolean pseudoRestartSplits)
    {
        log.debug(getUniqueName() + ": clearing last status for task, "
                  + taskName);
        
        ArrayList<String> visited = new ArrayList<String>();
        clearFinalStatus(visited, taskName, 0, pseudoRestartSplits);
    }

    /**
     * Releases a finished model tree: pops this model's extra frames, then cleans every child and
     * restartable child, then drops the current frame. Afterwards the variable set getters log a
     * fatal message and return null.
     */
    public void forceCleanup()
    {
        log.debug(getUniqueName() + ": force cleanup removing child em's and "
                  + "reducing the frame stack for memory efficiency");
        ArrayList<ExecutionModel> m = new ArrayList<ExecutionModel>();
        while (currentFrame != null && currentFrame != initialFrame)
        {
            popVariableSet();
        }

        // Children are moved to a local list under the lock and cleaned outside it, so a child's
        // cleanup never runs while this model's children lock is held.
        synchronized (children)
        {
            for (ExecutionModel x : restartable)
            {
                m.add(x);
            }
            restartable.clear();

            for (ExecutionModel x : children)
            {
                m.add(x);
            }
            children.clear();
        }

        for (ExecutionModel em : m)
        {
            em.forceCleanup();
        }

        // Only a model started by a manual or scheduled trigger disposes its remaining frame; in
        // every case the reference is dropped.
        if (isTopLevel)
        {
            log.debug(getUniqueName() + ": Current frame variable set is now "
                      + "being disposed.");
            currentFrame.dispose();
        }
        currentFrame = null;
    }

    /**
     * Recursive walk over the workflow graph that removes each visited task's status from the top
     * model's map. The visited list stops cycles and repeat visits; the depth rises by one at a
     * split and falls by one at a join only while above zero, but it never stops the walk.
     */
    public void clearFinalStatus(ArrayList<String> visited, String taskName,
                                 int splitDepth, boolean pseudoRestartSplits)
    {
        log.debug(getUniqueName() + ": clearing last status for task, "
                  + taskName + ", depth = " + splitDepth);
        if (visited.contains(taskName))
        {
            return;
        }
        visited.add(taskName);

        ExecutionModel top = getTopModel();
        synchronized (top.finalStatus)
        {
            top.finalStatus.remove(taskName);
        }

        // Only the starting task is checked for this flag, since every recursive call passes
        // false.
        if (pseudoRestartSplits)
        {
            log.debug(getUniqueName() + ": restarting splits only, won't "
                    + "follow path");
            return;
        }

        String[] t = WorkflowUtils.tasksFrom(
                getWorkflowInstance().getWorkflow(),
                taskName);
        for (int i = 0; i < t.length; i++)
        {
            Workflow.TaskRef tr =
                    WorkflowUtils.findTask(getWorkflowInstance().getWorkflow(),
                                           t[i]);
            if (WorkflowUtils.isJoin(tr) && splitDepth != 0)
            {
                clearFinalStatus(visited, t[i], splitDepth - 1, false);
            }
            else if (WorkflowUtils.isSplit(tr))
            {
                clearFinalStatus(visited, t[i], splitDepth + 1, false);
            }
            else
            {
                clearFinalStatus(visited, t[i], splitDepth, false);
            }
        }
    }

    /**
     * Opens a plain frame above the current one; it has no managing task until one is set.
     */
    public synchronized void pushVariableSet()
    {
        if (log.isDebugEnabled())
        {
            log.debug(getUniqueName() + ": pushVariableSet");
        }
        currentFrame = new Frame(currentFrame);

    }

    /**
     * Callers loop only while currentFrame differs from initialFrame, since this always moves to
     * the parent frame. The managing task is told of completion and then detached before the frame
     * is disposed, so it is not notified twice.
     */
    public synchronized void popVariableSet()
    {
        AbstractContainerTask m = currentFrame.getManagingTask();
        if (m != null)
        {
            m.notifyExecutionComplete(this);
            currentFrame.setManagingTask(null);
        }

        Frame f = currentFrame;
        currentFrame = currentFrame.getParent();
        f.dispose();

        if (log.isDebugEnabled())
        {
            log.debug(getUniqueName() + ": popVariableSet to: "
                      + currentFrame.toString());
        }
    }
    
    /**
     * Expands a task field value; the source label has the form "task/<task>/<field>", e.g. task
     * "copy" and field "dest" give "task/copy/dest", and both the instance and legacy sets of the
     * current frame are passed.
     */
    public String expandString(String task, String field, String input,
            boolean strict)
        throws DirectoryException
    {
        WorkflowMgr wm = wi.getManager();
        VarEngine ve = wm.getVarEngine();
        return ve.expandString(vc, "task/" + task + "/"
                + field, input, wi.getWorkflow().getOptions(),
                strict, getWiVs(), getLegacyVariableSet());
    }

    /**
     * Same source label and variable sets as the task-field expandString, but the VarEngine treats
     * the input as a scriptlet.
     */
    public String expandScriptlet(String task, String field, String input,
            boolean strict)
        throws DirectoryException
    {
        WorkflowMgr wm = wi.getManager();
        VarEngine ve = wm.getVarEngine();
        return ve.expandScriptlet(vc, "task/" + task + "/"
                + field, input, wi.getWorkflow().getOptions(),
                strict, getWiVs(), getLegacyVariableSet());
    }

    public String expandString(String source, String input,
            boolean strict)
        throws DirectoryException
    {
        WorkflowMgr wm = wi.getManager();
        VarEngine ve = wm.getVarEngine();
        return ve.expandString(vc, source, input, wi.getWorkflow().getOptions(),
                true, getWiVs(), getLegacyVariableSet());
    }

    /**
     * This and the following evaluate methods pass only the current frame's instance variable set,
     * not the legacy one, to the VarEngine.
     */
    public boolean evaluateBoolean(String source, String expression)
        throws WorkflowException
    {  
        WorkflowMgr wm = wi.getManager();
        VarEngine ve = wm.getVarEngine();
        return ve.evaluateBoolean(vc, source, expression, getWiVs());
    }
    
    public Object convertJSONObject(String source, String expression)
        throws WorkflowException
    {
        WorkflowMgr wm = wi.getManager();
        VarEngine ve = wm.getVarEngine();
        return ve.convertJSONObject(vc, source, expression, getWiVs());
    }
    
    public Any evaluate(String source, String expression)
        throws WorkflowException
    {
        WorkflowMgr wm = wi.getManager();
        VarEngine ve = wm.getVarEngine();
        return ve.evaluate(vc, source, expression, getWiVs());
    }
    
    public int evaluateInt32(String source, String expression)
        throws WorkflowException
    {
        WorkflowMgr wm = wi.getManager();
        VarEngine ve = wm.getVarEngine();
        return ve.evaluateInt32(vc, source, expression, getWiVs());
    }

    public long evaluateInt64(String source, String expression)
        throws WorkflowException
    {
        WorkflowMgr wm = wi.getManager();
        VarEngine ve = wm.getVarEngine();
        return ve.evaluateInt64(vc, source, expression, getWiVs());
    }

    /**
     * Reads the current frame under this model's lock; after forceCleanup it logs a fatal message
     * and returns null.
     */
    public final synchronized AbstractVariableSet getLegacyVariableSet()
    {
        if (currentFrame == null)
        {
            log.fatal(getUniqueName()
                    + ": getVariableSet() called but currentFrame was null");
            return null;
        }
        return currentFrame.getLegacyVariableSet();
    }

    public final synchronized AbstractVariableSet getWiVs()
    {
        if (currentFrame == null)
        {
            log.fatal(getUniqueName()
                    + ": getVariableSet() called but currentFrame was null");
            return null;
        }
        return currentFrame.getWiVs();
    }

    /**
     * Walks parent links from the current frame to the bottom-most frame and returns that frame's
     * instance variable set.
     */
    public final synchronized AbstractVariableSet getRootWiVs()
    {
        Frame f = currentFrame;
        while (f.getParent() != null)
        {
            f = f.getParent();
        }
        return f.getWiVs();
    }

    /**
     * A string of length 37 with '-' at index 8 and 13 is returned unchanged; any other string is
     * resolved through lookupAsset and its id returned, and a failed lookup is logged and
     * rethrown.
     */
    public String remapAsset(String asset)
        throws WorkflowException
    {
        if (asset.length() == 37 && asset.charAt(8) == '-'
                && asset.charAt(13) == '-')
        {
            return asset;
        }
        try
        {
            AssetData d = lookupAsset(asset);
            return d.getId();
        }
        catch (WorkflowException ex)
        {
            log.error("Unable to lookup asset: " + asset, ex);
            throw ex;
        }
    }

    /**
     * Records a variable definition under the current task's name, so curTaskRef must already be
     * set.
     */
    public void recordVariableDefinition(String variable,
                                         CAny value)
    {
        wi.getManager().getVarEngine().recordVariableDefinition(vc,
                curTaskRef.getName(), variable, value);
    }

    /**
     * Evaluation context handed to the VarEngine; it gives the current frame's user, a log level
     * taken from the workflow options, and a sink that adds debug records to the instance log.
     */
    public class EmVarEvalContext implements VarEvalContext
    {
        @Override
        public Principal getEffectiveUser()
        {
            return ExecutionModel.this.getEffectiveUser();
        }

        @Override
        public int getLogLevel()
        {
            // Level starts at 3, option bit 4 lowers it to 2, and bit 8 lowers it to 1; bit 8 wins
            // when both are set, so options 12 give 1.
            int logLevel = 3;

            if ((getWorkflowOptions() & 4) != 0)
            {
                logLevel = 2;
            }

            if ((getWorkflowOptions() & 8) != 0)
            {
                logLevel = 1;
            }

            return logLevel;
        }

        @Override
        public void log(RecordEntry re)
        {
            // Records are tagged with this model's path; they are dropped when the instance has no
            // log.
            ExecutionLog l = wi.getLog();
            if (l != null)
            {
                l.addDebugRecord(getExecutionModelPath(),re);
            }
        }
    }

    /**
     * One context per model, shared by every evaluation, expansion and variable record made
     * through this model.
     */
    final EmVarEvalContext vc = new EmVarEvalContext();

    public VarEvalContext getVarEvalContext()
    {
        return vc;
    }

    public VarEvalContext getVc() {
        return vc;
    }

    /**
     * Trims the name before lookup and throws the "assetLookup" error with the trimmed name when
     * the mapper has no match.
     */
    public AssetData lookupAsset(String name)
        throws WorkflowException
    {
        name = name.trim();

        AssetMapper am = getWorkflowInstance().getManager().getAssetMapper();
        AssetData ad = am.getAsset(name);
        if (ad == null)
        {
            throw new WorkflowException("assetLookup",
                                        new Attribute[]
                                        { new Attribute(name) });
        }
        return ad;
    }

    public int getOSSSemantics(String assetId)
    {
        AssetMapper am = getWorkflowInstance().getManager().getAssetMapper();
        AssetData ad = am.getAsset(assetId);
        return getOSSSemantics(ad);
    }

    /**
     * Returns 0 for a null asset, 2 when the system name is exactly "Windows", and 1 for any other
     * name.
     */
    public int getOSSSemantics(AssetData ad)
    {
        if (ad == null)
        {
            return 0;
        }

        return "Windows".equals(ad.getSysname())
               ? 2
               : 1;
    }

    /**
     * Unlike lookupAsset the name is passed to the mapper without trimming; no match raises the
     * "endpointLookup" error.
     */
    public EndpointData lookupEndpoint(String name)
         throws WorkflowException, LicenseViolationException
    {
        AssetMapper am = getWorkflowInstance().getManager().getAssetMapper();
        EndpointData ad = am.getEndpoint(name);
        if (ad == null)
        {
            throw new WorkflowException("endpointLookup",
                    new Attribute[]
                    { new Attribute(name) });
        }
        return ad;
    }

    /**
     * Expands host list entries according to option bits 1 and 2. With only bit 2 set every entry
     * goes to the VarEngine; with only bit 1 every entry goes through the legacy path; with both,
     * entries containing "${" go legacy and the rest to the VarEngine. Example: options 3 and
     * ["a", "${h}"] send "a" to the engine and "${h}" to the legacy path. With neither bit set the
     * result is an empty list.
     */
    public List<String> expandHostList(String task, String field, List<String> in)
        throws DirectoryException
    {
        // Null or empty input returns a new empty list without touching the VarEngine.
        if (in == null || in.isEmpty())
        {
            ArrayList<String> expandedHosts = new ArrayList<String>();
            return expandedHosts;
        }

        List<String> jsInput = in;
        List<String> velInput = in;
        List<String> hosts = new ArrayList<String>();

        if ((getWorkflowOptions()
            & 2) != 0)
        {
            if ((getWorkflowOptions()
                    & 1) != 0)
            {
                jsInput = new ArrayList<String>();
                velInput = new ArrayList<String>();

                for (String h : in)
                {
                    if (h.contains("${"))
                    {
                        velInput.add(h);
                    }
                    else
                    {
                        jsInput.add(h);
                    }
                }
            }

            // The engine's result becomes the list that any legacy expansions are appended to.
            hosts = wi.getManager().getVarEngine()
                    .expandHostList(vc, task, field, jsInput, getWiVs());
        }

        if ((getWorkflowOptions()
            & 1) != 0)
        {
            for (String entry : velInput)
            {
                Object expandedObj = null;
                List itemList = null;
                // Each legacy entry is first turned into a list of items; a failure is wrapped as
                // an "expandHostList" error naming the entry, logged and thrown, which aborts the
                // whole expansion.
                try
                {
                    itemList = wi.getManager().getVarEngine()
                            .processListVariableLegacy(entry,
                            getLegacyVariableSet());
                }
                catch (WorkflowException ex)
                {
                    DirectoryException t = new WorkflowException("expandHostList",
                            new Attribute[]
                        {
                            new Attribute(entry)
                        }, ex);
                    log.info(wi.getUniqueName() + ": exception expanding string to host list",
                             t);
                    throw t;
                }

                // Null items and items that are not strings are skipped; each string item is
                // expanded again as a legacy string before being added.
                for ( Object item : itemList )
                {
                    if ( item == null )
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("An item in the host list entry is null, continuing...");
                        }
                        continue;
                    }

                    if ( item instanceof String )
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("Expanded hostlist entry: " + entry + " --> " + expandedObj);
                        }
                        Object expandedValue = wi.getManager().getVarEngine()
                            .expandStringLegacy("newlist", (String)item, true,
                            getLegacyVariableSet());
                        hosts.add((String)expandedValue);
                    }
                }
            }
        }

        return hosts;
    }

    public abstract void start(Workflow.TaskRef tr, Workflow.EdgeRef edgeRef);

    public abstract void edgeUpdate(TaskStatus edgeStatus);

    public abstract void cancel();

    /**
     * Offers the restart to each child in turn and stops at the first one that accepts it; a model
     * with no children returns false. The snapshot lets children leave the live list during the
     * calls.
     */
    public boolean restart(String taskName, int behavior, TriggerVarMap overrideVars)
        throws DirectoryException
    {
        List<ExecutionModel> snapshot;
        synchronized (children)
        {
            snapshot = new ArrayList<ExecutionModel>(children);
        }
        for (ExecutionModel m : snapshot)
        {
            if (m.restart(taskName, behavior, overrideVars))
            {
                return true;
            }
        }
        return false;
    }

    public void continueAtFailure()
    {
    }

    /**
     * Descends through restartable children one path level at a time: a child matches when its
     * path element at ofs + 1 equals path[ofs + 1]. Example: path [2,1,3] with ofs 0 looks for a
     * restartable child with element 1 equal to 1, then asks it with ofs 1. Returns null when no
     * child yields a match.
     */
    public ExecutionModel findRestart(int[] path, int ofs, String taskName,
                                      int behavior)
    {
        for (ExecutionModel m : restartable)
        {
            if (m.getExecutionModelPath()[ofs + 1]
                    == path[ofs + 1])
            {
                ExecutionModel rv =
                        m.findRestart(path, ofs + 1, taskName, behavior);
                if (rv != null)
                {
                    return rv;
                }
            }
        }
        return null;
    }

    /**
     * Element 0 starts at 1 and only restart setup raises it, so any other value marks a restarted
     * run.
     */
    public boolean isRestarted()
    {
        return (ep[0] != 1);
    }

    /**
     * Held only for callers through isNotConnectAtSplit and setNotConnectedAtSplit.
     */
    private boolean notConnectedAtSplit = false;

    /**
     * Recurses up to the root, which picks its path element 0 plus one; on the way back down every
     * model on the chain from the root to this one stores that value and resets its completion
     * state. Example: root [1] and child [1,2] become [2] and [2,2]. The flag is only logged.
     */
    protected int cascadeSetupForRestart(ExecutionModel em, boolean pseudoRestartSplits)
    {
        int top;
        if (parent != null)
        {
            top = parent.cascadeSetupForRestart(em, true);
        }
        else
        {
            top = ep[0] + 1;
        }

        log.debug("reset for restart called");
        ep[0] = top;
        log.debug("AFTER reset for restart called, em = "
                  + this.getExecutionModelPathString());
        resetForRestart();

        log.debug("\n\n" + getUniqueName() + " Cascade setup for restat called. em = " + em.getUniqueName() + ", psedo = " 
                  + pseudoRestartSplits );

        return top;
    }

    /**
     * Takes the root's current element 0 without raising it, so a model re-entered from a split
     * joins the restart run the root has already started.
     */
    public void resetForRestartFromSplit()
    {
        ExecutionModel m = this;
        while (m.parent != null)
        {
            m = m.parent;
        }
        this.ep[0] = m.ep[0];
        resetForRestart();
    }

    /**
     * Clears the completion and failure state so strategyComplete and executionComplete can fire
     * again in the restarted run.
     */
    protected void resetForRestart()
    {

        executionComplete = false;
        strategyCompleted = false;
        internalFailureStatus = null;
        finalEmStatus = TaskStatus.INITIAL;
        hadInternalFailure = false;
    }

    /**
     * The path is bumped first, then override variables are written into both variable sets of the
     * current frame, then each frame from the current one downwards that has a managing task has
     * that task restarted with group behavior. A variable override failure is rethrown as
     * "cannotRestartVars".
     */
    public void setupForRestart(int behavior, TriggerVarMap overrideVars)
        throws DirectoryException
    {
        log.info(getUniqueName() + ": setupForRestart calling cascade");
        cascadeSetupForRestart(this, false);

        if (overrideVars != null)
        {
            AbstractVariableSet vs = getCurrentFrame().getLegacyVariableSet();
            AbstractVariableSet vs2 = getCurrentFrame().getWiVs();
            VarEngine ve = wi.getManager().getVarEngine();
            try
            {
                ve.overrideVarsForRestart(getVarEvalContext(), vs, vs2,
                        overrideVars);
            }
            catch (DirectoryException ex)
            {
                throw new WorkflowException("cannotRestartVars", null, ex);
            }
        }

        log.debug(getUniqueName() + ": resetting frames");
        for (Frame f = currentFrame; f != null; f = f.getParent())
        {
            log.debug(getUniqueName() + ": resetting frame: " + f);
            if (f.getManagingTask() != null)
            {
                log.debug(getUniqueName() + ": frame is resettable");
                AbstractContainerTask at = f.getManagingTask();
                at.restart(this, WorkflowMgr.RESTART_BEHAVIOR_GROUP);
            }
        }
    }

    /**
     * Fills in path, split chain and frame info only where the status lacks them, then forwards
     * the status up the parent chain; the top model hands it to the instance.
     */
    public void reportStatus(TaskStatus status)
    {
        if (status.getExecutionModelPath() == null)
        {
            status.setExecutionModelPath(ep);
        }

        if (status.getInitiatingSplits() == null)
        {
            status.setInitiatingSplits(initiatingSplits);
        }

        if (status.getFrameInfo() == null)
        {
            Frame f = currentFrame;

            if (f == null)
            {
                log.error("Frame is null in report status from: ",
                          new Exception());
            }

            // When the current frame is managed by the very task this status is about, the
            // enclosing frame's logging info is used, so a group's own status describes the
            // context it runs in.
            if (f != null
                    && f.getManagingTask() != null
                    && status.getTaskName() != null
                    && f.getManagingTask().getTaskRef() != null
                    && f.getManagingTask().getTaskRef().getTaskName() != null
                    && f.getManagingTask().getTaskRef().getTaskName().equals(
                            status.getTaskName()))
            {
                f = f.getParent();
            }

            // A missing frame or missing logging info is stored as an empty string, which also
            // stops later reporters from filling it in.
            String ff = (f == null) ? null : f.getLoggingInfo();
            if (ff == null)
            {
                ff = "";
            }

            status.setFrameInfo(ff);
        }

        if (parent != null)
        {
            parent.reportStatus(status);
        }
        else
        {
            wi.reportStatus(status);
        }
    }

    public int[] getExecutionModelPath()
    {
        return ep;
    }

    /**
     * The prefix ">>> " is 4 characters, so a slash is added only after the first number: [2,1,3]
     * gives ">>> 2/1/3".
     */
    public String getExecutionModelPathString()
    {
        String s = ">>> ";
        for (int i = 0; i < ep.length; i++)
        {
            if (s.length() > 4)
            {
                s += "/";
            }
            s += ep[i];
        }
        return s;
    }

    /**
     * Reports the branch result once: later calls return at once until resetForRestart. A null
     * argument is accepted only when internalFailure has already set its status, as the queueWork
     * and setTimer wrappers ensure, because otherwise the argument is cloned.
     */
    public void strategyComplete(TaskStatus finalStatus)
    {
        TaskStatus ts = null;

        synchronized (this)
        {
            log.debug(getUniqueName() + ": strategyComplete called");

            if (strategyCompleted == true)
            {
                return;
            }
            log.debug(getUniqueName() + ": strategyComplete first!");

            strategyCompleted = true;

            // After an internal failure every frame above the initial one is popped; otherwise the
            // frames are kept for a possible restart and only their managing tasks are told the
            // branch is done.
            if (internalFailureStatus != null)
            {
                log.debug(getUniqueName() + ": internal failure, popping all "
                          + "variable sets");

                while (currentFrame != initialFrame)
                {
                    popVariableSet();
                }
            }
            else
            {
                log.debug(getUniqueName() + ": No internal failure. "
                          + "Saving variable sets, but notifying them of "
                          + "completion");

                for (Frame f = currentFrame;
                     f != null && f != initialFrame;
                     f = f.getParent())
                {
                    if (f.getManagingTask() != null)
                    {
                        f.getManagingTask().notifyExecutionComplete(this);
                    }
                }
            }

            if (internalFailureStatus != null)
            {
                ts = internalFailureStatus;
            }
            else
            {
                // The status is cloned so stamping this model's path, splits and the
                // strategy-final flag does not change the caller's object.
                try
                {
                    ts = (TaskStatus) finalStatus.clone();
                    ts.setTaskName(finalStatus.getTaskName());
                    ts.setExecutionModelPath(ep);
                    ts.setInitiatingSplits(initiatingSplits);
                    ts.setStrategyFinal(true);
                }
                catch (CloneNotSupportedException e)
                {
                }
            }
        }

        // Reporting and monitor notices happen outside this model's lock; a null status here only
        // comes from a failed clone and is logged.
        if (ts != null)
        {
            finalEmStatus = ts.getStatus();

            reportStatus(ts);

            synchronized (monitors)
            {
                Iterator<ExecutionModelMonitor> i = monitors.iterator();
                while (i.hasNext())
                {
                    ExecutionModelMonitor m = i.next();
                    m.notifyStrategyComplete(this, ts);
                }
            }
        }
        else
        {
            log.warn(getUniqueName() + ": TS is NULL in strat complete",
                     new Exception());
        }

        // This may be the last missing condition, with no children left, that lets execution
        // complete.
        testExecutionComplete();
    }

    public int getFinalEmStatus()
    {
        return finalEmStatus;
    }

    /**
     * Runs on a pool thread queued by testExecutionComplete; the flag check and set under the lock
     * keep it to one run even when several completion paths queue it.
     */
    private void executionComplete()
    {
        synchronized (this)
        {
            if (executionComplete)
            {
                log.debug(getUniqueName() + ": Execution already complete");
                return;
            }

            executionComplete = true;
        }

        log.debug(getUniqueName() + ": executionComplete");

        synchronized (monitors)
        {
            Iterator<ExecutionModelMonitor> i = monitors.iterator();
            while (i.hasNext())
            {
                ExecutionModelMonitor m = i.next();
                m.notifyExecutionComplete(this);
            }
        }

        // After an internal failure any frames above the initial one are popped once the monitors
        // have been told.
        synchronized (this)
        {
            if (internalFailureStatus != null)
            {
                while (currentFrame != initialFrame)
                {
                    popVariableSet();
                }
            }
        }
    }

    /**
     * Marks the model failed, builds a FAILED status from the key and attributes with the
     * exception when one is given, and notifies monitors; a parent monitor then drops this child
     * and pops its own frames. The placeholder throwable is used only for logging.
     */
    public void internalFailure(String key, Attribute[] attr,
                                DirectoryException t)
    {
        Throwable throwable = t;
        if (throwable == null)
        {
            throwable = new Throwable("No stacktrace");
        }

        if (log.isDebugEnabled())
        {
            log.info(getUniqueName() + ": internalFailure reported: " + key,
                     throwable);
        }

        hadInternalFailure = true;

        internalFailureStatus = new TaskStatus(TaskStatus.FAILED);

        internalFailureStatus.setDescription(key, attr);
        if (t != null)
        {
            internalFailureStatus.setException(t);
        }

        synchronized (monitors)
        {
            Iterator<ExecutionModelMonitor> i = monitors.iterator();
            while (i.hasNext())
            {
                ExecutionModelMonitor m = i.next();
                m.notifyInternalFailure(this, internalFailureStatus);
            }
        }
    }

    public boolean hadInternalFailure()
    {
        return hadInternalFailure;
    }

    public WorkflowInstance getWorkflowInstance()
    {
        return wi;
    }

    /**
     * Follows parent links to the root; that root owns the shared final-status map and listener
     * list.
     */
    protected ExecutionModel getTopModel()
    {
        if (this.parent != null)
        {
            return this.parent.getTopModel();
        }
        return this;
    }

    /**
     * Stores the status in the top model's map, then calls listeners on a copy of the listener
     * vector so a listener may add or remove listeners during the call.
     */
    protected void recordFinalStatus(TaskStatus value)
    {
        if (log.isDebugEnabled())
        {
            log.debug(getUniqueName() + ": recording final status: " + value);
        }

        ExecutionModel top = getTopModel();

        Vector<ExecutionModelListener> lx = top.listeners;
        synchronized (top.finalStatus)
        {
            top.finalStatus.put(value.getTaskName(), value);
        }

        Vector<ExecutionModelListener> ly = new Vector<ExecutionModelListener>();
        synchronized (lx)
        {
            ly.addAll(lx);
        }

        Iterator<ExecutionModelListener> ix = ly.iterator();
        while (ix.hasNext())
        {
            ExecutionModelListener l = ix.next();
            l.taskComplete(value);
        }
    }

    /**
     * Looks only in the top model's map, so any model in the tree sees statuses recorded by its
     * siblings.
     */
    public TaskStatus getFinalTaskStatus(String taskName)
    {
        ExecutionModel top = getTopModel();
        synchronized (top.finalStatus)
        {
            return top.finalStatus.get(taskName);
        }
    }

    public void clearFinalTaskStatus(String taskName)
    {
        ExecutionModel top = getTopModel();
        synchronized (top.finalStatus)
        {
            top.finalStatus.remove(taskName);
        }
    }

    public final void addMonitor(ExecutionModelMonitor monitor)
    {
        synchronized (monitors)
        {
            monitors.add(monitor);
        }
    }

    @Override
    public void notifyStrategyComplete(ExecutionModel em, TaskStatus status)
    {
    }

    /**
     * Count of failed or canceled children that had popped out of their initial frame; any such
     * child makes canAllChildrenRestart false.
     */
    int childrenNotRestartable = 0;

    /**
     * Called when a child's execution completes. A FAILED or CANCELED child is kept as restartable
     * unless it popped out of its initial frame, in which case it is only counted; a COMPLETE
     * child leaves the restartable list, which covers a restarted child that now succeeds. The
     * child then leaves the live list and this model checks its own completion.
     */
    @Override
    public void notifyExecutionComplete(ExecutionModel em)
    {
        synchronized (children)
        {
            int s = em.getFinalEmStatus();
            if (s == TaskStatus.FAILED
                    || s == TaskStatus.CANCELED)
            {
                if (!em.poppedOutOfInitialFrame)
                {
                    restartable.add(em);
                }
                else
                {
                    childrenNotRestartable += 1;
                }
            }
            else if (s == TaskStatus.COMPLETE)
            {
                restartable.remove(em);
            }
            children.remove(em);
        }
        testExecutionComplete();
    }

    /**
     * Removes a child that never ran; unlike notifyExecutionComplete it does not test this model
     * for completion.
     */
    public void notifyNeverStarted(ExecutionModel em)
    {
        synchronized (children)
        {
            children.remove(em);
        }
    }

    /**
     * Drops the failing model from this model's children, pops this model's frames down to the
     * initial one, and passes the same failing model on up to the parent.
     */
    @Override
    public void notifyInternalFailure(ExecutionModel em, TaskStatus t)
    {
        synchronized (children)
        {
            children.remove(em);
        }
        log.debug(getUniqueName() + ": internal failure: " + t);

        popTo(null);

        if (parent != null)
        {
            parent.notifyInternalFailure(em, t);
        }
    }

    /**
     * Execution is complete once the strategy has finished and no children remain; the final step
     * is queued on the thread pool rather than run on the calling thread.
     */
    private void testExecutionComplete()
    {
        boolean v;
        synchronized (children)
        {
            v = children.isEmpty() && strategyCompleted;
            if (log.isDebugEnabled())
            {
                log.debug(getUniqueName()
                        + ": test execution complete.  children = "
                        + children.size() + ", strategyCompleted = "
                        + strategyCompleted + ", result = " + v);
            }
        }
        if (v)
        {
            ThreadPool.queueWork(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            executionComplete();
                        }
                    });
        }
    }

    public abstract boolean isGoalPath(String path);

    public void setGoalTask(String goalTask)
    {
        this.goalTask = goalTask;
    }

    public String getGoalTask()
    {
        return goalTask;
    }

    public String getResumeAfter()
    {
        return resumeAfter;
    }

    public void setResumeAfter(String resumeAfter)
    {
        this.resumeAfter = resumeAfter;
    }

    /**
     * Registers the listener on the top model and replays every status already recorded, so a late
     * listener sees earlier completions; the replay runs while the map lock is held.
     */
    public void addExecutionModelListener(ExecutionModelListener l)
    {
        ExecutionModel top = getTopModel();
        Vector<ExecutionModelListener> lx = top.listeners;
        synchronized (lx)
        {
            lx.add(l);
        }

        synchronized (top.finalStatus)
        {
            for (TaskStatus s : top.finalStatus.values())
            {
                l.taskComplete(s);
            }
        }
    }

    public void removeExecutionModelListener(ExecutionModelListener l)
    {
        ExecutionModel top = getTopModel();
        Vector<ExecutionModelListener> lx = top.listeners;
        synchronized (lx)
        {
            lx.remove(l);
        }
    }

    /**
     * Starts another workflow through the manager as this model's current user, with this instance
     * as the caller.
     */
    public void executeAnotherWorkflow(String callingTask,
                                       String name,
                                       String trigger,
                                       AbstractVariableSet vs,
                                       AnyMap params,
                                       WorkflowCompletionListener l)
        throws DirectoryException
    {
        WorkflowMgr m = wi.getManager();
        m.executeAnotherWorkflow(getEffectiveUser(),
                                 getWorkflowInstance(),
                                 callingTask,
                                 name,
                                 trigger,
                                 vs,
                                 params,
                                 l);
    }

    /**
     * Runs the given work on the thread pool under this model's workload item. The work is skipped
     * once the model has failed internally, and a failure before or during it ends the strategy
     * with the stored failure status. An uncaught throwable is logged and turned into an
     * "unexpectedThrow" internal failure.
     */
    public void queueWork(final Runnable runnable)
    {
        final ThreadPool pool = ThreadPool.getInstance();

        ThreadPool.queueWork(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!hadInternalFailure())
                    {
                        // Timing is captured only when the pool keeps statistics.
                        long now = 0;
                        if (pool.keepStats())
                        {
                            now = System.currentTimeMillis();
                        }
                        runnable.run();
                        if (pool.keepStats())
                        {
                            pool.addTiming(runnable, now, System.currentTimeMillis(), -1L);
                        }
                    }
                    if (hadInternalFailure())
                    {
                        strategyComplete(null);
                    }
                }
                catch (Throwable t)
                {
                    log.error(getUniqueName()
                             + ": Unexpected error in task worker thread", t);
                    internalFailure("taskWorker", null,
                                    new WorkflowException("unexpectedThrow",
                                                          null, t));
                    // strategyComplete is itself synchronized on this model and the lock is
                    // reentrant, so checking the flag here avoids an extra report.
                    synchronized (ExecutionModel.this)
                    {
                        if (strategyCompleted == false)
                        {
                            strategyComplete(null);
                        }
                    }
                }
            }
        }, wli);
    }

    /**
     * Same failure handling as queueWork but without timing, and the wrapper is returned to the
     * caller. In test mode the delay is divided by 1000, so 5000 ms becomes 5.
     */
    public Runnable setTimer(final Runnable runnable, int msec)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (!hadInternalFailure())
                    {
                        runnable.run();
                    }
                    if (hadInternalFailure())
                    {
                        strategyComplete(null);
                    }
                }
                catch (Throwable t)
                {
                    log.error(getUniqueName()
                              + ": Unexpected error in task worker thread", t);
                    internalFailure("taskWorker", null,
                                    new WorkflowException("unexpectedThrow",
                                                          null, t));
                    strategyComplete(null);
                }
            }
        };

        ThreadPool.setTimer(r, wi.getManager().isTestMode() ? msec/1000 : msec);
        return r;
    }

    public boolean isResumeAfterNone()
    {
        return resumeAfterNone;
    }

    public void setResumeAfterNone(boolean resumeAfterNone)
    {
        this.resumeAfterNone = resumeAfterNone;
    }

    /**
     * Reads the principal of the current frame, so it needs a live frame stack.
     */
    public Principal getEffectiveUser()
    {
        return currentFrame.getEffectivePrincipal();
    }

    public Principal loginServiceUser(String userName)
         throws LoginException
    {
        return wi.loginServiceUser(userName);
    }

    public SitFile getInputFile()
    {
        return inputFile;
    }

    public void setInputFile(SitFile inputFile)
    {
        this.inputFile = inputFile;
    }

    /**
     * Returns the first refiner whose name equals the task's name, or null when none match.
     */
    public Workflow.RefinerRef findRefiner(Workflow.TaskRef ctr)
    {
        Workflow w = wi.getWorkflow();
        for (Workflow.RefinerRef r : w.getRefiners())
        {
            if (r.getRefinerName().equals(ctr.getTaskName()))
            {
                return r;
            }
        }
        return null;
    }

    /**
     * Edge that led into the current task; processEdgeVars consumes it once and clears it.
     */
    protected Workflow.EdgeRef incomingEdgeRef = null;

    /**
     * Injects the edge's trigger variables into both variable sets, then reports the edge itself
     * as a COMPLETE edge status through edgeUpdate. The reference is cleared at the end so a
     * second call does nothing.
     */
    public void processEdgeVars()
        throws DirectoryException
    {
        if (incomingEdgeRef != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(getUniqueName() + ": incomingEdgeRef on start is: "
                          + incomingEdgeRef.getEdgeName());
            }

            TaskStatus es;

            if (incomingEdgeRef.getEdgeConfigObject().getTriggerVarMap() != null)
            {
                TriggerVarMap tvm = incomingEdgeRef.getEdgeConfigObject().
                        getTriggerVarMap();

                for (TriggerVarMap.TriggerVarEntry e : tvm.getList())
                {

                    // Instance variables get the source label "edge/<edge>/<variable>", while the
                    // legacy injection passes an empty source.
                    AbstractVariableSet vs = getWiVs();
                    if (vs != null)
                    {
                        // inject wi variables
                        String source = "edge/"
                                + incomingEdgeRef.getEdgeName() + "/" + e.getVarName();
                        wi.getManager().getVarEngine()
                                .injectVar(getVarEvalContext(), source, vs, null, e, null, null, null, true, false);
                    }

                    // inject legacy variables
                    vs = getLegacyVariableSet();
                    if (vs != null)
                    {
                        wi.getManager().getVarEngine()
                                .injectVar(getVarEvalContext(), "", vs, null, e, null, null, null, true, true);
                    }
                }

                es = new TaskStatus(TaskStatus.COMPLETE);
            }
            else
            {
                es = new TaskStatus(TaskStatus.COMPLETE);
            }
            es.setEdgeStatus(true);
            es.setExecutionModelPath(getExecutionModelPath());
            es.setInitiatingSplits(getInitiatingSplits());
            es.setTaskName(incomingEdgeRef.getEdgeName());
            es.updateTime();

            edgeUpdate(es);

            incomingEdgeRef = null;
        }
    }

    /**
     * Moves the frame stack to match the group that contains the task about to run. Five cases: no
     * group on either side, or the same group, leave the stack; a task outside any group pops to
     * the initial frame; a group already on the stack is popped to; any other group is pushed with
     * its enclosing groups. Edge variables are injected after pops but before a push, so in the
     * push case they land in the outer frame. Returns false only when a push fails.
     */
    public synchronized boolean adjustFrames(Workflow.TaskRef tr)
        throws DirectoryException
    {
        if (log.isDebugEnabled())
        {
            log.debug(getUniqueName() + ": Adjust Frames for task = "
                      + tr.getTaskName() + ", currentManagedFrameTaskName = "
                      + currentManagedFrameTaskName);
        }

        if (tr.getContainingGroup() == null
                && currentManagedFrameTaskName == null)
        {
            processEdgeVars();
            return true;
        }
        else if (tr.getContainingGroup() != null
                && currentManagedFrameTaskName != null
                && tr.getContainingGroup().equals(currentManagedFrameTaskName))
        {
            if (log.isDebugEnabled())
            {
                log.debug(getUniqueName()
                        + ": adjustFrames: same container, no change");
            }
            processEdgeVars();
            return true;
        }
        else if (tr.getContainingGroup() == null
                && currentManagedFrameTaskName != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug(getUniqueName() + ": adjustFrames: remove frames "
                          + "to top");
            }

            popTo(null);
            processEdgeVars();
        }
        else if (isOnStack(tr.getContainingGroup()))
        {
            if (log.isDebugEnabled())
            {
                log.debug(getUniqueName() + ": adjustFrames: popTo = "
                          + tr.getContainingGroup());
            }

            popTo(tr.getContainingGroup());
            processEdgeVars();
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug(getUniqueName() + ": adjustFrames: pushTo = "
                        + tr.getContainingGroup() + ", restartPoint = "
                        + tr.getName());
            }
            processEdgeVars();
            if (!pushTo(tr.getContainingGroup(), tr))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Recurses to the outermost enclosing group first so frames nest from outer to inner; example:
     * group B inside group A with neither on the stack pushes A then B. Groups already on the
     * stack are skipped, and a failed push stops the chain.
     */
    protected synchronized boolean pushTo(String group, Workflow.TaskRef restartPoint)
    {
        if (log.isDebugEnabled())
        {
            log.debug(getUniqueName() + ": pushTo(). group = " + group
                      + ", restartPoint = " + restartPoint.getTaskName());
        }
        Workflow.TaskRef r = wi.findTaskRefByName(group);
        if (r.getContainingGroup() != null)
        {
            if (!pushTo(r.getContainingGroup(), restartPoint))
            {
                return false;
            }
        }

        if (!isOnStack(group))
        {
            log.debug(getUniqueName() + ": Group is not on the stack, push to: "
                      + group);

            return pushManagedFrame(wi.findTaskRefByName(group), restartPoint);
        }

        return true;
    }

    /**
     * Pops frames until the innermost managing task is named by the group or the initial frame is
     * reached; a null group never matches, so it pops to the initial frame.
     */
    protected synchronized void popTo(String group)
    {
        if (log.isDebugEnabled())
        {
            log.debug(getUniqueName() + ": pop to: " + group);
        }
        AbstractContainerTask m = currentFrame.getManagingTask();
        while (currentFrame != initialFrame)
        {
            if (m != null
                    && m.getTaskRef().getTaskName().equals(group))
            {
                return;
            }

            popVariableSet();

            m = currentFrame.getManagingTask();

            // The managed name changes only when the newly exposed frame has a managing task;
            // plain frames keep the previous name.
            if (m != null)
            {
                currentManagedFrameTaskName = m.getTaskRef().getTaskName();
                if (log.isDebugEnabled())
                {
                    log.debug(getUniqueName()
                             + ": current managed frame name = "
                             + currentManagedFrameTaskName);
                }
            }
        }

        // At the initial frame the name reverts to the parent's, since a child's initial frame
        // sits inside whatever group the parent was in.
        if (currentFrame == initialFrame)
        {
            if (parent != null)
            {
                currentManagedFrameTaskName = parent.currentManagedFrameTaskName;
            }
            else
            {
                currentManagedFrameTaskName = null;
            }
        }
    }

    public void setPoppedOutOfInitialFrame(boolean v)
    {
        this.poppedOutOfInitialFrame = v;
    }

    /**
     * Set from outside this class; the parent reads it to decide whether a failed child can be
     * restarted.
     */
    protected boolean poppedOutOfInitialFrame = false;

    /**
     * Searches from the current frame downwards for a frame whose managing task has the given
     * name.
     */
    protected synchronized boolean isOnStack(String name)
    {
      log.debug("isOnStack(" + name + ")");
      for (Frame f = currentFrame; f != null; f = f.getParent())
      {
        log.debug("    looking at frame: " + f);

        AbstractContainerTask c = f.getManagingTask();
        if (c != null)
        {
          if (c.getTaskRef().getTaskName().equals(name))
          {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Creates the group task through the workflow factory, pushes a frame it manages, runs the
     * task, and returns true only when the status on that frame is RUNNING afterwards. A creation
     * failure becomes an "unableToCreateContainer" internal failure and returns false without
     * pushing.
     */
    protected boolean pushManagedFrame(Workflow.TaskRef tr, Workflow.TaskRef restartPoint)
    {
        log.debug(getUniqueName() + ": pushManagedFrame for: "
                  + tr.getName());

        WorkflowMgr m = wi.getManager();
        WorkflowFactory wf = m.getWorkflowFactory();

        AbstractContainerTask mt;
        try
        {
            mt = (AbstractContainerTask) wf.createTask(tr);
        }
        catch (DirectoryException ex)
        {
            internalFailure("unableToCreateContainer", new Attribute[]
                    {
                        new Attribute(tr.getName())
                    }, ex);
            return false;
        }

        // The frame is pushed and linked before the task runs, so the task's status updates and
        // variables go to its own frame.
        synchronized (this)
        {
            currentFrame = new Frame(currentFrame);
            currentFrame.setManagingTask(mt);
            currentFrame.setRestartPoint(restartPoint);
            mt.setFrame(currentFrame);
            currentManagedFrameTaskName = tr.getTaskName();
       }

        WorkflowTaskPublisher publisher = new WorkflowTaskPublisher(this, tr,
                true, mt);

        mt.set(this, tr, publisher);
        // The task runs only when the publisher does not already hold a final status.
        if (!publisher.isFinalStatus())
        {
            mt.run();
        }

        TaskStatus ts = currentFrame.getManagingTaskStatus();

        return ts.getStatus() == TaskStatus.RUNNING;
    }

    /**
     * Handles status from a group task: NOTICE statuses do not overwrite the frame's stored
     * status, so pushManagedFrame sees the last real state. The task name is set to the group's,
     * final states are recorded in the shared map, and every status is reported upwards.
     */
    public void containerTaskUpdate(AbstractContainerTask mt, TaskStatus ts)
    {
        log.debug(getUniqueName() + ": container task update: " + ts);

        if (ts.getStatus() != TaskStatus.NOTICE)
        {
            mt.getFrame().setManagingTaskStatus(ts);
        }

        ts.setTaskName(mt.getTaskRef().getTaskName());

        if (ts.isFinalState())
        {
            recordFinalStatus(ts);
        }

        reportStatus(ts);
    }

    public void taskUpdate(TaskStatus status)
    {
    }

    public void forceException(AbstractContainerTask mt, TaskStatus ts)
    {
        log.debug(getUniqueName() + ": container forced: " + ts);
    }

    /**
     * Finds the innermost frame whose managing task can handle an exception, pops down to it and
     * returns it as the new current frame; with no such frame the stack is left unchanged and null
     * is returned.
     */
    public synchronized Frame getExceptionFrame()
    {
        log.debug(getUniqueName() + ": getExceptionFrame() called");
        for (Frame f = currentFrame; f != null; f = f.getParent())
        {
            AbstractContainerTask m = f.getManagingTask();
            if (m != null
                    && m.canHandleException())
            {
                popTo(m.getTaskRef().getTaskName());
                return currentFrame;
            }
        }
        return null;
    }

    public synchronized Frame getCurrentFrame()
    {
        return currentFrame;
    }

    /**
     * True when this model's path is a prefix of the other's, including equal paths. Example:
     * [2,1] contains [2,1,3] but not [2,2,1] or [2].
     */
    public boolean contains(ExecutionModel rem)
    {
        for (int i = 0; i < ep.length; i += 1)
        {
            if (i >= rem.ep.length)
            {
                return false;
            }
            if (ep[i] != rem.ep[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when at least one child is restartable and no failed child popped out of its
     * initial frame.
     */
    public boolean canAllChildrenRestart()
    {
        log.info("childrenNotRestartable = " + childrenNotRestartable);
        log.info("restartable = " + (restartable == null ? 0 : restartable.size()));
        return (childrenNotRestartable == 0 && !restartable.isEmpty());
    }

    /**
     * Walks from the current frame to the bottom frame, so inner frames append their restart
     * variables before outer ones.
     */
    public Attributes getRestartVariables()
    {
        Frame f = currentFrame;

        Attributes attributes = new Attributes();
        while (f != null)
        {
            f.appendRestartVariables(attributes);
            f = f.getParent();
        }
        return attributes;
    }
}
