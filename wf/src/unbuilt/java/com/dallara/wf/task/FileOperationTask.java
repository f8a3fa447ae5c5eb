/*
 * Runs one file operation on an asset's file system through the workflow directory service and
 * reports progress as task statuses. After set binds the execution model, task reference and
 * publisher, run expands the configured asset and path, keeps a clone of the config for status
 * reports, and dispatches on the action code inside a GuardedOperation run as the effective user.
 * Actions 0, 2 and 3 finish through a listener that publishes the final status. Actions 1 and 4 to
 * 7 start lengthy operations whose progress reaches lenghyUpdate through a
 * LengthyOperationMonitor, and for action 7 that callback stores the directory listing in a
 * workflow variable.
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

/**
 * This class manages the file operation task in a workflow.
 */
public class FileOperationTask
	implements
		WorkflowTask,
		LengthyOperationListener
{
	/** Constructor */
	public FileOperationTask()
	{
	}




	/**
	 * Names the asset's file root without a path, so asset srv1 gives //host:id="srv1"/file:. It
	 * serves the operations that pass path as an argument, and unlike getDn it does not remap the
	 * asset.
	 */
	private DirName getStaticDn()
		throws
			DirectoryException
	{
		return DirName.createFromString("//host:id=\"" + asset + "\"/file:");
	}




	public void notifyEvent(String evtVarName)
	{
	}




	public boolean restart(ExecutionModel em, int state)
	{
		return false;
	}




	/**
	 * Overwrites the asset field with its remapped value before building the name, so any later
	 * read of asset sees the remapped one.
	 */
	private DirName getDn() throws DirectoryException
	{
		asset = em.remapAsset(asset);
		return DirName.createFromAssetAndPath(asset, path);
	}




	private void expandConfig(FileOperationTaskConfig config)
		throws
			DirectoryException
	{
		if(config.getDeprecatedPath() != null)
		{
			String x = em.expandString(taskRef.getName(), "filePath", config.getDeprecatedPath().getPath(), true);
			if(x.startsWith("//"))
			{
				x = x.substring(2);
			}

			// Splits at the first slash once the optional leading "//" is removed, so
			// //srv1/data/in gives asset srv1 and path /data/in, with the slash staying on the
			// path. A string with no slash makes indexOf return -1 and substring throw, which run
			// catches and reports as a failure.
			int ix = x.indexOf('/');
			this.asset = x.substring(0, ix);
			this.path = x.substring(ix);
			log.info("path = " + this.path);
			log.info("asset = " + this.asset);
		}
		else
		{
			AnnotatedString as = new AnnotatedString();
			as.setString(config.getAsset());
			this.asset = em.expandString(taskRef.getName(), "asset", as.getValue(), true);
			this.path = em.expandString(taskRef.getName(), "path", config.getPath(), true);
		}
	}




	/** Run this task. */
	public void run()
	{
		// lenghyUpdate publishes through pub, which only run sets, so monitor updates rely on run
		// having started.
		pub = publisher;

		// Status 1 goes out before any expansion, so it precedes every other status this run
		// sends.
		publisher.update(new TaskStatus(1));

		final FileOperationTaskConfig config = (FileOperationTaskConfig)taskRef.getTaskConfig();

		try
		{
			expandConfig(config);
		}
		catch (Throwable t)
		{
			// After an expansion failure the task reports failure and does not run the operation.
			log.error("FileOps Task failed", t);

			TaskStatus ts = new FileOperationTaskStatus((FileOperationTaskConfig)taskRef.getTaskConfig(), 6);
			ts.setDescription(t.getMessage());

			publisher.update(ts);
			return;
		}

		// The clone is taken after expandConfig(config), which only sets asset and path, so it
		// holds the configured values. The expanded rename and link targets are written into it
		// later. A failed clone is only logged, and the run goes on.
		try
		{
			// Copy of the configuration that is reported with the task status updates.
			expandConfig = (FileOperationTaskConfig)config.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			log.error("Unable to clone config", ex);
		}
		
		// Completion listener for actions 0, 2 and 3. It publishes status 3 on success, or status
		// 6 with the exception message, and builds both from the cloned config.
		final FutureResultListener frl = new FutureResultListener()
			{
				public void onComplete(FutureResult fr)
				{
					if(fr.isError())
					{
						log.info("error in fileops operation: ", fr.getException());
						TaskStatus ts = new FileOperationTaskStatus(expandConfig, 6);
						ts.setDescription(fr.getException().getMessage());
						publisher.update(ts);
					}
					else
					{
						publisher.update(new FileOperationTaskStatus(expandConfig, 3));
					}
				}
			};

		// Completion listener for the lengthy actions. It reads the lom field when it is called,
		// so each case must assign lom before calling executeWithLengthyOp. It tells the monitor
		// whether the start succeeded and, on error, also publishes status 6 with the message.
		final FutureResultListener frl2 = new FutureResultListener()
			{
				public void onComplete(FutureResult fr)
				{
					if(fr.isError())
					{
						TaskStatus ts = new FileOperationTaskStatus(expandConfig, 6);
						ts.setDescription(fr.getException().getMessage());
						lom.executeFailed();
						publisher.update(ts);
					}
					else
					{
						lom.executeSucceeded();
					}
				}
			};
			
		final Directory dir = em.getWorkflowInstance().getDirectory();
		
		try
		{
			// An action code outside 0 to 7 matches no case, so nothing runs and status 1 stays
			// the last one published.
			GuardedOperation g = new GuardedOperation(dir, em.getEffectiveUser())
				{
					public Object run() throws Throwable
					{
						switch(config.getAction())
						{
							case 0:
								{
									log.debug(em.getWorkflowInstance().getUniqueName() + ": Executing createDirectory operation");
									// createDirectory addresses the asset root without remapping
									// and receives path, mask and the recursive,
									// ignore-already-exists and fix-permissions flags as
									// arguments.
									DirName dn = getStaticDn();

									dir.execute(dn,
											frl,
											"createDirectory",
											new Object[]
											{
												path,
												config.getMask(),
												config.isRecursive(),
												config.isIgnoreAlreadyExists(),
												config.isFixPermissions()
											});
								}
								break;
							case 1:
								{
									// One fresh GUID is given to the monitor, the lengthy call and
									// the operation's own arguments, which ties all three to this
									// run of the operation.
									String guid = SituateFactory.getInstance().makeGUID();
						
									DirName dn = getDn();
									lom = new LengthyOperationMonitor(
										em,
										dn,
										guid,
										"file",
										"remove",
										FileOperationTask.this,
										null);
	
									dir.executeWithLengthyOp(
										dn,
										guid,
										frl2,
										"remove",
										new Object []
										{
											config.isRecursive(),
											config.isIgnoreAlreadyExists(),
											guid
										});
								}
								break;
							case 2:
								{
									DirName dn = getDn();
									// The rename target is expanded under the field label
									// renameTarget and stored in the clone, so status reports show
									// the expanded target.
									String target = em.expandString(taskRef.getName(), "renameTarget", config.getRenameTo(), true);
									expandConfig.setRenameTo(target);
	
									dir.execute(dn,
												frl,
												"rename",
												new Object[]
												{
													target
												});
								}
								break;
							case 3:
								{
									// Like createDirectory, createLink addresses the asset root
									// without remapping and passes the path and the expanded
									// target as arguments.
									DirName dn = getStaticDn();
									// path was already expanded in expandConfig.
									String target = em.expandString(taskRef.getName(), "linkTarget", config.getLinkTarget(), true);
									expandConfig.setLinkTarget(target);
	
									dir.execute(dn,
											frl,
											"createLink",
											new Object[]
											{
												path,
												target
											});
								}
								break;
							case 4:
								{
									String guid = SituateFactory.getInstance().makeGUID();
						
									DirName dn = getDn();
									lom = new LengthyOperationMonitor(
										em,
										dn,
										guid,
										"file",
										"changePermissions",
										FileOperationTask.this,
										null);
	
									dir.executeWithLengthyOp(
										dn,
										guid,
										frl2,
										"changePermissions",
										new Object []
										{
											config.getMask(),
											guid
										});
								}
								break;
							case 5:
								{
									String guid = SituateFactory.getInstance().makeGUID();
						
									DirName dn = getDn();
									lom = new LengthyOperationMonitor(
										em,
										dn,
										guid,
										"file",
										"changeOwner",
										FileOperationTask.this,
										null);
	
									// The owner and group-owner changes, actions 5 and 6, send the
									// same arguments: principal name, the recursive and
									// follow-links flags, and the GUID.
									dir.executeWithLengthyOp(
										dn,
										guid,
										frl2,
										"changeOwner",
										new Object []
										{
											config.getPrincipalName(),
											config.isRecursive(),
											config.isFollowlinks(),
											guid
										});
								}
								break;
							case 6:
								{
									String guid = SituateFactory.getInstance().makeGUID();
				
									DirName dn = getDn();
									lom = new LengthyOperationMonitor(
										em,
										dn,
										guid,
										"file",
										"changeGroupOwner",
										FileOperationTask.this,
										null);
	
									dir.executeWithLengthyOp(
										dn,
										guid,
										frl2,
										"changeGroupOwner",
										new Object []
										{
											config.getPrincipalName(),
											config.isRecursive(),
											config.isFollowlinks(),
											guid
										});
								}
								break;
							case 7:
								{
									String guid = SituateFactory.getInstance().makeGUID();
				
									DirName dn = getDn();
									lom = new LengthyOperationMonitor(
										em,
										dn,
										guid,
										"file",
										"getListing",
										FileOperationTask.this,
										null);
	
									// The listing call sends only the GUID, and the entries come
									// back later as the detail status in lenghyUpdate.
									dir.executeWithLengthyOp(
										dn,
										guid,
										frl2,
										"getListing",
										new Object [] 
										{
											guid
										});
								}
								
								break;				
						}
						return null;
					}
				};

			g.execute();
		}
		catch (Throwable t)
		{
			log.error("FileOps Task failed", t);

			// Failures thrown inside the guarded body, such as from getDn or from expanding a
			// target, end here. They are reported with the unexpanded task config rather than the
			// clone.
			TaskStatus ts = new FileOperationTaskStatus((FileOperationTaskConfig)taskRef.getTaskConfig(), 6);
			ts.setDescription(t.getMessage());

			publisher.update(ts);
		}
	}




	/** Indicate the task should be cancelled. */
	public void cancel()
	{
	}




	/**
	 * Return the {@link com.dallara.wf.Workflow.TaskRef TaskRef} for this 
	 * task. The task ref provides access to the 
	 * {@link com.dallara.wf.TaskConfig TaskConfig} object for this task.
	 *
	 * @return the implementation's task ref
	 */
	public Workflow.TaskRef getTaskRef()
	{
		return taskRef;
	}




	/**
	 * Binds the execution model, task reference and status publisher
	 * to this task.
	 *
	 * @param em the execution model running this task
	 * @param taskRef the {@link com.dallara.wf.Workflow.TaskRef TaskRef object}
	 *     that holds a reference to this workflow task implementation and
	 *     its associated config.
	 * @param publisher the event publisher for the task to use.
	 */
	public void set(ExecutionModel em, Workflow.TaskRef taskRef, final TaskStatusPublisher publisher)
	{
		this.taskRef = taskRef;
		this.publisher = publisher;
		this.em = em;
	}




	/**
	 * Called by the lengthy operation monitor when the underlying execution
	 * has new developments.
	 *
	 * @param status An overall task status, which may indicate FAILED, for example..
	 * @param detailStatus task-specific detail on the guid being monitored
	 */
	public void lenghyUpdate(TaskStatus status, Object ownerInfo, Object detailStatus)
	{
		if(em.getWorkflowInstance().isDebugEnabled())
		{
			log.info(em.getWorkflowInstance().getUniqueName() + ": " + taskRef.getName() + ": lengthyUpdate, status = " + status + ", detail status = " + detailStatus);
		}

		FileOperationTaskStatus ts;

		// A status of 6 from the monitor is passed on with its localized description, whatever the
		// action.
		if(status.getStatus() == 6)
		{
			ts = new FileOperationTaskStatus(expandConfig, 6);
			ts.setDescription(status.getLocalizedDescription());
		}
		else
		{
			FileOperationTaskConfig config = (FileOperationTaskConfig)taskRef.getTaskConfig();
			// Only action 7 has data to keep; for every other action the monitor's status code is
			// republished unchanged with the cloned config.
			if(config.getAction() == 7)
			{
				if(detailStatus == null)
				{
					ts = new FileOperationTaskStatus(expandConfig, 6);
					ts.setDescription("The directory listing was missing.");
				}
				else
				{
					// The file listing arrives as the detail status.
					FileListing l = (FileListing)detailStatus;
					List<FileListing.FileListingEntry> e = l.getFiles();

					CAnyArray aa = new CAnyArray();

					for(FileListing.FileListingEntry fe: e)
					{
						CAnyMap a = new CAnyMap();

						// The bits under mask 0xF000 decide the type. Mode 0x41ED gives 0x4000 and
						// is marked "d", while 0x81A4 gives 0x8000 and is marked "f", as is every
						// mode whose bits differ from 0x4000.
						if((fe.getMode() & 0xF000) == 0x4000)
						{
							a.setAttribute("type", "d");
						}
						else
						{
							a.setAttribute("type", "f");
						}

						a.setAttribute("name", fe.getPath());
						Attribute at = new Attribute(fe.getModified());
						at.setMtsType(13);
						a.setAttribute("lastModified", at);
						a.setAttribute("size", fe.getSize());

						aa.add(a);
					}

					// If the variable set is read-only, the listing cannot be stored and the task
					// reports failure.
					try
					{
						// The whole array is defined as the workflow-instance variable named in
						// the config, and the status takes the monitor's code only after this
						// store succeeds.
						em.getWiVs().defineVariable(
							config.getVariable(),
							aa);
						ts = new FileOperationTaskStatus(expandConfig, status.getStatus());
					}
					catch (ReadOnlyVariableSetException ex)
					{
						log.error("Unable to store the directory listing", ex);
						ts = new FileOperationTaskStatus(expandConfig, 6);
						ts.setDescription("The directory listing could not be stored.");
					}
				}
			}
			else
			{
				ts = new FileOperationTaskStatus(expandConfig, status.getStatus());
			}
		}
		
		pub.update(ts);
	}




	private static final Log log = LogFactory.getLog(FileOperationTask.class);

	private Workflow.TaskRef taskRef;
	/**
	 * The monitor for the most recent lengthy operation, which frl2 reads when a start completes.
	 */
	private LengthyOperationMonitor lom;
	private String path;
	/**
	 * Set by expandConfig and overwritten by getDn with the remapped asset.
	 */
	private String asset;
	/**
	 * Clone of the task config that carries the expanded rename and link targets, used by both
	 * listeners and by lenghyUpdate.
	 */
	private FileOperationTaskConfig expandConfig;
	/**
	 * Copy of publisher made in run, and the one lenghyUpdate publishes through.
	 */
	private TaskStatusPublisher pub;
	
	private ExecutionModel em;
	private TaskStatusPublisher publisher;
}
