/*
 * Collects every match for one DependencyQuery2 while a workflow walks its own tasks, triggers,
 * edges, annotations and refiners and calls back testMatch for each value it references. Callers
 * set the workflow and the current object first, because create stamps each match with them.
 * isMatch filters by object type and key, then either compares the value directly or expands it
 * once per query variable context of the container being queried. doIsMatch compares against the
 * query id or, for name options, against a name resolved through DependencyLookup. Matches
 * accumulate in results without duplicates until setQuery starts a new query.
 */
package com.dallara.wf.dependency.server;

import com.dallara.situate.Acl;
import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.regex.XonaPattern;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.QueryVariableContext;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowBaseContainer;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.dependency.Dependency2;
import com.dallara.wf.dependency.DependencyLookup;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.WorkflowLogLookup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * We ask the workflow object to find the dependencies it references and from there we test for the workflow, user, calendar, json,
 * asset and execute dependencies.
 *
 */
public class DependencyQueryEngineImpl
    implements DependencyQueryEngine
{
    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

    /**
     * Must be set before any testMatch, since isSameType and doIsMatch read it unguarded; the
     * one-argument constructor leaves it null until setQuery.
     */
    private DependencyQuery2 query;

    /**
     * Copied into every dependency created; set through setSubmitted.
     */
    private boolean submitted = false;

    /**
     * Supplies the workflow name and id of each match and the first part of the expansion source
     * label.
     */
    private Workflow currentWorkflow;

    // there can only be 1 type of object set.
    // this is used to poke the name of the object
    // into the dependency.
    private Workflow.TaskRef taskRef;
    private Workflow.TriggerRef triggerRef;
    private Workflow.EdgeRef edgeRef;
    private Workflow.AnnotationRef annotationRef;
    private Workflow.RefinerRef refinerRef;

    /**
     * Shared by all testMatch variants and returned live by getResults; only setQuery clears it.
     */
    private final ArrayList<Dependency2> results = new ArrayList<>();

    /**
     * Both flags come from the current workflow's options and decide what containsTemplate treats
     * as a template.
     */
    private boolean allowVelocity;

    private boolean allowJS;

    /**
     * Needed by every name-based search option, because getNameFromWorkflowObject calls it for
     * workflow, asset, endpoint and other looked-up types.
     */
    private DependencyLookup lookup;

    /**
     * Passed through to the lookup; null when built with the one-argument constructor.
     */
    private Principal caller;

    private boolean debug = false;

    // the container supplies the variable contexts used to expand values
    private WorkflowBaseContainer wc;

    // the instance being queried, if any
    private WorkflowInstance wi;

    /**
     * Source of the variable engine used to expand values during a container query.
     */
    private WorkflowMgr wfm;

    // cleared for searches that don't need to show the workflow
    private boolean showWorkflow = true;

    /**
     * When false, each dependency created afterwards is marked not to show its workflow.
     */
    public void setShowWorkflow(boolean b)
    {
        showWorkflow = b;
    }

    public void setLookup(DependencyLookup c)
    {
        lookup = c;
    }

    /**
     * Package-visible and created lazily by its getter on the first instance query.
     */
    WorkflowLogLookup workflowLogLookup;

    private WorkflowLogLookup getWorkflowLogLookup()
    {
        if (workflowLogLookup == null)
        {
            workflowLogLookup = new WorkflowLogLookupImpl();
        }
        return workflowLogLookup;
    }

    public DependencyQueryEngineImpl(
        WorkflowMgr wfm,
        Principal caller,
        DependencyQuery2 query)
    {
        this.caller = caller;
        this.query = query;
        this.wfm = wfm;
    }

    /**
     * Leaves query and caller null, so setQuery (and setLookup for name searches) must follow
     * before matching.
     */
    public DependencyQueryEngineImpl(WorkflowMgr wfm)
    {
        this.wfm = wfm;
    }

    @Override
    public void setQuery(DependencyQuery2 query)
    {
        // Clearing first keeps results tied to a single query.
        results.clear();
        this.query = query;
    }

    @Override
    public DependencyQuery2 getQuery()
    {
        return query;
    }

    @Override
    public void setCurrentWorkflow(Workflow w)
    {
        currentWorkflow = w;
        // option bit 1: velocity templates, bit 2: javascript templates
        allowVelocity = (w.getOptions() & 1) != 0;
        allowJS = (w.getOptions() & 2) != 0;
        // The previous workflow's object is dropped so a new match is not attributed to it.
        taskRef = null;
        triggerRef = null;
        edgeRef = null;
        annotationRef = null;
        refinerRef = null;
    }

    @Override
    public void setCurrentObject(Workflow.TaskRef taskRef)
    {
        // Each setCurrentObject clears the other four refs, which keeps at most one set; create
        // and buildSource test them in a fixed order.
        this.taskRef = taskRef;
        triggerRef = null;
        edgeRef = null;
        annotationRef = null;
        refinerRef = null;
    }

    @Override
    public void setCurrentObject(Workflow.TriggerRef triggerRef)
    {
        taskRef = null;
        this.triggerRef = triggerRef;
        edgeRef = null;
        annotationRef = null;
        refinerRef = null;
    }

    @Override
    public void setCurrentObject(Workflow.EdgeRef edgeRef)
    {
        taskRef = null;
        triggerRef = null;
        this.edgeRef = edgeRef;
        annotationRef = null;
        refinerRef = null;
    }

    @Override
    public void setCurrentObject(Workflow.AnnotationRef annotationRef)
    {
        taskRef = null;
        triggerRef = null;
        edgeRef = null;
        this.annotationRef = annotationRef;
        refinerRef = null;
    }

    @Override
    public void setCurrentObject(Workflow.RefinerRef refinerRef)
    {
        taskRef = null;
        triggerRef = null;
        edgeRef = null;
        annotationRef = null;
        this.refinerRef = refinerRef;
    }

    /**
     * matches the value without a key and without a special entity.
     */
    @Override
    public void testMatch(int objType, String value)
    {
        // -1 means no special entity, so create keeps the entity derived from the current object.
        testMatch(objType, value, -1);
    }

    /**
     * matches the value without a key.
     * this variation allows for a specification of a special entity value.
     */
    @Override
    public void testMatch(int objType, String value, int specialEntity)
    {
        // Null or empty values never match and are skipped before any lookup.
        if (value == null || value.isEmpty())
        {
            return;
        }
        try
        {
            // The list may hold several dependencies, one per query variable context that matched.
            List<Dependency2> d = isMatch(objType, null, value, specialEntity);
            if (d != null)
            {
                for (Dependency2 x: d)
                {
                    // Duplicates are judged by Dependency2.equals, so the same reference seen
                    // twice is recorded once.
                    if (!results.contains(x))
                        results.add(x);
                }
            }
        }
        catch (AnnotatedStringException ex)
        {
            // A malformed annotated value is logged and skipped; earlier results are kept.
            log.warn("Unable to test input to dependency query", ex);
        }
    }
    /**
     * this allows us to set key for match. So we search against the key.
     */
    @Override
    public void testMatch(int objType, String key, String value)
    {
        if (value == null || value.isEmpty())
        {
            return;
        }
        try
        {
            // Same as the unkeyed form but the key takes part in the query's key filter.
            List<Dependency2> d = isMatch(objType, key, value, -1);
            if (d != null)
            {
                for (Dependency2 x: d)
                {
                    if (!results.contains(x))
                        results.add(x);
                }
            }
        }
        catch (AnnotatedStringException ex)
        {
            log.warn("Unable to test input to dependency query", ex);
        }
    }

    /**
     * this allows us to set key for match. So we search against the key.
     * this allows us to testMatch a value with a specific entity.
     */
    @Override
    public void testMatch(
        int objType,
        String key,
        String value,
        int specialEntity)
    {
        if (value == null || value.isEmpty())
        {
            return;
        }
        try
        {
            // Both key and special entity are honoured here.
            List<Dependency2> d = isMatch(objType, key, value, specialEntity);
            if (d != null)
            {
                for (Dependency2 x: d)
                {
                    if (!results.contains(x))
                        results.add(x);
                }
            }
        }
        catch (AnnotatedStringException ex)
        {
            log.warn("Unable to test input to dependency query", ex);
        }
    }

    /**
     * Example: workflow Deploy with task copy gives "Deploy/task/copy"; with no workflow set it
     * starts "?/", and annotations or refiners add nothing after the slash.
     */
    public String buildSource()
    {
        String s;
        if (currentWorkflow != null)
            s = currentWorkflow.getName();
        else
            s = "?";
        s += "/";
        if (taskRef != null)
        {
            s += "task/"+taskRef.getTaskName();
        }
        else if (edgeRef != null)
        {
            s += "edge/"+edgeRef.getEdgeName();
        }
        else if (triggerRef != null)
        {
            s += "trigger/"+triggerRef.getTriggerName();
        }
        return s;
    }

    /**
     * Otherwise the value's type must equal the query type exactly.
     */
    public boolean isSameType(int type)
    {
        // query types 0 and 1000 match every type
        if (query.getType() == DependencyQuery2.OBJ_ALL || query.getType() == DependencyQuery2.OBJ_ALL_EXPANDED)
        {
            return true;
        }

        if (query.getType() == type)
            return true;
        return false;
    }

    /**
     * Returns null when nothing matched, otherwise a list; three paths depend on whether a
     * container or an instance is being queried and whether the type uses expansion.
     */
    private List<Dependency2> isMatch(
        int objType,
        String keyFromWorkflow,
        String valueFromWorkflow,
        int specialEntity)
        throws AnnotatedStringException
    {
        ArrayList<Dependency2> dl = null;
        if (debug)
            log.info("Dq: isMatch: objType = "+objType+", keyFromWorkflow = "+keyFromWorkflow+", valueFromWorkflow = "+valueFromWorkflow);
        if (!isSameType(objType))
        {
            return null;
        }
        // do the keys match if it was set?
        if (query.getKey() != null)
        {
            // With a query key set, a value only matches when its key is equal; a null key from
            // the workflow never matches.
            if (!(query.getKey() != null && query.getKey().equals(keyFromWorkflow)))
            {
                return null;
            }
        }

        // wc is only set during queryDependencies on a container, so this path runs just there and
        // only for expandable types.
        if (wc != null && useExpansion(objType))
        {
            List<QueryVariableContext> qvcl = wc.getQueryVariableContexts();
            if (qvcl != null)
            {
                for (QueryVariableContext qvc: qvcl)
                {
                    // now we ask workflow manager to give us the engine
                    // we will expand the value and then see if it matches this scope.
                    try
                    {
                        // Each context expands the value independently, so one reference can match
                        // in several contexts, each yielding its own dependency.
                        String newValue = wfm.getVarEngine().queryExpand(
                            qvc.getVarEvalContext(),
                            buildSource(),
                            valueFromWorkflow,
                            qvc.getVariableSet());

                        Dependency2 d = doIsMatch(
                            objType,
                            keyFromWorkflow,
                            newValue,
                            specialEntity,
                            false);
                        if (d != null)
                        {
                            // The dependency holds the expanded value as its id, so the original
                            // text is kept alongside it.
                            d.setUnexpandedValue(valueFromWorkflow);
                            if (dl == null)
                                dl = new ArrayList<Dependency2>(0);
                            dl.add(d);
                        }
                    }
                    catch (WorkflowException ex)
                    {
                        // A failed expansion skips only this context; other contexts are still
                        // tried.
                        if (debug)
                            log.info("Dq: string = "+valueFromWorkflow+", failed to expand", ex);
                    }
                }
            }
        }
        else if (wi != null && useExpansion(objType))
        {
            // expandable values of an instance are not matched
        }
        else
        {
            // Outside container queries, and for types without expansion, the value is compared as
            // written.
            Dependency2 d = doIsMatch(
                objType,
                keyFromWorkflow,
                valueFromWorkflow,
                specialEntity,
                false);
            if (d != null)
            {
                if (dl == null)
                    dl = new ArrayList<Dependency2>(1);
                dl.add(d);
            }
        }
        return dl;
    }

    private Dependency2 doIsMatch(
        int objType,
        String keyFromWorkflow,
        String valueFromWorklfow,
        int specialEntity,
        boolean doExpand)
        throws AnnotatedStringException
    {

        // In id mode this is compared with the value itself; in name modes it is compared with the
        // looked-up name.
        String valueFromQuery = query.getId();

        if (debug)
        {
            log.info("Type = "+objType+", key = "+keyFromWorkflow+", value = "+valueFromWorklfow);
        }

        // search options: 0 id or name, 1 name equals, 2 name contains,
        // 3 regex on name, 4 name contains ignoring case
        int so = query.getSearchOptions();
        // Example: for an annotated value whose value part is A1 and hint 0 is Server, a query id
        // of A1 or Server matches, and the dependency gets id A1 and name Server.
        if (so == DependencyQuery2.SEARCH_OPTIONS_STRING_ID_EXACT)
        {
            // the id * (or **) works as a wild card
            if ("*".equals(valueFromQuery) || "**".equals(valueFromQuery))
            {
                // an annotated value carries its name as hint
                if (AnnotatedString.isAnnotatedStringWithName(valueFromWorklfow))
                {
                    AnnotatedString as = new AnnotatedString();
                    // A parse failure here propagates to testMatch, which logs it and drops the
                    // value.
                    as.setString(valueFromWorklfow);
                    String v = as.getValue();
                    String v2 = as.getHint(0);
                    // Template values are skipped since their id is not concrete until expanded.
                    if (!containsTemplate(v))
                    {
                        return create(
                            objType,
                            v,
                            v2,
                            specialEntity,
                            valueFromWorklfow);
                    }
                }
                else if ("**".equals(valueFromQuery) || !containsTemplate(valueFromWorklfow))
                {
                    // ** also matches values containing templates
                    if (objType == DependencyQuery2.OBJ_USER)
                    {
                        // A user's value serves as both id and name; other plain values get no
                        // name.
                        return create(
                            objType,
                            valueFromWorklfow,
                            valueFromWorklfow,
                            specialEntity,
                            valueFromWorklfow);
                    }
                    return create(
                        objType,
                        valueFromWorklfow,
                        null,
                        specialEntity,
                        valueFromWorklfow);
                }
            }
            else
            {
                // we have an id in the query. we now check if the
                // workflow had a name, if so then the id or the name
                // may match.
                if (AnnotatedString.isAnnotatedStringWithName(valueFromWorklfow))
                {
                    AnnotatedString as = new AnnotatedString();
                    as.setString(valueFromWorklfow);
                    String v = as.getValue();
                    String v2 = as.getHint(0);
                    if (!containsTemplate(v))
                    {
                        // The id is compared before the name hint.
                        if (v.equals(valueFromQuery))
                        {
                            return create(
                                objType,
                                v,
                                v2,
                                specialEntity,
                                valueFromWorklfow);
                        }
                        else
                        {
                            if (v2 != null)
                            {
                                if (v2.equals(valueFromQuery))
                                {
                                    return create(
                                        objType,
                                        v,
                                        v2,
                                        specialEntity,
                                        valueFromWorklfow);
                                }
                            }
                        }
                    }
                }
                else if (!containsTemplate(valueFromWorklfow) &&
                    valueFromWorklfow.equals(valueFromQuery))
                {
                    if (objType == DependencyQuery2.OBJ_USER)
                    {
                        return create(
                            objType,
                            valueFromWorklfow,
                            valueFromWorklfow,
                            specialEntity,
                            valueFromWorklfow);
                    }
                    return create(
                        objType,
                        valueFromWorklfow,
                        null,
                        specialEntity,
                        valueFromWorklfow);
                }
            }
        }
        else if (so == DependencyQuery2.SEARCH_OPTIONS_STRING_NAME_EXACT)
        {
            // Name modes resolve the value to a name first; a value with no name, such as a
            // script, never matches.
            String name = getNameFromWorkflowObject(objType, valueFromWorklfow);
            if (debug)
                log.info("Value converted to name = "+name);
            if (name != null && name.equals(valueFromQuery))
            {
                return create(
                    objType,
                    valueFromWorklfow,
                    name,
                    specialEntity,
                    valueFromWorklfow);
            }
        }
        else if (so == DependencyQuery2.SEARCH_OPTIONS_SUBSTRING)
        {
            String name = getNameFromWorkflowObject(objType, valueFromWorklfow);
            if (debug)
                log.info("Value converted to name = "+name);
            // Substring matching here is case-sensitive.
            if (name != null && name.contains(valueFromQuery))
            {
                return create(
                    objType,
                    valueFromWorklfow,
                    name,
                    specialEntity,
                    valueFromWorklfow);
            }
        }
        else if (so == DependencyQuery2.SEARCH_OPTIONS_SUBSTRING_NO_CASE)
        {
            String name = getNameFromWorkflowObject(objType, valueFromWorklfow);
            if (debug)
                log.info("Value converted to name = "+name);
            // Both sides are lowercased, so a query of DB matches a name such as prod-db01.
            if (name != null && valueFromQuery != null &&
                name.toLowerCase().contains(valueFromQuery.toLowerCase()))
            {
                return create(
                    objType,
                    valueFromWorklfow,
                    name,
                    specialEntity,
                    valueFromWorklfow);
            }
        }
        else if (so == DependencyQuery2.SEARCH_OPTIONS_REGEX)
        {
            String name = getNameFromWorkflowObject(objType, valueFromWorklfow);
            // The query's pattern is used as is; only the resolved name is tested against it.
            XonaPattern pattern = query.getRegex();
            if (debug)
                log.info("Value converted to name = "+name);
            if (name != null &&
                pattern.matches(name))
            {
                return create(
                    objType,
                    valueFromWorklfow,
                    name,
                    specialEntity,
                    valueFromWorklfow);
            }
        }
        // Reached when no option branch created a match, including unknown search options.
        return null;
    }

    /**
     * Users, calendars, groups, timezones, editor types, tags, commands and trigger variables are
     * their own names; the other listed types are resolved through the lookup as the caller, and
     * unlisted types fall back to the raw value.
     */
    public String getNameFromWorkflowObject(int objType, String value)
    {
        switch (objType)
        {
        case DependencyQuery2.OBJ_WORKFLOW:
            return lookup.nameForObject(caller, DependencyQuery2.OBJ_WORKFLOW, value);
        case DependencyQuery2.OBJ_USER:
            return value;
        case DependencyQuery2.OBJ_CALENDAR:
            return value;
        case DependencyQuery2.OBJ_ASSET:
            return lookup.nameForObject(caller, DependencyQuery2.OBJ_ASSET, value);
        case DependencyQuery2.OBJ_SCRIPT:
            return lookup.nameForObject(caller, DependencyQuery2.OBJ_SCRIPT, value);
        case DependencyQuery2.OBJ_APPLICATION:
            return lookup.nameForObject(caller, DependencyQuery2.OBJ_APPLICATION, value);
        case DependencyQuery2.OBJ_ENDPOINT:
            return lookup.nameForObject(caller, DependencyQuery2.OBJ_ENDPOINT, value);
        case DependencyQuery2.OBJ_GROUP:
            return value;
        case DependencyQuery2.OBJ_CMDB_SCHEMA:
            return lookup.nameForObject(caller, DependencyQuery2.OBJ_CMDB_SCHEMA, value);
        case DependencyQuery2.OBJ_TIMEZONE:
            return value;
        case DependencyQuery2.OBJ_EDITORTYPE:
            return value;
        case DependencyQuery2.OBJ_WORKFLOW_GROUP:
            return lookup.nameForObject(caller, DependencyQuery2.OBJ_WORKFLOW_GROUP, value);
        case DependencyQuery2.OBJ_TAGS:
            return value;
        case DependencyQuery2.OBJ_COMMAND:
            return value;
        case DependencyQuery2.OBJ_JS_TRIGGERVAR:
            return value;
        case DependencyQuery2.OBJ_WORKFLOW_NAME:
            return lookup.nameForObject(caller, DependencyQuery2.OBJ_WORKFLOW_NAME, value);
        case DependencyQuery2.OBJ_CMDB_OBJECT:
            return lookup.nameForObject(caller, DependencyQuery2.OBJ_CMDB_OBJECT, value);
        }
        return value;
    }

    /**
     * Markers only count when the workflow enables that language; with velocity off, a value like
     * ${host} is compared literally.
     */
    private boolean containsTemplate(String v)
    {
        if (allowVelocity && v.contains("${"))
            return true;
        if (allowJS && v.contains("<?"))
            return true;
        return false;
    }

    @Override
    public WorkflowInstance getWorkflowInstance()
    {
        return wi;
    }

    @Override
    public String getCurrentWorkflowObjectName()
    {
        // Same priority as create, with annotations named by their id.
        if (taskRef != null)
            return taskRef.getTaskName();
        if (triggerRef != null)
            return triggerRef.getTriggerName();
        if (edgeRef != null)
            return edgeRef.getEdgeName();
        if (annotationRef != null)
            return annotationRef.getId();
        if (refinerRef != null)
            return refinerRef.getRefinerName();
        return null;
    }

    private Dependency2 create(
        int objType,
        String objId,
        String objName,
        int specialEntity,
        String valueFromWorklfow)
    {
        String workflowName = null;
        String workflowId = null;
        // 0 is the entity recorded when the query is below object level or no object is set.
        int entity = 0;
        String workflowObjectClass = null;
        String workflowObjectName = null;

        if (currentWorkflow != null)
        {
            workflowName = currentWorkflow.getName();
            workflowId = currentWorkflow.getId();
        }

        // at level 2 the dependency records the workflow object it was found in
        if (query.getLevel() == DependencyQuery2.LEVEL_OBJECT)
        {
            if (taskRef != null)
            {
                entity = DependencyQuery2.ENTITY_TASK;
                workflowObjectClass = taskRef.getTaskClassname();
                workflowObjectName = taskRef.getTaskName();
            }
            else if (triggerRef != null)
            {
                entity = DependencyQuery2.ENTITY_TRIGGER;
                workflowObjectClass = triggerRef.getTriggerClassname();
                workflowObjectName = triggerRef.getTriggerName();
            }
            else if (edgeRef != null)
            {
                entity = DependencyQuery2.ENTITY_EDGE;
                workflowObjectClass = edgeRef.getEdgeClassname();
                workflowObjectName = edgeRef.getEdgeName();
            }
            else if (annotationRef != null)
            {
                entity = DependencyQuery2.ENTITY_ANNOTATION;
                workflowObjectClass = annotationRef.getClassname();
                workflowObjectName = annotationRef.getId();
            }
            else if (refinerRef != null)
            {
                entity = DependencyQuery2.ENTITY_REFINER;
                workflowObjectClass = refinerRef.getRefinerClassname();
                workflowObjectName = refinerRef.getRefinerName();
            }
        }
        // A special entity overrides the derived one even when the query is not at object level.
        if (specialEntity != -1)
        {
            entity = specialEntity;
        }
        Dependency2 d = new Dependency2(
            submitted,
            workflowName,
            workflowId,
            entity,
            workflowObjectClass,
            workflowObjectName,
            objType,
            objId,
            objName);
        // The raw text is what findReplacement later swaps out, so it is kept even when the id
        // came from an annotation or expansion.
        d.setRawValue(valueFromWorklfow);
        if (!showWorkflow)
        {
            d.setShowWorkflow(false);
        }

        return d;
    }

    public void setSubmitted(boolean v)
    {
        submitted = v;
    }

    @Override
    public List<Dependency2> getResults()
    {
        return results;
    }

    @Override
    public void testPrincipalName(PrincipalName pn)
    {
        // we only test sit users and groups, whose auth service
        // has the prefix sit-; the others are external so we just ignore.
        if (pn.getAuthService().startsWith("sit-"))
        {
            if (pn.isGroup())
            {
                // Groups and users are matched as separate object types by their plain name.
                testMatch(DependencyQuery2.OBJ_GROUP, pn.getName());
            }
            else
            {
                testMatch(DependencyQuery2.OBJ_USER, pn.getName());
            }
        }
    }

    @Override
    public void testAcl(Acl acl)
    {
        if (acl != null)
        {
            // Owners, group owners and every access entry are each tested; a null ACL contributes
            // nothing.
            PrincipalName owners[] = acl.getOwners();
            for (int i = 0; i < owners.length; i++)
            {
                testPrincipalName(owners[i]);
            }
            owners = acl.getGroupOwners();
            for (int i = 0; i < owners.length; i++)
            {
                testPrincipalName(owners[i]);
            }
            for (Acl.AccessEntry ae: acl.getAccess())
            {
                testPrincipalName(ae.getName());
            }
        }
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    @Override
    public boolean isDebug()
    {
        return debug;
    }

    /**
     * The container defers to the workflow object to do the querying; the container
     * is held meanwhile so that expandable values can be expanded with its
     * query variable contexts.
     */
    @Override
    public void queryDependencies(WorkflowBaseContainer wc)
    {
        // The container is held only for the walk so later direct calls do not expand values.
        this.wc = wc;
        wc.getWorkflow().queryDependencies(this);
        this.wc = null;
    }

    /**
     * The instance is held while querying and the workflow log lookup is
     * prepared for it first.
     */
    @Override
    public void queryDependencies(WorkflowInstance wi)
    {
        this.wi = wi;
        // The log lookup is prepared for the instance before the workflow reports its references.
        getWorkflowLogLookup().preQuery(this, wi);
        wi.getWorkflow().queryDependencies(this);
        this.wi = null;
    }

    @Override
    public WorkflowBaseContainer getWorkflowBaseContainer()
    {
        return wc;
    }

    @Override
    public void queryDependencies(Workflow w)
    {
        // Neither container nor instance is set, so every value is compared directly without
        // expansion.
        w.queryDependencies(this);
    }

    /**
     * Only these types are expanded in container queries and skipped in instance queries; all
     * others are compared as written.
     */
    public boolean useExpansion(int objType)
    {
        switch (objType)
        {
        case DependencyQuery2.OBJ_ASSET:
            return true;
        case DependencyQuery2.OBJ_COMMAND:
            return true;
        case DependencyQuery2.OBJ_PARAMETER:
            return true;
        case DependencyQuery2.OBJ_WIN_SERVICE:
            return true;
        case DependencyQuery2.OBJ_ALL_EXPANDED:
            return true;
        }
        return false;
    }
}
