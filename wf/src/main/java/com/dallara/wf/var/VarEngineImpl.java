/*
 * Evaluates and expands workflow variables on two parallel layers of variable sets, turning
 * results into strings, booleans, numbers, lists, dates and maps for callers. The expression layer
 * chains CVariableSet scopes built by the manager, container and instance builders. Its
 * evaluate-style helpers parse, then execute, then convert, logging a ResultRecordEntry when the
 * context log level is 2 or lower and closing the Parser and Result in finally blocks. The legacy
 * layer fills VariableSet objects, expands text through the manager's Velocity engine and uses
 * hand-written parsers for comma lists, !IF and !EXACT forms and .eval(...) chunks. injectVar
 * routes each variable map entry to one layer or the other by its method and the legacy flag, and
 * the group injector feeds it group maps parent first.
 */
package com.dallara.wf.var;

import com.dallara.situate.Acl;
import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.AttributeArray;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.MultiTypeString;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.cmdb2.CiVariableSet;
import com.dallara.situate.csv.CSVParserImpl;
import com.dallara.situate.datetime.DateTimeBuilder;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.CVariableSet;
import com.dallara.situate.sel.Parser;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.Result;
import com.dallara.situate.sel.Strings;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.RuntimeResource;
import com.dallara.wf.SituateWorkflowInfo;
import com.dallara.wf.Trigger;
import com.dallara.wf.WorkflowBaseContainer;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowUtils;
import com.dallara.wf.api.GroupedObject;
import com.dallara.wf.api.ObjVariableSet;
import com.dallara.wf.config.ArgBuilderConfig;
import com.dallara.wf.config.DateVarItem;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.config.WorkflowExecTaskConfig;
import com.dallara.wf.model.Group;
import com.dallara.wf.schedule.CalendarProvider;
import com.dallara.wf.var.api.App;
import com.dallara.wf.var.api.Asset;
import com.dallara.wf.var.api.AssetGroup;
import com.dallara.wf.var.api.CMDB;
import com.dallara.wf.var.api.Ci;
import com.dallara.wf.var.api.Notify;
import com.dallara.wf.var.api.Relationship;
import com.dallara.wf.var.api.RemoteExecAssetStatus;
import com.dallara.wf.var.api.RemoteExecStatus;
import com.dallara.wf.var.api.Senex;
import com.dallara.wf.var.api.Sit;
import com.dallara.wf.var.api.Status;
import com.dallara.wf.var.api.Sys;
import com.dallara.wf.var.api.TaskLog;
import com.dallara.wf.var.api.User;
import com.dallara.wf.var.api.W;
import com.dallara.wf.var.api.Wc;
import com.dallara.wf.var.api.Wi;
import com.dallara.wf.var.api.Wm;
import com.dallara.wf.var.api.WorkflowExecStatus;
import com.dallara.wf.var.log.ParamRecordEntry;
import com.dallara.wf.var.log.ResultRecordEntry;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.velocity.context.Context;

/**
 * evaluates workflow variables in two styles. The expression language of com.dallara.situate.sel
 * serves the regular variable sets, and the legacy methods expand Velocity templates against
 * legacy sets. set must be called before any other method.
 */
public class VarEngineImpl implements VarEngine {
    /**
     * Object variable set that both legacy set builders bind under the name "obj"; the findMembers
     * shortcut in processListVariableLegacy reads its "assets" entry back out of that subset.
     */
    private ObjVariableSet obj;

    /**
     * Workflow info used in two places: wrapped in a Sit for the expression root set, and bound
     * directly as the "sit" subset of the legacy sets.
     */
    private SituateWorkflowInfo swi;

    /**
     * Class loader whose install path becomes the installPath variable of each legacy instance
     * set.
     */
    private ModuleClassLoader mcl;

    /**
     * Workflow manager that supplies the CMDB, the group manager, the calendar provider and the
     * Velocity engines; assigned in set.
     */
    private WorkflowMgr wfm;

    /**
     * Calendar provider read from the manager in set. processDateVar hands it to each date
     * transaction, while the legacy date path reads its provider from the set's calendar subset
     * instead.
     */
    private CalendarProvider cp;

    private final Log log = LogFactory.getLog(this.getClass());

    /**
     * Stores the collaborators and registers the wrapper classes with the Parser. The registration
     * calls are static on Parser, so their effect is not bound to this engine instance. The build
     * methods below place instances of several of these classes into variable sets.
     */
    @Override
    public void set(WorkflowMgr wfm, ModuleClassLoader mcl, ObjVariableSet obj, SituateWorkflowInfo swi) {
        this.wfm = wfm;
        this.obj = obj;
        this.swi = swi;
        this.mcl = mcl;
        // wfm is dereferenced here, so a null manager fails with NullPointerException after the
        // four fields above are stored but before any prototype is registered.
        this.cp = wfm.getCalendarProvider();

        Parser.registerPrototype(Wm.class);
        Parser.registerPrototype(W.class);
        Parser.registerPrototype(Wi.class);

        Parser.registerPrototype(Status.class);
        Parser.registerPrototype(RemoteExecStatus.class);
        Parser.registerPrototype(RemoteExecAssetStatus.class);
        Parser.registerPrototype(AssetGroup.class);
        Parser.registerPrototype(Asset.class);
        Parser.registerPrototype(TaskLog.class);
        Parser.registerPrototype(WorkflowExecStatus.class);
        Parser.registerPrototype(Notify.class);
        Parser.registerPrototype(Sit.class);
        Parser.registerPrototype(App.class);
        Parser.registerPrototype(User.class);
        Parser.registerPrototype(Sys.class);
        Parser.registerPrototype(Ci.class);
        Parser.registerPrototype(Relationship.class);
        Parser.registerPrototype(CMDB.class);
        Parser.registerPrototype(Senex.class);
    }

    /**
     * Builds the root of the expression scope chain, holding wm, senex and sit. Any Throwable from
     * the wrappers or from defineVariable is logged as fatal and swallowed. Callers therefore
     * still get the root set, but it lacks the variable that failed and any defined after it.
     */
    @Override
    public AbstractVariableSet buildWorkflowManagerVariableSet(WorkflowMgr wm) {
        CVariableSet root = Parser.buildRootVarSet();
        try {
            root.defineVariable("wm", new Wm(wm));
            root.defineVariable("senex", new Senex(wm.getSnxModel()));
            root.defineVariable("sit", new Sit(swi));
        } catch (Throwable ex) {
            log.fatal("Broken here", ex);
        }
        return root;
    }

    /**
     * Creates the container scope from the manager set and defines w and TZ. TZ is the workflow's
     * time zone string as given and is not checked here. A read-only failure is ignored, and the
     * set is returned with whatever was defined before the failure.
     */
    @Override
    public AbstractVariableSet buildWorkflowContainerVariableSet(AbstractVariableSet wmVs, WorkflowBaseContainer wc) {
        log.debug("buildWorkflowContainerVariableSet: created vs for conainer");

        CVariableSet vs = new CVariableSet(wmVs);
        try {
            vs.defineVariable("w", new W(wc.getWorkflowMgr(), wc.getWorkflow()));
            vs.defineVariable("TZ", wc.getWorkflow().getTimeZone());
        } catch (ReadOnlyVariableSetException e) {
            // do nothing
        }
        return vs;
    }

    /**
     * Builds the instance scope on top of the container scope. Definitions run in a fixed order:
     * wi and wc, then the optional parent, app, sys, parentContainer and notify, then inputVars
     * and finally additionalVars, so the copied maps are defined after the built-in names. A
     * ReadOnlyVariableSetException at any step silently ends the sequence and returns the partly
     * filled set.
     */
    @Override
    public AbstractVariableSet buildWorkflowInstanceVariableSet(VarEvalContext vc, AbstractVariableSet wcVs, Date now,
            WorkflowInstance wi, WorkflowInstance calling, WorkflowContainer callingContainer, AnyMap notify, Trigger t,
            AnyMap inputVars, AbstractVariableSet additionalVars) {
        // wcVs is checked only by an assert, which runs only when assertions are enabled;
        // otherwise a null is passed to the constructor below.
        assert (wcVs != null);

        CVariableSet vs = new CVariableSet(wcVs);
        try {
            vs.defineVariable("wi", new Wi(wi));
            vs.defineVariable("wc", new Wc(wi.getContainer()));

            if (calling != null) {
                vs.defineVariable("parent", new Wi(calling));
            }

            // Three conditions must all hold for app to be defined: there is a calling container,
            // its workflow has an editor type, and the new instance's workflow counts as an
            // application per WorkflowUtils. If any one fails, app stays undefined.
            if (callingContainer != null && callingContainer.getWorkflow().getEditorType() != null
                    && WorkflowUtils.isApplication(wi.getWorkflow())) {
                vs.defineVariable("app", new App(callingContainer));
            }

            if (WorkflowUtils.isSystem(wi.getWorkflow())) {
                vs.defineVariable("sys", new Sys(wi.getContainer()));
            }

            if (callingContainer != null) {
                vs.defineVariable("parentContainer", new Wc(callingContainer));
            }

            // Whenever notify is non-null, callingContainer is dereferenced in all three branches,
            // so a notify map must come with a calling container. The who attribute supplies the
            // recipient text. A missing attribute, or one that cannot be read as a string, gives
            // an empty string instead.
            if (notify != null) {
                Any a = notify.getAttribute("who");
                Notify n;
                if (a != null) {
                    try {
                        n = new Notify(wi.getManager(), callingContainer.getWorkflow(), a.getString(), calling);
                    } catch (TypeException ex) {
                        n = new Notify(wi.getManager(), callingContainer.getWorkflow(), "", calling);
                    }
                } else {
                    n = new Notify(wi.getManager(), callingContainer.getWorkflow(), "", calling);
                }
                vs.defineVariable("notify", n);
            }
            // inputVars may be null here; copyOnto treats null as nothing to copy.
            copyOnto(vs, inputVars);
            if (additionalVars != null) {
                copyOnto(vs, additionalVars);
            }
        } catch (ReadOnlyVariableSetException e) {
            // do nothing
        }
        return vs;
    }

    /**
     * Copies every attribute of the map into the set by name. A null map is a no-op, and a
     * read-only failure skips only that name before moving on to the next.
     */
    private void copyOnto(AbstractVariableSet vs, AnyMap at) {
        if (at == null) {
            return;
        }
        for (String s : at.getAttributeNames()) {
            try {
                vs.defineVariable(s, at.getAttribute(s));
            } catch (ReadOnlyVariableSetException e) {
                // do nothing
            }
        }
    }

    /**
     * Copies only the variables local to at, not ones reachable through its parent scopes, reading
     * each one and defining it in vs. A failure on one name skips that name. at must be non-null,
     * which the single caller checks.
     */
    private void copyOnto(AbstractVariableSet vs, AbstractVariableSet at) {
        for (String s : at.getLocalVariables()) {
            try {
                vs.defineVariable(s, at.getVariable(s));
            } catch (ReadOnlyVariableSetException | UndefinedVariableException e) {
                // do nothing
            }
        }
    }

    /**
     * Runs the recursive group injector once per supplied set: the expression set with legacy
     * false, and the legacy set with legacy true. resources reaches the legacy pass only when
     * there is no expression set, so runtime resources are collected by a single pass. Example:
     * when both sets are given, the expression pass records resources and the legacy pass receives
     * null.
     */
    @Override
    public void injectGroupTraceResources(VarEvalContext vc, AbstractVariableSet toVs, AbstractVariableSet legacyVs,
            String queueName, String group, List<RuntimeResource> resources) throws DirectoryException {
        log.debug("injectGroupTraceResources: " + group + ", toVs = " + toVs);
        if (toVs != null) {
            injectGroupTraceResources(vc, toVs, queueName, group, resources, false);
        }
        if (legacyVs != null) {
            injectGroupTraceResources(vc, legacyVs, queueName, group, (toVs == null) ? resources : null, true);
        }
    }

    /**
     * Re-applies a trigger variable map on restart, injecting each entry into both sets with
     * define false and an empty source. With define false, the legacy template, legacy parameter,
     * legacy CI and date paths call setVariable or setSubSet instead of defining, while the other
     * expression-layer paths in injectVar still define. No resources are collected and no trigger
     * var set is filled.
     */
    @Override
    public void overrideVarsForRestart(VarEvalContext vc, AbstractVariableSet to, AbstractVariableSet legacyVs,
            TriggerVarMap from) throws DirectoryException {
        if (log.isDebugEnabled()) {
            log.debug("VarEngine: overrideVarsForRestart() expanding variable map into target variable set");
        }
        // A map without an entry list has nothing to apply, so the method returns early.
        LinkedList<TriggerVarMap.TriggerVarEntry> vm = from.getList();
        if (vm == null) {
            return;
        }
        for (TriggerVarMap.TriggerVarEntry e : vm) {
            injectVar(vc, "", to, null, e, null, null, null, false, false);
            injectVar(vc, "", legacyVs, null, e, null, null, null, false, true);
        }
        if (log.isDebugEnabled()) {
            log.debug("VarEngine: overrideVarsForRestart completes successfully");
        }
    }

    /**
     * Logs a synthetic successful Result that marks a task's variable definition, but only when
     * the context log level is 2 or lower, the same threshold the other record-writing paths use.
     * The source path joins task and variable: task "copy" with variable "dest" gives
     * "task/copy/dest".
     */
    @Override
    public void recordVariableDefinition(VarEvalContext vc, String taskName, String variable, Any value) {
        if (vc.getLogLevel() > 2) {
            return;
        }
        String source = "task/" + taskName + "/" + variable;

        Result r = new Result(true, value, null, null, null);
        ResultRecordEntry rr = new ResultRecordEntry(source, null, r);
        rr.setVariable(variable);
        vc.log(rr);
    }

