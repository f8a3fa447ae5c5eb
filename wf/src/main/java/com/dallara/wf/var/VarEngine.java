/*
 * Declares the variable engine of the workflow layer: it builds variable sets for the workflow
 * manager, its containers and instances, then expands strings and scriptlets and evaluates
 * expressions against such sets. Builder methods take earlier sets as inputs, so a manager-level
 * set must exist before an instance set is built. Most evaluation methods take a VarEvalContext, a
 * description and a variable set and throw WorkflowException. The four Legacy methods take no
 * context, and two of them throw DirectoryException instead.
 */
package com.dallara.wf.var;

import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.AnyMap;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.RuntimeResource;
import com.dallara.wf.SituateWorkflowInfo;
import com.dallara.wf.Trigger;
import com.dallara.wf.WorkflowBaseContainer;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.api.ObjVariableSet;
import com.dallara.wf.config.ArgBuilderConfig;
import com.dallara.wf.config.DateVarItem;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.config.WorkflowExecTaskConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public interface VarEngine {

  /**
   * Takes only the expression, with no context or variable set, returns a raw List and declares no
   * checked exception.
   */
  public List csvParser(String expression);

  public AbstractVariableSet buildWorkflowManagerVariableSet(WorkflowMgr wfm);

  public AbstractVariableSet buildWorkflowContainerVariableSet(
                                      AbstractVariableSet sysacVarSet,
                                      WorkflowBaseContainer wfc);

  /**
   * Besides the instance's own timestamp, parameters and trigger, this takes the manager-level set
   * (wfmSet), the parent instance, the container and a custom set, so all of these have to be
   * built before it is called.
   */
  public AbstractVariableSet buildWorkflowInstanceVariableSet(
                                            VarEvalContext context,
                                            AbstractVariableSet wfmSet,
                                            Date tstamp,
                                            WorkflowInstance wi,
                                            WorkflowInstance parentWi,
                                            WorkflowContainer container,
                                            AnyMap parameters,
                                            Trigger trigger,
                                            AnyMap triggerTrigger,
                                            AbstractVariableSet customVarSet);

  /**
   * Expands s using wiavs, with callerVars as a second set; expandScriptlet below takes exactly
   * the same arguments.
   */
  String expandString(VarEvalContext context, String s, String name, int resNo, boolean allowMultiple,
                      AbstractVariableSet wiavs, AbstractVariableSet callerVars) throws WorkflowException;

  String expandScriptlet(VarEvalContext context, String s, String name, int resNo, boolean allowMultiple,
                         AbstractVariableSet wiavs, AbstractVariableSet callerVars) throws WorkflowException;

  void injectGroupTraceResources(VarEvalContext context, AbstractVariableSet vars, AbstractVariableSet callerVars,
                                 String nameMode, String pathMode, List<RuntimeResource> resources) throws DirectoryException;

  /**
   * Takes a whole TriggerVarMap, where injectVar below takes a single TriggerVarEntry together
   * with an isRestart flag.
   */
  void overrideVarsForRestart(VarEvalContext context, AbstractVariableSet vars, AbstractVariableSet callerVars,
                              TriggerVarMap triggerVars) throws DirectoryException;

  /**
   * Returns a generic Any; the typed variants that follow take the same four arguments and return
   * a boolean, int, long or list of strings.
   */
  Any evaluate(VarEvalContext context, String expression, String description, AbstractVariableSet vars) throws WorkflowException;

  boolean evaluateBoolean(VarEvalContext context, String expression,
                           String description, AbstractVariableSet vars) throws WorkflowException;

  int evaluateInt32(VarEvalContext context, String expression,
                     String description, AbstractVariableSet vars) throws WorkflowException;
  
  long evaluateInt64(VarEvalContext context, String expression,
                      String description, AbstractVariableSet vars) throws WorkflowException;

  List<String> evaluateStringList(VarEvalContext context, String expression,
                                   String description, AbstractVariableSet vars) throws WorkflowException;

  Object convertJSONObject(VarEvalContext context, String expression,
                           String description, AbstractVariableSet vars) throws WorkflowException;

  /**
   * Turns the configured Parameter array of an exec task into an AnyMap using vars.
   */
  AnyMap buildParameters(VarEvalContext context, String description, AbstractVariableSet vars,
                         WorkflowExecTaskConfig.Parameter[] parameters) throws WorkflowException;

  /**
   * The caller passes listDelimiters in, so the splitting of value into host names depends on that
   * list.
   */
  List<String> expandHostList(VarEvalContext context, String description, String value, List<String> listDelimiters,
                              AbstractVariableSet vars) throws WorkflowException;

  /**
   * Hands the engine its manager, module class loader, object variable set and workflow info in
   * one call.
   */
  void set(WorkflowMgr wfm, ModuleClassLoader cl, ObjVariableSet objvars, SituateWorkflowInfo sinfo);

  /**
   * Legacy form with no context, option or description that returns a raw List; getVariableAsList
   * below returns an AnyArray.
   */
  List getVariableAsListLegacy(String expression, AbstractVariableSet vars) throws WorkflowException;

  AnyArray getVariableAsList(VarEvalContext context, String expression,
                                    String option, String description, AbstractVariableSet vars) throws WorkflowException;

  Object processDateVar(DateVarItem value, AbstractVariableSet vars) throws DirectoryException;

  List processListVariableLegacy(String expression, AbstractVariableSet vars) throws WorkflowException;

  String expandStringLegacy(String text, String description,
                            boolean debug, AbstractVariableSet vars) throws DirectoryException;

  Object expandExactLegacy(String exact, String description,
                           boolean debug, AbstractVariableSet vars) throws DirectoryException;

  /**
   * Takes only the text, so its answer cannot depend on any variable set.
   */
  boolean shouldEvalExact(String text);

  String queryExpand(VarEvalContext context, String expression, String description, AbstractVariableSet vars) throws WorkflowException;

  String runArgBuilder(VarEvalContext context, String description, ArgBuilderConfig conf, AbstractVariableSet vars) throws WorkflowException;

  void recordVariableDefinition(VarEvalContext context, String path, String expression, Any any);

  /**
   * traceInjectedResources is a list supplied by the caller, like the resources list of
   * injectGroupTraceResources; uuidVars maps names to strings.
   */
  void injectVar(VarEvalContext context, String fauxSource, AbstractVariableSet vars, HashMap<String, String> uuidVars, TriggerVarMap.TriggerVarEntry value, AnyMap triggerParams, AbstractVariableSet callerVarSet, List<RuntimeResource> traceInjectedResources, boolean isRestart, boolean quiet) throws DirectoryException;

  /**
   * These two declare UndefinedVariableException, while the build methods above declare no checked
   * exception.
   */
  AbstractVariableSet createVarSetForWorkflowInstance(Date date, WorkflowInstance wi, WorkflowInstance parentWi, AbstractVariableSet parentWfcVarSet) throws UndefinedVariableException;

  AbstractVariableSet createVarSetForWorkflowContainer(WorkflowContainer wc) throws UndefinedVariableException;
}
