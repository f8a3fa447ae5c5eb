/*
 * Static helpers for workflow definitions: building dates and default ACLs, checking a workflow
 * and a caller's right to run it, walking the task graph, naming state codes, and turning tags
 * into strings and back. The graph helpers read the task, trigger, edge and annotation lists that
 * a Workflow exposes, and several build on each other. findStartEdge uses isTrigger, findTask and
 * isSplit. findJoinFrom uses findTask, tasksFrom and isSplit/isJoin. containsObjectName uses the
 * four find/is lookups. No state is shared except the logger, so the methods can be called in any
 * order.
 */
package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attribute;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.PrincipalName;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.JoinConfig;
import com.dallara.wf.config.TriggerConfigObject;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.model.Group;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

public class WorkflowUtils {


    private static final Log log = LogFactory.getLog(WorkflowUtils.class);

    /**
     * month is 1-based and is turned into Calendar's 0-based value, so month 3 is set as 2
     * (March). Milliseconds are zeroed so the same arguments always give equal Dates. An unknown
     * zone ID makes TimeZone fall back to GMT.
     */
    public static Date createDate(String timeZone, int year, int month, int day, int hour, int minute, int second) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        now.set(year, month - 1, day, hour, minute, second);
        now.set(Calendar.MILLISECOND, 0);
        Date d = now.getTime();
        return d;
    }

    /**
     * Gives the epoch milliseconds of the date, with 0 standing in for a null date.
     */
    public static long escapeDate(Date d) {
        if (d != null) {
            return d.getTime();
        } else {
            return 0;
        }
    }


    /**
     * Merges override tags into list by key. Each override replaces the value of every list entry
     * with the same key, or is appended as a clone when none matches. Example: list [a=1] with
     * tags [a=2, b=3] becomes [a=2, b=3]. Appended clones join the list, so a later override with
     * the same key updates the clone.
     */
    public static void overloadTags(List<Workflow.Tag> list, Workflow.Tag[] tags) {
        if (tags == null) {
            // No override tags
            return;
        }
        for (Workflow.Tag t : tags) {
            boolean found = false;
            for (Workflow.Tag t2 : list) {
                if (t2.getKey().equals(t.getKey())) {
                    t2.setValue(t.getValue());
                    found = true;
                }
            }
            if (!found) {
                try {
                    list.add((Workflow.Tag) t.clone());
                } catch (CloneNotSupportedException ignored) {
                }
            }
        }
    }

    /**
     * Result pair of buildAclForNewWorkflow: the new ACL plus the policy run-as user, which may be
     * null.
     */
    public static class AclAndUser {
        public Acl acl;
        public String user;
    }


    /**
     * Builds the initial ACL for a workflow created by p, owned by p's situate user. The group
     * comes from the "WAG" policy value, or else from p's default group, and the user comes from
     * "WRU".
     */
    public static AclAndUser buildAclForNewWorkflow(Principal p) {
        AclAndUser aau = new AclAndUser();

        String group = p.getPolicyValue("WAG");
        String user = p.getPolicyValue("WRU");

        log.debug("POLICY USER = " + user);
        log.debug("POLICY GROUP = " + group);

        int mode = 0;

        // A policy user adds bit 0x800 to the mode passed to makeUnixAcl.
        if (user != null) {
            mode |= 0x800;
        }

        if (group == null) {
            group = p.getDefaultGroup();
            // strip off the domain for the group
            int ix = group.indexOf('@');
            if (ix > 0) {
                group = group.substring(0, ix);
            }
        }

        // The two modes differ only in bit 0x10, which is set for any group except "SituateUsers".
        if (group != null && !group.equals("SituateUsers")) {
            aau.acl = Acl.makeUnixAcl(p, mode | 0x1fd, p.getSituateUser().getName(), group);
        } else {
            aau.acl = Acl.makeUnixAcl(p, mode | 0x1ed, p.getSituateUser().getName(), group);
        }
        aau.user = user;
        return aau;
    }


    /**
     * Checks a workflow's structure and throws WorkflowException with a message key on the first
     * problem found. Order: null workflow or no triggers, then edge configs, then the ACL, then
     * the triggers and run-as user, then the time zone.
     */
    @Deprecated
    public static void isValid(String domain, Workflow w) throws WorkflowException {
        if (w == null) {
            throw new WorkflowException("invalidWorkflow", new Attribute[0]);
        }

        List<Workflow.TriggerRef> triggerList = w.getTriggers();
        if (triggerList == null || triggerList.isEmpty()) {
            throw new WorkflowException("invalidWorkflow", new Attribute[0]);
        }
        // Option bit 1 permits template (Velocity) edge expressions and bit 2 permits JavaScript
        // ones. An expression edge with method 0, or with a method its bit does not allow, is
        // rejected as badEdgeInterp.
        boolean allowVelocity = (w.getOptions() & 1) != 0;
        boolean allowJS = (w.getOptions() & 2) != 0;

        List<Workflow.EdgeRef> edgeList = w.getEdges();
        if (edgeList != null && !edgeList.isEmpty()) {
            for (Workflow.EdgeRef r : edgeList) {
                WorkflowConfigObject wc = r.getEdgeConfigObject();
                if (wc == null) {
                    throw new WorkflowException("noEdgeConfig", new Attribute[]{new Attribute(r.getEdgeName())});
                }
                // validate edge interpreters
                if (wc instanceof ExpressionEdgeConfig) {
                    ExpressionEdgeConfig e = (ExpressionEdgeConfig) wc;
                    if (e.getMethod() == 0) {
                        throw new WorkflowException("badEdgeInterp", new Attribute[]{new Attribute(r.getEdgeName())});
                    }
                    if (e.getMethod() == TriggerVarMap.METHOD_JS_EXPRESSION && !allowJS) {
                        throw new WorkflowException("badEdgeInterp", new Attribute[]{new Attribute(r.getEdgeName())});
                    }
                    if (e.getMethod() == TriggerVarMap.METHOD_TEMPLATE && !allowVelocity) {
                        throw new WorkflowException("badEdgeInterp", new Attribute[]{new Attribute(r.getEdgeName())});
                    }
                }
            }
        }

        Acl a = w.getAcl();
        if (a == null) {
            throw new WorkflowException("noAcl", new Attribute[0]);
        }
        if (!a.isValid(domain)) {
            throw new WorkflowException("invalidAcl", new Attribute[0]);
        }

        String suid = null;
        // From document version 8 on, the run-as user is stored on the workflow. Older documents
        // carry it as the SUID flag and user on the ACL.
        if (w.getWorkflowDocumentVersion() >= 8) {
            suid = w.getRunAsUser();
        } else {
            if (a.isFlagSet("SUID")) {
                PrincipalName pn = a.getSuidUser();
                suid = pn.getName();
            }
        }

        boolean requiresVars = false;

        // Every trigger must have a config, and that is checked for all triggers before the run-as
        // rule is applied.
        for (Workflow.TriggerRef tr : triggerList) {
            TriggerConfigObject tc = (TriggerConfigObject) tr.getTriggerConfig();
            if (tc == null) {
                throw new WorkflowException("nullTriggerConfig", new Attribute[]{new Attribute(tr.getName())});
            }

            if (tr.isTriggerRequiresVariables()) {
                requiresVars = true;
            }
        }

        // If any trigger needs variables, a non-empty run-as user is required.
        if (requiresVars) {
            if (suid == null || suid.isEmpty()) {
                throw new WorkflowException("mustBeSUID", new Attribute[0]);
            }
        }

        if (w.getTimeZone() == null) {
            throw new WorkflowException("invalidTimezone", new Attribute[]{new Attribute(w.getTimeZone())});
        }

    }

    /**
     * Remove all edges of a particular name
     *
     * @param w        the workflow
     * @param edgeName the edge to remove
     */
    public static void removeEdge(Workflow w, String edgeName) {
        // Matches on getName, not getEdgeName as findEdge does. Removal goes through the iterator
        // so the list can be changed during the scan without ConcurrentModificationException.
        Iterator<Workflow.EdgeRef> i = w.getEdges().iterator();
        while (i.hasNext()) {
            Workflow.EdgeRef e = i.next();
            if (e.getName().equals(edgeName)) {
                i.remove();
            }
        }
    }

    /**
     * True if some edge ends at toTask. If toTask is an annotation id, no edge counts and the
     * result is false.
     */
    public static boolean hasIncomingEdge(Workflow w, String toTask) {
        if (w == null) {
            return false;
        }
        for (Workflow.EdgeRef t : w.getEdges()) {
            if (t.getToTask() != null && t.getToTask().equals(toTask)) {
                if (!isAnnotation(w, t.getToTask())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only for exactly one edge leaving fromTask. The scan stops with false at the second
     * match, and with zero matches found stays false.
     */
    public static boolean hasOneOutgoingEdge(Workflow w, String fromTask) {
        if (w == null) {
            return false;
        }

        boolean found = false;
        for (Workflow.EdgeRef t : w.getEdges()) {
            if (t.getFromTask() != null && t.getFromTask().equals(fromTask)) {
                if (found) {
                    return false;
                }
                found = true;
            }
        }
        return found;
    }

    /**
     * A null annotation list means no annotations, so the result is false.
     */
    public static boolean isAnnotation(Workflow w, String name) {
        if (w.getAnnotations() != null) {
            for (Workflow.AnnotationRef a : w.getAnnotations()) {
                if (a.getId().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the name of the first edge from fromTask to toTask, or null if there is none.
     */
    public static String findEdgeBetween(Workflow w, String fromTask, String toTask) {
        if (w == null) {
            return null;
        }
        for (Workflow.EdgeRef t : w.getEdges()) {
            if (t.getFromTask().equals(fromTask) && t.getToTask().equals(toTask)) {
                return t.getName();
            }
        }
        return null;
    }

    public static boolean isTrigger(Workflow w, String name) {
        if (w == null || name == null) {
            return false;
        }
        // Matches by trigger name, and the first match wins.
        for (Workflow.TriggerRef t : w.getTriggers()) {
            if (t.getTriggerName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first edge into toTask whose source is a trigger or a split task, meaning an
     * edge that starts a branch. Edges from plain tasks are passed over.
     */
    public static String findStartEdge(Workflow w, String toTask) {
        if (w == null || toTask == null) {
            return null;
        }
        for (Workflow.EdgeRef t : w.getEdges()) {
            if (t.getToTask().equals(toTask)) {
                if (isTrigger(w, t.getFromTask())) {
                    return t.getName();
                }
                Workflow.TaskRef r = findTask(w, t.getFromTask());
                if (r != null && isSplit(r)) {
                    return t.getName();
                }
            }
        }
        return null;
    }

    /**
     * Looks for the join task whose JoinConfig names split as its matching split, and returns that
     * join's name.
     */
    public static String findMatchingJoin(Workflow w, String split) {
        if (w == null || split == null) {
            return null;
        }
        for (Workflow.TaskRef t : w.getTasks()) {
            if (isJoin(t) && ((JoinConfig) t.getTaskConfig()).getMatchingSplitTask().equals(split)) {
                return t.getTaskName();
            }
        }
        return null;
    }

    /**
     * The reverse of findMatchingJoin: returns the split named in the config of the join task
     * called join.
     */
    public static String findMatchingSplit(Workflow w, String join) {
        if (w == null || join == null) {
            return null;
        }
        for (Workflow.TaskRef t : w.getTasks()) {
            if (isJoin(t) && t.getTaskName().equals(join)) {
                return ((JoinConfig) t.getTaskConfig()).getMatchingSplitTask();
            }
        }
        return null;
    }

    /**
     * Split and join tasks are recognised only by the suffix of their task class name.
     */
    public static boolean isSplit(Workflow.TaskRef tr) {
        if (tr == null) {
            return false;
        }

        return tr.getTaskClassname().endsWith("SplitTask");
    }

    public static boolean isJoin(Workflow.TaskRef tr) {
        if (tr == null) {
            return false;
        }
        return tr.getTaskClassname().endsWith("JoinTask");
    }

    /**
     * A task counts as a group when at least one task names it as its containing group. Being
     * marked as a group in its own right is not needed.
     */
    public static boolean isGroup(Workflow w, Workflow.TaskRef tr) {
        if (w == null || tr == null) {
            return false;
        }
        for (Workflow.TaskRef r : w.getTasks()) {
            String cg = r.getContainingGroup();
            if (cg != null && cg.equals(tr.getTaskName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGroup(Workflow w, String s) {
        if (w == null || s == null) {
            return false;
        }

        for (Workflow.TaskRef r : w.getTasks()) {
            String cg = r.getContainingGroup();
            if (cg != null && cg.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first task with that name, or null.
     */
    public static Workflow.TaskRef findTask(Workflow w, String task) {
        for (Workflow.TaskRef t : w.getTasks()) {
            if (t.getTaskName().equals(task)) {
                return t;
            }
        }
        return null;
    }

    public static Workflow.TriggerRef findTrigger(Workflow w, String trigger) {
        for (Workflow.TriggerRef t : w.getTriggers()) {
            if (t.getTriggerName().equals(trigger)) {
                return t;
            }
        }
        return null;
    }


    /**
     * Names of the targets of every edge leaving task, in edge-list order. Duplicates are kept,
     * and the array is empty when nothing leaves task.
     */
    public static String[] tasksFrom(Workflow w, String task) {
        ArrayList<String> s = new ArrayList<String>();

        for (Workflow.EdgeRef e : w.getEdges()) {
            if (e.getFromTask().equals(task)) {
                s.add(e.getToTask());
            }
        }
        return s.toArray(new String[0]);
    }


    /**
     * Walks up the group chain, innermost first. If A is in G1 and G1 is in G2, the result is [G1,
     * G2]. Each pass rescans the task list with task set to the group just found. The loop ends
     * when a pass adds nothing, so a top-level task gives an empty array.
     */
    public static String[] findContainingTasks(Workflow w, String task) {
        ArrayList<String> s = new ArrayList<String>();

        boolean found;
        do {
            found = false;
            for (Workflow.TaskRef e : w.getTasks()) {
                if (e.getTaskName().equals(task)) {
                    String c = e.getContainingGroup();
                    if (c != null) {
                        s.add(c);
                        found = true;
                        task = c;
                    }
                }
            }
        } while (found);
        return s.toArray(new String[0]);
    }


    /**
     * Finds the join that closes the split region containing task, using a depth-first search from
     * an empty visited list and nesting level 0.
     */
    public static String findJoinFrom(Workflow w, String task) {
        ArrayList<String> a = new ArrayList<String>();
        return findJoinFrom(w, a, 0, task);
    }

    /**
     * skip counts splits entered since the start that have not yet been closed. Example: T -> S2
     * -> X -> J2 -> J1 with S2 a split. At S2 skip becomes 1. J2 is a join met at skip 1, so it
     * drops to 0 and the search goes on through J2. J1 is then met at skip 0 and is returned. If
     * task itself is a split its own join is skipped in the same way.
     */
    public static String findJoinFrom(Workflow w, ArrayList<String> visited, int skip, String task) {
        Workflow.TaskRef tr = WorkflowUtils.findTask(w, task);
        // Increase skip at splits (joins decrease skip level when encountered)
        if (isSplit(tr)) {
            skip += 1;
        }

        // If task was visited (loop), just return
        if (visited.contains(task)) {
            return null;
        }
        visited.add(task);
        String[] t = tasksFrom(w, task);
        for (int i = 0; i < t.length; i++) {
            // Each successor gets its own copy of the level, so a join on one branch does not
            // change the level used for its siblings.
            int skp = skip;
            tr = WorkflowUtils.findTask(w, t[i]);
            if (tr == null) {
                continue;
            }
            // A join closes the nearest outstanding split (if skip > 0)
            if (isJoin(tr)) {
                if (skip == 0) {
                    return tr.getTaskName();
                } else {
                    skp -= 1;
                }
            }
            String v = findJoinFrom(w, visited, skp, tr.getTaskName());
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * True when s is a prefix of x. Equal arrays count, and an empty s matches any non-null x.
     * Example: [1,2] in [1,2,5] is true and [1,3] is false. Either array being null gives false.
     */
    public static boolean containsPath(int[] s, int[] x) {
        if (s != null && x != null) {
            // ensure that 'x' is at least as long as 's' and all 's' entries match the same position in
            // 'x' to determine if 's' is a prefix of 'x'
            for (int i = 0; i < s.length; i++) {
                if (i >= x.length) {
                    return false;
                }
                if (s[i] != x[i]) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the last element: [1,4,2] becomes [1,4]. ep must have at least one element, since
     * length 0 asks for an array of size -1, which throws NegativeArraySizeException.
     */
    public static int[] parentEm(int[] ep) {
        assert (ep != null);

        int[] newEp = new int[ep.length - 1];
        System.arraycopy(ep, 0, newEp, 0, newEp.length);
        return newEp;
    }

    /**
     * True only when fromSeq is a strict prefix of seq. [1,2,3] from [1,2] is true, while equal
     * arrays or a longer fromSeq give false.
     */
    public static boolean isSubsequence(int[] seq, int[] fromSeq) {
        if (seq.length > fromSeq.length) {
            // 'seq' is longer -- check if 'fromSeq' is a prefix of it
            for (int i = 0; i < fromSeq.length; i++) {
                if (fromSeq[i] != seq[i]) {
                    // at some point the sequences differ -- return false;
                    return false;
                }
            }
            // 'fromSeq' is a prefix of 'seq' - return true
            return true;
        }

        return false;
    }

    /**
     * Throws if caller may not run w and returns normally if allowed. Acl.hasPermission reports
     * denial by throwing, which is why its return value is not used. First the workflow's group
     * ACL is checked when a group manager is given and the group exists, and that denial is
     * rethrown with the group's name. Then a workflow in group "2" is refused as lostAndFound.
     * Last the workflow's own ACL is checked if it has one.
     */
    public static void canExecute(Principal caller, WorkflowContainer w, GroupMgr groupMgr) throws NotFoundException, PermissionDeniedException, WorkflowException {
        if (w == null) {
            throw new NotFoundException();
        }

        if (groupMgr != null) {
            Group g = groupMgr.findGroup(w.getWorkflow().getQueueName(), w.getWorkflow().getGroup());
            if (g != null) {
                try {
                    Acl.hasPermission(caller, g.getAcl(), "Execute", null);
                } catch (PermissionDeniedException ex) {
                    throw new PermissionDeniedException("workflowGroupExecute", new Attribute[]{new Attribute(g.getName())});
                }
            }
        }

        if (w.getWorkflow().getGroup().equals("2")) {
            throw new WorkflowException("lostAndFound", null);
        }

        Acl acl = w.getWorkflow().getAcl();
        if (acl != null) {
            try {
                Acl.hasPermission(caller, acl, "Execute", null);
            } catch (PermissionDeniedException ex) {
                throw new PermissionDeniedException("workflowExecute", null);
            }
        }
    }

    /**
     * Matches on getEdgeName and returns the first match or null.
     */
    public static Workflow.EdgeRef findEdge(Workflow w, String edgeName) {
        for (Workflow.EdgeRef t : w.getEdges()) {
            if (t.getEdgeName().equals(edgeName)) {
                return t;
            }
        }
        return null;
    }

    /**
     * True if name is already used by any task, trigger, edge or annotation in w, checked in that
     * order.
     */
    public static boolean containsObjectName(Workflow w, String name) {
        if (findTask(w, name) != null) {
            return true;
        }
        if (findTrigger(w, name) != null) {
            return true;
        }
        if (findEdge(w, name) != null) {
            return true;
        }
        if (isAnnotation(w, name)) {
            return true;
        }

        return false;
    }

    /**
     * Gives the name of a queue status constant, and an empty string for any other value.
     */
    public static String nameForQueueState(int state) {
        switch (state) {
            case WorkflowMgr.QSTATUS_SUBMITTED:
                return "SUBMITTED";
            case WorkflowMgr.QSTATUS_APPROVED:
                return "APPROVED";
            case WorkflowMgr.QSTATUS_RUNNING:
                return "RUNNING";
            case WorkflowMgr.QSTATUS_FAILED:
                return "FAILED";
            case WorkflowMgr.QSTATUS_SUCCESS:
                return "SUCCESS";
            case WorkflowMgr.QSTATUS_CANCELED:
                return "CANCELED";
            case WorkflowMgr.QSTATUS_CANCELING:
                return "CANCELING";
            case WorkflowMgr.QSTATUS_WAITING:
                return "WAITING";
            default:
                return "";
        }
    }


    /**
     * Maps the expected state flag onto the same names nameForSysdActualState uses for running and
     * stopped.
     */
    public static String nameForSysdExpectedState(boolean state) {
        if (state) {
            return "SYSD_STATE_RUNNING";
        } else {
            return "SYSD_STATE_STOPPED";
        }
    }

    /**
     * Gives the constant name of an actual state, or "" for an unknown code.
     */
    public static String nameForSysdActualState(int state) {
        switch (state) {
            case WorkflowMgr.SYSD_STATE_UNKNOWN:
                return "SYSD_STATE_UNKNOWN";
            case WorkflowMgr.SYSD_STATE_RUNNING:
                return "SYSD_STATE_RUNNING";
            case WorkflowMgr.SYSD_STATE_STOPPED:
                return "SYSD_STATE_STOPPED";
            case WorkflowMgr.SYSD_STATE_FAILED:
                return "SYSD_STATE_FAILED";
            case WorkflowMgr.SYSD_STATE_NOT_IMPLEMENTED:
                return "SYSD_STATE_NOT_IMPLEMENTED";
            default:
                return "";
        }
    }

    /**
     * Same codes as nameForSysdActualState, but gives user-facing words.
     */
    public static String displayNameForSysdActualState(int state) {
        switch (state) {
            case WorkflowMgr.SYSD_STATE_UNKNOWN:
                return "Unknown";
            case WorkflowMgr.SYSD_STATE_RUNNING:
                return "Running";
            case WorkflowMgr.SYSD_STATE_STOPPED:
                return "Stopped";
            case WorkflowMgr.SYSD_STATE_FAILED:
                return "Failed";
            case WorkflowMgr.SYSD_STATE_NOT_IMPLEMENTED:
                return "Not Implemented";
            default:
                return "";
        }
    }

    /**
     * Gives the constant name of an application sub-state, or "" for an unknown code.
     */
    public static String nameForSysdSubState(int state) {
        switch (state) {
            case WorkflowMgr.APP_STATE_INITIALIZING:
                return "APP_STATE_INITIALIZING";
            case WorkflowMgr.APP_STATE_AVAILABLE:
                return "APP_STATE_AVAILABLE";
            case WorkflowMgr.APP_STATE_UNAVAILABLE:
                return "APP_STATE_UNAVAILABLE";
            default:
                return "";
        }
    }

    /**
     * Gives the user-facing word for the same sub-state codes.
     */
    public static String displayForSysdSubState(int state) {
        switch (state) {
            case WorkflowMgr.APP_STATE_INITIALIZING:
                return "Starting";
            case WorkflowMgr.APP_STATE_AVAILABLE:
                return "Available";
            case WorkflowMgr.APP_STATE_UNAVAILABLE:
                return "Unavailable";
            default:
                return "";
        }
    }

    /**
     * Templates and applications share the editor type "x-application" and differ only in whether
     * copyOf is set. Applications are copies, templates are not.
     */
    public static boolean isApplicationTemplate(Workflow w) {
        String et = w.getEditorType();
        return "x-application".equals(et) && w.getCopyOf() == null;
    }

    public static boolean isApplication(Workflow w) {
        String et = w.getEditorType();
        return "x-application".equals(et) && w.getCopyOf() != null;
    }

    public static boolean isSystem(Workflow w) {
        String et = w.getEditorType();
        return "x-system".equals(et);
    }

    /**
     * Gives the containing system only for applications, and null for anything else.
     */
    public static String getSystem(Workflow w) {
        if (!isApplication(w)) {
            return null;
        }
        return w.getContainedBy();
    }

    /**
     * Returns a name for the specified state.
     */
    public static String nameForSysdState(int x) {
        // Unlike nameForSysdActualState, an unknown code comes out as text that includes the code,
        // e.g. "unknown (9)".
        switch (x) {
            case WorkflowMgr.SYSD_STATE_UNKNOWN:
                return "Unknown";
            case WorkflowMgr.SYSD_STATE_RUNNING:
                return "Running";
            case WorkflowMgr.SYSD_STATE_STOPPED:
                return "Stopped";
            case WorkflowMgr.SYSD_STATE_FAILED:
                return "Failed";
            case WorkflowMgr.SYSD_STATE_NOT_IMPLEMENTED:
                return "Not Implemented";
            default:
                return "unknown (" + x + ")";
        }
    }

    /**
     * Returns a name for the specified notify setting.
     */
    public static String nameForNotifySetting(int x) {
        // Codes 1 to 4 have names and any other value gives "unknown (x)".
        switch (x) {
            case 1:
                return "On Success";
            case 2:
                return "Always";
            case 3:
                return "Never";
            case 4:
                return "On Failure";
        }

        return "unknown (" + x + ")";
    }

    /**
     * Convert a set of tags to a string
     *
     * @param tags an array of tags (Workflow.Tag) to convert
     * @return a string suitable for storing in workflow objects
     */
    public static String tagsToString(Workflow.Tag[] tags) {
        // Writes each tag as key`value and joins tags with another backtick. [a=1, b=null] gives
        // "a`1`b`", so a null value is stored as an empty one. No tags or a null array gives "".
        // Keys and values must not contain a backtick, since it is the only delimiter.
        StringBuilder b = new StringBuilder();
        boolean first = true;
        if (tags != null) {
            for (Workflow.Tag t : tags) {
                if (first) {
                    first = false;
                } else {
                    b.append("`");
                }
                b.append(t.getKey());
                b.append("`");
                if (t.getValue() != null) {
                    b.append(t.getValue());
                }
            }
        }

        return b.toString();
    }

    /**
     * Convert a set of tags to a string that is NOT suitable for saving as is, but rather for
     * viewing.
     * @param tags an array of tags (Workflow.Tag) to convert
     * @return a string suitable for display to users
     */
    public static String tagsToStringForDisplay(Workflow.Tag[] tags) {
        // [a=1, b=null] gives "a=1, b". A tag with no value shows only its key.
        StringBuilder b = new StringBuilder();
        boolean first = true;
        if (tags != null) {
            for (Workflow.Tag t : tags) {
                if (first) {
                    first = false;
                }
                else {
                    b.append(", ");
                }
                b.append(t.getKey());
                if (t.getValue() != null) {
                    b.append("=");
                    b.append(t.getValue());
                }
            }
        }

        return b.toString();

    }

    /**
     * Convert a tag string to an array of tags
     *
     * @param s a string that has been stored with tagsToString
     * @return an array of tags (Workflow.Tag)
     */
    public static Workflow.Tag[] stringToTags(String s) {
        // Splits on every backtick and pairs the pieces as key, value. "a`1`b`" becomes pieces [a,
        // 1, b, ""] and then tags (a,1) and (b,""). A null string gives null, and an empty string
        // gives an empty array.
        if (s == null) {
            return null;
        }

        ArrayList<String> a = new ArrayList<String>();
        String wk = "";
        boolean one = false;
        for (int i = 0; i < s.length(); i++) {
            one = true;
            // tick is the delimiter between keys and values
            if (s.charAt(i) == '`') {
                a.add(wk);
                wk = "";
            } else {
                wk = wk + s.charAt(i);
            }
        }
        // one is set only if the string had characters, so "" adds no empty word and yields no
        // tags.
        if (one) {
            // add the remaining word after the last tick
            a.add(wk);
        }

        ArrayList<Workflow.Tag> results = new ArrayList<Workflow.Tag>();
        for (int i = 0; i < a.size(); i += 2) {
            String key = a.get(i);
            String value = a.get(i + 1);
            results.add(new Workflow.Tag(key, value));
        }

        return results.toArray(new Workflow.Tag[0]);
    }
}