    // builds a set of parameter variable values to inject into a command run as a script.
    @Override
    public AnyMap buildParameters(VarEvalContext vc, String taskName, AbstractVariableSet wiVs,
            WorkflowExecTaskConfig.Parameter[] params) throws WorkflowException {
        // Evaluates each parameter whose method is METHOD_JS_EXPRESSION against the instance scope
        // as the effective user, and stores the value in the returned map under the parameter's
        // variable name. Parameters with any other method are skipped and are absent from the map;
        // a null array gives an empty map. A parse or execution failure throws javascriptFailure
        // carrying the first error, after logging the record when the log level allows.
        CAnyMap a = new CAnyMap();

        log.debug("buildParameters: will build " + (((params == null) ? 0 : params.length) + " parameters"));
        // The null check sits in the loop condition, so a null array simply runs zero iterations.
        for (int i = 0; ((params != null) && (i < params.length)); i++) {
            log.debug("buildParameters: var = " + params[i].getVariable() + ", method = " + params[i].getMethod());
            if (params[i].getMethod() == TriggerVarMap.METHOD_JS_EXPRESSION) {
                // Example: task "deploy" and variable "port" give the record source
                // "task/deploy/port".
                String source = "task/" + taskName + "/" + params[i].getVariable();

                log.debug("buildParameters: variable is: " + params[i].getVariable() + ", value = "
                        + params[i].getValue());
                Parser p = null;
                Result r = null;

                try {
                    // Parsing is its own step: only a successful parse reaches executeExpression,
                    // and a record logged on a parse failure carries the parse Result rather than
                    // an execution Result.
                    p = new Parser(source, params[i].getValue(), wiVs);
                    r = p.parse();
                    if (!r.isSuccessful()) {
                        if (vc.getLogLevel() <= 2) {
                            ResultRecordEntry rr = new ResultRecordEntry(source, params[i].getValue(), r);
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
                    }

                    r = p.executeExpression(vc.getEffectiveUser(), wiVs);
                    ResultRecordEntry rr = null;
                    if (vc.getLogLevel() <= 2) {
                        rr = new ResultRecordEntry(source, params[i].getValue(), r);
                    }
                    if (!r.isSuccessful()) {
                        if (rr != null) {
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
                    }
                    Any v = r.getExpressionResult();
                    log.debug("Result is: " + v);
                    a.setAttribute(params[i].getVariable(), v);
                    // The record is logged after the value is stored, and is marked with the
                    // variable name so it reads as a definition event. At log levels above 2, rr
                    // is null and nothing is logged.
                    if (rr != null) { // record the variable definition event
                        rr.setVariable(params[i].getVariable());
                        vc.log(rr);
                    }
                } finally {
                    if (p != null) {
                        p.close();
                    }
                    if (r != null) {
                        r.close();
                    }
                }
            }
        }
        return a;
    }

    /**
     * Turns a task's host entries into a flat list of host strings, numbering entries from 1 for
     * record sources. An entry wrapped in "<?" and "?>" is evaluated as one expression; any other
     * entry is expanded as a template string. In both cases an array result contributes one string
     * per element. Failures throw javascriptFailure, or notString when the template result cannot
     * be read.
     */
    @Override
    public List<String> expandHostList(VarEvalContext vc, String task, String field, List<String> hosts,
            AbstractVariableSet wiVs) throws WorkflowException {
        List<String> list = new ArrayList<>();

        int n = 1;
        for (String s : hosts) {
            // Annotated entries are reduced to their value before anything else. An
            // AnnotatedStringException is ignored, and the value then comes from whatever the
            // AnnotatedString holds.
            if (AnnotatedString.isAnnotatedString(s)) {
                AnnotatedString as = new AnnotatedString();
                try {
                    as.setString(s);
                } catch (AnnotatedStringException e) {
                    // ignore
                }
                s = as.getValue();
            }
            // Example: task "t", field "hosts" and the third entry give source "task/t/hosts.3". n
            // is advanced as the source is built, before the entry is evaluated.
            String source = "task/" + task + "/" + field + "." + (n++);
            String yy = s.trim();

            // The check uses the trimmed text, so surrounding whitespace is allowed. For example,
            // "  <?list?> " becomes "list" once the two substring calls remove the first two and
            // last two characters.
            if ((yy.startsWith("<?")) && (yy.endsWith("?>"))) {
                yy = yy.substring(2);
                yy = yy.substring(0, yy.length() - 2);
                Parser p = null;
                Result r = null;

                try {
                    p = new Parser(source, yy, wiVs);
                    p.setLogLevel(vc.getLogLevel());
                    r = p.parse();
                    if (!r.isSuccessful()) {
                        if (vc.getLogLevel() <= 2) {
                            ResultRecordEntry rr = new ResultRecordEntry(source, yy, r);
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
                    }

                    r = p.executeExpression(vc.getEffectiveUser(), wiVs);
                    ResultRecordEntry rr = null;
                    if (vc.getLogLevel() <= 2) {
                        rr = new ResultRecordEntry(source, yy, r);
                    }
                    if (!r.isSuccessful()) {
                        if (rr != null) {
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
                    }

                    // An array result adds one entry per element. Type code 7 elements are read
                    // with getString, type code 8 elements add an id only when the object is an
                    // Asset, and other elements add toString. A type code 8 element holding any
                    // other object adds nothing.
                    Any v = r.getExpressionResult();
                    try {
                        AnyArray aa = v.getArray();
                        if (rr != null) {
                            vc.log(rr);
                        }
                        for (int i = 0; i < aa.size(); i++) {
                            Any vx = aa.get(i);
                            if (vx.getType() == 7) {
                                list.add(vx.getString());
                            } else if (vx.getType() == 8) {
                                Object o = vx.getObject();
                                if (o instanceof Asset) {
                                    list.add(((Asset) o).getId(null));
                                }
                            } else {
                                list.add(vx.toString());
                            }
                        }
                    } catch (TypeException ex) {
                        // A non-array result falls back to a single value: type code 7 via
                        // getString, otherwise an Asset's id, or toString when getObject itself
                        // throws. A non-Asset object adds nothing.
                        if (v.getType() == 7) {
                            try {
                                list.add(v.getString());
                            } catch (TypeException e) {
                                // ignore
                            }
                        } else {
                            try {
                                Object o = v.getObject();
                                if (o instanceof Asset) {
                                    list.add(((Asset) o).getId(null));
                                }
                            } catch (TypeException exx) {
                                list.add(v.toString());
                            }
                        }
                    }
                } finally {
                    if (p != null) {
                        p.close();
                    }
                    if (r != null) {
                        r.close();
                    }
                }
                // Skips the template path below, which would otherwise expand the same entry a
                // second time.
                continue;
            }

            // Template expansion runs with mode 0, the same mode expandString uses in its
            // expression branch. The record logged here is keyed by field rather than by the
            // numbered source.
            Result r = Strings.expand(vc.getEffectiveUser(), source, s, wiVs, 0, vc.getLogLevel());
            if (vc.getLogLevel() <= 2) {
                ResultRecordEntry rr = new ResultRecordEntry(field, s, r);
                vc.log(rr);
            }

            // promoteToString is applied per element, so an array result holding two hosts becomes
            // two list entries, and a scalar becomes one.
            if (r.isSuccessful()) {
                try {
                    Any v = r.getExpressionResult();
                    try {
                        AnyArray aa = v.getArray();
                        // the result was an array, add each of these individually
                        Iterator<Any> i = aa.iterator();
                        while (i.hasNext()) {
                            list.add(Parser.promoteToString(i.next()));
                        }
                    } catch (TypeException e) {
                        // a single item result, add this
                        list.add(Parser.promoteToString(v));
                    }
                } catch (TypeException ex) {
                    throw new com.dallara.situate.wf.WorkflowException("notString",
                            new Attribute[] { new Attribute(source) });
                }
            } else {
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }
        }
        return list;
    }

    // expands an input intended for a query (query / queryList)
    @Override
    public String queryExpand(VarEvalContext vc, String field, String input, AbstractVariableSet vs)
            throws WorkflowException {
        // Returns an empty string for a null field or a null or empty input, without logging
        // anything. Otherwise the input is expanded with mode 4 (expandString uses 0) and the
        // result is turned into text the same way: getString for type code 7, toString otherwise.
        // A failed expansion throws javascriptFailure with the first error, after the record is
        // logged.
        if ((input == null) || (field == null) || input.isEmpty()) {
            return "";
        }

        Result er = Strings.expand(vc.getEffectiveUser(), field, input, vs, 4, vc.getLogLevel());
        if (vc.getLogLevel() <= 2) {
            ResultRecordEntry rr = new ResultRecordEntry(field, input, er);
            vc.log(rr);
        }

        if (er.isSuccessful()) {
            Any a = er.getExpressionResult();

            // If getString throws, the original input is returned unchanged, since input is
            // reassigned only on success.
            if (a.getType() == 7) {
                try {
                    input = a.getString();
                } catch (TypeException e) {
                    // ignore
                }
            } else {
                input = a.toString();
            }
            return input;
        }

        com.dallara.situate.sel.Error e = er.getFirstError();
        throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
    }

    /**
     * Bit value 2 of workflowOptions selects expression expansion and bit value 1 selects Velocity
     * expansion, applied in that order. With options 3, Velocity therefore processes the
     * expression output. With neither bit set, the input is returned untouched. Example: options 1
     * sends the raw input straight to expandStringLegacy.
     */
    @Override
    public String expandString(VarEvalContext vc, String field, String input, int workflowOptions, boolean strict,
            AbstractVariableSet vs, AbstractVariableSet legacyVs) throws WorkflowException {
        if ((workflowOptions & 2) != 0) {
            // The empty-input shortcut belongs to the expression branch and returns before the
            // Velocity branch is reached, so options 3 with an empty input yields "" with no
            // Velocity call. With options 1 alone, a null input reaches expandStringLegacy, which
            // returns null.
            if ((input == null) || (field == null) || input.isEmpty()) {
                return "";
            }

            Result er = Strings.expand(vc.getEffectiveUser(), field, input, vs, 0, vc.getLogLevel());
            if (vc.getLogLevel() <= 2) {
                ResultRecordEntry rr = new ResultRecordEntry(field, input, er);
                vc.log(rr);
            }

            if (!er.isSuccessful()) {
                com.dallara.situate.sel.Error e = er.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            Any a = er.getExpressionResult();
            // A type code 7 result is read with getString; if that throws, input keeps its
            // previous text. Other types use toString.
            if (a.getType() == 7) {
                try {
                    input = a.getString();
                } catch (TypeException e) {
                    // ignore
                }
            } else {
                input = a.toString();
            }
        }
        if ((workflowOptions & 1) != 0) {
            log.debug("Will use velocity, input is: " + input);
            input = expandStringLegacy(field, input, strict, legacyVs);
        }
        return input;
    }

    /**
     * Uses the same two-stage bit scheme as expandString, but the expression stage runs the input
     * as a scriptlet and keeps what it wrote to stdout rather than an expression value. Unlike
     * expandString, an empty input is not short-circuited and goes through the scriptlet runner;
     * only a null input or field returns "".
     */
    @Override
    public String expandScriptlet(VarEvalContext vc, String field, String input, int workflowOptions, boolean strict,
            AbstractVariableSet vs, AbstractVariableSet legacyVs) throws WorkflowException {
        if ((workflowOptions & 2) != 0) {
            if ((input == null) || (field == null)) {
                return "";
            }

            Result er = Strings.expandScriptlet(vc.getEffectiveUser(), field, input, vs, false, false,
                    vc.getLogLevel());
            if (vc.getLogLevel() <= 2) {
                ResultRecordEntry rr = new ResultRecordEntry(field, input, er);
                vc.log(rr);
            }

            if (!er.isSuccessful()) {
                com.dallara.situate.sel.Error e = er.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            // The captured stdout becomes the input for the Velocity stage when bit value 1 is
            // also set.
            input = er.getStdout();
        }
        if ((workflowOptions & 1) != 0) {
            log.debug("Will use velocity, input is: " + input);
            input = expandStringLegacy(field, input, strict, legacyVs);
        }
        return input;
    }

    /**
     * Builds a command line from the argument builder's entries, numbering them from 1. Each
     * entry's condition is evaluated as a boolean: true adds the expanded value, false adds the
     * expanded otherwise value if the entry has one, and otherwise nothing is added. Values are
     * expanded with options 2 only, so no Velocity stage runs and null is passed for the legacy
     * set. A null builder returns null; a builder with no arguments returns "".
     */
    @Override
    public String runArgBuilder(VarEvalContext vc, String source, ArgBuilderConfig ab, AbstractVariableSet vs)
            throws WorkflowException {
        if (ab == null) {
            return null;
        }

        int n = 1;
        String cmd = "";

        for (ArgBuilderConfig.ArgBuilderArg a : ab.getArguments()) {
            // Example: source "task/t" and the second argument give "task/t/argbuilder/2", with
            // "/condition", "/thenAdd" or "/otherwiseAdd" appended for the record.
            String subSource = source + "/argbuilder/" + n;
            boolean rv = evaluateBoolean(vc, subSource + "/condition", a.getCondition(), vs);
            String x;

            if (rv) {
                x = expandString(vc, subSource + "/thenAdd", a.getValue(), 2, true, vs, null);
            } else if (!rv && a.isHasOtherwise()) {
                x = expandString(vc, subSource + "/otherwiseAdd", a.getOtherwiseValue(), 2,
                        true, vs, null);
            } else {
                x = null;
            }
            n++;

            // A space is added before a value unless the command already ends in one, so a
            // non-empty result starts with a space. Example: values "-v", "" and "-q" give " -v",
            // then " -v ", then " -v -q", because the empty value leaves a trailing space that the
            // next value reuses.
            if (x != null) {
                if (!cmd.endsWith(" ")) {
                    cmd += " ";
                }
                cmd += x;
            }
        }
        return cmd;
    }

    /**
     * Creates a fresh legacy set for a container, holding TZ and the four static subsets sit, obj,
     * date and calendar. The time zone name is stored as text and is not checked against known
     * zones here. A read-only failure on one subset is logged at info level and stops the
     * remaining subsets from being defined.
     */
    @Override
    public AbstractVariableSet createVarSetForWorkflowContainer(WorkflowContainer wc)
            throws UndefinedVariableException {
        if (log.isDebugEnabled()) {
            log.debug("VarEngine: creating variable set for container, " + wc.getWorkflow().getName());
        }

        VariableSet vs = new VariableSet();

        // let's set the time zone
        String tzName = wc.getWorkflow().getTimeZone();

        log.debug("Time zone is: " + tzName);
        if (tzName != null) {
            try {
                log.debug("defined TZ = " + tzName);
                vs.defineVariable("TZ", tzName);
            } catch (ReadOnlyVariableSetException e) {
                // ignore
            }
        }

        try {
            // setup some sub vars (that are static, independent of the instance)
            vs.defineSubSet("sit", swi);
            vs.defineSubSet("obj", obj);
            vs.defineSubSet("date", new SimpleDateFormatVariableSet());
            vs.defineSubSet("calendar", new CalendarVariableSet(wfm.getCalendarProvider()));
        } catch (ReadOnlyVariableSetException ex) {
            log.info("Failed to set subset: ", ex);
        }

        if (log.isDebugEnabled()) {
            log.debug("VarEngine: variables after create are: " + vs);
        }

        return vs;
    }

    /**
     * Resolves a zone id and rejects ids that Java cannot resolve. TimeZone.getTimeZone returns
     * GMT for unknown ids, so a GMT result is accepted only when the id is literally "GMT".
     * Example: "Europe/Rome" returns that zone and "GMT" returns GMT, while an unresolvable id
     * such as "Mars/Base" logs an error and throws UndefinedVariableException.
     */
    public TimeZone getTimeZone(String tzName) throws UndefinedVariableException {
        TimeZone tz = TimeZone.getTimeZone(tzName);
        if (tz.equals(TimeZone.getTimeZone("GMT"))) {
            // TimeZone.getTimeZone falls back to GMT for ids it cannot resolve
            if (tzName.equals("GMT")) {
                // this actually was really GMT
            } else {
                log.error("The timezone defined by the workflow could not be found: " + tzName);
                throw new UndefinedVariableException();
            }
        }
        return tz;
    }

    /**
     * Fills a legacy set for a new instance. avs is reused when given, so a caller can pass a set
     * that already holds values; otherwise a new set is created. The method defines TZ, the same
     * four static subsets as the container builder, and the instance's own identity and timing
     * variables. When a calling instance exists, it also defines that instance's outcome and
     * details under names with a p prefix.
     */
    @Override
    public AbstractVariableSet createVarSetForWorkflowInstance(Date now, WorkflowInstance wi,
            WorkflowInstance callingWf, AbstractVariableSet avs) throws UndefinedVariableException {
        if (log.isDebugEnabled()) {
            log.debug("VarEngine: creating variable set for new instance, " + wi.getUniqueName());
            if (callingWf != null) {
                log.debug("VarEngine: calling workflow is: " + callingWf.getUniqueName());
            }
        }

        AbstractVariableSet vs = avs;
        if (vs == null) {
            vs = new VariableSet();
        }

        // let's set the time zone
        String tzName = wi.getWorkflow().getTimeZone();

        if (tzName != null) {
            try {
                vs.defineVariable("TZ", tzName);
            } catch (ReadOnlyVariableSetException e) {
                // ignore
            }
        }

        try {
            // setup some sub vars (that are static, independent of the instance)
            vs.defineSubSet("sit", swi);
            vs.defineSubSet("obj", obj);
            vs.defineSubSet("date", new SimpleDateFormatVariableSet());
            vs.defineSubSet("calendar", new CalendarVariableSet(wfm.getCalendarProvider()));
        } catch (ReadOnlyVariableSetException ex) {
            log.info("Failed to set subset: ", ex);
        }

        // The instance block is a single try, so a read-only failure stops at the first variable
        // it hits, logs a warning, and leaves the rest undefined.
        try {
            // setup some instance variables
            vs.defineVariable("id", wi.getId());
            vs.defineVariable("runBy", wi.getRunBy());
            vs.defineVariable("installPath", mcl.getInstallPath());
            vs.defineVariable("timeStarted", wi.getTimeStarted());
            vs.defineVariable("calTimeStarted", wi.getCalTimeStarted());
            vs.defineVariable("workflow", wi.getWorkflow());
            vs.defineVariable("triggerName", wi.getTriggerName());

            if (callingWf != null) {
                // Failure is tested before cancellation, so a calling instance flagged both ways
                // reports "failed"; one with neither flag reports "succeeded".
                if (callingWf.isFailed()) {
                    vs.defineVariable("finalState", "failed");
                } else if (callingWf.isCanceled()) {
                    vs.defineVariable("finalState", "canceled");
                } else {
                    vs.defineVariable("finalState", "succeeded");
                }
                vs.defineVariable("who", callingWf.getWorkflow().getNotifyWho());

                // details of the calling workflow
                vs.defineVariable("pWorkflow", callingWf.getWorkflow());
                vs.defineVariable("pTriggerRef", callingWf.getTriggerRef());
                vs.defineVariable("pTriggerName", callingWf.getTriggerName());
                vs.defineVariable("pTimeStarted", callingWf.getTimeStarted());
                vs.defineVariable("pCalTimeStarted", callingWf.getCalTimeStarted());
                vs.defineVariable("pTimeStopped", callingWf.getTimeStopped());
                vs.defineVariable("pCalTimeStopped", callingWf.getCalTimeStopped());
                vs.defineVariable("pId", callingWf.getId());
            }
        } catch (ReadOnlyVariableSetException ex) {
            log.warn("One or more Situate variables failed to be defined. " + ex.getMessage());
        }

        if (log.isDebugEnabled()) {
            log.debug("VarEngine: resulting variables are: " + vs.toString());
        }

        return vs;
    }

    /**
     * Evaluates an expression and promotes its value to a boolean. Parse and execution failures
     * throw javascriptFailure. A value that cannot be promoted marks the record with a "Boolean"
     * conversion error and throws notBoolean naming the source. On the success path the record is
     * logged once, after conversion.
     */
    @Override
    public boolean evaluateBoolean(VarEvalContext vc, String source, String value, AbstractVariableSet vs)
            throws WorkflowException {
        Parser p = null;
        Result r = null;
        try {
            // The parser receives vs here and again at execution, and the context's log level is
            // passed on before parsing.
            p = new Parser(source, value, vs);
            p.setLogLevel(vc.getLogLevel());
            r = p.parse();
            if (!r.isSuccessful()) {
                if (vc.getLogLevel() <= 2) {
                    ResultRecordEntry rr = new ResultRecordEntry(source, value, r);
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            r = p.executeExpression(vc.getEffectiveUser(), vs);
            ResultRecordEntry rr = null;
            if (vc.getLogLevel() <= 2) {
                rr = new ResultRecordEntry(source, value, r);
            }
            if (!r.isSuccessful()) {
                if (rr != null) {
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            Any v = r.getExpressionResult();
            try {
                boolean vv = Parser.promoteToBoolean(v);
                if (rr != null) {
                    vc.log(rr);
                }
                return vv;
            } catch (TypeException ex) {
                if (rr != null) {
                    rr.setConvertError("Boolean");
                    vc.log(rr);
                }
                throw new com.dallara.situate.wf.WorkflowException("notBoolean", new Attribute[] { new Attribute(source) });
            }
        } finally {
            if (p != null) {
                p.close();
            }
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Parses the input as JSON without executing anything, and returns the value as an AnyMap, or
     * as an AnyArray when it is not a map. Anything else throws notObject naming the source. Only
     * a parse failure writes a record.
     */
    @Override
    public Object convertJSONObject(VarEvalContext vc, String source, String input, AbstractVariableSet vs)
            throws WorkflowException {
        Parser p = null;
        Result r = null;
        try {
            p = new Parser(source, input, vs);
            p.setLogLevel(vc.getLogLevel());
            r = p.parseJSON();
            if (!r.isSuccessful()) {
                if (vc.getLogLevel() <= 2) {
                    ResultRecordEntry rr = new ResultRecordEntry(source, input, r);
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            Any v = r.getExpressionResult();
            try {
                AnyMap m = v.getMap();
                return m;
            } catch (TypeException ex) {
                try {
                    AnyArray m = v.getArray();
                    return m;
                } catch (TypeException ex2) {
                    throw new com.dallara.situate.wf.WorkflowException("notObject",
                            new Attribute[] { new Attribute(source) });
                }
            }
        } finally {
            if (p != null) {
                p.close();
            }
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * The general form of the parse, execute and log sequence. It returns the raw expression value
     * with no type conversion and logs the record once on success.
     */
    @Override
    public Any evaluate(VarEvalContext vc, String source, String value, AbstractVariableSet vs)
            throws WorkflowException {
        Parser p = null;
        Result r = null;

        try {
            p = new Parser(source, value, vs);
            p.setLogLevel(vc.getLogLevel());
            r = p.parse();
            if (!r.isSuccessful()) {
                if (vc.getLogLevel() <= 2) {
                    ResultRecordEntry rr = new ResultRecordEntry(source, value, r);
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            r = p.executeExpression(vc.getEffectiveUser(), vs);
            ResultRecordEntry rr = null;
            if (vc.getLogLevel() <= 2) {
                rr = new ResultRecordEntry(source, value, r);
            }
            if (!r.isSuccessful()) {
                if (rr != null) {
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            Any v = r.getExpressionResult();
            if (rr != null) {
                vc.log(rr);
            }
            return v;
        } finally {
            if (p != null) {
                p.close();
            }
            if (r != null) {
                r.close();
            }
        }
    }

    // get the result of a variable as a list, automatically promoting arrays and maps and single items to list format
    @Override
    public AnyArray getVariableAsList(VarEvalContext vc, String task, String field, String listVariable,
            AbstractVariableSet variableSet) throws WorkflowException {
        // Example: task "loop" and field "items" give source "task/loop/items".
        String source = "task/" + task + "/" + field;
        Parser p = null;
        Result r = null;
        log.info("getVariableAsList");
        try {
            p = new Parser(source, listVariable, variableSet);
            p.setLogLevel(vc.getLogLevel());
            r = p.parse();
            if (!r.isSuccessful()) {
                if (vc.getLogLevel() <= 2) {
                    ResultRecordEntry rr = new ResultRecordEntry(source, listVariable, r);
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            r = p.executeExpression(vc.getEffectiveUser(), variableSet);
            ResultRecordEntry rr = null;
            if (vc.getLogLevel() <= 2) {
                rr = new ResultRecordEntry(source, listVariable, r);
            }
            if (!r.isSuccessful()) {
                if (rr != null) {
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            // The value becomes a list in three ways: an array is returned as it is, a map becomes
            // an array of its attribute names, and any other value becomes a one-element array
            // holding it.
            Any v = r.getExpressionResult();
            log.info("getVariableAsList, v type = " + v.getType());

            try {
                AnyArray a = v.getArray();
                log.info("getVariableAsList, uc1 any array");
                if (rr != null) {
                    vc.log(rr);
                }
                return a;
            } catch (TypeException ex) {
                try {
                    log.info("getVariableAsList, uc2 any map");
                    // Only the keys are kept, as Attribute values in the order getAttributeNames
                    // returns them; for a map with keys a and b the result holds "a" and "b".
                    AnyMap m = v.getMap();

                    CAnyArray a = new CAnyArray();
                    String[] n = m.getAttributeNames();
                    for (int i = 0; i < n.length; i++) {
                        a.add(new Attribute(n[i]));
                    }

                    return a;
                } catch (TypeException ex2) {
                    // Example: a numeric result 5 comes back as a one-element array containing
                    // that Any.
                    CAnyArray a = new CAnyArray();
                    a.add(v);
                    if (rr != null) {
                        vc.log(rr);
                    }
                    return a;
                }
            }
        } finally {
            if (p != null) {
                p.close();
            }
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Follows the same sequence as evaluateBoolean and ends in promoteToInt32. A value that cannot
     * be promoted marks the record with an "int32" conversion error and throws with the source as
     * attribute.
     */
    @Override
    public int evaluateInt32(VarEvalContext vc, String source, String value, AbstractVariableSet vs)
            throws WorkflowException {
        Parser p = null;
        Result r = null;
        try {
            p = new Parser(source, value, vs);
            p.setLogLevel(vc.getLogLevel());
            r = p.parse();
            if (!r.isSuccessful()) {
                if (vc.getLogLevel() <= 2) {
                    ResultRecordEntry rr = new ResultRecordEntry(source, value, r);
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            r = p.executeExpression(vc.getEffectiveUser(), vs);
            ResultRecordEntry rr = null;
            if (vc.getLogLevel() <= 2) {
                rr = new ResultRecordEntry(source, value, r);
            }
            if (!r.isSuccessful()) {
                if (rr != null) {
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            Any v = r.getExpressionResult();
            try {
                int vv = Parser.promoteToInt32(v);
                if (rr != null) {
                    vc.log(rr);
                }
                return vv;
            } catch (TypeException ex) {
                if (rr != null) {
                    rr.setConvertError("int32");
                    vc.log(rr);
                }
                throw new com.dallara.situate.wf.WorkflowException("notBoolean", new Attribute[] { new Attribute(source) });
            }
        } finally {
            if (p != null) {
                p.close();
            }
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Follows the same sequence as evaluateInt32, with promoteToInt64 and an "int64" conversion
     * error mark.
     */
    @Override
    public long evaluateInt64(VarEvalContext vc, String source, String value, AbstractVariableSet vs)
            throws WorkflowException {
        Parser p = null;
        Result r = null;
        try {
            p = new Parser(source, value, vs);
            p.setLogLevel(vc.getLogLevel());
            r = p.parse();
            if (!r.isSuccessful()) {
                if (vc.getLogLevel() <= 2) {
                    ResultRecordEntry rr = new ResultRecordEntry(source, value, r);
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            r = p.executeExpression(vc.getEffectiveUser(), vs);
            ResultRecordEntry rr = null;
            if (vc.getLogLevel() <= 2) {
                rr = new ResultRecordEntry(source, value, r);
            }
            if (!r.isSuccessful()) {
                if (rr != null) {
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            Any v = r.getExpressionResult();
            try {
                long vv = Parser.promoteToInt64(v);
                if (rr != null) {
                    vc.log(rr);
                }
                return vv;
            } catch (TypeException ex) {
                if (rr != null) {
                    rr.setConvertError("int64");
                    vc.log(rr);
                }
                throw new com.dallara.situate.wf.WorkflowException("notBoolean", new Attribute[] { new Attribute(source) });
            }
        } finally {
            if (p != null) {
                p.close();
            }
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Evaluates an expression into a list of strings. An array yields one string per element,
     * using getString for type code 7 and toString otherwise. A non-array value yields one element
     * holding its toString. The record is logged once, after the list is built.
     */
    @Override
    public List<String> evaluateStringList(VarEvalContext vc, String source, String value, AbstractVariableSet vs)
            throws WorkflowException {
        Parser p = null;
        Result r = null;
        try {
            p = new Parser(source, value, vs);
            p.setLogLevel(vc.getLogLevel());
            r = p.parse();
            if (!r.isSuccessful()) {
                if (vc.getLogLevel() <= 2) {
                    ResultRecordEntry rr = new ResultRecordEntry(source, value, r);
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            r = p.executeExpression(vc.getEffectiveUser(), vs);
            ResultRecordEntry rr = null;
            if (vc.getLogLevel() <= 2) {
                rr = new ResultRecordEntry(source, value, r);
            }
            if (!r.isSuccessful()) {
                if (rr != null) {
                    vc.log(rr);
                }
                com.dallara.situate.sel.Error e = r.getFirstError();
                throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
            }

            Any v = r.getExpressionResult();
            ArrayList<String> lv = new ArrayList<>();
            try {
                AnyArray a = v.getArray();
                for (int i = 0; i < a.size(); i++) {
                    Any av = a.get(i);
                    if (av.getType() == 7) {
                        lv.add(av.getString());
                    } else {
                        lv.add(av.toString());
                    }
                }
            } catch (TypeException ex) {
                lv.add(v.toString());
            }
            if (rr != null) {
                vc.log(rr);
            }
            return lv;
        } finally {
            if (p != null) {
                p.close();
            }
            if (r != null) {
                r.close();
            }
        }
    }

    /**
     * Injects every entry of a variable map with define true and the given legacy flag, passing
     * resources on so that CI entries can record themselves. Each entry's source appends its
     * variable name, so source "group/g1" and variable "host" give "group/g1/host". A map without
     * an entry list does nothing.
     */
    public void expandVarMap(VarEvalContext vc, String source, AbstractVariableSet to, TriggerVarMap from,
            List<RuntimeResource> resources, boolean legacy) throws DirectoryException {
        if (log.isDebugEnabled()) {
            log.debug("VarEngine: " + source + " expandMap() expanding variable map into target variable set");
        }
        LinkedList<TriggerVarMap.TriggerVarEntry> vm = from.getList();
        if (vm == null) {
            return;
        }
        for (TriggerVarMap.TriggerVarEntry e : vm) {
            injectVar(vc, source + "/" + e.getVarName(), to, null, e, null, null, resources, true, legacy);
        }
        if (log.isDebugEnabled()) {
            log.debug("VarEngine: expandMap completes successfully");
        }
    }

    // assumes an expression, not an expanded string
    @Override
    public boolean shouldEvalExact(String input) {
        // Matches only these two prefixes, at the very start and with this exact case. " !IF("
        // with a leading space, or "!if(", therefore goes down the list path instead.
        return input.startsWith("!EXACT(") || input.startsWith("!IF(");
    }

    // paramVars supply the values of workflow parameters,
    // inputVars supply parameter values for legacy variable sets
    @Override
    public void injectVar(VarEvalContext vc, String source, AbstractVariableSet to, HashMap<String, String> triggerVarSet,
            TriggerVarMap.TriggerVarEntry from, AnyMap paramVars, AbstractVariableSet inputVars,
            List<RuntimeResource> resources, boolean define, boolean legacy) throws DirectoryException {
        if (log.isDebugEnabled()) {
            log.debug("VarEngine: asked to inject variable: " + from.getVarName() + ", legacy = " + legacy
                    + ", from method = " + from.getMethod() + ", source = '" + source + "'");
        }

        // Dispatches on the entry's method. Template entries are handled only for legacy sets, and
        // JS expression, JS script and value entries only for expression sets; parameters, CIs and
        // dates are handled for both, with separate code per layer. Unknown methods are ignored.
        // The define flag chooses between defining and setting on the legacy template, legacy
        // parameter, legacy CI and both date paths, while the remaining expression-layer paths
        // define unconditionally. Where triggerVarSet is filled, it receives a text form of the
        // value under the variable name.
        switch (from.getMethod()) {
        case TriggerVarMap.METHOD_TEMPLATE:
            if (legacy) {
                if (log.isDebugEnabled()) {
                    log.debug("VarEngine: it's a legacy template");
                }

                // the expression is expanded into a list; a single item is stored as a string
                try {
                    List expandedList = new ArrayList();
                    String s = from.getValue1();
                    if (log.isDebugEnabled()) {
                        log.debug("VarEngine: the string value is '" + s + "'");
                    }
                    // The exact path defines the result directly, whatever define says, and
                    // records nothing in triggerVarSet.
                    if (shouldEvalExact(s)) {
                        log.debug("will use exact");
                        Object v = expandExactLegacy(from.getVarName(), s, true, to);
                        log.debug("Setting: " + from.getVarName() + ", result = " + v + ", type = "
                                + (v == null ? "null" : v.getClass().getName()));
                        to.defineVariable(from.getVarName(), v);
                    } else {
                        // Otherwise the value is split into items. No items defines the variable
                        // as null with a warning. One non-null item is expanded again by Velocity
                        // in non-strict mode and stored as a string. One null item stores null.
                        // Several items are stored as the list itself.
                        List itemList = processListVariableLegacy(s, to);
                        if (log.isDebugEnabled()) {
                            log.debug("VarEngine: after processListVariableLegacy(), the list is: ");
                            if (itemList != null) {
                                int i = 0;
                                for (Object o : itemList) {
                                    log.debug("    " + (i++) + ": " + (o == null ? "null" : o.toString()
                                            + ", type = " + o.getClass().getName()));
                                }
                            }
                        }
                        for (Object o : itemList) {
                            expandedList.add(o);
                        }
                        // The empty-list case also defines rather than sets, ignoring the define
                        // flag, and leaves triggerVarSet untouched.
                        if (expandedList.isEmpty()) {
                            try {
                                log.debug("Setting: " + from.getVarName() + " to null (empty list)");
                                to.defineVariable(from.getVarName(), null);
                            } catch (ReadOnlyVariableSetException e) {
                                // ignore
                            }
                            log.warn("WARN: Trigger variable has evaluated to null. Check that expression is valid");
                        } else if (expandedList.size() == 1) {
                            if (expandedList.get(0) != null) {
                                if (log.isDebugEnabled()) {
                                    log.debug("VarEngine: calling expandStringLegacy on " + expandedList.get(0));
                                }
                                // The single item goes through Velocity a second time even though
                                // processListVariableLegacy may already have expanded it; strict
                                // is false here.
                                String expandString = expandStringLegacy(from.getVarName(),
                                        expandedList.get(0).toString(), false, to);
                                if (log.isDebugEnabled()) {
                                    log.debug("VarEngine: expanded string is now '" + expandString + "'");
                                }
                                try {
                                    log.debug("Setting: " + from.getVarName() + ", result = " + expandString
                                            + ", type = "
                                            + (expandString == null ? "null" : expandString.getClass().getName()));
                                    if (define) {
                                        to.defineVariable(from.getVarName(), expandString);
                                    } else {
                                        to.setVariable(from.getVarName(), expandString);
                                    }
                                    if (log.isDebugEnabled()) {
                                        log.debug("VarEngine: set variable " + from.getVarName() + " = " + expandString);
                                    }
                                    if (triggerVarSet != null) {
                                        triggerVarSet.put(from.getVarName(), expandString);
                                    }
                                } catch (ReadOnlyVariableSetException e) {
                                    // ignore
                                } catch (UndefinedVariableException ex2) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("VarEngine: parameter " + from.getVarName() + " was not defined");
                                    }
                                    // An UndefinedVariableException from setVariable reaches the
                                    // caller as a PermissionDeniedException with key
                                    // undefinedVariable and the variable name.
                                    throw new PermissionDeniedException("undefinedVariable",
                                            new Attribute[] { new Attribute(from.getVarName()) });
                                }
                            } else {
                                try {
                                    if (define) {
                                        to.defineVariable(from.getVarName(), null);
                                    } else {
                                        to.setVariable(from.getVarName(), null);
                                    }
                                    if (log.isDebugEnabled()) {
                                        log.debug("VarEngine: set variable " + from.getVarName() + " = null");
                                    }
                                    if (triggerVarSet != null) {
                                        triggerVarSet.put(from.getVarName(), null);
                                    }
                                } catch (ReadOnlyVariableSetException e) {
                                    // ignore
                                } catch (UndefinedVariableException ex2) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("VarEngine: parameter " + from.getVarName() + " was not defined");
                                    }
                                    throw new PermissionDeniedException("undefinedVariable",
                                            new Attribute[] { new Attribute(from.getVarName()) });
                                }
                                log.debug("Processing trigger variable expression: " + s + " = " + null);
                            }
                        } else {
                            try {
                                log.debug("Setting: " + from.getVarName() + ", result = " + expandedList + ", type = "
                                        + (expandedList == null ? "null" : expandedList.getClass().getName()));
                                if (define) {
                                    to.defineVariable(from.getVarName(), expandedList);
                                } else {
                                    to.setVariable(from.getVarName(), expandedList);
                                }
                                // The trigger var set receives the items joined with ", ", with a
                                // null item contributing empty text: items "a", null, "c" become
                                // "a, , c".
                                String z = "";
                                for (Object zz : expandedList) {
                                    if (z.length() > 0) {
                                        z += ", ";
                                    }
                                    z += (zz == null) ? "" : zz.toString();
                                }
                                if (triggerVarSet != null) {
                                    triggerVarSet.put(from.getVarName(), z);
                                }
                            } catch (ReadOnlyVariableSetException e) {
                                // ignore
                            } catch (UndefinedVariableException ex2) {
                                if (log.isDebugEnabled()) {
                                    log.debug("VarEngine: parameter " + from.getVarName() + " was not defined");
                                }
                                throw new PermissionDeniedException("undefinedVariable",
                                        new Attribute[] { new Attribute(from.getVarName()) });
                            }
                            log.debug("Processing trigger variable expression: " + s
                                    + " [Is a list] adding variable name: " + from.getVarName());
                        }
                    }
                } catch (Exception ex) {
                    // DirectoryException instances pass through unchanged. Every other exception,
                    // including runtime ones, is logged and replaced by internalFailure naming the
                    // variable.
                    if (ex instanceof DirectoryException) {
                        throw (DirectoryException) ex;
                    }
                    log.error("Internal failure expanding variables: ", ex);
                    throw new com.dallara.situate.wf.WorkflowException("internalFailure",
                            new Attribute[] { new Attribute(from.getVarName()) });
                }
            }
            break;
        case TriggerVarMap.METHOD_PARAMETER:
            // The legacy parameter copy needs inputVars; a legacy call without it does nothing for
            // this entry. A missing input variable becomes undefinedVariable and a read-only
            // target becomes variable, both as PermissionDeniedException.
            if (legacy && (inputVars != null)) {
                if (log.isDebugEnabled()) {
                    log.debug("VarEngine: it's a parameter (" + from.getVarName()
                            + "), should get from passed input vars: "
                            + ((inputVars == null) ? "inputVars" : inputVars.toString()));
                }
                try {
                    Object result = inputVars.getVariable(from.getVarName());
                    log.debug("Passing parameter values: " + from.getVarName() + ", result = " + result + ", type = "
                            + (result != null ? result.getClass().getName() : "null"));
                    if (define) {
                        to.defineVariable(from.getVarName(), result);
                    } else {
                        to.setVariable(from.getVarName(), result);
                    }
                    // A null value is recorded as the text "null" rather than as a null entry.
                    if (triggerVarSet != null) {
                        if (result == null) {
                            triggerVarSet.put(from.getVarName(), "null");
                        } else {
                            triggerVarSet.put(from.getVarName(), result.toString());
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("VarEngine: injected " + from.getVarName() + " = "
                                + ((result == null) ? "null" : result.toString()));
                    }
                } catch (UndefinedVariableException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug("VarEngine: parameter " + from.getVarName() + " was not defined");
                    }
                    throw new PermissionDeniedException("undefinedVariable",
                            new Attribute[] { new Attribute(from.getVarName()) });
                } catch (ReadOnlyVariableSetException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug("VarEngine: the destination variable set was read-only");
                    }
                    throw new PermissionDeniedException("variable",
                            new Attribute[] { new Attribute(from.getVarName()) });
                }
            }
            if (!legacy) {
                try {
                    // The expression layer reads parameters from paramVars. A value with type code
                    // 10 is rejected with undefinedParameter; any other value is defined and, at
                    // log level 2 or lower, logged as a ParamRecordEntry. When paramVars is null,
                    // an error is logged with a fresh Exception so the stack trace shows the
                    // calling path, and nothing is defined.
                    if (paramVars != null) {
                        Any result = paramVars.getAttribute(from.getVarName());
                        if (result.getType() == 10) {
                            throw new com.dallara.situate.wf.WorkflowException("undefinedParameter",
                                    new Attribute[] { new Attribute(from.getVarName()) });
                        }
                        to.defineVariable(from.getVarName(), result);
                        if (vc.getLogLevel() <= 2) {
                            ParamRecordEntry rr = new ParamRecordEntry(source, from.getVarName(), result);
                            vc.log(rr);
                        }
                    } else {
                        log.error("paramVars are null at: ", new Exception());
                    }
                } catch (ReadOnlyVariableSetException e) {
                    // ignore
                }
            }
            break;
        // CI entries need the manager's CMDB. They resolve a CI id from value2, bind the CI into
        // the target set, and optionally record it as a runtime resource. Both layers share this
        // path; only the binding step differs.
        case TriggerVarMap.METHOD_CI:
            if (log.isDebugEnabled()) {
                log.debug("VarEngine: it's a CMDB CI, id = " + from.getValue2());
            }
            com.dallara.situate.cmdb2.CMDB cmdb = wfm.getCMDB();
            if (cmdb == null) {
                throw new com.dallara.situate.wf.WorkflowException("noCmdbManager");
            }
            // value2 is read as an annotated string. When hint 2 is present, its value is an
            // expression evaluated against the target set as the effective user, and the string
            // result is the id. Otherwise the value itself is the id.
            AnnotatedString as = new AnnotatedString();
            as.setString(from.getValue2());
            if (log.isDebugEnabled()) {
                log.debug("VarEngine looking up CMDB item: " + as.getValue());
            }
            String vxx;
            if (as.getHint(2) != null) {
                String s = as.getValue();
                Parser p = null;
                Result r = null;
                try {
                    p = new Parser(source, s, to);
                    p.setLogLevel(vc.getLogLevel());
                    r = p.parse();
                    if (!r.isSuccessful()) {
                        if (vc.getLogLevel() <= 2) {
                            ResultRecordEntry rr = new ResultRecordEntry(source, s, r);
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        // Failures on this path use the key varType with the error text as
                        // attribute, unlike the javascriptFailure key used when evaluating plain
                        // expressions.
                        throw new com.dallara.situate.wf.WorkflowException("varType", new Attribute[] { new Attribute(
                                e.toString()) }, e);
                    }

                    r = p.executeExpression(vc.getEffectiveUser(), to);
                    ResultRecordEntry rr = null;
                    if (vc.getLogLevel() <= 2) {
                        rr = new ResultRecordEntry(source, s, r);
                    }
                    if (!r.isSuccessful()) {
                        if (rr != null) {
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        throw new com.dallara.situate.wf.WorkflowException("varType", new Attribute[] { new Attribute(
                                e.toString()) }, e);
                    }

                    vxx = r.getExpressionResult().getString();
                    if (rr != null) {
                        vc.log(rr);
                    }
                } finally {
                    if (p != null) {
                        p.close();
                    }
                    if (r != null) {
                        r.close();
                    }
                }
            } else {
                vxx = as.getValue();
            }

            // The load runs as the effective user. A null result throws noCmdbCi naming the source
            // path, so an unknown id can be traced to the entry it came from.
            CI ci = cmdb.load(vc.getEffectiveUser(), vxx);
            if (ci == null) {
                log.debug("VarEngine: CMDB item not found. Source = " + source);
                throw new com.dallara.situate.wf.WorkflowException("noCmdbCi", new Attribute[] { new Attribute(source) });
            }
            try {
                // Legacy sets receive the CI as a subset, defined or set according to the define
                // flag. Expression sets receive a Ci wrapper through defineVariable, and its
                // properties are logged as JSON at info level; a mapping failure only skips that
                // log line.
                if (legacy) {
                    if (log.isDebugEnabled()) {
                        log.debug("VarEngine: Defining new CI for " + from.getVarName());
                    }
                    if (define) {
                        to.defineSubSet(from.getVarName(), new CiVariableSet(ci));
                    } else {
                        to.setSubSet(from.getVarName(), new CiVariableSet(ci));
                    }
                } else {
                    AnyMap m = ci.getProperties();
                    to.defineVariable(from.getVarName(), new Ci(ci));
                    try {
                        log.info("Info: Defining CI object: " + m.toJSON() + ", as variable: " + from.getVarName());
                    } catch (NoJSONMappingException e) {
                        // do nothing
                    }
                }
            } catch (ReadOnlyVariableSetException ex) {
                throw new PermissionDeniedException("variable", new Attribute[] { new Attribute(from.getVarName()) });
            } catch (UndefinedVariableException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("VarEngine: the destination variable set was undefined");
                }
                throw new PermissionDeniedException("undefinedVariable",
                        new Attribute[] { new Attribute(from.getVarName()) });
            }
            // The check and the add run under the list's monitor, so they act as one step for
            // threads that lock the same list. Duplicates are detected with contains and therefore
            // rely on RuntimeResource equality. CIs use kind 2 here; groups use kind 3 in
            // injectGroupTraceResources.
            if (resources != null) {
                synchronized (resources) {
                    // avoid duplicate resources
                    RuntimeResource r = new RuntimeResource(2, ci.getId());
                    if (!resources.contains(r)) {
                        log.debug("VarEngine: creating runtime resource: " + r);
                        resources.add(r);
                    }
                }
            }
            break;
        // Date entries are computed from a DateVarItem. The legacy path uses processDateVarLegacy,
        // which converts its result to a DateTimeBuilder; the expression path uses processDateVar,
        // which returns a Date. Both store the value according to the define flag, and both map
        // read-only and undefined targets to PermissionDeniedException.
        case TriggerVarMap.METHOD_DATE:
            // date variables
            if (legacy) {
                if (log.isDebugEnabled()) {
                    log.debug("VarEngine: it's a date expression (legacy)");
                }
                DateVarItem dvi = (DateVarItem) from.getExtendedVarItem();
                // process date expression
                Object obj = processDateVarLegacy(dvi, to);
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("VarEngine: injected " + from.getVarName() + " = " + obj);
                    }
                    if (define) {
                        to.defineVariable(from.getVarName(), obj);
                    } else {
                        to.setVariable(from.getVarName(), obj);
                    }
                } catch (ReadOnlyVariableSetException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug("VarEngine: the destination variable set was read-only");
                    }
                    throw new PermissionDeniedException("variable", new Attribute[] { new Attribute(from.getVarName()) });
                } catch (UndefinedVariableException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug("VarEngine: the destination variable set was undefined");
                    }
                    throw new PermissionDeniedException("undefinedVariable",
                            new Attribute[] { new Attribute(from.getVarName()) });
                }
                // The break keeps the legacy case from falling through into the expression date
                // code below.
                break;
            }

            if (log.isDebugEnabled()) {
                log.debug("VarEngine: it's a date expression (JS)");
            }
            DateVarItem dvi = (DateVarItem) from.getExtendedVarItem();
            // process date expression
            Date obj = processDateVar(dvi, to);
            try {
                if (log.isDebugEnabled()) {
                    log.debug("VarEngine: injected " + from.getVarName() + " = " + obj);
                }
                if (define) {
                    to.defineVariable(from.getVarName(), obj);
                } else {
                    to.setVariable(from.getVarName(), obj);
                }
            } catch (ReadOnlyVariableSetException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("VarEngine: the destination variable set was read-only");
                }
                throw new PermissionDeniedException("variable", new Attribute[] { new Attribute(from.getVarName()) });
            } catch (UndefinedVariableException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("VarEngine: the destination variable set was undefined");
                }
                throw new PermissionDeniedException("undefinedVariable",
                        new Attribute[] { new Attribute(from.getVarName()) });
            }
            break;
        // JS expression entries are ignored for legacy sets. For expression sets, the value is
        // parsed, executed against the target set as the effective user, and defined under the
        // variable name, and the record is marked as a definition. A read-only target is ignored
        // without logging the record.
        case TriggerVarMap.METHOD_JS_EXPRESSION:
            if (log.isDebugEnabled()) {
                log.debug("VarEngine: asked js expression");
            }
            if (legacy) {
                // don't ask js expressions to legacy templates
            } else {
                String s = from.getValue1();
                Parser p = null;
                Result r = null;
                try {
                    p = new Parser(source, s, to);
                    p.setLogLevel(vc.getLogLevel());
                    r = p.parse();
                    if (!r.isSuccessful()) {
                        if (vc.getLogLevel() <= 2) {
                            ResultRecordEntry rr = new ResultRecordEntry(source, s, r);
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
                    }

                    r = p.executeExpression(vc.getEffectiveUser(), to);
                    ResultRecordEntry rr = null;
                    if (vc.getLogLevel() <= 2) {
                        rr = new ResultRecordEntry(source, s, r);
                    }
                    if (!r.isSuccessful()) {
                        if (rr != null) {
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        throw new com.dallara.situate.wf.WorkflowException("javascriptFailure", new Attribute[0], e);
                    }

                    try {
                        to.defineVariable(from.getVarName(), r.getExpressionResult());
                        if (rr != null) {
                            rr.setVariable(from.getVarName());
                            vc.log(rr);
                        }
                        if (triggerVarSet != null) {
                            // A null result is recorded as the text "null".
                            if (r.getExpressionResult() == null) {
                                triggerVarSet.put(from.getVarName(), "null");
                            } else {
                                triggerVarSet.put(from.getVarName(), r.getExpressionResult().toString());
                            }
                        }
                    } catch (ReadOnlyVariableSetException e) {
                        // ignore
                    }
                } finally {
                    if (p != null) {
                        p.close();
                    }
                    if (r != null) {
                        r.close();
                    }
                }
            }
            break;
        // JS script entries follow the same steps as JS expressions, with three differences: they
        // run executeScript, they report failures with the varType key, and they still log the
        // record when the target is read-only.
        case TriggerVarMap.METHOD_JS_SCRIPT:
            if (legacy) {
                // don't ask scriptlets to legacy templates
            } else {
                Parser p = null;
                Result r = null;
                try {
                    String s = from.getValue1();
                    p = new Parser(source, s, to);
                    p.setLogLevel(vc.getLogLevel());
                    r = p.parse();
                    if (!r.isSuccessful()) {
                        if (vc.getLogLevel() <= 2) {
                            ResultRecordEntry rr = new ResultRecordEntry(source, s, r);
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        throw new com.dallara.situate.wf.WorkflowException("varType", new Attribute[] { new Attribute(
                                e.toString()) }, e);
                    }

                    r = p.executeScript(vc.getEffectiveUser(), to);
                    ResultRecordEntry rr = null;
                    if (vc.getLogLevel() <= 2) {
                        rr = new ResultRecordEntry(source, s, r);
                    }
                    if (!r.isSuccessful()) {
                        if (rr != null) {
                            vc.log(rr);
                        }
                        com.dallara.situate.sel.Error e = r.getFirstError();
                        throw new com.dallara.situate.wf.WorkflowException("varType", new Attribute[] { new Attribute(
                                e.toString()) }, e);
                    }

                    try {
                        to.defineVariable(from.getVarName(), r.getExpressionResult());
                        if (rr != null) {
                            vc.log(rr);
                        }
                        if (triggerVarSet != null) {
                            if (r.getExpressionResult() == null) {
                                triggerVarSet.put(from.getVarName(), "null");
                            } else {
                                triggerVarSet.put(from.getVarName(), r.getExpressionResult().toString());
                            }
                        }
                    } catch (ReadOnlyVariableSetException e) {
                        if (rr != null) {
                            vc.log(rr);
                        }
                    }
                } finally {
                    if (p != null) {
                        p.close();
                    }
                    if (r != null) {
                        r.close();
                    }
                }
            }
            break;
        // Value entries hand the multi-type string to Parser.defineMtsString. The trigger var set
        // then reads the variable back as an Any to get its text; if it cannot be read back,
        // nothing is recorded. Legacy sets skip these entries.
        case TriggerVarMap.METHOD_VALUE:
            if (legacy) {
                // don't ask MTS templates to legacy templates
            } else {
                MultiTypeString mts = from.getValue();
                Parser.defineMtsString(to, from.getVarName(), mts);
                if (triggerVarSet != null) {
                    try {
                        Any v = (Any) to.getVariable(from.getVarName());
                        triggerVarSet.put(from.getVarName(), v.toString());
                    } catch (UndefinedVariableException e) {
                        // ignore
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /*
     * Injects group variables, including its parent groups, recursively.
     */

    public void injectGroupTraceResources(VarEvalContext vc, AbstractVariableSet vs, String queueName, String group,
            List<RuntimeResource> resources, boolean legacy) throws DirectoryException {
        // Injects a group's variable map into one set after first injecting its parent chain,
        // recursing through getParentId until it reaches a group without a parent. A group missing
        // from the group manager throws noGroup, and a failed Read permission check or a null
        // context throws noGroupRead naming the group. When resources is given, each group on the
        // chain adds a kind 3 runtime resource, root first, because parents recurse first. A group
        // without a var map contributes no variables.
        if (log.isDebugEnabled()) {
            log.debug("VarEngine: injecting group, queue = " + queueName + ", group = " + group);
        }
        Group g = wfm.getGroupMgr().findGroup(queueName, group);
        if (g == null) {
            throw new com.dallara.situate.wf.WorkflowException("noGroup");
        }
        // pull in parents first, variables defined in current scope supersede parents
        if ((g.getParentId() != null) && (g.getParentId().length() > 0)) {
            if (log.isDebugEnabled()) {
                log.debug("VarEngine: must first inject parent group, queue = " + queueName + ", group = "
                        + g.getParentId());
            }
            // The parent's recursion, including its resource entry and permission check, finishes
            // before this group's resource is added and its map expanded.
            injectGroupTraceResources(vc, vs, queueName, g.getParentId(), resources, legacy);
        }
        if (resources != null) {
            synchronized (resources) {
                // avoid duplicate resources
                RuntimeResource r = new RuntimeResource(3, group);
                if (!resources.contains(r)) {
                    if (log.isDebugEnabled()) {
                        log.debug("VarEngine: creating runtime resource: " + r);
                    }
                    resources.add(r);
                }
            }
        }
        try {
            // A null context cannot supply an effective user. It is therefore raised as a
            // PermissionDeniedException inside the try and reported the same way as a denied read.
            if (vc == null) {
                throw new PermissionDeniedException("Unable to get effective user, object is null");
            } else {
                Acl.hasPermission(vc.getEffectiveUser(), g.getAcl(), "Read", null);
            }
        } catch (PermissionDeniedException ex) {
            throw new com.dallara.situate.wf.WorkflowException("noGroupRead", new Attribute[] { new Attribute("group/"
                    + g.getName()) });
        }

        // a missing group varmap is treated as empty
        if (g.getVarMap() == null) {
            log.warn("VarEngine: group " + group + " does not have a varmap.  Assuming it's empty");
            return;
        }

        // Example: group "web" gives source "group/web", so each of its entries is logged as
        // "group/web/<variable>".
        expandVarMap(vc, "group/" + g.getName(), vs, g.getVarMap(), resources, legacy);
    }

    /**
     * Expands a list expression for a legacy set and guarantees a List result, wrapping a non-list
     * value in a one-element list. Any WorkflowException from the expansion, whatever its original
     * key, is replaced by undefinedVariable naming the whole expression.
     */
    @Override
    public List getVariableAsListLegacy(String listVariable, AbstractVariableSet variableSet) throws WorkflowException {
        try {
            Object o = processListVariableLegacy(listVariable, variableSet);
            if (o instanceof List) {
                log.debug("getVariableAsList returning list with size: " + ((List) o).size());
                return (List) o;
            } else {
                List l = new ArrayList(1);
                l.add(o);
                return l;
            }
        } catch (WorkflowException ex) {
            throw new com.dallara.situate.wf.WorkflowException("undefinedVariable",
                    new Attribute[] { new Attribute(listVariable) });
        }
    }

    /**
     * Decides whether a legacy value denotes a list. Several CSV items make it a list at once. A
     * single item is stripped of every "$", "{" and "}" and looked up, and counts as a list only
     * if the variable holds a java.util.List. No items, or an undefined name, means not a list.
     */
    private boolean isList(String value, AbstractVariableSet vs) {
        List<String> items = csvParser(value);
        if ((items == null) || (items.size() == 0)) {
            return false;
        } else {
            // If more than one item, can already assume it is a list
            if (items.size() == 1) {
                // will be one item - check if it's a variable reference
                String item = items.get(0);
                // Might be a list reference
                item = item.replaceAll("\\$", "");
                // The stripping removes these characters anywhere in the item, so "${hosts}" is
                // looked up as "hosts" and "${a}${b}" as "ab".
                item = item.replaceAll("\\{", "");
                item = item.replaceAll("\\}", "");
                try {
                    Object refObj = vs.getVariable(item);
                    if (!(refObj instanceof List)) {
                        return false;
                    } else {
                        return true;
                    }
                } catch (UndefinedVariableException ex) {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Returns the object that a single-item value refers to, using the same stripping as isList. A
     * multi-item value returns the original text; an empty value or an undefined name returns
     * null.
     */
    private Object getObjectRef(String value, AbstractVariableSet vs) {
        List<String> items = csvParser(value);
        if ((items == null) || (items.size() == 0)) {
            return null;
        } else {
            // If more than one item, the value itself is returned
            if (items.size() == 1) {
                // will be one item - check if it's a variable reference
                String item = items.get(0);
                // Might be a list reference
                item = item.replaceAll("\\$", "");
                item = item.replaceAll("\\{", "");
                item = item.replaceAll("\\}", "");
                try {
                    Object refObj = vs.getVariable(item);
                    return refObj;
                } catch (UndefinedVariableException ex) {
                    return null;
                }
            } else {
                return value;
            }
        }
    }

    // x is,
    // x && x && x && x && ...
    // where each term may be negated with a leading !

    public boolean expandCondAnd(String field, String x, AbstractVariableSet vs) throws DirectoryException {
        // Evaluates terms separated by "&&", each through expandCondNot, and stops at the first
        // false term; an expression with no terms is true. StringTokenizer treats every "&"
        // character as a delimiter, so "a&b" also splits into two terms, and "a && b" gives "a "
        // and " b", which expandCondNot trims.
        log.debug("expandCondAnd '" + x + "'");
        StringTokenizer t = new StringTokenizer(x, "&&");
        boolean v = true;
        while (v && t.hasMoreTokens()) {
            String s = t.nextToken();
            v &= expandCondNot(field, s, vs);
        }
        log.debug("CondAnd returns: " + v);
        return v;
    }

    public boolean expandCondOr(String field, String x, AbstractVariableSet vs) throws DirectoryException {
        log.debug("expandCondOr '" + x + "'");
        // Splits on "|" characters and returns true at the first part whose AND chain holds, so
        // AND binds tighter than OR: "a && !b || c" is read as "a && !b" or "c". No parts means
        // false.
        StringTokenizer t = new StringTokenizer(x, "||");
        while (t.hasMoreTokens()) {
            String s = t.nextToken();
            if (expandCondAnd(field, s, vs)) {
                log.debug("CondOr returns: true");
                return true;
            }
        }
        log.debug("CondOr returns: false");
        return false;
    }

    /**
     * Strips one leading "!" to negate, expands the remainder with expandExactLegacy in strict
     * mode, and counts the term as true only when the result's text equals "true" ignoring case.
     * Example: "TRUE" is true, "yes" and "1" are false, and "!false" is true because "false"
     * expands to itself and is then negated.
     */
    public boolean expandCondNot(String field, String x, AbstractVariableSet vs) throws DirectoryException {
        x = x.trim();
        log.debug("expandCondNot '" + x + "'");
        boolean not = false;
        if (x.startsWith("!")) {
            not = true;
            x = x.substring(1);
            log.debug("not is true");
        }
        log.debug("expanding '" + x + "'");
        Object obj = expandExactLegacy(field, x, true, vs);
        boolean v = obj.toString().equalsIgnoreCase("true");
        log.debug("template returns: " + v);

        if (not) {
            return !v;
        } else {
            return v;
        }
    }

    // should only be called with a non-null value, and the value should be an expression
    @Override
    public Object expandExactLegacy(String field, String input, boolean strict, AbstractVariableSet vs)
            throws DirectoryException {
        // handles !IF(cond,value1,value2) and !EXACT(...); otherwise a single variable
        // reference keeps its object type, a list reference becomes a list and
        // anything else is expanded as a string

        if (input.startsWith("!IF(")) {
            // After "!IF(" the text must end with ")". If it does not, the error message itself is
            // returned as the value rather than thrown. Example: "!IF(${x},yes,no)" gives
            // condition "${x}" and branches "yes" and "no".
            String s = input.substring(4);
            if (s.charAt(s.length() - 1) != ')') {
                // expr must end with right
                return "Expected: closing )";
            } else {
                s = s.substring(0, s.length() - 1);
                // The three parts come from a plain comma split, and StringTokenizer drops empty
                // tokens. A comma inside any part, or an empty part as in "!IF(c,,b)", therefore
                // changes the count and returns the usage message.
                StringTokenizer t = new StringTokenizer(s, ",");
                if (t.countTokens() != 3) {
                    return "Expected: !IF(expression,value1,value2)";
                } else {
                    String cond = t.nextToken();
                    String v1 = t.nextToken();
                    String v2 = t.nextToken();
                    // The condition goes through the OR, AND and NOT evaluator, and the chosen
                    // branch is expanded by this method again. A plain branch such as yes fails
                    // the variable lookups and ends up as strict Velocity text.
                    boolean v = expandCondOr(field, cond, vs);
                    if (v) {
                        return expandExactLegacy(field, v1, true, vs);
                    } else {
                        return expandExactLegacy(field, v2, true, vs);
                    }
                }
            }
        } else if (input.startsWith("!EXACT(")) {
            log.debug("Procsssing !EXACT");
            // "!EXACT(" is seven characters long, and the last character is dropped without
            // checking that it is ")". A one-item expansion is returned unwrapped; any other size
            // is returned as the list.
            String s = input.substring(7);
            // cheat here, we know it ends with )
            s = s.substring(0, s.length() - 1);
            List varList = processListVariableLegacy(s, vs);
            Object result;
            if (varList.size() == 1) {
                result = varList.get(0);
            } else {
                result = varList;
            }
            return result;
        } else {
            Object objRefValue;

            // The fallback order is: an AttributeArray that the text refers to is returned as that
            // object, a list reference is expanded into a list, and anything else becomes a strict
            // Velocity string.
            Object objRef = getObjectRef(input, vs);

            if ((objRef != null) && (objRef instanceof AttributeArray)) {
                objRefValue = objRef;
            } else if (isList(input, vs)) {
                // A var reference to one object in the context variables
                List varList = processListVariableLegacy(input, vs);
                objRefValue = varList;
            } else {
                // Else a string
                objRefValue = expandStringLegacy("input", input, true, vs);
            }
            return objRefValue;
        }

    }

    // splits a comma separated expression into items, evaluating ${var.eval(...)} chunks
    public List processEval(String listExpr, AbstractVariableSet varSet) throws WorkflowException {
        // Scans the text one character at a time, building the current item in pre. Commas close
        // an item and literal characters append to it. "${...}" chunks without ".eval(" are
        // expanded through Velocity and appended to the item, while chunks with ".eval(" are
        // resolved by processEvalChunk, which adds its items directly to the result. Example:
        // "a,${x},b${y}" yields "a", the expansion of ${x}, and "b" followed by the expansion of
        // ${y}.
        log.debug("processEval: " + listExpr);

        String more = listExpr;
        ArrayList<Object> xx = new ArrayList<Object>();
        int ix = 0;
        StringBuilder pre = null;
        while (ix < more.length()) {
            if ((more.charAt(ix) == '$') && (ix + 1 < more.length()) && (more.charAt(ix + 1) == '{')) {
                ix += 2;
                // now scan for the end, allowing nested ${}
                int iy = ix + 1;

                // esc counts nested "${" openings so that their closing braces do not end the
                // outer chunk; the scan stops at a "}" seen while esc is zero.
                int esc = 0;
                while ((iy < more.length()) && ((more.charAt(iy) != '}') || (esc != 0))) {
                    if ((more.charAt(iy) == '$') && (more.charAt(iy + 1) == '{')) {
                        iy++;
                        esc++;
                    } else if (more.charAt(iy) == '}') {
                        esc--;
                    }
                    iy++;
                }
                // Running off the end without a closing brace throws evalExpected with the text
                // from the chunk start onward.
                if (iy >= more.length()) {
                    throw new com.dallara.situate.wf.WorkflowException("evalExpected",
                            new Attribute[] { new Attribute(listExpr.substring(ix)) });
                }

                if (pre != null) {
                    log.debug("LEADING is:" + pre.toString());
                }

                String x = more.substring(ix, iy);
                log.debug("More will be = " + x);
                // ix moves past the closing brace, and the continue below skips the ix++ at the
                // bottom of the loop.
                ix = iy + 1;

                if (x.contains(".eval(")) {
                    String p = "";
                    if (pre != null) {
                        p = pre.toString();
                    }
                    // A non-null return means a postfix after eval(...) was processed. That single
                    // value replaces everything gathered so far, including items already in xx.
                    Object rv = processEvalChunk(xx, x, varSet, p);
                    // a value is only returned when a trailing postfix had to be processed
                    if (rv != null) {
                        ArrayList<Object> xx1 = new ArrayList<Object>();
                        xx1.add(rv);
                        return xx1;
                    }
                    // leading text is dropped after an eval
                    pre = null;
                } else {
                    x = "${" + x + "}";
                    // expand the reference and append it to the current item
                    String y = expandStringLegacy("String item", x, false, varSet);
                    if (pre == null) {
                        pre = new StringBuilder();
                    }
                    pre.append(y);
                }
                continue;
            } else if (more.charAt(ix) == ',') {
                // this implies we are done with the current leading
                if (pre != null) {
                    // An empty stretch between two commas never creates pre, so ",," adds nothing
                    // rather than an empty string.
                    String p = pre.toString();
                    pre = null;
                    xx.add(p);
                }
            } else {
                if (pre == null) {
                    pre = new StringBuilder();
                }
                pre.append(more.charAt(ix));
            }
            ix++;
        }

        // Text after the last comma, or the whole text when there is no comma, is kept as the
        // final item.
        if (pre != null) {
            // just add the trailing part
            xx.add(pre.toString());
        }

        return xx;
    }

    // this should deal with basic .data() style postfix methods,
    // it attempts to stuff a possible array/map into its own VS,
    // and then do a list expansion on the remaining outcome
    public Object processMore(Object oa, AbstractVariableSet varSet, String rest) {
        // Binds oa under the name ___temp in varSet as an array, a map or a plain Any, and leaves
        // it defined there after the call. A value that is neither an Any nor an AnyArray binds
        // nothing. Read-only sets are ignored.
        try {
            if (oa instanceof Any) {
                Any a = (Any) oa;
                try {
                    AnyArray aa = a.getArray();
                    varSet.defineVariable("___temp", aa);
                } catch (TypeException ex) {
                    try {
                        AnyMap aa = a.getMap();
                        varSet.defineVariable("___temp", aa);
                    } catch (TypeException ex2) {
                        varSet.defineVariable("___temp", a);
                    }
                }
            } else if (oa instanceof AnyArray) {
                AnyArray aa = (AnyArray) oa;
                varSet.defineVariable("___temp", aa);
            }
        } catch (ReadOnlyVariableSetException e) {
            // ignore
        }

        // Example: rest ".length()" gives "${___temp.length()}", which the list expander then
        // resolves.
        String xExpanded = "${___temp" + rest + "}";
        try {
            // Only the first item of the expansion is used. An empty expansion fails in get(0),
            // and the catch turns that into null like any other failure.
            List xl = processListVariableLegacy(xExpanded, varSet);
            if (xl == null) {
                return null;
            }
            // only the first item of the expansion is returned. Any failure is logged and turned
            // into null.
            return xl.get(0);
        } catch (Exception ex) {
            log.error("Failed to expand postfix: " + rest, ex);
            return null;
        }
    }

    // the structure we are trying to extract from looks like var.eval("expression")[.more]
    // where more is a postfix chunk.
    // resolved items are added to 'xx'; a non-null return value is the result of processing the postfix

    public Object processEvalChunk(ArrayList<Object> xx, String listExpr, AbstractVariableSet varSet, String pre)
            throws WorkflowException {
        // Example trace for data.eval("x > 1").length(): first is "data", the text after "eval("
        // loses its opening quote, lastIndexOf finds the final quote followed by a parenthesis,
        // the expression becomes x > 1, and rest becomes ".length()".
        String x = listExpr;

        // ok, break up x
        int ix = x.indexOf(".");
        if (ix < 0) {
            throw new com.dallara.situate.wf.WorkflowException("undefinedVariable",
                    new Attribute[] { new Attribute(listExpr) });
        }

        String first = x.substring(0, ix);
        x = x.substring(ix + 1);

        Object o = null;
        try {
            o = varSet.getVariable(first);
        } catch (UndefinedVariableException ex) {
            throw new com.dallara.situate.wf.WorkflowException("undefinedVariable",
                    new Attribute[] { new Attribute(first) });
        }

        // The variable before the first dot must hold an Attributes object, whose eval method runs
        // the expression. A missing name gives undefinedVariable; any other type gives varType.
        if ((o == null) || !(o instanceof Attributes)) {
            throw new com.dallara.situate.wf.WorkflowException("varType", new Attribute[] { new Attribute(first) });
        }

        // should now start with eval("
        if (!x.startsWith("eval(")) {
            throw new com.dallara.situate.wf.WorkflowException("evalExpected", new Attribute[] { new Attribute(first) });
        }

        x = x.substring(5);
        // The opening quote is optional, but a closing quote is required, because the end is found
        // by searching for a quote followed by ")".
        if ((x.length() > 0) && (x.charAt(0) == '\"')) {
            x = x.substring(1);
        }

        // find the ending ")
        ix = x.lastIndexOf("\")");
        // lastIndexOf picks the final quote-and-parenthesis pair, so an expression that itself
        // contains that pair stays whole.
        if (ix < 0) {
            throw new com.dallara.situate.wf.WorkflowException("evalExpected", new Attribute[] { new Attribute(first) });
        }

        String rest = x.substring(ix + 2);
        x = x.substring(0, ix);

        // this could be an expression
        String xExpanded = x;
        // The expression text is first run through the list expander and its first item used. Any
        // failure, including a first item that is not a String, keeps the raw text.
        try {
            List xl = processListVariableLegacy(x, varSet);
            if (xl != null) {
                xExpanded = (String) xl.get(0);
            }
        } catch (Exception e) {
            // ignore
        }

        Object oa = ((Attributes) o).eval(xExpanded);

        log.debug("**** EVAL output is: " + oa);

        // A rest consisting of a single "." is ignored, and the eval result goes through the
        // flattening below.
        if ((rest.length() > 1) && (rest.charAt(0) == '.')) {
            // we had some more, process the temp variable
            oa = processMore(oa, varSet, rest);
            if (oa == null) {
                throw new com.dallara.situate.wf.WorkflowException("undefinedVariable",
                        new Attribute[] { new Attribute(listExpr) });
            }
            return oa;
        }
        // Results are flattened into xx. Array elements that are Attributes of type '{' add their
        // map, other Attributes are added as they are, and other elements add their text. A map or
        // a non-array Any is added as one element, and any other object is added unchanged.
        if (oa instanceof Any) {
            Any a = (Any) oa;
            try {
                AnyArray aa = a.getArray();

                for (int i = 0; i < aa.size(); i++) {
                    Any av = aa.get(i);
                    if (av instanceof Attribute) {
                        Attribute az = (Attribute) av;
                        if (az.getType() == '{') {
                            xx.add(az.getMap());
                        } else {
                            xx.add(az);
                        }
                    } else {
                        xx.add(av.toString());
                    }
                }
            } catch (TypeException ex) {
                try {
                    AnyMap aa = a.getMap();

                    if (aa != null) {
                        xx.add(aa);
                    } else {
                        // single result
                        xx.add(a);
                    }
                } catch (TypeException ex2) {
                    xx.add(a);
                }
            }
        } else if (oa instanceof AnyArray) {
            AnyArray aa = (AnyArray) oa;
            for (int i = 0; i < aa.size(); i++) {
                Any av = aa.get(i);
                if (av instanceof Attribute) {
                    Attribute az = (Attribute) av;
                    if (az.getType() == '{') {
                        try {
                            xx.add(az.getMap());
                        } catch (TypeException e) {
                            // ignore
                        }
                    } else {
                        xx.add(az);
                    }
                } else {
                    xx.add(av.toString());
                }
            }
        } else {
            xx.add(oa);
        }

        // null tells processEval that the items were added to xx directly.
        return null;
    }

    // used to detect functions that must first be processed as an eval,
    // as their output isn't easily indicated
    boolean processAsEval(String s) {
        // These are plain substring checks, so the markers count anywhere in the text, including
        // inside literal parts, and ".exists" matches without a parenthesis.
        return s.contains(".eval(") || s.contains(".findIn(") || s.contains(".findInList(") || s.contains(".exists")
                || s.contains(".findMembers(");
    }

    // convert the input string into a list, expanding it
    @Override
    public List processListVariableLegacy(String listExpr, AbstractVariableSet varSet)
            throws WorkflowException {
        // Expands a legacy list expression in stages. Expressions containing "${" and an
        // eval-style marker go to the findMembers shortcut or to processEval and return from
        // there. Otherwise a "${|name|}" splice is applied and the text is split as CSV. Each item
        // is then either resolved as a whole-item variable reference, possibly with a subset
        // prefix or a method suffix, or expanded as a non-strict Velocity string.
        log.debug("processListVariableLegacy string: " + listExpr);

        if (listExpr.contains("${") && processAsEval(listExpr)) {
            // The shortcut needs the exact prefix "${obj.assets.findMembers(", which is 25
            // characters, and a closing "}"; the last two characters, normally ")}", are cut off.
            // Example: ${obj.assets.findMembers("web","prod")} gives a1 web and a2 prod after
            // trimming and removing one quote at each end.
            if (listExpr.startsWith("${obj.assets.findMembers(") && listExpr.endsWith("}")) {
                String s = listExpr.substring(25);
                s = s.substring(0, s.length() - 2);
                String[] v = s.split(",");
                String a1 = v[0].trim();
                String a2 = v[1].trim();

                if (a1.startsWith("\"")) {
                    a1 = a1.substring(1);
                }
                if (a1.endsWith("\"")) {
                    a1 = a1.substring(0, a1.length() - 1);
                }
                if (a2.startsWith("\"")) {
                    a2 = a2.substring(1);
                }
                if (a2.endsWith("\"")) {
                    a2 = a2.substring(0, a2.length() - 1);
                }

                ArrayList<String> l = new ArrayList<String>();
                try {
                    // Any failure reading obj.assets or calling findMembers gives an empty list
                    // rather than an error.
                    AbstractVariableSet vs = varSet.getSubSet("obj");
                    GroupedObject bo = (GroupedObject) vs.getVariable("assets");

                    String[] vv = bo.findMembers(a1, a2);
                    for (String sxx : vv) {
                        l.add(sxx);
                    }
                } catch (Exception e) {
                	// Ignore
                }
                return l;
            }

            List l = (processEval(listExpr, varSet));
            return l;
        }

        // The splice applies only when "${|" appears after the first character. The text between
        // it and the first "|}" names a variable whose toString replaces the whole marker.
        // Example: "x${|v|}y" with v holding "1" becomes "x1y". An undefined or null variable
        // leaves the text as it was.
        int ix = listExpr.indexOf("${|");
        if (ix > 0) {
            // value prefix must be expanded different
            String y = listExpr.substring(0, ix);
            // find the end
            int iy = listExpr.indexOf("|}");
            if (iy > 0) {
                // get the array reference
                String v = listExpr.substring(ix + 3, iy);
                // trailing items
                String z = listExpr.substring(iy + 2);
                Object vx = null;
                try {
                    vx = varSet.getVariable(v);
                } catch (UndefinedVariableException e) {
                	// Ignore
                }
                if (vx != null) {
                    listExpr = y + vx + z;
                }
            }
        }

        List<Object> expandedList = new ArrayList<Object>();
        List<String> items = new ArrayList<String>();

        items = csvParser(listExpr);
        // When the CSV split yields no items, the result is a one-element list holding an empty
        // string rather than an empty list.
        if (items.isEmpty()) {
            items.add(""); // return a single empty string
            return items;
        }

        boolean pl = false;
        // An item counts as a reference when the trimmed text is a single ${...}: a name followed
        // by optional dotted parts made of letters, digits, "/", "_", "-", parentheses, commas and
        // quotes, ending at the closing brace.
        for (String item : items) {
            pl = true;
            String itemBeforeTrim = item;

            // remove extra white space
            item = item.trim();

            // if full expression, it is a variable reference
            if (item.matches("\\$\\{[a-zA-Z0-9\\-_]+[[\\.]?[a-zA-Z0-9/\\_\\-\\(,\\d+\\)\\\"\\\"\\.]*]*}$")) {
                if (log.isDebugEnabled()) {
                    log.debug("Processing list variable: " + item);
                }
                String[] keyParts = item.split("\\.");
                String method = null;
                // With more than two dot parts, the first part names a subset and the remainder is
                // expanded inside it. Example: "${group1.aList.length}" looks up subset group1 and
                // recurses on "${aList.length}". The removal treats key as a regular expression
                // and removes every occurrence.
                if (keyParts.length > 2) {
                    // This is a sub variable set expression e.g. group1.aList.length
                    String[] kkeyParts = item.split("\\.", 2);
                    String key = kkeyParts[0].replaceAll("\\$", "");
                    // Might be a list reference
                    key = key.replaceAll("\\{", "");
                    try {
                        Object objRef = varSet.getSubSet(key);
                        if (objRef instanceof AbstractVariableSet) {
                            AbstractVariableSet avs = (AbstractVariableSet) objRef;
                            String expr = item.replaceAll(key + "\\.", "");
                            List aList = this.processListVariableLegacy(expr, avs);
                            expandedList.addAll(aList);
                        }
                    } catch (UndefinedVariableException ex) {
                        throw new com.dallara.situate.wf.WorkflowException("undefinedVariable",
                                new Attribute[] { new Attribute(key) });
                    }
                } else {
                    String key;
                    // With two parts, the second is a method name with "()" and "}" removed:
                    // "${hosts.size()}" gives key hosts and method size. With one part, "${hosts}"
                    // gives key hosts and no method.
                    if (keyParts.length == 2) {
                        key = keyParts[0].replaceAll("\\$", "");
                        method = keyParts[1].replaceAll("\\(\\)", "");
                        method = method.replaceAll("\\}", "");
                    } else {
                        key = item.replaceAll("\\$", "");
                    }

                    // Might be a list reference
                    key = key.replaceAll("\\{", "");
                    key = key.replaceAll("\\}", "");

                    // A name the set does not report as defined adds nothing to the result and
                    // raises no error.
                    if (varSet.isDefined(key)) {
                        try {
                            Object objRef;

                            try {
                                // If the direct lookup fails, the name is treated as a subset, the
                                // remainder is expanded inside it, and the loop goes on to the
                                // next item.
                                objRef = varSet.getVariable(key);
                            } catch (UndefinedVariableException ex) {
                                // If not a simple variable lets see if it a subSet variable
                                AbstractVariableSet avs = varSet.getSubSet(key);

                                String expr = item.replaceAll(key + "\\.", "");
                                List aList = this.processListVariableLegacy(expr, avs);

                                expandedList.addAll(aList);
                                continue;
                            }
                            // A List value is copied element by element while its elements are
                            // Strings. At the first non-String element, everything copied from
                            // this list is removed and the whole list is appended as it is.
                            if (objRef instanceof List) {
                                List l = (List) objRef;
                                int start = expandedList.size();
                                for (Object o : l) {
                                    if (o instanceof String) {
                                        String nextItem = (String) o;
                                        expandedList.add(nextItem);
                                    } else {
                                        expandedList.subList(start, expandedList.size()).clear();
                                        expandedList.addAll((List) objRef);
                                        break;
                                    }
                                }
                            } else {
                                if (method != null) {
                                    // A method suffix is invoked by reflection with the string
                                    // arguments parsed from its text. An array result keeps only
                                    // its String members, a List result is appended element by
                                    // element, any other non-null value is appended once, and null
                                    // adds nothing.
                                    Object mr = invokeMethod(objRef, method);

                                    if (mr != null) {
                                        if (mr.getClass().isArray()) {
                                            // we need to convert array to a list
                                            List mrList = new ArrayList();
                                            Object[] mrArr = (Object[]) mr;
                                            for (Object arrayMember : mrArr) {
                                                if (arrayMember instanceof String) {
                                                    mrList.add(arrayMember);
                                                }
                                            }
                                            expandedList.addAll(mrList);
                                        } else if (mr instanceof List) {
                                            expandedList.addAll((List) mr);
                                        } else {
                                            expandedList.add(mr);
                                        }
                                    }
                                } else {
                                    // Without a method, the variable's value is appended as one
                                    // object, even if it is a map or an array.
                                    expandedList.add(objRef);
                                }
                            }
                        } catch (UndefinedVariableException ex) {
                            throw new com.dallara.situate.wf.WorkflowException("undefinedVariable",
                                    new Attribute[] { new Attribute(key) });
                        }
                    }
                }
            } else {
                // plain string item
                String protectedNSValue = expandStringLegacy("String item", itemBeforeTrim, false, varSet);
                // Items that are not a single reference are expanded untrimmed, so leading and
                // trailing spaces inside the item survive the expansion.
                expandedList.add(protectedNSValue);
            }
        }

        if (!pl && (expandedList.size() == 1)) {
            expandedList = new ArrayList<Object>();
            expandedList.add(listExpr);
        }

        return expandedList;
    }

    /**
     * Tests whether the first dot-separated part of an item, with "$" and "{" removed, names a
     * defined subset of a VariableSet; any other kind of set gives false. Example: "${sit.name}"
     * checks subset "sit".
     */
    protected boolean isXonaNameSpace(String item, AbstractVariableSet avs) {

        String[] keyParts = item.split("\\.");
        if ((keyParts.length > 0) && (avs != null) && (avs instanceof VariableSet)) {
            String key = keyParts[0];
            key = key.replaceAll("\\$", "");
            key = key.replaceAll("\\{", "");

            VariableSet vs = (VariableSet) avs;

            log.debug("Is variable reference part of protected namespace: " + key + ", " + vs.isDefinedSubSet(key));

            return vs.isDefinedSubSet(key);
        } else {
            return false;
        }
    }

    // takes a string and converts into a list
    @Override
    public List csvParser(String value) {
        // Splits the value into lines on "\n" or "\r\n", parses each line as CSV and concatenates
        // the fields in line order. A null or empty value gives an empty list.
        List l = new ArrayList();
        if ((value != null) && (value.length() > 0)) {
            String[] lines = value.split("\\r?\\n");
            for (String line : lines) {
                List x = doCsvParser(line);
                for (Object v : x) {
                    l.add(v);
                }
            }
        }
        return l;
    }

    /**
     * Parses one line with CSVParserImpl.parseString; quoting and separator rules are those of
     * that parser.
     */
    private List doCsvParser(String value) {
        return CSVParserImpl.parseString(value);
    }

    // convert ? to List
    public List listFromObject(Object listExpr) throws WorkflowException {
        // A String becomes a one-element list, a List is returned as the same object rather than a
        // copy, and anything else, including null, throws notList.
        if (listExpr instanceof String) {
            List l = new ArrayList();
            l.add((String) listExpr);
            return l;
        } else if (listExpr instanceof List) {
            return ((List) listExpr);
        } else {
            throw new com.dallara.situate.wf.WorkflowException("notList");
        }
    }

    /**
     * Splits text such as get("a") into a name and string arguments, then invokes the method by
     * reflection; "size" gives name size and no arguments.
     */
    protected Object invokeMethod(Object obj, String method) throws WorkflowException {

        String methodName = parseMethodName(method);
        String[] args = parseMethodArgs(method);

        return invokeMethod(obj, methodName, args);
    }

    /**
     * Searches the object's public methods, inherited ones included, for a name match whose
     * parameter types equal the argument classes by name. Every match is invoked and the last
     * result is kept, and getMethods gives no guaranteed order. A null target returns null without
     * a search, no match throws noMethod, and a reflection failure is logged and rethrown with the
     * method name.
     */
    protected Object invokeMethod(Object obj, String methodName, Object[] args) throws WorkflowException {

        boolean found = false;
        Object result = null;

        if (obj == null) {
            return null;
        }

        Method[] methods = obj.getClass().getMethods();

        for (Method m : methods) {
            if (methodName.equals(m.getName()) && doParameterTypesMatch(args, m)) {
                found = true;
                try {
                    result = m.invoke(obj, args);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    log.error(ex);
                    throw new WorkflowException("Unable to call method " + methodName,
                            new Attribute[] { new Attribute(methodName) });
                }
            }
        }

        if (!found) {
            throw new com.dallara.situate.wf.WorkflowException("noMethod", new Attribute[] { new Attribute(methodName) });
        }

        return result;
    }

    /**
     * Matching is exact by class name. With the String arguments parseMethodArgs supplies, only
     * parameters declared as java.lang.String qualify; Object, CharSequence or primitive
     * parameters do not. A call with no arguments matches any zero-parameter method of that name.
     */
    private boolean doParameterTypesMatch(Object[] args, Method m) {
        if (m.getParameterCount() != args.length) {
            return false;
        }

        Class[] clazz = m.getParameterTypes();

        for (int i = 0; i < clazz.length; i++) {
            if (!clazz[i].getName().equals(args[i].getClass().getName())) {
                return false;
            }
        }
        return true;
    }

    protected String parseMethodName(String method) {
        if (method == null) {
            return null;
        }

        // Example: find("a") gives find, and text without "(" is returned whole.
        int index = method.indexOf("(");
        if (index == -1) {
            return method;
        }
        return method.substring(0, index);
    }

    protected String[] parseMethodArgs(String method) {
        if (method == null) {
            return new String[0];
        }

        int index = method.indexOf("(");
        if (index == -1) {
            return new String[0];
        }

        // The arguments are the text between the first "(" and the first ")", with every double
        // quote removed, split on commas and not trimmed: find("a", "b") gives "a" and " b",
        // keeping the leading space.
        int index2 = method.indexOf(")");
        if (index2 == -1) {
            return new String[0];
        }

        String strArgs = method.substring(index + 1, index2);
        strArgs = strArgs.replace("\"", "");

        if ((strArgs == null) || "".equals(strArgs)) {
            return new String[0];
        }

        String[] args = strArgs.split(",");
        return args;
    }

    /**
     * Expands a Velocity template against the set's context and returns the rendered text. The
     * method is synchronized on this engine, so concurrent legacy expansions through one engine
     * run one at a time. strict selects the manager's default engine; otherwise
     * getVelocityEngine(false) is used. A null input returns null, a null or empty field becomes
     * the template name "", and any exception is wrapped as stringExpansionFailed with field,
     * input and message.
     */
    @Override
    public synchronized String expandStringLegacy(String field, String input, boolean strict, AbstractVariableSet vs)
            throws WorkflowException {
        if (input == null) {
            return null;
        }
        if ((field == null) || field.isEmpty()) {
            field = "";
        }

        log.debug("expandStringLegacy: INPUT IS: " + input);
        StringWriter w = new StringWriter();
        try {
            Context context = vs.getContext();

            if (strict) {
                wfm.getVelocityEngine().evaluate(context, w, field, input);
            } else {
                wfm.getVelocityEngine(false).evaluate(context, w, field, input);
            }
            if (log.isDebugEnabled()) {
                log.debug("Expression: field = " + field + ", input = '" + input + "', returned result = '"
                        + w.toString() + "'");
            }
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Expression failed: field = " + field + ", input = '" + input + "'", ex);
            }
            throw new com.dallara.situate.wf.WorkflowException("stringExpansionFailed", new Attribute[] {
                    new Attribute(field), new Attribute(input), new Attribute(ex.getMessage()) }, ex);
        }

        return w.toString();
    }

    /**
     * Computes a legacy date from a DateVarItem. The start names Today, Tomorrow, Yesterday and
     * Now are read from the date subset as TODAY, TOMORROW, YESTERDAY and NOW; any other start is
     * a variable name. The start value must be a Date. Each transaction is then applied in order
     * with a calendar and the calendar subset's provider, and a result that is not a
     * DateTimeBuilder is converted to one in the chosen zone.
     */
    public Object processDateVarLegacy(DateVarItem di, AbstractVariableSet vs) throws DirectoryException {
        String s = di.getStart();
        String s2 = null;
        if (s.equals("Today")) {
            s = "date";
            s2 = "TODAY";
        } else if (s.equals("Tomorrow")) {
            s = "date";
            s2 = "TOMORROW";
        } else if (s.equals("Yesterday")) {
            s = "date";
            s2 = "YESTERDAY";
        } else if (s.equals("Now")) {
            s = "date";
            s2 = "NOW";
        }

        // retrieve date variable (which could be a sub var)
        Object dateVarObject;
        try {
            if (s2 != null) {
                dateVarObject = vs.getSubSet(s);
                SimpleDateFormatVariableSet sdf = (SimpleDateFormatVariableSet) dateVarObject;
                dateVarObject = sdf.getVariable(s2);
            } else {
                dateVarObject = vs.getVariable(s);
            }
        } catch (UndefinedVariableException ex) {
            throw new com.dallara.situate.wf.WorkflowException("noDateVar", new Attribute[] { new Attribute(s) });
        }

        // A missing start gives noDateVar and a non-Date value gives notDateVar, both naming the
        // variable looked up, which is "date" for the four keywords.
        if (!(dateVarObject instanceof Date)) {
            throw new com.dallara.situate.wf.WorkflowException("notDateVar", new Attribute[] { new Attribute(s) });
        }

        Object o = (Date) dateVarObject;

        SimpleDateFormatVariableSet dfvs = null;
        CalendarVariableSet cvs;
        try {
            // The date and calendar subsets are both required; any failure reading them, including
            // a wrong type, becomes missingObject.
            dfvs = (SimpleDateFormatVariableSet) vs.getSubSet("date");
        } catch (Exception ex) {
            throw new com.dallara.situate.wf.WorkflowException("missingObject", new Attribute[] { new Attribute("date") });
        }
        try {
            cvs = (CalendarVariableSet) vs.getSubSet("calendar");
        } catch (Exception ex) {
            throw new com.dallara.situate.wf.WorkflowException("missingObject",
                    new Attribute[] { new Attribute("calendar") });
        }

        CalendarProvider cp = cvs.getCalendarProvider();

        TimeZone t;
        Calendar c;
        // A DateTimeBuilder start keeps its own zone and gets a fresh calendar in that zone. A
        // plain Date uses the date subset's calendar and that calendar's zone.
        if (o instanceof DateTimeBuilder) {
            t = ((DateTimeBuilder) o).getTimeZone();
            c = Calendar.getInstance(t);
        } else {
            c = dfvs.getCalendar();
            t = c.getTimeZone();
        }

        for (DateVarItem.Transaction tx : di.getTransactions()) {
            o = tx.compute((Date) o, c, cp);
        }

        // if the result is a plain date, convert it into a date/time builder
        if ((o != null) && !(o instanceof DateTimeBuilder)) {
            // The conversion keeps the instant through getTime and attaches the zone chosen above;
            // a null result stays null.
            DateTimeBuilder b = new DateTimeBuilder(t);
            b.setTime(((Date) o).getTime());
            o = b;
        }

        return o;
    }

    /**
     * Returns a calendar set to midnight today in tz, or in the default zone when tz is null.
     * Example: 14:35:12.250 becomes 00:00:00.000 of the same day.
     */
    Calendar getBOD(TimeZone tz) {
        Calendar c;

        if (tz != null) {
            c = Calendar.getInstance(tz);
        } else {
            c = Calendar.getInstance(Locale.getDefault());
        }

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Calling getTimeInMillis makes the calendar recompute after the four set calls, so later
        // add calls start from the normalized time.
        c.getTimeInMillis();
        return c;
    }

    /**
     * Computes a Date for the expression layer. TZ must be defined in the set. Today, Tomorrow and
     * Yesterday start at midnight in that zone, shifted by one day for the latter two; Now keeps
     * the current time; any other start is a Date variable. The transactions are then applied in
     * order with a calendar in that zone and the engine's calendar provider.
     */
    @Override
    public Date processDateVar(DateVarItem di, AbstractVariableSet vs) throws DirectoryException {
        String s = di.getStart();

        TimeZone tz = null;
        try {
            // TZ must hold a String. TimeZone.getTimeZone gives GMT for an unknown id, and unlike
            // this class's getTimeZone method, this path does not reject that result.
            String z = (String) vs.getVariable("TZ");
            tz = TimeZone.getTimeZone(z);
        } catch (UndefinedVariableException ex) {
            throw new com.dallara.situate.wf.WorkflowException("missingObject", new Attribute[] { new Attribute("TZ") });
        }

        Date d;
        if (s.equals("Today")) {
            Calendar c = getBOD(tz);
            d = c.getTime();
        } else if (s.equals("Tomorrow")) {
            Calendar c = getBOD(tz);
            c.add(Calendar.DAY_OF_MONTH, 1);
            d = c.getTime();
        } else if (s.equals("Yesterday")) {
            Calendar c = getBOD(tz);
            c.add(Calendar.DAY_OF_MONTH, -1);
            d = c.getTime();
        } else if (s.equals("Now")) {
            // Now does not need to flip to beginning of the day hour:minute:second.ms
            Calendar c = Calendar.getInstance(tz);
            d = c.getTime();
        } else {
            // retrieve date variable
            try {
                // An undefined start gives noDateVar and a non-Date value gives notDateVar; here
                // the start name itself is reported.
                Object dateVarObject = vs.getVariable(s);
                if (!(dateVarObject instanceof Date)) {
                    throw new com.dallara.situate.wf.WorkflowException("notDateVar", new Attribute[] { new Attribute(s) });
                }
                d = (Date) dateVarObject;
            } catch (UndefinedVariableException ex) {
                throw new com.dallara.situate.wf.WorkflowException("noDateVar", new Attribute[] { new Attribute(s) });
            }
        }

        // The calendar starts at the start date and is passed to each transaction, and each
        // transaction's result becomes the next one's input.
        Calendar c = Calendar.getInstance(tz);
        c.setTime(d);

        for (DateVarItem.Transaction tx : di.getTransactions()) {
            d = tx.compute(d, c, cp);
        }

        return d;
    }

}
