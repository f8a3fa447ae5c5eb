/*
 * Persists the workflows and workflow instances of one named queue as XML files in five subfolders
 * of a queue directory, and reads them back when loaded. The constructor resolves the directory,
 * then init creates any missing subfolders and reads a paused marker kept under the install path.
 * Loaders and removers pick a storage mode: when the queue path starts with the install path they
 * go through the CriticalFile classes, loaders retrying reads; otherwise they use plain file
 * streams. Savers always write through CriticalFileOutputStream, and all save and remove methods
 * are synchronized on the queue. A test mode merges a source folder into the approved set and lets
 * approved saves be copied back to it.
 */
package com.dallara.wf;

import com.dallara.situate.DirectoryException;
import com.dallara.situate.ha.CriticalFile;
import com.dallara.situate.ha.CriticalFileInputStream;
import com.dallara.situate.ha.CriticalFileOutputStream;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.io.WorkflowIoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 *
 * Workflow queues are an organization mechanism that assists the Workflow
 * Engine in managing workflows. Each workflow is persisted in one of the
 * following folders:
 * <ul>
 * <li>submitted -- Workflow definition submitted by user</li>
 * <li>approved -- Workflow after definition was approved</li>
 * <li>unconfirmed -- Workflow that has been submitted to the agent but not ack'd yet</li>
 * <li>running -- Workflows currently being run</li>
 * <li>execlogs -- where final logs are kept</li>
 * </ul>
 *
 */
public class Queue {

    private static final Log log = LogFactory.getLog(Queue.class);
    private String queueName;
    /**
     * Queue directory after resolution in the constructor; whether it starts with installPath
     * decides the storage branch in every loader and remover.
     */
    private String queuePath;
    /**
     * is the queue read only?
     */
    private boolean readOnly = false;
    /**
     * is the queue paused?
     */
    private boolean paused = true;
    /**
     * Only stored and returned by isFixAcl; nothing in this class acts on it.
     */
    private boolean fixAcl = false;
    private WorkflowIoHelper workflowIoHelper;
    private String installPath;
    /**
     * Selects the source-merging load in loadApprovedWorkflows and enables the commit copy in
     * saveApproved.
     */
    private boolean test = false;

    /**
     * Setup a queue. A relative queuePath is resolved against installPath.
     *
     * @param installPath install directory
     * @param wm workflow I/O helper
     * @param queueName name of queue
     * @param queuePath path of queue
     * @param readOnly is queue read only?
     * @param fixAcl fix the ACLs of the queue directories?
     */
    public Queue(String installPath, WorkflowIoHelper wm,
            String queueName, String queuePath, boolean readOnly, boolean fixAcl) {
        this.queueName = queueName;
        this.installPath = installPath;
        // A leading slash marks an absolute path; anything else is joined to installPath, e.g.
        // installPath /opt/sit with queues/q1 gives /opt/sit/queues/q1, which then takes the
        // CriticalFile branch because it starts with installPath.
        if (queuePath.startsWith("/")) {
            this.queuePath = queuePath;
        } else {
            this.queuePath = installPath + "/" + queuePath;
        }
        this.readOnly = readOnly;
        this.workflowIoHelper = wm;
        this.fixAcl = fixAcl;
        this.test = false;
        // init must run last, since it builds both the marker path and the subfolder paths from
        // the fields set above.
        this.init();
    }

    /**
     * Same as the six-argument constructor except that test may be true, which switches
     * loadApprovedWorkflows and saveApproved commits to the source-folder behaviour.
     */
    public Queue(String installPath, WorkflowIoHelper wm,
            String queueName, String queuePath, boolean readOnly, boolean fixAcl,
            boolean test) {
        this.queueName = queueName;
        this.installPath = installPath;
        if (queuePath.startsWith("/")) {
            this.queuePath = queuePath;
        } else {
            this.queuePath = installPath + "/" + queuePath;
        }
        this.readOnly = readOnly;
        this.workflowIoHelper = wm;
        this.fixAcl = fixAcl;
        this.test = test;
        this.init();
    }

