/*
 * Reads one or more asset files through a configured Refiner and stores the refined value under
 * the config's variable name. refine settles the refiner config, wrapping a CSVRefinerConfig as
 * CSV2RefinerConfig, and has the WorkflowFactory build the Refiner. Then, inside a
 * GuardedOperation, it opens each URI as a SitInputStream, calls Refiner.refine on it and combines
 * the values according to the config's behavior. The outcome goes into inputs if given, else into
 * the variable set, and may be traced and logged as a ResultRecordEntry through the
 * VarEvalContext.
 */
package com.dallara.wf.refiner;

import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.Directory;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.Result;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowFactory;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.CSV2RefinerConfig;
import com.dallara.wf.config.CSVRefinerConfig;
import com.dallara.wf.config.RefinerConfigObject;
import com.dallara.wf.var.VarEvalContext;
import com.dallara.wf.var.log.ResultRecordEntry;

import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class RefinerEngineImpl implements RefinerEngine
{

    private static final Log log = LogFactory.getLog(RefinerEngineImpl.class);

    public RefinerEngineImpl()
    {
        super();
    }

    /**
     * uris and displayNames are parallel lists: displayNames.get(i) names the debugger object for
     * the file at uris.get(i). A WorkflowException raised inside the guarded run is rethrown
     * unchanged, while any other throwable is wrapped as refinerFailedNoArg with the cause
     * attached.
     */
    public void refine(WorkflowMgr wm, AnyMap inputs,
            AbstractVariableSet vs,
            VarEvalContext vc, final Workflow.RefinerRef rr,
            int workflowOptions, final String debuggerObjectPrefix,
            final ArrayList<String> uris, ArrayList<String> displayNames)
            throws WorkflowException
    {
        // Bit value 8 of workflowOptions turns on trace output here and again after the loop; a
        // JSON mapping failure while tracing is only logged and does not stop the refine.
        if ((workflowOptions & 8) != 0) {
            log.trace("Refine: Asked to refine inputs = " + uris);
            log.trace("Refine: display names = " + displayNames);
            log.trace("Refine: user = "
                      + vc.getEffectiveUser().getLoginUserS());
            try {
                log.trace("Refine: config = "
                          + JSONUtils.convertToJSON(
                          2, null, rr));
            } catch (NoJSONMappingException ex) {
                log.error("Unexpected error logging refiner operation", ex);
            }
        }

        WorkflowFactory workflowFactory = wm.getWorkflowFactory();
        final RefinerConfigObject configObject;
        // A CSVRefinerConfig is wrapped as CSV2RefinerConfig. The CSVRefiner class name is
        // rewritten on rr itself before createRefiner, and the per-URI check below reads the name
        // as it was before that rewrite.
        final String originalClassname = rr.getRefinerClassname();
        // configObject supplies the encoding, the multiple-match check, the variable name and the
        // trace and log details for the whole call.
        if (rr.getRefinerConfig() instanceof CSVRefinerConfig) {
            configObject = new CSV2RefinerConfig (
                    (CSVRefinerConfig) rr.getRefinerConfig());
            if (rr.getRefinerClassname().equals(
                    "com.dallara.wf.refiner.CSVRefiner")) {
                rr.setRefinerClassname("com.dallara.wf.refiner.CSV2Refiner");
            }
        } else {
            configObject = (RefinerConfigObject) rr.getRefinerConfig();
        }

        // The refiner is created from rr after any rename above, so a CSVRefiner reference is
        // built as CSV2Refiner, and a null result is reported under that rewritten name.
        final Refiner refiner = workflowFactory.createRefiner(rr);

        if (refiner == null) {
            throw new WorkflowException("unableToCreateRefiner",
                                 new Attribute[] {
                                     new Attribute(rr.getRefinerClassname()) });
        }
        // This is checked before any file is opened: with two URIs and BHV_FAIL_IF_MULTIPLE the
        // call fails at once, while zero or one URI goes ahead.
        if (configObject.getBehavior() == RefinerConfigObject.BHV_FAIL_IF_MULTIPLE
            && uris.size() > 1) {
            throw new WorkflowException ("multipleRefinerMatches", null);
        }

        final Directory dir = SituateFactory.getInstance().getInitialDirectory();

        try {
            GuardedOperation guard = new GuardedOperation(
                    dir, vc.getEffectiveUser()) {

                @Override
                public Object run() throws Throwable
                {
                    boolean done = false;
                    Any result = null;
                    CAnyArray results = null;

                    // done ends the loop after the first URI for the single-value behaviors; with
                    // BHV_ARRAY_OF_ALL every URI is read. With no URIs result stays null, and null
                    // is still assigned to the variable.
                    for (int i = 0; !done && i < uris.size(); ++i) {

                        RefinerConfigObject behaviorConfig;
                        WorkflowConfigObject callConfig;

                        String x = uris.get(i);
                        // Callers must pass URIs that begin with "/asset": its six characters are
                        // dropped by length and the rest is resolved under "asset", so
                        // "/asset/runs/a.csv" becomes "/runs/a.csv".
                        x = x.substring("/asset".length());
                        SitFile file = new SitFile(dir, "asset", x);
                        SitInputStream inputStream = new SitInputStream(file, configObject.getEncoding());
                        // For CSV configs the refiner receives a CSV2RefinerConfig only when rr
                        // first named CSVRefiner, and otherwise the raw CSVRefinerConfig. Behavior
                        // is read from a CSV2 wrapper built the same way as configObject.
                        if (rr.getRefinerConfig() instanceof CSVRefinerConfig) {
                            if (originalClassname.equals(
                                    "com.dallara.wf.refiner.CSVRefiner")) {
                                callConfig = new CSV2RefinerConfig(
                                        (CSVRefinerConfig) rr.getRefinerConfig());
                            } else {
                                callConfig = rr.getRefinerConfig();
                            }
                            behaviorConfig = new CSV2RefinerConfig (
                                    (CSVRefinerConfig) rr.getRefinerConfig());
                        } else {
                            behaviorConfig =
                                (RefinerConfigObject) rr.getRefinerConfig();
                            callConfig = rr.getRefinerConfig();
                        }
                        Any refined = refiner.refine (vc,
                                debuggerObjectPrefix
                                + "/object/" + displayNames.get(i),
                                inputStream, workflowOptions, callConfig);
                        // A behavior value that matches no case falls to default and leaves result
                        // untouched, so if that holds for every URI the variable receives null.
                        switch (behaviorConfig.getBehavior()) {
                            case RefinerConfigObject.BHV_SINGLE:
                            case RefinerConfigObject.BHV_FIRST_ONLY:
                            case RefinerConfigObject.BHV_FAIL_IF_MULTIPLE:
                                result = refined;
                                done = true;
                                break;

                            case RefinerConfigObject.BHV_ARRAY_OF_ALL:
                                // Collect every refined value into one array
                                if (results == null) {
                                    // The array is created on the first value only, so result is
                                    // set once and each later value is added to the same results
                                    // array.
                                    results = new CAnyArray();
                                    result = CAny.create(results);
                                }

                                results.add (refined);
                                break;

                            default:
                                break;
                        }
                    }

                    if ((workflowOptions & 8)
                            != 0) {
                        RefinerEngineImpl.log.trace("Refine: variable  = " + configObject.getVarName()
                                + ", assigned value: "
                                + JSONUtils.convertToJSON(
                                2, null, result));
                    }
                    // inputs takes precedence over vs; when both are null the value is only traced
                    // and logged.
                    if (inputs != null) {
                        inputs.setAttribute(configObject.getVarName(), result);
                    } else if (vs != null) {
                        vs.defineVariable(configObject.getVarName(), result);
                    }

                    /*
                     * Log refining of file if asked.
                     */
                    if ((workflowOptions & 0xc) != 0) {
                        // Mask 0xc is set when bit value 4 or 8 is set, so turning on tracing also
                        // logs this record. The record is a successful Result carrying the
                        // assigned value, tagged with the variable name and a "<stream>"
                        // placeholder.
                        Result record = new Result(true, result, null, null, null);
                        ResultRecordEntry entry =
                                new ResultRecordEntry (
                                     debuggerObjectPrefix, "<stream>", record);
                        entry.setVariable(configObject.getVarName());
                        vc.log(entry);
                    }
                    return null;
                }
            };
            guard.execute();

        } catch (Throwable ex) {
            if (ex instanceof WorkflowException) {
                log.error("Refiner: Refiner failed to execute", ex);
                WorkflowException wx = (WorkflowException) ex;
                throw wx;
            } else {
                log.error("Refiner: Unexpected error performing refine operation",
                        ex);
                throw new WorkflowException ("refinerFailedNoArg", null, ex);
            }
        }
    }
}
