package com.dallara.wf;

import com.dallara.situate.Acl;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryChangeHelper;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.DirectoryObject;
import com.dallara.situate.DirectorySPI;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SearchHelper;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.agent.SitEventListener;
import com.dallara.situate.agent.SituatePropertiesListener;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.config.TriggerVarMap;
import com.dallara.wf.rootcause.RootCauseAnalyzer;
import com.dallara.wf.rootcause.RootCauses;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.logging.Log;

public class WorkflowMgrImpl implements WorkflowMgr, SitEventListener,
    SituatePropertiesListener {

    private static final Log log = LogFactory.getLog(WorkflowMgrImpl.class);

    private DirectoryChangeHelper workflowInstanceChangeHelper = null;
    private DirectoryChangeHelper workflowChangeHelper = null;

    protected String installPath;
    // Contains the completed workflows.
    private final LinkedList<HistoryEntry> historyList = new LinkedList<HistoryEntry>();

    // Contains a list of workflows that have been submitted but not
    // approved.
    //

    private final LinkedList<WorkflowBaseContainer> submittedList = new LinkedList<WorkflowBaseContainer>();

    // Contains a list of approved workflows
    //
    private final LinkedList<WorkflowContainer> approvedList = new LinkedList<WorkflowContainer>();

    // Contains a list of WorkflowInstance objects that are running.
    private final LinkedList<WorkflowInstance> activeList = new LinkedList<WorkflowInstance>();

    // Contains a list of WorkflowInstance objects that are not running.
    private final LinkedList<WorkflowInstance> unconfirmedList = new LinkedList<WorkflowInstance>();

    private RootCauseAnalyzer rca;
    
    @Override
    public RootCauses getRootCauses(final Principal caller, final String iid,
	final String wfid, final int retry)
	throws NotFoundException {
	return rca.getRootCauses(caller, iid, wfid, retry);
    }
    
    
    
    /**
     * InstanceDirectoryImpl services a listing of "named list entries" with
     * values of each workflow's name.
     * 
     * 
     */
    public class InstanceDirectoryImpl implements DirectorySPI {
	public InstanceDirectoryImpl() {
	    // Constructing this registers it under "workflowInstance" and replaces the outer change
	    // helper. A second instance would overwrite the first one's helper.
	    domainId = SituateFactory.getInstance().getInitialDirectory()
		.federate(this, "workflowInstance", true);
	    workflowInstanceChangeHelper = SituateFactory.getInstance()
		.getInitialDirectory().getChangeHelper(domainId);
	}

	@Override
	public DirectoryObject resolve(final Principal caller,
	    final DirectoryObject parent, final DirNameEntry entry)
	    throws DirectoryException {
	    final String id = entry.getStringAttribute("id");
	    return new DirectoryObject(domainId, id);
	}

	@Override
	public void search(final Principal caller, final SearchHelper helper,
	    final DirectoryObject from, final DirNameEntry pattern,
	    final DirectoryEnumeration results) throws DirectoryException {

	    // A missing "state" attribute leaves -1, which scans both lists. A present one must parse
	    // as an integer, or Integer.valueOf throws NumberFormatException.
	    int state = -1;
	    if (pattern.getStringAttribute("state") != null) {
		state = Integer.valueOf(pattern.getStringAttribute("state"));
	    }

	    // Only active instances are listed for states 3, 7 and 8. Only unconfirmed ones are listed
	    // for 4, 5 and 6, the codes getAttributes gives failed, succeeded and canceled instances.
	    if (state == -1 || state == 7
		|| state == 3
		|| state == 8) {

		// Each list's monitor is held for the whole walk, including the appends to results.
		synchronized (activeList) {

		    final Iterator<WorkflowInstance> i = activeList.iterator();
		    // Iterate through active list
		    while (i.hasNext()) {
			final WorkflowInstance data = i.next();

			final Attributes a = data.getAttributes();
			// FIXME: escape quotes
			final DirNameEntry dn = DirNameEntry
			    .createFromString("workflowInstance:id=\""
				+ data.getId() + "\"");

			results.append(dn, a, data.getWorkflow().getAcl());

		    }// while workflow list

		}// synch activeList
	    }

	    if (state == -1 || state == 4
		|| state == 5
		|| state == 6) {

		synchronized (unconfirmedList) {

		    final Iterator<WorkflowInstance> i = unconfirmedList
			.iterator();
		    // Iterate through unconfirmed list
		    while (i.hasNext()) {
			final WorkflowInstance data = i.next();

			final Attributes a = data.getAttributes();
			// FIXME: escape quotes
			final DirNameEntry dn = DirNameEntry
			    .createFromString("workflowInstance:id=\""
				+ data.getId() + "\"");

			results.append(dn, a, data.getWorkflow().getAcl());

		    }// while workflow list

		}// synch unconfirmedList
	    }

	}

	/**
	 * Resolves both paths canonically, so ".." parts and symbolic links are followed first. The
	 * separator is appended so that "/opt/x/execlogs" does not count as containing
	 * "/opt/x/execlogs2/a". An IOException counts as outside.
	 */
	private boolean isInsideDir(final File dir, final File f) {
	    try {
		final String d = dir.getCanonicalPath();
		final String p = f.getCanonicalPath();
		return p.startsWith(d.endsWith(File.separator) ? d : d
		    + File.separator);
	    } catch (final IOException e) {
		return false;
	    }
	}

	private WorkflowInstance findObject(final Object o) {
	    final String objectId = (String) o;

	    // Only activeList is searched, so getAcl and getAttributes throw NotFoundException for
	    // unconfirmed instances.
	    final Iterator<WorkflowInstance> i = activeList.iterator();
	    // Iterate through active list
	    while (i.hasNext()) {
		final WorkflowInstance data = i.next();
		if (data.getId().equals(objectId)) {
		    return data;
		}
	    }

	    return null;

	}

	@Override
	public Acl getAcl(final Principal caller, final DirectoryObject object)
	    throws DirectoryException {
	    final WorkflowInstance data = findObject(object.getObjectId());
	    if (data != null) {
		final Workflow wf = data.getWorkflow();
		if (wf != null) {
		    return wf.getAcl();
		}
		// An instance whose workflow is null is reported as not found, the same as a missing
		// instance.
		throw new NotFoundException();
	    }
	    throw new NotFoundException();
	}

	@Override
	public Attributes getAttributes(final Principal caller,
	    final DirectoryObject object) throws DirectoryException {
	    final WorkflowInstance data = findObject(object.getObjectId());
	    if (data != null) {
		final Attributes a = new Attributes();
		a.setAttribute("name", data.getName());
		a.setAttribute("triggerName", data.getTriggerName());

		// The checks run in this order, so the first true flag decides the code. An instance with
		// no flag set keeps 3, and canceling and waiting both map to 7.
		int s = 3;
		if (data.isSucceeded()) {
		    s = 5;
		} else if (data.isFailed()) {
		    s = 4;
		} else if (data.isCanceled()) {
		    s = 6;
		} else if (data.isCanceling()) {
		    s = 7;
		} else if (data.isWaiting()) {
		    s = 7;
		}

		a.setAttribute("state", s);

		return a;
	    }
	    throw new NotFoundException();
	}

	@Override
	public Object execute(final Principal caller,
	    final DirectoryObject object, final String operation,
	    final Object[] args) throws DirectoryException {
	    // A non-null object id selects the per-instance operations; a null id selects the global
	    // ones. An unknown operation ends in NotFoundException here and in NotImplementedException
	    // in the global branch.
	    if (object.getObjectId() != null) {

		if (operation.equals("getRootCauses")) {
		    // The caller must pass a workflow id and an Integer retry; a null retry fails on
		    // unboxing.
		    return getRootCauses(caller, (String) object.getObjectId(), (String)args[0], (Integer)args[1]);
		} else if (operation.equals("getLogEntries")) {
		    // args[0] must be an Integer start index. The workflow id is optional and stays null
		    // when absent.
		    final int start = (Integer) args[0];
		    String workflowId = null;
		    if (args.length > 1) {
			workflowId = (String) args[1];
		    }
		    return getLogEntries((String) object.getObjectId(),
			workflowId, start);
		} else if (operation.equals("getLogEntries2")) {
		    final int start = (Integer) args[0];
		    String workflowId = null;
		    if (args.length > 1) {
			workflowId = (String) args[1];
		    }
		    return getLogEntries2((String) object.getObjectId(),
			workflowId, start);
		} else if (operation.equals("getWorkflowInstance")) {
		    String workflowId = null;
		    if (args.length > 0) {
			workflowId = (String) args[1];
		    }

		    // When this or any later caught call fails, the exception is only logged and control
		    // falls through to the NotImplementedException at the end of the method.
		    try {
			return PastLogMgr.getWorkflowInstance(
			    (String) object.getObjectId(), workflowId);
		    } catch (final NotFoundException ex) {
			log.error(
			    "getWorkflowInstance failed with an unexpected exception.",
			    ex);
		    }
		} else if (operation.equals("getDebugRecord")) {
		    final String wfid = (String) args[0];
		    final String path = (String) args[1];
		    final String source = (String) args[2];
		    try {
			return getDebugRecord(wfid,
			    (String) object.getObjectId(), path, source);
		    } catch (final DirectoryException ex) {
			log.error(
			    "getDebugRecord failed with an unexpected exception.",
			    ex);
		    }
		} else if (operation.equals("getStartupDebugRecords")) {
		    final String wifd = (String) args[0];
		    try {
			log.info("get startup debug records");
			return getStartupDebugRecords(wifd,
			    (String) object.getObjectId());
		    } catch (final DirectoryException ex) {
			log.error(
			    "getStartupDebugRecords failed with an unexpected exception.",
			    ex);
		    }

		} else if (operation.equals("setUserPrompt2")) {
		    final UserPrompt2 p = (UserPrompt2) args[0];
		    try {
			setUserPrompt((String) object.getObjectId(), p);
			return null;
		    } catch (final Exception ex) {
			log.error("setUserPrompt failed unexpectedly");
		    }
		} else if (operation.equals("getUserPrompt2")) {
		    try {
			return getUserPrompt((String) object.getObjectId());
		    } catch (final Exception ex) {
			log.error("getUserPrompt failed unexpectedly",
			    ex.fillInStackTrace());
		    }
		} else if (operation.equals("confirm")) {
		    // A null from confirm is reported as NotFoundException.
		    final WorkflowInstance confirmedWf = confirm(caller,
			(String) object.getObjectId());
		    if (confirmedWf != null) {
			return confirmedWf.getId();
		    } else {
			throw new NotFoundException();
		    }
		} else if (operation.equals("restart")) {
		    final String id = restart(caller, (String) object.getObjectId(),
			(String) args[0], (String) args[1],
			((Integer) args[2]).intValue(), (TriggerVarMap) args[3]);
		    if (id != null) {
			return id;
		    }
		    throw new NotFoundException();

		} else if (operation.equals("getRestartVariables")) {
		    final Attributes id = getRestartVariables(caller, (String) object
			.getObjectId(), (String) args[0], (String) args[1],
			((Integer) args[2]).intValue());
		    if (id != null) {
			return id;
		    }
		    throw new NotFoundException();

		} else if (operation.equals("getExitStatus")) {
		    return new Integer(getExitStatus((String) object
			.getObjectId()));
		} else if (operation.equals("cancel")) {
		    final String id = (String) object.getObjectId();

		    cancel(caller, id);

		    return id;
		} else if (operation.equals("getTaskStatus")) {
		    final String id = (String) object.getObjectId();
		    final String taskName = (String) args[0];

		    return getTaskStatus(id, taskName);
		} else if (operation.equals("getLogName")) {
		    final String id = (String) args[0];

		    // The host stays empty when the local name cannot be resolved.
		    String host = "";
		    try {
			host = InetAddress.getLocalHost().getHostName();
		    } catch (final UnknownHostException e) {
		    }
		    String path = "file://" + host + installPath + "/data/"
			+ "workflows" + "/execlogs/" + id;
		    File f = new File(path);
		    if (f.exists()
			&& isInsideDir(new File(installPath + "/data/"
			    + "workflows" + "/execlogs/"), new File(installPath
			    + "/data/" + "workflows" + "/execlogs/" + id)))
			return path;
		    return null;
		} else {
		    throw new NotFoundException();
		}
	    }
	    else { // no object for this operation
		if (operation.equals("getLogName")) {
		    final String id = (String) args[0];
		    String wf = null;
		    if (args.length > 1)
			wf = (String) args[1];
		    // The URL uses this fixed host name rather than the local host name.
		    String host = "XonaServer";
		    String base = "file://" + host;
		    if (!installPath.startsWith("/"))
			base += "/"; // happens on windows
		    File f;
		    // Without a workflow name, the top-level "<id>.ser" is tried first. After that, the
		    // first subdirectory in listing order that holds it is used. listFiles returns null
		    // when the directory is missing or unreadable, and that ends the loop.
		    if (wf == null) {
			String path = installPath + "/data/"
			    + "workflows" + "/execlogs/" + id
			    + ".ser";
			f = new File(path);
			if (!f.exists()) {
			    f = null;
			    File f2 = new File(installPath + "/data/"
				+ "workflows" + "/execlogs/");
			    File[] fx = f2.listFiles();
			    for (int j = 0; fx != null && f == null && j < fx.length; j++) {
				if (fx[j].isDirectory()) {
				    File f3 = new File(fx[j].getAbsoluteFile()
					+ "/" + id + ".ser");
				    if (f3.exists() && isInsideDir(f2, f3)) {
					f = f3;
				    }
				}

			    }
			}
		    } else {
			// With a workflow name, "<wf>/<id>.ser" is preferred and the top-level "<id>.ser" is
			// the fallback. f is then rebuilt from whichever path was kept.
			String path = installPath + "/data/"
			    + "workflows" + "/execlogs/" + wf + "/"
			    + id + ".ser";
			f = new File(path);
			if (!f.exists()) {
			    path = installPath + "/data/"
				+ "workflows" + "/execlogs/" + id
				+ ".ser";
			}
			f = new File(path);
		    }
		    // Both lookups must still land inside the execlogs directory, so an id or workflow
		    // name holding ".." yields null.
		    if (f != null && f.exists()
			&& isInsideDir(new File(installPath + "/data/"
			    + "workflows" + "/execlogs/"), f)) {
			return base + f.getAbsolutePath();
		    } else
			return null;
		} else if (operation.equals("confirmBulk")) {
		    final String[] a = (String[]) args[0];
		    confirmBulk(a, caller);
		    return null;
		} else if (operation.equals("search")) {
		    final String name = (String) args[0]; // workflow name
		    Date start = (Date) args[1];
		    Date end = (Date) args[2];
		    int offset = ((Integer) args[3]).intValue();
		    boolean caseSensitive = true;
		    boolean isAscending = false;
		    // Optional arguments default to a case-sensitive match in descending order.
		    if (args.length > 4)
			caseSensitive = ((Boolean) args[4]).booleanValue();

		    if (args.length > 5)
			isAscending = ((Boolean) args[5]).booleanValue();

		    // The dates are swapped when given in reverse, so start is never after end.
		    if (start.compareTo(end) > 0) {
			Date d = start;
			start = end;
			end = d;
		    }

		    if (offset < 0)
			offset = 0;

		    // A negative offset has already been clamped to 0. An offset at or past the history
		    // size returns null without searching; for example, offset 10 with 10 entries returns
		    // null.
		    if (offset >= historyList.size()) { // there is nothing to
							// search for:
			return null;
		    }

		    return execSearch(caller, name, start, end, offset,
			caseSensitive, isAscending);
	    }
	    }
	    throw new NotImplementedException();
	}

	public String domainId = null;

    }

    /**
     * DirectoryImpl services a listing of "named list entries" with values of
     * each workflow's name.
     */
    public class DirectoryImpl implements DirectorySPI {

	public String domainId = null;

	/**
	 * Constructing this registers it under "workflow" and replaces the outer workflowChangeHelper.
	 */
	public DirectoryImpl() {
	    domainId = SituateFactory.getInstance().getInitialDirectory()
		.federate(this, "workflow", true);
	    workflowChangeHelper = SituateFactory.getInstance()
		.getInitialDirectory().getChangeHelper(domainId);
	}

	@Override
	public DirectoryObject resolve(final Principal caller,
	    final DirectoryObject parent, final DirNameEntry entry)
	    throws DirectoryException {
	    final String id = entry.getStringAttribute("id");
	    return new DirectoryObject(domainId, id);
	}

	@Override
	public void search(final Principal caller, final SearchHelper helper,
	    final DirectoryObject from, final DirNameEntry pattern,
	    final DirectoryEnumeration results) throws DirectoryException {
	    ArrayList<WorkflowBaseContainer> sa;
	    ArrayList<WorkflowContainer> aa;
	    // Copy both lists so the results are appended outside the lock
	    synchronized (this) {
		sa = new ArrayList<WorkflowBaseContainer>(submittedList.size());
		for (final WorkflowBaseContainer w : submittedList) {
		    sa.add(w);
		}
		aa = new ArrayList<WorkflowContainer>(approvedList.size());
		for (final WorkflowContainer c : approvedList) {
		    aa.add(c);
		}
	    }

	    // Submitted workflows
	    for (final WorkflowBaseContainer wc : sa) {
		final Workflow w = wc.getWorkflow();
		final Attributes a = new Attributes();
		try {
		    // Submitted workflows are reported with state 0 and approved ones with state 1.
		    a.setAttribute("state", 0);
		    a.setAttribute("containedBy", w.getContainedBy());
		    a.setAttribute("name", w.getName());
		    a.setAttribute("lastRun", escDate(w.getLastRun()));
		    a.setAttribute("nextRun", escDate(w.getNextRun()));
		    a.setAttribute("approvedBy", w.getApprovedBy());
		    a.setAttribute("submittedBy", w.getSubmittedBy());
		    a.setAttribute("timeApproved", escDate(w.getTimeApproved()));
		    a.setAttribute("timeSubmitted", escDate(w.getTimeSubmitted()));
		    a.setAttribute("runBy", w.getLastRunBy());
		    // Boolean flags are stored as 1 or 0.
		    a.setAttribute("containsChanges", w.isContainsChanges() ? 1 : 0);
		    a.setAttribute("hasSchedule", w.hasSchedule() ? 1 : 0);
		    a.setAttribute("keywords", w.getKeywords());
		    a.setAttribute("tags", wc.getTagsAsString());
		    a.setAttribute("type", w.getType());
		    a.setAttribute("queue", w.getQueueName());
		    // A null description is listed as an empty string.
		    a.setAttribute("description",
			w.getDescription() == null ? "" : w.getDescription());
		    if (w.getTimeZone() != null) {
			a.setAttribute("timeZone", w.getTimeZone());
		    }
		    a.setAttribute("administrativeDisableMask",
			w.getAdministrativeDisableMask());
		    if (w.getEditorType() != null) {
			a.setAttribute("editorType", w.getEditorType());
		    }
		    a.setAttribute("documentVersion", w.getWorkflowDocumentVersion());
		    a.setAttribute("alertBehavior", w.getAlert());
		    a.setAttribute("options", w.getOptions());
		    if (w.getGroup() != null) {
			a.setAttribute("group", w.getGroup());
		    }
		    // FIXME: escape quotes
		    final DirNameEntry dn = DirNameEntry
			.createFromString("workflow:id=\"" + w.getId() + "\"");
		    results.append(dn, a, w.getAcl());
		} catch (final DirectoryException ex) {
		    String badWorkflowId = "unknown";
		    if (w != null) {
			badWorkflowId = w.getId();
		    }
		    log.error(
			"ERROR: An invalid workflow entry found...skipping in search results, workflow id:"
			    + badWorkflowId, ex);
		}
	    }

	    // Approved workflows
	    for (final WorkflowContainer wc : aa) {
		final Attributes a = wc.getAttributes();
		a.setAttribute("state", 1);
		// FIXME: escape quotes
		final DirNameEntry dn = DirNameEntry
		    .createFromString("workflow:id=\""
			+ wc.getWorkflow().getId() + "\"");
		results.append(dn, a, wc.getWorkflow().getAcl());
	    }
	    aa.clear();
	    sa.clear();
	}

	/**
	 * Submitted workflows are searched before approved ones, so an id present in both resolves to
	 * the submitted copy.
	 */
	private Workflow findObject(final String objectId) {
	    synchronized (this) {
		for (final WorkflowBaseContainer w : submittedList) {
		    if (w.getWorkflow().getId().equals(objectId)) {
			return w.getWorkflow();
		    }
		}
		for (final WorkflowContainer c : approvedList) {
		    if (c.getWorkflow().getId().equals(objectId)) {
			return c.getWorkflow();
		    }
		}
		return null;
	    }
	}

	@Override
	public Acl getAcl(final Principal caller, final DirectoryObject object)
	    throws DirectoryException {
	    final Workflow data = findObject((String) object.getObjectId());
	    if (data != null) {
		return data.getAcl();
	    }
	    throw new NotFoundException();
	}

	@Override
	public Attributes getAttributes(final Principal caller,
	    final DirectoryObject object) throws DirectoryException {
	    final Workflow data = findObject((String) object.getObjectId());
	    if (data != null) {
		final Attributes a = new Attributes();
		a.setAttribute("name", data.getName());
		return a;
	    }
	    throw new NotFoundException();
	}
    }

}