    /**
     * Read the paused marker and create the queue directories if missing
     */
    private void init() {
        File f = new File(this.getPath());
        // paused starts true, so a marker left by setPaused(true) keeps the queue paused when the
        // queue is built again; only a missing marker clears it.
        if (!f.exists()) {
            this.paused = false;
        }
        // mkdir creates one level only, so these subfolders appear only if queuePath itself
        // already exists, and a failure is not reported. The source folder used in test mode is
        // not created here.
        f = new File(queuePath + "/submitted");
        if (!f.exists()) {
            f.mkdir();
        }
        f = new File(queuePath + "/approved");
        if (!f.exists()) {
            f.mkdir();
        }
        f = new File(queuePath + "/unconfirmed");
        if (!f.exists()) {
            f.mkdir();
        }
        f = new File(queuePath + "/running");
        if (!f.exists()) {
            f.mkdir();
        }
        f = new File(queuePath + "/execlogs");
        if (!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * Returns each submitted .xml that parses; unreadable files are logged and skipped, so the
     * list may be shorter than the folder.
     */
    public ArrayList<Workflow> loadSubmittedWorkflows() {


        // load submitted
        File f = new File(queuePath + File.separator + "submitted");
        // mkdirs also creates missing parents, unlike the single-level mkdir in init.
        if (!f.exists()) {
            f.mkdirs();
        }
        // listFiles returns null if the path is not a readable directory; the fl != null loop
        // guards treat that as an empty folder. File order is whatever the file system reports.
        File[] fl = f.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });

        ArrayList<Workflow> al = new ArrayList<Workflow>();
        if (!queuePath.startsWith(installPath)) {
            // no HA
            for (int i = 0; fl != null && i < fl.length; i++) {
                try (FileInputStream fis = new FileInputStream(fl[i])) {
                    Workflow w = workflowIoHelper.load(fis);
                    w.setQueueName(queueName);
                    // Workflows with the x-systemd editor type are logged and left out of the
                    // result.
                    if (w.getEditorType().equals("x-systemd")) {
                        log.error("Workflow " + w.getId() + "(" + w.getName()
                                + ") has unsupported editor type");
                    } else {
                        al.add(w);
                    }
                } catch (DirectoryException ex) {
                    log.error("Unable to load file: " + fl[i], ex);
                } catch (IOException ex) {
                    log.error("Unable to load file: " + fl[i], ex);
                }
            }
        } else {
            // HA
            for (int i = 0; fl != null && i < fl.length; i++) {
                // Here load is retried on the same stream until it returns a workflow or canRetry
                // reports false; this branch neither sets the queue name nor filters editor types,
                // unlike the plain branch.
                try {
                    CriticalFileInputStream fis =
                            new CriticalFileInputStream(fl[i].getAbsolutePath());
                    Workflow w = null;
                    while (w == null && fis.canRetry()) {
                        try {
                            w = workflowIoHelper.load(fis);
                        } catch (Exception ex) {
                            log.info("Unable to load workflow from: "
                                    + fl[i].getAbsolutePath(), ex);
                        }
                    }
                    if (w != null) {
                        al.add(w);
                    }
                    fis.close();
                } catch (Exception ex) {
                    log.info("Unable to load workflow from: "
                            + fl[i].getAbsolutePath(), ex);
                }
            }
        }

        return al;
    }

    /**
     * Pairs a loaded workflow with the modification time of the file it came from, so the test
     * loader can compare approved and source copies of the same id.
     */
    static class QueueEntry {

        Workflow workflow;
        long lastModified;
    }

