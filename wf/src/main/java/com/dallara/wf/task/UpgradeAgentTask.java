/*
 * Upgrades the agent on one asset through a chain of steps. run resolves the target version and
 * the asset, reads repo-index.xml from the repository folder under the install path, picks a
 * package by the agent's architecture tag, and hands off to the Windows or the non-Windows
 * transfer method. Both transfer methods start a copy on the file service of a fixed host under a
 * shared guid and then enter a polling chain (waitForPreCopy, doCopy, waitForCopy, installPackage,
 * waitForUpgrade) in which each step triggers the next through ExecutionModel timers or result
 * listeners. Outcomes are reported through the TaskStatusPublisher, and a failure publishes FAILED
 * and ends the chain. set must be called before run because every step reads the fields it fills,
 * and the canceled flag is checked at the start of each later step.
 */
package com.dallara.wf.task;

import com.thoughtworks.xstream.XStream;
import com.dallara.situate.AssetData;
import com.dallara.situate.DirName;
import com.dallara.situate.FileTransfer;
import com.dallara.situate.FileTransferStatus;
import com.dallara.situate.FutureResult;
import com.dallara.situate.FutureResultListener;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.TimeoutException;
import com.dallara.situate.agent.RepoIndex;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgrImpl;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.UpgradeAgentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;

/**
 * Provides automatic agent upgrade.  A task has to be assigned to a specific agent.
 *
 * The repo-index.xml file can be used to supply several different packages in a single upgrade
 * repository.  The upgrade task uses this XML file to find the right package to upgrade the agent
 * currently running on the specified asset.
 *
 * Step one is to figure out the architecture tag of the agent running on the specified asset.
 * Once determined, then we can find the appropriate package in the repository which should
 * contain an upgrade package that matches the operating system and architecture of the target
 * computer.
 *
 * Once found, the task has to transfer the package to the target system.
 *
 * Once copied, the agent is told to upgrade and the task polls the agent version until it
 * reports the target version.
 *
 */
