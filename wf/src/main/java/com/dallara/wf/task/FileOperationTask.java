/*
 * Performs one file-system action on a host through the workflow's Directory, chosen by the
 * configured action code. `set` stores the context; `run` expands asset and path through the
 * execution model, clones the config to carry expanded values into reported statuses, then issues
 * the action inside a GuardedOperation built from the directory and the effective user.
 * Create-directory, rename and create-link finish through a FutureResultListener that publishes
 * COMPLETE or FAILED. Remove, permission, owner, group-owner and listing actions each create a
 * LengthyOperationMonitor under a fresh GUID; its progress comes back through `lenghyUpdate`,
 * which publishes statuses and, for a listing, stores the entries as a workflow variable.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Attribute;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FileListing;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.LengthyOperationListener;
import com.dallara.wf.LengthyOperationMonitor;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.FileOperationTaskConfig;
import com.dallara.wf.task.status.FileOperationTaskStatus;

import java.util.List;

import org.apache.commons.logging.Log;

public class FileOperationTask implements WorkflowTask, LengthyOperationListener {

	private static final Log log = LogFactory.getLog(FileOperationTask.class);

	public void cancel() {
	}
	
	public void notifyEvent(String guid) {
	}

	public boolean restart(ExecutionModel em, int behavior) {
		return false;
	}

	/**
	 * The task ref
	 */
	private Workflow.TaskRef taskRef;
	/**
	 * Replaced by each lengthy action; lomListener reports to it whether the operation was
	 * accepted.
	 */
	private LengthyOperationMonitor lom;
	/**
	 * Set by expandConfig; the static name passes it as an operation argument, while getDn makes
	 * it part of the directory name.
	 */
	private String path;
	private String asset;
	/**
	 * Clone of the config used in statuses published after the clone, holding expanded rename and
	 * link targets.
	 */
	private FileOperationTaskConfig expandConfig;
	/**
	 * Copy of publisher taken at the start of run and used by lenghyUpdate.
	 */
	private TaskStatusPublisher pub;

	public Workflow.TaskRef getTaskRef() {
		return taskRef;
	}

	/**
	 * Addresses the host's file root by the asset id as it stands, without remapping; for asset
	 * "h1" the name is //host:id="h1"/file:.
	 */
	private DirName getStaticDn() throws DirectoryException {
		return DirName.createFromString("//host:id=\"" + asset + "\"/file:");
	}

	private DirName getDn() throws DirectoryException {
		// The remapped asset overwrites the field, so later names and calls use the remapped
		// value.
		asset = em.remapAsset(asset);
		return DirName.createFromAssetAndPath(asset, path);
	}

	public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher) {
		this.taskRef = taskRef;
		this.publisher = publisher;
		this.em = em;
	}

	private void expandConfig(FileOperationTaskConfig config) throws DirectoryException {
		// set path, asset
		if (config.getDeprecatedPath() != null) {
			// The deprecated single path has the form "//asset/path": for "//h1/data/x" the
			// leading "//" is stripped, and splitting at the first '/' gives asset "h1" and path
			// "/data/x".
			String x = em.expandString(taskRef.getName(), "filePath", config.getDeprecatedPath().getPath(), true);
			if (x.startsWith("//"))
				x = x.substring(2);
			// With no '/' in the value, indexOf returns -1 and substring throws, which run reports
			// as FAILED.
			int ix = x.indexOf('/');
			asset = x.substring(0, ix);
			path = x.substring(ix);
			log.info("path = " + path);
			log.info("asset = " + asset);
		} else {
			AnnotatedString as = new AnnotatedString();
			as.setString(config.getAsset());
			asset = em.expandString(taskRef.getName(), "asset", as.getValue(), true);
			path = em.expandString(taskRef.getName(), "path", config.getPath(), true);
		}
	}

	private TaskStatusPublisher publisher;
	private ExecutionModel em;

	public void run() {
		pub = publisher;
		publisher.update(new TaskStatus(TaskStatus.RUNNING));
		FileOperationTaskConfig config = (FileOperationTaskConfig) taskRef.getTaskConfig();
		try {
			// Expansion errors are published as FAILED with the unexpanded config before any
			// operation is issued.
			expandConfig(config);
		} catch (Throwable err) {
			log.error("FileOps Task failed", err);
			TaskStatus ts = new FileOperationTaskStatus((FileOperationTaskConfig) taskRef.getTaskConfig(), TaskStatus.FAILED);
			ts.setDescription(err.getMessage());
			publisher.update(ts);
			return;
		}
		try {
			// The rename and link cases write their expanded targets into this clone rather than
			// into config.
			expandConfig = (FileOperationTaskConfig) config.clone();
		} catch (CloneNotSupportedException ex) {
			log.error("Unable to clone config", ex);
		}

		// Completion handler for the short actions: the FutureResult's error state alone decides
		// between FAILED and COMPLETE.
		FutureResultListener listener = new FutureResultListener() {
			public void onComplete(FutureResult fr) {
				if (fr.isError()) {
					log.info("error in fileops operation: ", fr.getException());
					TaskStatus ts = new FileOperationTaskStatus(expandConfig, TaskStatus.FAILED);
					ts.setDescription(fr.getException().getMessage());
					publisher.update(ts);
				} else {
					publisher.update(new FileOperationTaskStatus(expandConfig, TaskStatus.COMPLETE));
				}
			}
		};
		// On success nothing is published here; the final status arrives later through
		// lenghyUpdate. On failure the monitor is told first and FAILED is published.
		FutureResultListener lomListener = new FutureResultListener() {
			public void onComplete(FutureResult fr) {
				log.info("fileops: lom oncomplete, "+fr.isError());
				if (fr.isError()) {
					TaskStatus ts = new FileOperationTaskStatus(expandConfig, TaskStatus.FAILED);
					ts.setDescription(fr.getException().getMessage());
					lom.executeFailed();
					publisher.update(ts);
				} else {
					lom.executeSucceeded();
				}
			}
		};
		final Directory dir = em.getWorkflowInstance().getDirectory();
		try {
			GuardedOperation g = new GuardedOperation(dir, em.getEffectiveUser()) {
				public Object run() throws Throwable {
					// An action code with no matching case issues nothing and returns null, so no
					// status beyond RUNNING is published.
					switch (config.getAction()) {
					case FileOperationTaskConfig.ACTION_CREATEDIR: {
						log.debug(em.getWorkflowInstance().getUniqueName() + ": Executing createDirectory operation");
						DirName dn = getStaticDn();
						dir.execute(dn, listener, "createDirectory", new Object[] { path, config.getMask(), config.isRecursive(), config.isIgnoreAlreadyExists(), config.isFixPermissions() });
						break;
					}
					case FileOperationTaskConfig.ACTION_REMOVE: {
						// The same GUID ties the monitor to the lengthy operation and is also
						// passed as the operation's last argument.
						String guid = SituateFactory.getInstance().makeGUID();
						DirName dn = getDn();
						lom = new LengthyOperationMonitor(em, dn, guid, "file", "remove", FileOperationTask.this, null);
						dir.executeWithLengthyOp(dn, guid, lomListener, "remove", new Object[] { config.isRecursive(), config.isIgnoreAlreadyExists(), guid });
						break;
					}
					case FileOperationTaskConfig.ACTION_RENAME: {
						DirName dn = getDn();
						// The expanded target is stored in the clone so published statuses show
						// the name actually used.
						String target = em.expandString(taskRef.getName(), "renameTarget", config.getRenameTo(), true);
						expandConfig.setRenameTo(target);
						dir.execute(dn, listener, "rename", new Object[] { target });
						break;
					}
					case FileOperationTaskConfig.ACTION_CREATELINK: {
						DirName dn = getStaticDn();
						String target = em.expandString(taskRef.getName(), "linkTarget", config.getLinkTarget(), true);
						expandConfig.setLinkTarget(target);
						dir.execute(dn, listener, "createLink", new Object[] { path, target });
						break;
					}
					case FileOperationTaskConfig.ACTION_CHANGE_ACL: {
						String guid = SituateFactory.getInstance().makeGUID();
						DirName dn = getDn();
						lom = new LengthyOperationMonitor(em, dn, guid, "file", "changePermissions", FileOperationTask.this, null);
						dir.executeWithLengthyOp(dn, guid, lomListener, "changePermissions", new Object[] { config.getMask(), guid });
						break;
					}
					case FileOperationTaskConfig.ACTION_CHANGE_OWNER: {
						String guid = SituateFactory.getInstance().makeGUID();
						DirName dn = getDn();
						lom = new LengthyOperationMonitor(em, dn, guid, "file", "changeOwner", FileOperationTask.this, null);
						dir.executeWithLengthyOp(dn, guid, lomListener, "changeOwner",
								new Object[] { config.getPrincipalName(), config.isRecursive(), config.isFollowlinks(), guid }); 
						break;
					}
					case FileOperationTaskConfig.ACTION_CHANGE_GROUPOWNER: {
						String guid = SituateFactory.getInstance().makeGUID();
						DirName dn = getDn();
						lom = new LengthyOperationMonitor(em, dn, guid, "file", "changeGroupOwner", FileOperationTask.this, null);
						dir.executeWithLengthyOp(dn, guid, lomListener, "changeGroupOwner", new Object[] { config.getPrincipalName(), config.isRecursive(), config.isFollowlinks(), guid });
						break;
					}
					case FileOperationTaskConfig.ACTION_LISTING: {
						log.info("get lsting from task");
						String guid = SituateFactory.getInstance().makeGUID();
						DirName dn = getDn();
						lom = new LengthyOperationMonitor(em, dn, guid, "file", "getListing", FileOperationTask.this, null);
						dir.executeWithLengthyOp(dn, guid, lomListener, "getListing", new Object[] { guid });
						log.info("-get lsting from task");
						break;
					}
					}
					return null;
				}
			};
			g.execute();
		} catch (Throwable err) {
			log.error("FileOps Task failed", err);
			TaskStatus ts = new FileOperationTaskStatus((FileOperationTaskConfig) taskRef.getTaskConfig(), TaskStatus.FAILED);
			ts.setDescription(err.getMessage());
			publisher.update(ts);
		}
	}

	/**
	 * Called back by the LengthyOperationMonitor, which received this task as its listener; every
	 * status is republished with expandConfig, keeping the incoming status code.
	 */
	public void lenghyUpdate(TaskStatus taskStatus, Object userObject, Object detailStatus) {
		if(em.getWorkflowInstance().isDebugEnabled()) {
			log.info(em.getWorkflowInstance().getUniqueName()+": "+taskRef.getName()+": lengthyUpdate, status = "+taskStatus+", detail status = "+detailStatus);
		}
		FileOperationTaskStatus ts;
		if (taskStatus.getStatus() == TaskStatus.FAILED) {
			ts = new FileOperationTaskStatus(expandConfig, TaskStatus.FAILED);
			ts.setDescription(taskStatus.getLocalizedDescription());
		} else {
			FileOperationTaskConfig config = (FileOperationTaskConfig) taskRef.getTaskConfig();
			if (config.getAction() == FileOperationTaskConfig.ACTION_LISTING) {
				log.info("listing returns");
				// A listing with no detail object is reported as FAILED, whatever status the
				// monitor sent.
				if (detailStatus == null) {
					ts = new FileOperationTaskStatus(expandConfig, TaskStatus.FAILED);
					ts.setDescription("The directory listing was missing.");
				} else {
					FileListing fileListing = (FileListing)detailStatus;
					List<FileListing.FileListingEntry> entries = fileListing.getFiles();
					CAnyArray listing = new CAnyArray();
					for(FileListing.FileListingEntry fe: entries) {
						CAnyMap entry = new CAnyMap();
						// directory bit of the file mode
						if ((fe.getMode() & 00170000) == 0040000) {
							entry.setAttribute("type", "d");
						}
						else {
							entry.setAttribute("type", "f");
						}
						entry.setAttribute("name", fe.getPath());
						Attribute modified = new Attribute(fe.getModified());
						modified.setMtsType(13);
						entry.setAttribute("lastModified", modified);
						entry.setAttribute("size", fe.getSize());
						listing.add(entry);
					}
					try {
						// The listing is stored under the variable named in the config; a
						// read-only variable set is ignored and the status is still published.
						em.getWiVs().defineVariable(config.getVariable(), listing);
					} catch (ReadOnlyVariableSetException ex) {
					}
					ts = new FileOperationTaskStatus(expandConfig, taskStatus.getStatus());					
				}
			} else {
				ts = new FileOperationTaskStatus(expandConfig, taskStatus.getStatus());
			}
		}
		pub.update(ts);
	}
}
