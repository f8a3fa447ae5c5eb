/*
 * Polls one directory on a 30000 ms timer and fires a workflow trigger when files that pass the
 * configured checks appear. arm reads the trigger configuration and queues run on the thread pool.
 * Each run expands the directory and the file patterns through the variable engine, then lists the
 * directory inside a GuardedOperation. Files are then handled either one by one or as a group that
 * must match every filter. The lastList and firstTime fields carry state between passes, so files
 * already present or already fired are not fired again. Setting done through disarm stops further
 * rescheduling.
 */
package com.dallara.wf.trigger.file;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.Directory;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SitFile;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.monitor.Alert;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.VariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.InstanceStartupInfo;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.config.FileTriggerConfig;
import com.dallara.wf.config.FileTriggerFilter;
import com.dallara.wf.config.FileTriggerFilterType;
import com.dallara.wf.trigger.FileTrigger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * <p>Implementation of the file trigger which polls for file
 * arrival.</p>
 *
 */
public class FileTriggerPollImpl
    implements FileTriggerInterface, Runnable {

    private static final Log log =
	LogFactory.getLog(FileTriggerPollImpl.class);

    /**
     * Root directory that the watched SitFile is resolved against; set on every arm.
     */
    Directory dir;
    /**
     * Set by disarm and checked at the start and end of run, so a pass already under way finishes
     * but sets no new timer.
     */
    boolean done = false;

    FileTriggerConfig config;
    /**
     * Compiled from the regex exactly as configured, not from its variable-expanded form, and used
     * for the per-file name check.
     */
    Pattern pattern = null;

    /**
     * Name and modification-time pairs already fired or deliberately ignored. Per-file passes
     * prune it to what is still present, while group passes replace it only when a group is
     * accepted.
     */
    private HashSet<FileRef> lastList = new HashSet<FileRef>();
    /**
     * True until the first pass that gets through the listing. On that pass, matches are
     * remembered or ignored instead of fired.
     */
    private boolean firstTime = true;
    private Exception guardedOpException = null;

    private Workflow.TriggerRef tr;

    private FileTrigger t;
    WorkflowContainer wc;
    private WorkflowMgr workflowMgr;

    /**
     * Expanded file patterns handed to the directory listing, rebuilt on every pass.
     */
    private ArrayList<String> patterns = new ArrayList<String>();

    /**
     * Only stores its arguments; the configuration is read later, in arm.
     */
    public FileTriggerPollImpl(FileTrigger t,
                               WorkflowMgr wm,
			       WorkflowContainer w,
			       Workflow.TriggerRef tr)
    {
	this.tr = tr;
	this.t = t;
	this.wc = w;
        this.workflowMgr = wm;
    }

    /**
     * Reloads the configuration on each call, so arming again picks up config changes. Polling
     * starts only when the trigger exists and is enabled, and the return value is 1 in every case.
     */
    public int arm() {
	dir = SituateFactory.getInstance().getInitialDirectory();

	config = (FileTriggerConfig) tr.getTriggerConfig();

	if (config.getFileRegex() != null)
	    pattern = Pattern.compile(config.getFileRegex());
	else
	    pattern = null;

	if (t != null && t.isEnabled()) {
	    done = false;
	    ThreadPool.queueWork(this);
	}
	return 1;
    }

    /**
     * Identity of a file for firing decisions. A file rewritten under the same name gets a new
     * modification time, so it counts as a new FileRef and can fire again.
     */
    public static class FileRef {
        private String name;
        private long lastModTime;

        public FileRef(String name, long lastModTime) {
            this.name = name;
            this.lastModTime = lastModTime;
        }

        public String getName() { return name; }
        public long getLastModTime() { return lastModTime; }

        /**
         * Combines the name and both halves of the 64-bit time, matching equals. For example, a
         * null name with time 0 gives 11*(11*5+0)+0 = 605.
         */
        @Override
        public int hashCode() {
            int hash = 5;
            hash = 11 * hash + (this.name != null ? this.name.hashCode() : 0);
            hash = 11 * hash + (int) (this.lastModTime ^ (this.lastModTime >>> 32));
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final FileRef other = (FileRef) obj;
            if ((this.name == null) ? (other.name != null) : !this.name.equals(other.name)) {
                return false;
            }
            if (this.lastModTime != other.lastModTime) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "FileRef{" + "name=" + name + ", lastModTime=" + lastModTime + '}';
        }
    }

    /**
     * Also closes any open listing alert, so a disarmed trigger leaves no alert behind.
     */
    public void disarm() {
	done = true;
        if (listAlert != null) {
            listAlert.close();
            listAlert = null;
        }
    }

    /**
     * Alert shared by the directory-expansion and listing failure paths. It is created lazily and
     * closed after the next successful listing.
     */
    Alert listAlert = null;

    /**
     * One polling pass. It works out the directory and patterns, lists the files, decides what
     * fires, and then schedules the next pass.
     */
    public void run() {
	if (done) return;

        // Without a running workflow manager nothing can be expanded or fired, so the pass is
        // skipped and retried in 30000 ms.
        if ((workflowMgr == null) || workflowMgr.isShutdown()) {
            if (log.isDebugEnabled()) {
                log.debug("Workflow engine not running, skipping file trigger " +
                    t.getOwningWorkflow().getWorkflow().getName()+":"+
                    tr.getTriggerName());
            }
            ThreadPool.setTimer(this, 30000);
            return;
        }
	Date date = new Date();
	// Cutoff for stability, with stableTime in seconds. For a stable time of 60 and now =
	// 1,000,000 ms, dt is 940,000, and only files last modified before that may fire.
	final long dt = date.getTime() - (config.getStableTime() * 1000);
	AbstractVariableSet lvs = wc.getLegacyRootVariables();
	AbstractVariableSet vs = wc.getWorkflowContainerVariableSet();

        String configDirName;

        // With no explicit directory name, the path is built from the asset's value and the
        // configured path.
        if (config.getDirectoryName() != null)
            configDirName = config.getDirectoryName();
        else {
            AnnotatedString as = new AnnotatedString();
            try {
                as.setString(config.getAsset());
            }
            catch (AnnotatedStringException e) {
                log.error("Invalid asset specified for file trigger, "+e.getMessage());
                return;
            }
            configDirName = "//"+as.getValue();
            String p = config.getPath();
            // A relative path gets backslashes turned into slashes and a leading slash. For
            // example, path in\daily becomes /in/daily after "//" and the asset value, while a
            // path starting with "/" is appended unchanged.
            if (p.startsWith("/"))
                configDirName += p;
            else
                configDirName += "/"+p.replace("\\","/");
        }

        if ((configDirName == null) || (configDirName.length() == 0)) {
            log.error("No directory name specified for file trigger.");
            return;
        }

        String directoryName = "";

        try {
                // Expands variables in the directory name under the key trigger/<name>/directory,
                // using both the container and the legacy root variable sets.
                directoryName = workflowMgr.getVarEngine().expandString(
                    wc.getVc(), "trigger/"+
                    tr.getName()+"/directory",
                    configDirName,
                    wc.getWorkflow().getOptions(),
                    true,
                    vs,
                    lvs);
        }
        catch (WorkflowException ex) {
            // An expansion failure raises or updates the shared alert and ends this pass before
            // any listing is done.
            if (listAlert == null)
                listAlert = wc.createForWorkflow();
            if (listAlert != null) {
                listAlert.setException(ex);
                listAlert.update(2,
                    0, "1.20.2.1.1");
            }
            log.error("File trigger invalid, "+ex.getMessage());
            return;
        }

        final SitFile d = new SitFile(dir, "asset", directoryName);

        // A single configured regex takes precedence over the filter list; only one of the two
        // feeds the listing patterns.
        patterns.clear();
        if (config.getFileRegex()!=null) {
            try {
                String expandedPattern = workflowMgr.getVarEngine().expandStringLegacy(
                        config.getFileRegex(),
                        config.getFileRegex(),
                        true,
                        vs);
                patterns.add(expandedPattern);
            }
            catch (Exception e) {
                // a pattern that fails to expand is left out of the listing
            }
        }
        else if (config.getFilters()!=null && config.getFilters().size()>0){
            // Numbering starts at 1 and advances even when expansion fails. This keeps each
            // filter's key trigger/<name>/pattern/<n> equal to the one used again in the group
            // check below.
            int n = 1;
            for (FileTriggerFilter filter : config.getFilters()) {
                try {
                        String expandedPattern = workflowMgr.getVarEngine().expandString(
                            wc.getVc(),
                            "trigger/"+tr.getName()+"/pattern/"+(n++),
                            filter.getPattern(),
                            wc.getWorkflow().getOptions(),
                            true,
                            vs,
                            lvs);
                        patterns.add(expandedPattern);
                }
                catch (Exception e) {
                    // a pattern that fails to expand is left out of the listing
                }
            }
        }

	// Listing and matching run as a GuardedOperation built from the trigger's directory and user
	// context.
	try {
	    GuardedOperation g =
		new GuardedOperation(t.getDirectory(), t.getUserContext()) {
		public Object run() {
		    SitFile[] fl = null;

                    // When every pattern failed to expand or none was configured, the whole
                    // directory is listed.
                    try {
                        if (patterns.size() > 0)
                            fl = d.list(patterns.toArray(new String[] {}));
                        else
                            fl = d.list();
                    }
                    catch (IOException ex) {
                        // A listing failure marks the trigger's user context invalid, logs the
                        // stack trace only at debug level, and raises the shared alert.
                        t.setInvalidUserContext();
                        if (log.isDebugEnabled())
                            log.error(t.getOwningWorkflow().getWorkflow().getName()+":"+
                                tr.getTriggerName()+" file trigger is unable to list directory: "+
                                d.getPath()+", "+ex.getMessage(), ex);
                        else
                            log.error(t.getOwningWorkflow().getWorkflow().getName()+":"+
                                tr.getTriggerName()+" file trigger is unable to list directory: "+
                                ex.getMessage());
                        guardedOpException = ex;
                        if (listAlert == null)
                            listAlert = wc.createForWorkflow();
                        if (listAlert != null) {
                            listAlert.setException(ex);
                            listAlert.update(2,
                                0, "1.20.2.1.2");
                        }
                        return null;
                    }

                    // A successful listing clears any alert left by an earlier failure.
                    if (listAlert != null) {
                        listAlert.close();
                        listAlert = null;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug(t.getOwningWorkflow().getWorkflow().getName()+":"+
                            tr.getTriggerName()+
                            " files returned are: ");
                        for (SitFile f : fl) {
                            log.info("    "+f.getPath());
                        }
                    }

                    // Per-file mode applies when a single regex is configured or there are no
                    // filters; otherwise control falls through to group mode.
                    if((pattern != null)
                        || (config.getFilters() == null)
                        || config.getFilters().isEmpty())
                    {
                        // file trigger will fire on individual file
                        HashSet<FileRef> toRemove = new HashSet<FileRef>();
                        // Starts by assuming every remembered file is gone. Each file seen this
                        // pass is taken back out of toRemove, so whatever remains afterwards has
                        // vanished or changed its modification time.
                        synchronized (lastList) {
                            for (FileRef s : lastList)
                                toRemove.add(s);
                            for (SitFile f : fl) {
                                if (pattern == null ||
                                    pattern.matcher(f.getName()).matches())
                                {
                                    try {
                                        FileRef fileRef = new FileRef(f.getName(), f.getLastModified());
                                        // A file must reach the minimum size and be older than the
                                        // stable cutoff to fire. Smaller or newer files are
                                        // checked again on the next pass.
                                        if (f.length() >= config.getMinSize()) {
                                            if ((f.getLastModified() < dt)) {
                                                if (!lastList.contains(fileRef)) {
                                                    // On the first pass nothing fires. With
                                                    // matchOnExisting set, files are not remembered, so
                                                    // files still present fire on the second pass, 30000
                                                    // ms later.
                                                    if (!firstTime) {
                                                        log.info("File trigger matched file ["
                                                            +f.getName()+" and stable for: "+(date.getTime()-f.getLastModified())
                                                            +", firing trigger, "+
                                                            t.getOwningWorkflow().getWorkflow().getName()+":"+tr.getTriggerName());
                                                        fire(f.getName(), f.toString());
                                                        lastList.add(fileRef);
                                                    }
                                                    else {
                                                        log.info("File trigger initial check ignores all matches - the Situate server was probably just started or trigger was enabled.");
                                                        if (!config.isMatchOnExisting()) {
                                                            // remember existing file so it does not fire later
                                                            lastList.add(fileRef);
                                                        }
                                                    }
                                                }
                                                else {
                                                    if (log.isDebugEnabled()) {
                                                        log.debug("Already fired for this file and time: "+fileRef);
                                                    }
                                                }
                                            }
                                        }
                                        // Runs for every name match, even one too small or too
                                        // new. This keeps it out of toRemove, so a remembered file
                                        // that is still there is not forgotten.
                                        toRemove.remove(fileRef);
                                    }
                                    catch (Exception ex) {
                                         log.error("Unable to get file modified time", ex);
                                         guardedOpException = ex;
                                         return null;
                                    }
                                }
                            }
                            // Forgetting vanished files means a file that is removed and then
                            // written again under the same name and time can fire again.
                            Iterator<FileRef> i = toRemove.iterator();
                            while (i.hasNext()) {
                                FileRef s = i.next();
                                lastList.remove(s);
                            }
                            // Set only when the pass finishes; an exception during matching leaves
                            // the first-pass behaviour for the next try.
                            firstTime = false;
                            return null;
                        }
                    }

                    // file trigger will fire on group of files, once for a group

                    // Check if all patterns are matched

                    HashSet<FileRef> currentList = new HashSet<FileRef>();
                    // Each filter pattern still unmatched. Filters with an identical pattern
                    // string collapse into one entry, and one match satisfies them all.
                    HashSet<String> allFilters = new HashSet<String>();
                    for (FileTriggerFilter filter : config.getFilters()) {
                        allFilters.add(filter.getPattern());
                    }

                    if (log.isDebugEnabled())
                        log.debug("All filter list size: "+allFilters.size());

                    // uniqueList keeps a file from being matched by more than one regex filter.
                    ArrayList<String> uniqueList = new ArrayList<String>();
                    // Advances once per filter at the bottom of the loop, mirroring the numbering
                    // used when the patterns were expanded.
                    int n = 1;
                    for (FileTriggerFilter filter : config.getFilters()) {
                        try {
                            for (SitFile f : fl) {
                                // Directories never count toward a group, though they were not
                                // excluded in per-file mode.
                                if(f.isDirectory())
                                    continue;
                                FileRef fileRef = new FileRef(f.getName(), f.getLastModified());
                                // StringMatch filters are expanded again and compared to the whole
                                // name. Other filters compile the raw pattern as a regex, without
                                // expansion.
                                if (filter.getType() == FileTriggerFilterType.StringMatch) {
                                    if (log.isDebugEnabled())
                                        log.debug("filter is a pattern: "+filter.getPattern());

                                        String expandedPattern = workflowMgr.getVarEngine().expandString(
                                            wc.getVc(),
                                            "trigger/"+tr.getName()+"/pattern/"+n,
                                            filter.getPattern(),
                                            wc.getWorkflow().getOptions(),
                                            true,
                                            vs,
                                            lvs);
                                        if (f.getName().equals(expandedPattern) && (f.length() >= config.getMinSize())) {
                                            allFilters.remove(filter.getPattern());
                                            currentList.add(fileRef);
                                        }
                                }
                                else {
                                    Pattern p = Pattern.compile(filter.getPattern());
                                    if (p.matcher(f.getName()).matches()) {
                                        // A name already claimed by an earlier regex filter cannot
                                        // satisfy a later one. StringMatch matches do not record
                                        // names here.
                                        if ((f.length() >= config.getMinSize()) && !uniqueList.contains(f.getName())) {
                                            allFilters.remove(filter.getPattern());
                                            currentList.add(fileRef);
                                            uniqueList.add(f.getName());
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            log.error("Unable to get file modified time", ex);
                            guardedOpException = ex;
                            return null;
                        }
                        n++;
                    }

                    // When all filters are matched and none of the matched files
                    // was part of the last group, fire the file trigger.

                    // isFileRefSetUnique returns true if no file of the current set is in the last set
                    if(allFilters.isEmpty() && isFileRefSetUnique(currentList, lastList)) {
                        // A group fires only if no member, by name and time, was in the last
                        // accepted group. For example, with group {a.csv, b.dat} fired, replacing
                        // only a.csv does not fire again until b.dat changes as well.
                        if (firstTime) {
                            log.info("File trigger initial check ignores all matches - the Situate server was probably just started or trigger was enabled.");
                            if (!config.isMatchOnExisting()) {
                                // remember existing files so they do not fire later
                                lastList.clear();
                                lastList.addAll(currentList);
                            }
                        } else {
                            log.info("File trigger matched file group filters, fire trigger: "+
                                    t.getOwningWorkflow().getWorkflow().getName()+":"+tr.getTriggerName());
                            // lastList is replaced before firing, so the event carries exactly the
                            // current group.
                            lastList.clear();
                            lastList.addAll(currentList);
                            fire(lastList, d.getPath());
                        }
                    }
                    // Reached whether or not all filters matched, so an incomplete group on the
                    // first pass still ends the first-pass state.
                    firstTime = false;
		    return null;
		}
	    };
	    g.execute();
	}
	catch (Throwable ex) {
	    // Catches anything from the guarded operation, so one bad pass still reaches the
	    // rescheduling below.
	    log.error("Unexpected failure running guarded operation in file trigger", ex);
	}

	// A disarm during the pass stops the polling chain here.
	if (done) return;

	ThreadPool.setTimer(this, 30000); // Check 30 seconds from now.
    }

    /**
     * True when the sets share no FileRef, including when currentSet is empty. For currentSet
     * {x@5} and lastSet {x@4}, it is true because the times differ.
     */
    boolean isFileRefSetUnique(HashSet<FileRef> currentSet, HashSet<FileRef> lastSet){
        for (FileRef fr : currentSet) {
            if (lastSet.contains(fr))
                return false;
        }
        return true;
    }

    /**
     * The same 30000 ms rescheduling as at the end of run, skipped once done is set.
     */
    private void setNextTimer() {
	if (done) return;

	ThreadPool.setTimer(this, 30000); // Check 30 seconds from now.
    }

    /**
     * Fires for a single file, with name as the file name and xurl as the file's full reference.
     */
    public void fire(String name, String xurl) {
        VariableSet legacyVs = null;

        // A paused queue drops the event. The per-file caller still records the file, so it will
        // not fire later unless its modification time changes.
        if (wc.getQueue().isPaused()) {
            log.info(wc.getUniqueName()+": file trigger will not fire because queue is paused");
            return;
        }

        // Option bit 1 selects legacy variables, and bit 2 selects a CAnyMap payload. Both, either
        // or neither may be supplied to fireTrigger.
        if ((wc.getWorkflow().getOptions() &
            1) != 0)
        {
            legacyVs = new VariableSet();
            try {
                legacyVs.defineVariable("fileName", name);
                legacyVs.defineVariable("fullFileName", xurl);
            }
            catch (ReadOnlyVariableSetException e) {
            }
        }

        CAnyMap a = null;
        // The map repeats the names and adds a files array holding the one full reference.
        if ((wc.getWorkflow().getOptions() &
            2) != 0)
        {
            a = new CAnyMap();
            a.setAttribute("fileName", name);
            a.setAttribute("fullFileName", xurl);
            CAnyArray ca = new CAnyArray();
            ca.add(CAny.createString(xurl));
            a.setAttribute("files", ca);
        }

        InstanceStartupInfo isi = InstanceStartupInfo.makeFileTriggerInfo(name);

        t.fireTrigger("<File>", a, legacyVs, isi);
    }

    /**
     * Fires once for a group; xurl is the directory path, and each file's full name is built by
     * appending "/" and its name.
     */
    public void fire(Set<FileRef> fileSet, String xurl) {
        VariableSet legacyVs = null;
        CAnyMap a = null;
        // Names for the startup info. It is filled only inside the two option branches, so with
        // neither bit set it stays empty.
        HashSet<String> tn = new HashSet<String>();

        if (wc.getQueue().isPaused()) {
            log.info(wc.getUniqueName()+": file trigger will not fire because queue is paused");
            return;
        }

        if ((wc.getWorkflow().getOptions() &
            1) != 0)
        {
            legacyVs = new VariableSet();
            List<String> fileGroup = new ArrayList<String>();
            for (FileRef fr : fileSet) {
                fileGroup.add(fr.getName());
                tn.add(fr.getName());
            }
            try {
                // fileName is defined only for a one-file group, while fileTriggerGroup always
                // lists every name and fullFileName holds the directory.
                if (fileGroup.size() == 1)
                    legacyVs.defineVariable("fileName", fileGroup.get(0));
                legacyVs.defineVariable("fileTriggerGroup", fileGroup);
                legacyVs.defineVariable("fullFileName", xurl);
            }
            catch (ReadOnlyVariableSetException e) {
            }
        }

        if ((wc.getWorkflow().getOptions() &
            2) != 0)
        {
            a = new CAnyMap();
            CAnyArray ca = new CAnyArray();
            boolean first = true;

            // fileName and fullFileName come from the first element in the set's iteration order,
            // which a HashSet does not fix; files lists every member.
            for (FileRef fr : fileSet) {
                tn.add(fr.getName());
                ca.add(CAny.createString(xurl+"/"+fr.getName()));
                if (first) {
                    first = false;
                    a.setAttribute("fileName", fr.getName());
                    a.setAttribute("fullFileName", xurl+"/"+fr.getName());
                }
            }
            a.setAttribute("files", ca);
        }

        // Startup info is built from the collected names rather than from a single file name.
        InstanceStartupInfo isi = InstanceStartupInfo.makeFileTriggerInfo(tn);

        t.fireTrigger("<File>", a, legacyVs, isi);
    }
}