    /**
     * Keys approved files by workflow id, then overlays the source folder: a source file wins when
     * its id is absent from approved or its file is newer. Example: approved copy of id 7 modified
     * at 1000 and a source copy at 2000 yields the source version. If the source folder is
     * missing, an empty list is returned even when approved held workflows.
     */
    private ArrayList<Workflow> loadApprovedWorkflowsForTesting() {

        this.log.warn("Warning: --- ");
        this.log.warn("Warning: Load a test queue configuration");
        this.log.warn("Warning: --- ");

        // load from approved
        File f = new File(queuePath + File.separator + "approved");
        // Test mode does not create the folder; it logs and returns an empty list.
        if (!f.exists()) {
            this.log.error("No approved directory was found");
            return new ArrayList<Workflow>();
        }

        File[] fl = f.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });

        HashMap<String, QueueEntry> ids = new HashMap<String, QueueEntry>();
        ArrayList<Workflow> al = new ArrayList<Workflow>();

        for (int i = 0; fl != null && i < fl.length; i++) {
            try (FileInputStream fis = new FileInputStream(fl[i])) {
                this.log.info("Loading " + fl[i]);
                Workflow w = workflowIoHelper.load(fis);
                w.setQueueName(queueName);
                if (w.getEditorType().equals("x-systemd")) {
                    this.log.error("Workflow " + w.getId() + "(" + w.getName()
                            + ") has unsupported editor type");
                } else {
                    QueueEntry entry = new QueueEntry();

                    entry.workflow = w;
                    entry.lastModified = fl[i].lastModified();
                    // A later approved file with the same id overwrites the earlier entry.
                    ids.put(w.getId(), entry);
                }
            } catch (DirectoryException ex) {
                this.log.error("Unable to load file: " + fl[i], ex);
            } catch (IOException ex) {
                this.log.error("Unable to load file: " + fl[i], ex);
            }
        }

        // load from source
        f = new File(queuePath + File.separator + "source");
        if (!f.exists()) {
            this.log.error("No source directory was found");
            return new ArrayList<Workflow>();
        }

        fl = f.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });

        for (int i = 0; fl != null && i < fl.length; i++) {
            try (FileInputStream fis = new FileInputStream(fl[i])) {
                this.log.info("Loading " + fl[i]);
                Workflow w = workflowIoHelper.load(fis);
                w.setQueueName(queueName);
                if (w.getEditorType().equals("x-systemd")) {
                    this.log.error("Workflow " + w.getId() + "(" + w.getName()
                            + ") has unsupported editor type");
                } else {
                    boolean add = false;
                    QueueEntry entry = ids.get(w.getId());
                    if (entry == null) {
                        this.log.info("workflow not found in approved, adding it");
                        add = true;
                    } else {
                        // Strict less-than: equal timestamps keep the approved copy.
                        if (entry.lastModified < fl[i].lastModified()) {
                            this.log.info("source workflow is newer, replacing it");
                            add = true;
                        }
                    }

                    if (add) {
                        entry = new QueueEntry();
                        entry.workflow = w;
                        // force
                        entry.lastModified = 0;
                        this.log.info("Warning: workflow " + w.getName()
                                + " from source added/replaced");
                        ids.put(w.getId(), entry);
                    }
                }
            } catch (DirectoryException ex) {
                this.log.error("Unable to load file: " + fl[i], ex);
            } catch (IOException ex) {
                this.log.error("Unable to load file: " + fl[i], ex);
            }
        }

        // Output order follows HashMap iteration, not file or id order.
        for (Map.Entry<String, QueueEntry> e : ids.entrySet()) {
            QueueEntry entry = e.getValue();
            al.add(entry.workflow);
        }

        return al;

    }

    /**
     * Outside test mode this loads approved .xml files the same way loadSubmittedWorkflows loads
     * submitted ones, with one warning per call when the queue lies outside installPath.
     */
    public ArrayList<Workflow> loadApprovedWorkflows() {

        if (this.test) {
            return this.loadApprovedWorkflowsForTesting();
        }

        // load from approved
        File f = new File(queuePath + File.separator + "approved");
        if (!f.exists()) {
            // Unlike the test loader, a missing approved folder is created, so a fresh queue
            // yields an empty list.
            f.mkdirs();
        }
        File[] fl = f.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });

        ArrayList<Workflow> al = new ArrayList<Workflow>();

        if (!queuePath.startsWith(installPath)) {
            // no HA
            this.log.warn("Warning: queue path (" + f.getAbsolutePath()
                    + ") does not start with installPath, no HA");
            for (int i = 0; fl != null && i < fl.length; i++) {
                try (FileInputStream fis = new FileInputStream(fl[i])) {
                    Workflow w = workflowIoHelper.load(fis);
                    w.setQueueName(queueName);
                    if (w.getEditorType().equals("x-systemd")) {
                        this.log.error("Workflow " + w.getId() + "(" + w.getName()
                                + ") has unsupported editor type");
                    } else {
                        al.add(w);
                    }
                } catch (DirectoryException ex) {
                    this.log.error("Unable to load file: " + fl[i], ex);
                } catch (IOException ex) {
                    this.log.error("Unable to load file: " + fl[i], ex);
                }
            }

        } else {
            // HA
            for (int i = 0; fl != null && i < fl.length; i++) {
                try {
                    CriticalFileInputStream fis =
                            new CriticalFileInputStream(fl[i].getAbsolutePath());
                    Workflow w = null;
                    while (w == null && fis.canRetry()) {
                        try {
                            w = workflowIoHelper.load(fis);
                        } catch (Exception ex) {
                            this.log.info("Unable to load workflow from: "
                                    + fl[i].getAbsolutePath(), ex);
                        }
                    }
                    if (w != null) {
                        al.add(w);
                    }
                    fis.close();
                } catch (Exception ex) {
                    this.log.info("Unable to load workflow from: "
                            + fl[i].getAbsolutePath(), ex);
                }
            }
        }

        return al;
    }

    /**
     * Reads the instances written by saveUnconfirmed. Only the CriticalFile branch drops instances
     * that are neither succeeded, canceled nor failed; the plain branch returns every instance it
     * can parse and sets its workflow's queue name.
     */
    public ArrayList<WorkflowInstance> loadUnconfirmedWorkflows() {
        // load unconfirmed
        File f = new File(queuePath + File.separator + "unconfirmed");
        if (!f.exists()) {
            f.mkdirs();
        }
        File[] fl = f.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });

        ArrayList<WorkflowInstance> al = new ArrayList<WorkflowInstance>();

        if (!queuePath.startsWith(installPath)) {
            // no HA
            for (int i = 0; fl != null && i < fl.length; i++) {
                try (FileInputStream fis = new FileInputStream(fl[i])) {
                    WorkflowInstance w = workflowIoHelper.loadInstance(fis);
                    w.getWorkflow().setQueueName(queueName);
                    al.add(w);
                } catch (IOException ex) {
                    log.error("Unable to load file: " + fl[i], ex);
                } catch (DirectoryException ex) {
                    log.error("Unable to load file: " + fl[i], ex);
                }
            }
        } else {
            // HA
            for (int i = 0; fl != null && i < fl.length; i++) {
                try {
                    CriticalFileInputStream fis =
                            new CriticalFileInputStream(fl[i].getAbsolutePath());
                    WorkflowInstance w = null;
                    while (w == null && fis.canRetry()) {
                        try {
                            w = workflowIoHelper.loadInstance(fis);
                        } catch (Exception ex) {
                            log.info("Unable to load workflow from: "
                                    + fl[i].getAbsolutePath(), ex);
                        }
                    }
                    if (w != null) {
                        // unfinished instances are skipped
                        if (!w.isSucceeded() && !w.isCanceled() && !w.isFailed()) {
                            log.warn("WARN: A workflow instance in unconfirmed list has a running state - probably due to an improper shutdown. ["
                                    + w.getName() + "]");
                        } else {
                            al.add(w);
                        }
                    }
                    fis.close();
                } catch (Exception ex) {
                    log.info("Unable to load workflow from: "
                            + fl[i].getAbsolutePath());
                }
            }
        }

        return al;
    }

    /**
     * Reads the instances written by saveRunning; nothing is removed from the running folder here,
     * and each instance returned from either branch is flagged with setFailedWasRunning(true).
     */
    public ArrayList<WorkflowInstance> loadRunning() {
        // load running
        File f = new File(queuePath + File.separator + "running");
        if (!f.exists()) {
            f.mkdirs();
        }
        File[] fl = f.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });

        ArrayList<WorkflowInstance> al = new ArrayList<WorkflowInstance>();

        if (!queuePath.startsWith(installPath)) {
            // no HA
            for (int i = 0; fl != null && i < fl.length; i++) {
                try (FileInputStream fis = new FileInputStream(fl[i])) {
                    WorkflowInstance w = workflowIoHelper.loadInstance(fis);
                    w.getWorkflow().setQueueName(queueName);
                    al.add(w);
                } catch (IOException ex) {
                    log.error("Unable to load file: " + fl[i], ex);
                } catch (DirectoryException ex) {
                    log.error("Unable to load file: " + fl[i], ex);
                }
            }
        } else {
            // HA
            for (int i = 0; fl != null && i < fl.length; i++) {
                try {
                    CriticalFileInputStream fis =
                            new CriticalFileInputStream(fl[i].getAbsolutePath());
                    WorkflowInstance w = null;
                    while (w == null && fis.canRetry()) {
                        try {
                            w = workflowIoHelper.loadInstance(fis);
                        } catch (Exception ex) {
                            log.info("Unable to load workflow from: "
                                    + fl[i].getAbsolutePath(), ex);
                        }
                    }
                    if (w != null) {
                        al.add(w);
                    }
                    fis.close();
                } catch (Exception ex) {
                    log.info("Unable to load workflow from: "
                            + fl[i].getAbsolutePath());
                }
            }
        }

        // mark all as failedWasRunning
        for (WorkflowInstance i : al) {
            i.setFailedWasRunning(true);
        }

        return al;
    }

    /**
     * Writes submitted/<id>.xml through CriticalFileOutputStream in both storage modes; an
     * IOException is logged and swallowed, so callers get no sign of failure. Using the id as file
     * name lets removeSubmitted find the same file.
     */
    public synchronized void saveSubmitted(Workflow w) {
        String f = queuePath + File.separator + "submitted" + File.separator + w.getId() + ".xml";
        try (CriticalFileOutputStream os =
                    new CriticalFileOutputStream(f, 1)) {
            workflowIoHelper.save(w, os);
        } catch (IOException ex) {
            log.error("Failed to save submitted workflow, " + ex.getMessage());
        }
    }

    public synchronized void saveApproved(Workflow w) {
        saveApproved(w, false);
    }

    /**
     * Save an approved workflow; in a test queue a commit also writes it to the source folder.
     *
     * @param w workflow to save
     * @param commit also write to the source folder
     */
    public synchronized void saveApproved(Workflow w, boolean commit) {
        // The approved copy is named by id, while the test-mode source copy below is named by
        // workflow name, so two workflows sharing a name write to one source file.
        String f = queuePath + File.separator + "approved" + File.separator + w.getId() + ".xml";
        try (CriticalFileOutputStream os = new CriticalFileOutputStream(f,
                    1)) {
            workflowIoHelper.save(w, os);
        } catch (IOException ex) {
            log.error("Failed to save approved workflow, " + ex.getMessage());
        }

        // The commit flag has no effect unless the queue was built in test mode.
        if (commit) {
            if (this.test) {
                f = queuePath + File.separator + "source" + File.separator
                        + w.getName() + ".xml";

                File fx = new File(f);
                File px = fx.getParentFile();

                // Plain FileOutputStream rather than the CriticalFile stream; if the source folder
                // does not exist, opening fails and the error is only logged.
                try (FileOutputStream os = new FileOutputStream(f)) {
                    workflowIoHelper.save(w, os);
                    os.close();
                    // After writing, the file's owner is set to the owner of the source folder; a
                    // failure here is logged like a write failure and leaves the written file in
                    // place.
                    UserPrincipal up =
                            Files.getOwner(px.toPath());
                    Files.setOwner(fx.toPath(), up);
                } catch (IOException ex) {
                    log.error("Failed to save approved workflow, " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Save an unconfirmed workflow
     *
     * @param w workflow instance to save
     */
    public synchronized void saveUnconfirmed(WorkflowInstance w) {
        // Same write path and error handling as saveSubmitted, under unconfirmed/<id>.xml, read
        // back by loadUnconfirmedWorkflows.
        String f = queuePath + File.separator + "unconfirmed" + File.separator + w.getId() + ".xml";
        try (CriticalFileOutputStream os = new CriticalFileOutputStream(f,
                    1)) {
            workflowIoHelper.save(w, os);
        } catch (IOException ex) {
            log.error("Failed to save unconfirmed workflow, " + ex.getMessage());
        }
    }

    /**
     * Save a running workflow
     *
     * @param w workflow instance to save
     */
    public synchronized void saveRunning(WorkflowInstance w) {
        // Same write path and error handling as saveSubmitted, under running/<id>.xml, read back
        // by loadRunning.
        String f = queuePath + File.separator + "running" + File.separator + w.getId() + ".xml";
        try (CriticalFileOutputStream os = new CriticalFileOutputStream(f,
                    1)) {
            workflowIoHelper.save(w, os);
        } catch (IOException ex) {
            log.error("Failed to save running workflow, " + ex.getMessage());
        }
    }

    /**
     * In the CriticalFile case the path is cut to one relative to installPath by dropping
     * installPath and the separator after it, e.g. installPath /opt/sit, queuePath /opt/sit/q1, id
     * 42 gives q1/submitted/42.xml. Otherwise the .xml and a sibling .old file are deleted under a
     * lock on the workflow, with delete results ignored.
     */
    public synchronized void removeSubmitted(Workflow w) {
        String f = queuePath + File.separator + "submitted" + File.separator + w.getId();
        if (f.startsWith(this.installPath)) {
            f = f.substring(this.installPath.length() + 1);
            CriticalFile f2 = new CriticalFile(f + ".xml");
            f2.remove();
        } else {
            synchronized (w) {
                File f2 = new File(f + ".xml");
                f2.delete();
                f2 = new File(f + ".old");
                f2.delete();
            }
        }
    }

    /**
     * Same removal logic as removeSubmitted, applied to the approved folder.
     */
    public synchronized void removeApproved(Workflow w) {
        String f = queuePath + File.separator + "approved" + File.separator + w.getId();
        if (f.startsWith(this.installPath)) {
            f = f.substring(this.installPath.length() + 1);
            CriticalFile f2 = new CriticalFile(f + ".xml");
            f2.remove();
        } else {
            synchronized (w) {
                File f2 = new File(f + ".xml");
                f2.delete();
                f2 = new File(f + ".old");
                f2.delete();
            }
        }
    }

    /**
     * Same removal logic as removeSubmitted, applied to the unconfirmed folder and keyed by the
     * instance id.
     */
    public synchronized void removeUnconfirmed(WorkflowInstance w) {
        String f = queuePath + File.separator + "unconfirmed" + File.separator + w.getId();
        if (f.startsWith(this.installPath)) {
            f = f.substring(this.installPath.length() + 1);
            CriticalFile f2 = new CriticalFile(f + ".xml");
            f2.remove();
        } else {
            synchronized (w) {
                File f2 = new File(f + ".xml");
                f2.delete();
                f2 = new File(f + ".old");
                f2.delete();
            }
        }
    }

    /**
     * Same removal logic as removeSubmitted, applied to the running folder and keyed by the
     * instance id.
     */
    public synchronized void removeRunning(WorkflowInstance w) {
        String f = queuePath + File.separator + "running" + File.separator + w.getId();
        if (f.startsWith(this.installPath)) {
            f = f.substring(this.installPath.length() + 1);
            CriticalFile f2 = new CriticalFile(f + ".xml");
            f2.remove();
        } else {
            synchronized (w) {
                File f2 = new File(f + ".xml");
                f2.delete();
                f2 = new File(f + ".old");
                f2.delete();
            }
        }
    }

    /**
     * @return path of the marker file that flags this queue as paused
     */
    private String getPath() {
        // The marker lives in installPath/data whatever queuePath is, and spaces anywhere in the
        // result, installPath included, become underscores; queue night jobs gives
        // .../data/queue-night_jobs-paused.
        String path = installPath + File.separator + "data"
                + File.separator + "queue-" + queueName + "-paused";
        path = path.replace(' ', '_');
        return path;
    }

    public String getQueueName() {
        return queueName;
    }

    /**
     * A new name changes the marker path used by later setPaused calls and the queue name set on
     * workflows loaded later; no marker file is moved and init is not rerun.
     */
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getQueuePath() {
        return queuePath;
    }

    /**
     * init is not rerun, so subfolders are not created at the new path, and the new value decides
     * the storage branch for later loads and removals.
     */
    public void setQueuePath(String queuePath) {
        this.queuePath = queuePath;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        // The marker file carries the state across a restart, where init reads it back. An
        // existing marker is left as is. A failure to create it is logged and a failure to delete
        // it is ignored; either way only the in-memory flag changes.
        this.paused = paused;

        File f = new File(this.getPath());
        if (paused) {
            try {
                f.createNewFile();
            } catch (IOException ex) {
                log.error("Unable to create paused marker: " + f, ex);
            }
        } else {
            f.delete();
        }
    }

    public boolean isFixAcl() {
        return fixAcl;
    }
}