public class UpgradeAgentTask implements WorkflowTask
{
   
   
   public UpgradeAgentTask()
   {
   	
   }
   
   
   /**
    * Only sets the flag and publishes CANCELED; no remote call is made here, and each polling step
    * returns quietly when it next sees the flag.
    */
   public void cancel()
   {
      canceled = true;
      publisher.update(new TaskStatus(TaskStatus.CANCELED));
   }
   
   
   /**
    * Does nothing; progress in this task comes from polling timers and result listeners rather
    * than events.
    */
   public void notifyEvent(String guid)
   {
   	
   }
   
   
   /**
    * Runs the first phase synchronously and returns once a transfer has been started, while the
    * rest continues on callbacks. Each check that fails publishes FAILED with a description and
    * returns, so at most one transfer method is called.
    */
   public void run()
   {
      publisher.update(new TaskStatus(TaskStatus.RUNNING));
      
      // Registers FileTransferStatus with the factory under a fixed id each time run starts,
      // before any transfer call is made.
      SituateFactory.getInstance().registerClass(2110, FileTransferStatus.class);
      
      try
      {
      	if(log.isDebugEnabled())
           log.debug("Expanding target version");
         // The expanded version is stored in a field because waitForUpgrade later compares the
         // agent's reported version against it.
         targetVersion = em.expandString(tr.getName(), "TargetVersion", config.getVersion(), true);
      }
      catch(Exception ex)
      {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Unable to expand target version, " + ex.getMessage());
         publisher.update(s);
         return;
      }
      
      try
      {
         String an = em.expandString(tr.getName(), "Agent", config.getAgent(), true);
         // The looked-up asset is kept in ad, whose name addresses the agent host in later calls
         // and whose hostname and ft port are the copy destination.
         this.ad = em.lookupAsset(an);
      }
      catch(Exception ex)
      {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Unable to expand or locate agent, " + ex.getMessage());
         publisher.update(s);
         return;
      }
      
      
      // The repository folder sits under the manager's install path; the cast assumes the manager
      // is a WorkflowMgrImpl.
      String ip = ((WorkflowMgrImpl)em.getWorkflowInstance().getManager()).getInstallPath();
      String src = ip + File.separator + "repository" + File.separator+"repo-index.xml";
      XStream x = new XStream();
      // XStream refuses types that are not explicitly allowed, so this wildcard is what lets
      // RepoIndex and its nested entries be read.
      x.allowTypesByWildcard(new String[] { "com.dallara.**" });
      RepoIndex rx = null;
      try
      {
         // try-with-resources closes the stream even when parsing throws; a parse error lands in
         // the second catch and is reported with the same message as a missing file.
         try(FileInputStream in = new FileInputStream(src))
         {
            rx = (RepoIndex)x.fromXML(in);
         }
      }
      catch(FileNotFoundException ex)
      {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Missing repo-index.xml from repository, " + ex.getMessage());
         this.publisher.update(s);
         return;
      }
      catch(Exception ex)
      {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Missing repo-index.xml from repository, " + ex.getMessage());
         this.publisher.update(s);
         return;
      }
      
      // Lookup is by the expanded version string; a null entry means the index lists no such
      // version.
      RepoIndex.VersionEntry ve = rx.getVersion(targetVersion);
      if(ve == null)
      {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Unable to find version in repo index: " +targetVersion);
         this.publisher.update(s);
         return;
      }
      else
      {
      	if(log.isDebugEnabled())
            log.debug("Found version in repo index: " + ve.getVersion());
      }
      
      // Get the architecture tag from the asset
      
      // If the version is > 1.7.0, then we use the fancy CPU architecture
      //  tags instead of the OS architecture tags.
      //    Win32_32 becomes Win_x86
      //    Win32_64 becomes Win_x64
      
      if(log.isDebugEnabled())
         log.debug("Getting architecture for agent on asset: " + ad.getName());
      
      String arch = null;
      
      try
      {
         // Queries the agent through its host entry by asset name, waiting up to 10000 for the
         // tag.
         DirName dn = DirName.createFromString("//host:id=\""+ad.getName()+"\"");
         arch = (String)em.getWorkflowInstance().getDirectory().executeWait(
                  dn, "getArchTag", null, 10000);

         // Only the exact tags Win32_32 and Win32_64 are renamed, and only when the numeric value
         // exceeds 10700, so a value of exactly 10700 keeps the old tag and any other tag passes
         // through unchanged. A null tag throws on this branch and is reported as failure (2);
         // below the threshold it reaches the null check further down as (1).
         int upgradeToVer = ve.getNumericValue();	
         if(upgradeToVer > 10700)
         {
             if(arch.equals("Win32_32"))
             {
                 arch = "Win_x86";
                 log.debug("Upgrading to version > 1.7.0 must use new Windows arch tag [Win_x86]");
             }
             else if (arch.equals("Win32_64"))
             {
                 arch = "Win_x64";
                 log.debug("Upgrading to version > 1.7.0 must use new Windows arch tag [Win_x64]");
             }
         }
         
         if(log.isDebugEnabled())
            log.debug("Architecture found: " + arch);
      }
      catch(Exception ex)
      {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Unable to get architecture tag from agent (2), " + ex.getMessage());
         this.publisher.update(s);
         return;
      }
      
      if(arch == null)
      {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Bad architecture tag from agent (1)");
         this.publisher.update(s);
         return;
      }
      
      
      // Windows tags select the "magic" package format and go through transferWinPackage; every
      // other tag selects "shar" and goes through transferPackage.
      if(arch.startsWith("Win"))
      {
         // The "agent" name is tried before the alternate one, so if both exist for this tag the
         // "agent" entry wins.
         RepoIndex.PackageEntry pxx = ve.getPackage("agent", "magic", arch);
         if(pxx == null)
            pxx = ve.getPackage("situate", "magic", arch);
         if(pxx == null)
         {
            TaskStatus s = new TaskStatus(TaskStatus.FAILED);
            s.setDescription("Unable to find agent package with the required architecture tag");
            this.publisher.update(s);
            return;
         }
         
         transferWinPackage(pxx.getLocalPackageName());
      }
      else
      {
         RepoIndex.PackageEntry pxx = ve.getPackage("agent", "shar", arch);
         if(pxx == null)
            pxx = ve.getPackage("situate", "shar", arch);
         // Unlike the Windows branch, this branch also rejects a null or empty local package name,
         // since the name becomes the last part of the source file path.
         if(pxx == null || pxx.getLocalPackageName() == null || 
               "".equals(pxx.getLocalPackageName()))
         {
            TaskStatus s = new TaskStatus(TaskStatus.FAILED);
            s.setDescription("Unable to find agent package with the required architecture tag");
            this.publisher.update(s); 
            return;
         }
         log.info("Upgrade package: " + pxx.getLocalPackageName());
         transferPackage(pxx.getLocalPackageName());
      }
     
   }
   
   
   /**
    * Must run before run: it fills config, publisher, em and tr, all of which run dereferences.
    * The cast throws ClassCastException if the task config is of another type.
    */
   public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher)
   {
      this.config = (UpgradeAgentConfig)taskRef.getTaskConfig();
      this.publisher = publisher;
      this.em = em;
      tr = taskRef;
   }
   
   
   /**
    * Sends one package file to /tmp on the target, renamed upgrade-shar-<workflow id> so each
    * workflow instance gets its own name, then starts pre-copy polling.
    */
   private void transferPackage(String packageName)
   {
   	if(log.isDebugEnabled())
         log.debug("Will transfer package: " + packageName);
      
      String ip = ((WorkflowMgrImpl)em.getWorkflowInstance().getManager()).getInstallPath();
      FileTransfer ft = new FileTransfer();
      
      // compute source and dest paths.
      String src = ip + File.separator + "repository" + File.separator+packageName;
      String renameTo = "upgrade-shar-" + em.getWorkflowInstance().getId();
      
      FileTransfer.FileListEntry fe = new FileTransfer.FileListEntry(src, 
            "/tmp", 3, false, renameTo);
      fe.setOmitSrcDir(false);
      
      ArrayList<FileTransfer.FileListEntry> fl =
         new ArrayList<FileTransfer.FileListEntry>();
      
      fl.add(fe);
      ft.setFileList(fl);
      
      // The existence check comes after the file list is built but before anything is started, so
      // a missing package fails without contacting the file service.
      File srcFile = new File(src);
      if(!srcFile.exists())
      {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Unable to find local package: "+src);
         this.publisher.update(s);
         return;
      }
      srcFile.setExecutable(true);
      
      
      // The new guid identifies this transfer in the later startCopy, getPreCopyStatus, copyTo and
      // getCopyStatus calls, so it must be set before startCopy runs.
      guid = SituateFactory.getInstance().makeGUID();
      
      final FileTransfer fft = ft;
      
      try
      {
      	if(log.isDebugEnabled())
            log.debug("Will call startCopy now");
         final DirName dn = DirName.createFromString("//host:id=\"XonaServer\"/file:");
         
         FutureResult fr = null;
         try
         {
            
         	// Runs startCopy as the effective user; any throwable from the guarded call is turned
         	// into a PermissionDeniedException, which the outer catch reports as a copy failure.
         	GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
				{
					public Object run()
					{
						return em.getWorkflowInstance().getDirectory().execute(dn, null, "startCopy", 
							new Object[] { guid, fft });
					}
				};

				fr = (FutureResult)g.execute();

         }
         catch(Throwable ex)
         {
         	log.info("Unable to run as user: ", ex);
         	throw new PermissionDeniedException();
         }
         
         // Calling wait requires holding the monitor of fr. The loop waits in 10000 slices until
         // the result is complete, then rethrows its stored exception, if any, so that the outer
         // catch fails the task.
         synchronized(fr)
         {
            while(!fr.isComplete())
               fr.wait(10000);
            if(fr.isError())
               throw fr.getException();
         }
      } catch(Exception ex) {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED); 
         s.setDescription("Unable to copy package to target agent, " + ex.getMessage());
         this.publisher.update(s);
         log.error("Unable to copy package to target agent", ex);
         return;
      }
      
      // Reached only after startCopy completes without error.
      waitForPreCopy();
      
   }
   /**
    * Copies two files from the package's magic folder into the directory of the agent's reported
    * install path: the agent binary under a new name and the upgrade tool under its own name. It
    * then starts pre-copy polling.
    */
   private void transferWinPackage(String packageName)
   {
       // get the installation path from the remote agent
       String installPath = null;
       try
       {
           DirName dn = 
               DirName.createFromString("//host:id=\""+ad.getName()+"\"");
           
           installPath = (String)(
                   em.getWorkflowInstance().getDirectory().executeWait(
                   dn, "getInstallPath", null, 10000));
       }
       catch(Exception ex)
       {
           TaskStatus s = new TaskStatus(TaskStatus.FAILED);
           s.setDescription("Unable to get install path agent, " + ex.getMessage());
           this.publisher.update(s);
           return;
       } 
       
       // Strips the last path segment and lowercases a leading capital drive letter, e.g.
       // C:\Agent\bin\agent.exe becomes c:\Agent\bin; the reported path must contain a backslash,
       // or substring(0, -1) throws.
       int x = installPath.lastIndexOf("\\");
       installPath = installPath.substring(0,x);
       installPath = installPath.replaceFirst("^[A-Z]{1}", installPath.substring(0,1).toLowerCase());
       
       if(log.isDebugEnabled())
           log.debug("Will transfer package: " + packageName);
       
       if(log.isDebugEnabled())
           log.debug("Will transfer package to: " + installPath);
       
       String ip = ((WorkflowMgrImpl)em.getWorkflowInstance().getManager()).getInstallPath();
       FileTransfer ft = new FileTransfer();
       
       // compute source and dest paths: <install>/repository/<package>/magic/...
       String src = ip + File.separator + "repository" + 
           File.separator+packageName +
           File.separator+"magic" + File.separator + "SituateAgent";
       
       String src2 = ip + File.separator + "repository" + 
            File.separator+packageName +
            File.separator+"magic" + File.separator + "upgradetool.exe";
       
       String renameTo = "SituateAgent_new";
       
       // The agent binary is renamed on arrival, while the tool keeps its name because its
       // renameTo is null; both go to the same destination folder.
       FileTransfer.FileListEntry fe = new FileTransfer.FileListEntry(src, installPath, 
               3, false, renameTo);
       fe.setOmitSrcDir(false);
        
       FileTransfer.FileListEntry fe2 = new FileTransfer.FileListEntry(src2, installPath, 
               3, false, null);
       fe2.setOmitSrcDir(false);
       
       ArrayList<FileTransfer.FileListEntry> fl =
          new ArrayList<FileTransfer.FileListEntry>();
       
       fl.add(fe);
       fl.add(fe2);
       
       ft.setFileList(fl);
       
       // code to copy win binaries to remote agent
       guid = SituateFactory.getInstance().makeGUID();
       
       final FileTransfer fft = ft;
       
       try
       {
           // Uses the same fixed-host file service and guid field as transferPackage, so the
           // shared polling chain that follows works for both.
           DirName dn = DirName.createFromString("//host:id=\"XonaServer\"/file:");
           // This is important!  We need to be sure the user has permission
           // to perform this operation before it is executed.
           Principal principal = em.getEffectiveUser();
           GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), principal)
           {
               public Object run()
               {
                   return em.getWorkflowInstance().getDirectory().execute(dn, null, "startCopy", 
                           new Object[] { guid, fft });
               }
           }; 
           
           FutureResult fr = (FutureResult)g.execute();
           
           // Unlike transferPackage, this waits at most one 10000 slice; a result that is still
           // incomplete is not treated as an error, and the method goes on to waitForPreCopy.
           synchronized(fr)
              {
                 if(!fr.isComplete())
                    fr.wait(10000);
                 if(fr.isError())
                    throw fr.getException();
              }
           
           
       } catch(Throwable t) {
           log.error("Unable to copy packages to target: ",t);
           
           TaskStatus s = new TaskStatus(TaskStatus.FAILED); 
           s.setDescription("Unable to copy package to target agent, " + t.getMessage());
           this.publisher.update(s);
           return;
       }
       
       // now all files should be in place, wait for all of them to copy.
       waitForPreCopy();

   }
   
   /**
    * Asks the fixed host's file service for the pre-copy status of guid and handles the answer in
    * a listener. The listener reschedules this method by timer until the status is success or
    * failure or the retries run out, and success moves on to doCopy.
    */
   public void waitForPreCopy()
   {
      if(canceled)
         return;
      
      if(log.isDebugEnabled())
         log.debug("Waiting for pre-copy");
      
      try
      {
         final DirName dn = DirName.createFromString("//host:id=\"XonaServer\"/file:");
         
         GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
		 {
			public Object run()
			{
				return em.getWorkflowInstance().getDirectory().execute(
					dn, new FutureResultListener()
				{
					public void onComplete(FutureResult fr)
					{
						log.debug("onComplete - returns for waitPreCopy");
						if(fr.isError())
						{
							log.debug("precopy completes with errors");
							Throwable t = fr.getException();
							if(t instanceof TimeoutException)
							{
								if(canceled)
								{
									TaskStatus s = new TaskStatus(TaskStatus.CANCELED);
									publisher.update(s);
								}
								else
								{
									// precopyErrors is shared with the null-status branch below
									// and is never reset, so the post-increment allows ten retries
									// in total across both: values 0 through 9 pass, and the
									// eleventh problem fails the task.
									if(precopyErrors++ < 10)
									{
										em.setTimer(new Runnable() {
											public void run()
											{
												waitForPreCopy();
											}
										}, 2000);
									}
									else
									{
										TaskStatus s = new TaskStatus(TaskStatus.FAILED);
										s.setDescription("Unpexected error getting precopy status");
										publisher.update(s);
									}
								}
							}
							else
							{
								TaskStatus s = new TaskStatus(TaskStatus.FAILED);
								s.setDescription(t.getMessage());
								publisher.update(s);
							}
						}
						else if(fr.isComplete())
						{
							// Because of short-circuiting, the counter increments only for a null
							// status, and a null status with the counter at 10 still increments
							// and falls through to the failure branch. A status that is neither
							// successful nor failed means the copy is still running, and it
							// re-polls after 3000 without counting an error.
							FileTransferStatus f = (FileTransferStatus)fr.getResult();
							if(f != null && f.isSuccessful())
							{
								if(log.isDebugEnabled())
									log.debug("Precopy complete");
								doCopy();
							}
							else if(f == null && precopyErrors++ < 10)
							{
								em.setTimer(new Runnable() {
									public void run()
									{
										waitForPreCopy();
									}
								}, 5000);
							}
							else if(f == null)
							{
								TaskStatus s = new TaskStatus(TaskStatus.FAILED);
								s.setDescription("Unpexected error getting precopy status");
								publisher.update(s);
							}
							else if (f.isFailed())
							{
								TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
								// The description takes the form "<error buffer> [<strerror>]",
								// with the bracketed part added only when strerror is present.
								String s = f.getErrorBuf();
								if(f.getErrorStrerror() != null)
								{
									s += " [" + f.getErrorStrerror() + "]";
								}
								ts.setDescription(s);
								publisher.update(ts);;
							}
							else
							{
								em.setTimer(new Runnable() {
									public void run()
									{
											waitForPreCopy();
									}
								}, 3000);
							}
						}
					}
				},
				"getPreCopyStatus", new Object[] { guid });
			}
		};
		
		// The listener's result is not awaited here; the method returns after issuing the query,
		// and the callback drives the next step.
		g.execute();
      } catch(Throwable ex) {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED); 
         s.setDescription("Unable to copy package to target agent, " + ex.getMessage());
         this.publisher.update(s);
         
      }
      
   }
   
   
   /**
    * Returns false for every behavior value, so this task is never resumed through restart.
    */
   public boolean restart(ExecutionModel em, int behavior)
   {
      return false;
   }
   
   
   /**
    * Tells the fixed host's file service to push the pre-copied guid transfer to the asset's
    * hostname and ft port. It waits at most one 10000 slice for the call, rethrows a stored error
    * as a failure, and then starts copy polling.
    */
   private void doCopy()
   {
      if(canceled)
         return;
      
      if(log.isDebugEnabled())
         log.debug("Copying package");
      
      try
      {
         final DirName dn = DirName.createFromString("//host:id=\"XonaServer\"/file:");
         
         GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
		 {
			public Object run()
			{
				return em.getWorkflowInstance().getDirectory().execute(
					dn, null, "copyTo",
					new Object[] { guid, ad.getHostname(),
					Integer.toString(ad.getFtPort())});

			}
		};
		
		FutureResult fr = (FutureResult)g.execute();
         
         synchronized(fr)
         {
            if(!fr.isComplete())
               fr.wait(10000);
            if(fr.isError())
               throw fr.getException();
         }
      }
      catch(Throwable t)
      {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Unable to copy package to target agent, " + t.getMessage());
         this.publisher.update(s);
         return;
      }
      
      waitForCopy();
   }
   
  
   /**
    * Polls getCopyStatus for guid at the asset's hostname. Each in-progress answer publishes a
    * RUNNING fraction and re-polls after 1, success calls installPackage, and a failure status or
    * too many timeouts end the task.
    */
   public void waitForCopy()
   {
      if(canceled)
         return;
      
      if(log.isDebugEnabled())
         log.debug("Waiting for copy");
      
      try
      {
         final DirName dn = DirName.createFromString("//host:id=\"XonaServer\"/file:");
         GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
		 {
			public Object run()
			{
				return em.getWorkflowInstance().getDirectory().execute(
					dn, new FutureResultListener()
				{
					public void onComplete(FutureResult fr)
					{
						if(fr.isError())
						{
							Throwable t = fr.getException();
							if(t instanceof TimeoutException)
							{
								// A timeout while polling copy status re-polls after 2000, up to
								// ten consecutive timeouts before the task fails.
								if(copyErrors++ < 10)
								{
									em.setTimer(new Runnable() { public void run() { waitForCopy(); } }, 2000);
								}
								else
								{
									TaskStatus s = new TaskStatus(TaskStatus.FAILED);
									s.setDescription("Copy operation to move package failed, " + t.getMessage());
									publisher.update(s);
								}
							}
							else
							{
								TaskStatus s = new TaskStatus(TaskStatus.FAILED);
								s.setDescription("Copy operation to move package failed, " + t.getMessage());
								publisher.update(s);
							}
						}
						else if(fr.isComplete())
						{
							FileTransferStatus f = (FileTransferStatus)fr.getResult();
							if(f.isSuccessful())
							{
								installPackage();
							}
							else if (f.isFailed())
							{
								TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
								String s = f.getErrorBuf();
								if(f.getErrorStrerror() != null)
								{
									s += " [" + f.getErrorStrerror() + "]";
								}
								ts.setDescription(s);
								publisher.update(ts);
							}
							else
							{
								// update status
								copyErrors = 0;
								// Resetting copyErrors above makes the timeout limit count only
								// consecutive timeouts. The fraction uses float division, e.g. 512
								// of 2048 bytes shows 0.25, and a zero total prints NaN or
								// Infinity instead of throwing.
								long tc = f.getTotalBytesCopied();
								long tt = f.getTotalBytesToCopy();
								TaskStatus tts = new TaskStatus(TaskStatus.RUNNING);
								tts.setDescription("Copying package: " + (((float)tc)/tt));
								publisher.update(tts);
								
								// check again shortly
								em.setTimer(new Runnable() { public void run() { waitForCopy(); } }, 1);
							}
						}
					}
				},
					"getCopyStatus", new Object[] { guid, ad.getHostname() });
			}
		};
		
		g.execute();

      } catch(Throwable ex) {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Unable to copy package to target agent, " + ex.getMessage());
         this.publisher.update(s);
      }
   }
   
   /**
    * Starts the upgrade on the agent and schedules the first version check after 3000.
    * upgradeStarted is set before the call, so the time limit in waitForUpgrade includes that
    * delay.
    */
   private void installPackage()
   {
      if(canceled)
         return;
      upgradeStarted = System.currentTimeMillis();
      // This local guid is the workflow instance id rather than the transfer guid field it
      // shadows; it is the value the agent's upgrade call receives.
      final String guid = this.em.getWorkflowInstance().getId();
      if(log.isDebugEnabled())
         log.debug("Initiating upgrade on target");
     
      try {
         GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
		 {
			public Object run()
			{
				try {
				DirName dn = DirName.createFromString("//host:id=\""+ad.getName()+"\"");
				// The upgrade call's result is not awaited, and an exception from it is only
				// printed; the timer below is still set either way.
				em.getWorkflowInstance().getDirectory().execute(
					dn, null, "upgrade", new String[] { guid });
				} catch(Exception ex ) { ex.printStackTrace(); }
		// set a timeout to go check on upgrade completion status
			em.setTimer(new Runnable() { public void run() 
				{ waitForUpgrade(); } }, 3000);

				return null;
			}
		};

		g.execute();
      } catch(Throwable e) { }
   }
   
   /**
    * Asks the agent for its version until an answer arrives or the time since upgradeStarted runs
    * out. A timeout re-queries at once from inside the callback rather than through a timer.
    */
   public void waitForUpgrade()
   {
      if(canceled)
         return;
      
      if(log.isDebugEnabled())
         log.debug("Waiting for upgrade to complete");
      
      try
      {
         final DirName dn = DirName.createFromString("//host:id=\""+ad.getName()+"\"");
         GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
		 {
			public Object run()
			{
				return em.getWorkflowInstance().getDirectory().execute(
				dn, new FutureResultListener()
				{
					public void onComplete(FutureResult fr)
					{
						if(fr.isError())
						{
							Throwable t = fr.getException();
							if(t instanceof TimeoutException)
							{
								// do this for three minutes until automatically error upgrade
								if(log.isDebugEnabled())
									log.debug("Timeout waiting for upgrade. (t = "+(System.currentTimeMillis()-upgradeStarted) +")");
								// 180*1000 is 180000 ms of System.currentTimeMillis difference, so
								// a timeout arriving at 181000 ms fails the task while one at
								// 179000 ms re-queries.
								if(System.currentTimeMillis() - upgradeStarted > 180*1000)
								{
									TaskStatus s = new TaskStatus(TaskStatus.FAILED);
									s.setDescription("Unable to communicate with agent.  Timeout.");
									publisher.update(s);
									return;
								}
								waitForUpgrade();
							}
							else
							{
							log.error("Unable to upgrade", t);
							TaskStatus s = new TaskStatus(TaskStatus.FAILED);
							s.setDescription("Upgrade Operation Failed, " + t.getMessage());
							publisher.update(s);
							}
						}
						else if(fr.isComplete())
						{
							// verify correct version.
						String v = (String)fr.getResult();
							TaskStatus s;
							// The match is exact string equality with the expanded targetVersion;
							// a null or different version fails the task.
							if(v != null && v.equals(targetVersion))
							{
								// queue an asset update on the asset to get version numbers updated.
								queueAssetUpdate();
								
								s = new TaskStatus(TaskStatus.COMPLETE);
							}
							else
							{
								s = new TaskStatus(TaskStatus.FAILED);
								s.setDescription("Agent not running correct version after upgrade");
							}
							publisher.update(s);
						}
					}
				},
				"getVersion", null);
			}
		};
		
		g.execute();

      } catch(Throwable ex) {
         TaskStatus s = new TaskStatus(TaskStatus.FAILED);
         s.setDescription("Unable to copy package to target agent, " + ex.getMessage());
         this.publisher.update(s);
         log.error("Unable to copy package to target agent", ex);
      }
   }
   
   /**
    * Asks the asset's directory entry to queue an update. The returned result is not awaited, so
    * only a failure to issue the call publishes WARN, and that WARN comes before the COMPLETE
    * status in waitForUpgrade.
    */
   private void queueAssetUpdate()
   {
   	if(canceled)
         return;
      
      if(log.isDebugEnabled())
         log.debug("Queue asset update now.");
      
      try
      {
         final DirName dn = DirName.createFromString("/asset:name=\""+ad.getName()+"\"");
         GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
		 {
			public Object run()
			{
				return em.getWorkflowInstance().getDirectory().execute(
					dn, null, "queueAssetUpdate", new Object[0]);
			}
		};
		
		FutureResult fr = (FutureResult)g.execute();
      }
      catch(Throwable t)
      {
         TaskStatus s = new TaskStatus(TaskStatus.WARN);
         s.setDescription("Unable to queue update, viewers may not show correct version of agent after upgrade, " + t.getMessage());
         this.publisher.update(s);
      }   	

   }
   
   
   // member variables
   private boolean canceled = false;
   /**
    * Receives every status this task reports; it is set in set and used from callbacks and timers
    * as well as from run.
    */
   private TaskStatusPublisher publisher;
   private UpgradeAgentConfig config;
   private ExecutionModel em;
   private static final Log log = LogFactory.getLog(UpgradeAgentTask.class);
   /**
    * Counts pre-copy timeouts and null statuses together; it is never reset, so the limit of ten
    * applies to the whole task run.
    */
   private int precopyErrors = 0;
   /**
    * Counts consecutive getCopyStatus timeouts; any in-progress status resets it to 0.
    */
   private int copyErrors = 0;
   Workflow.TaskRef tr;
   /**
    * Set in run from the expanded Agent value; its name, hostname and ft port address the remote
    * calls made after that.
    */
   AssetData ad;
   /**
    * Expanded in run and compared by equality with the version the agent reports after the
    * upgrade.
    */
   private String targetVersion;
   /**
    * Millisecond time at which the upgrade was started, the start of the 180000 ms window in
    * waitForUpgrade.
    */
   private long upgradeStarted;
   /**
    * Transfer id from makeGUID, shared by startCopy, the status polls and copyTo; installPackage
    * sends a different local value.
    */
   private String guid;
}
