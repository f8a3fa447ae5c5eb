/*
 * Starts or stops an application through the workflow manager and reports progress as
 * ApplicationTaskStatus. run publishes RUNNING and then resolves the application and asset
 * strings. It expands the asset, maps the application id to a copy id through the container, and,
 * for a start, builds the passed parameters. Each failure step sets FAILED with a description key,
 * publishes and returns. Without wait, COMPLETE is published as soon as controlApplication
 * returns. With wait, an AtSysdListener watches state changes against a timer, and
 * closeSysdListener closes it and publishes the final status. status, sysdListener and canceled
 * are shared across threads under the task's monitor.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.SysdListener;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowContainer;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.ApplicationTaskConfig;
import com.dallara.wf.task.status.ApplicationTaskStatus;
import com.dallara.wf.var.VarEngine;

import org.apache.commons.logging.Log;

public class ApplicationTask implements WorkflowTask
{
   private static final Log log = LogFactory.getLog(ApplicationTask.class);

   @Override
   public void notifyEvent(String guid)
   {
   }

   @Override
   public boolean restart(ExecutionModel em, int behavior)
   {
      // Restart is refused for every behavior.
      return false;
   }

   @Override
   public void run()
   {
      // A fresh status on each run means variables or exceptions from an earlier run do not carry
      // over.
      status = new ApplicationTaskStatus(TaskStatus.RUNNING);
      try
      {
         // Publishing a clone keeps later changes to status from altering what subscribers already
         // received.
         publisher.update((TaskStatus) status.clone());
      } catch (CloneNotSupportedException e)
      {
         log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                 ": unexpected error starting application", e);
      }

      boolean isStart = false;
      String action;
      // Any action other than START is treated as Stop.
      if (config.getAction() == ApplicationTaskConfig.START)
      {
         action = "Start";
         isStart = true;
      } else
      {
         action = "Stop";
      }
      // One AnnotatedString is reused: setString replaces the application text with the asset text
      // before the second getValue.
      AnnotatedString as = new AnnotatedString();
      String app = config.getApplication();
      try
      {
         as.setString(app);
         app = as.getValue();
      } catch (AnnotatedStringException e)
      {
         log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                 ": Application task cannot decode application to control", e);
         status.setStatus(TaskStatus.FAILED);
         status.setDescription("decodeApplication", null);
         status.setException(e);
         try
         {
            publisher.update((TaskStatus) status.clone());
         } catch (CloneNotSupportedException e2)
         {
            log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                    ": unexpected error starting application", e2);
         }
         return;
      }

      String asset = config.getAsset();
      try
      {
         as.setString(asset);
         asset = as.getValue();
      } catch (AnnotatedStringException e)
      {
         log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                 ": Application task cannot decode application to control", e);
         status.setStatus(TaskStatus.FAILED);
         status.setDescription("decodeAsset", null);
         status.setException(e);
         try
         {
            publisher.update((TaskStatus) status.clone());
         } catch (CloneNotSupportedException e2)
         {
            log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                    ": unexpected error starting application", e2);
         }
         return;
      }

      try
      {
         // The asset is expanded under this task's name and the field name "asset"; a
         // DirectoryException fails the task with the assetExpand key.
         asset = execModel.expandString(taskRef.getTaskName(), "asset", asset, true);
      } catch (DirectoryException e)
      {
         log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                 ": Application task cannot expand asset", e);
         status.setStatus(TaskStatus.FAILED);
         status.setDescription("assetExpand", null);
         status.setException(e);
         try
         {
            publisher.update((TaskStatus) status.clone());
         } catch (CloneNotSupportedException e2)
         {
            log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                    ": unexpected error starting application", e2);
         }
         return;
      }

      WorkflowContainer wc = execModel.getWorkflowInstance().getContainer();
      // A null result means the container has no copy for the application. The task then fails
      // with missingApplication and no exception attached.
      app = wc.getCopyFor(app);
      if (app == null)
      {
         log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                 ": Application task could not convert app id to copy id");
         status.setStatus(TaskStatus.FAILED);
         status.setDescription("missingApplication", null);
         try
         {
            publisher.update((TaskStatus) status.clone());
         } catch (CloneNotSupportedException e2)
         {
            log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                    ": unexpected error starting application", e2);
         }
         return;
      }

      // For Stop this stays null, and controlApplication receives no parameters.
      AnyMap passedParams = null;
      if (isStart)
      {
         // We need to inject variables before starting the application
         if (log.isDebugEnabled())
         {
            log.debug(execModel.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + ": Will inject variables from JS");
         }

         VarEngine ve = execModel.getWorkflowInstance().getManager().getVarEngine();
         try
         {
            if (config == null || config.getParameters() == null)
            {
               // The warning does not stop the run; buildParameters still gets the parameter list
               // as it stands.
               log.warn(execModel.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + ": WorkflowExecTask: parameters are null");
            }
            passedParams = ve.buildParameters(execModel.getVc(), taskRef.getTaskName(), execModel.getWiVs(),
                    config.getParameters());

            if (passedParams != null)
            {
               String[] o = passedParams.getAttributeNames();
               for (String key : o)
               {
                  Any vx = passedParams.getAttribute(key);
                  // Primitive values are recorded as JSON and other values as the placeholder
                  // "<object>". A value with no JSON mapping is left out with a warning, and the
                  // remaining variables are still recorded.
                  if (vx.isPrimative())
                  {
                     try
                     {
                        status.recordVar(key, vx.toJSON());
                     } catch (NoJSONMappingException nje)
                     {
                        log.warn(execModel.getWorkflowInstance().getUniqueName() + ": Task " + taskRef.getTaskName() + ": Unable to report variable passed because there was no JSON mapping", nje);
                     }
                  } else
                  {
                     status.recordVar(key, "<object>");
                  }
               }
            }
         } catch (WorkflowException e)
         {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("parameterEvalFailed", null);
            status.setException(e);
            try
            {
               publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e2)
            {
               log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                       ": unexpected error starting application", e2);
            }
            return;
         }

         // The asset is always passed on start. With no parameters, the map holds only $asset.
         if (passedParams == null)
         {
            passedParams = new CAnyMap();
         }
         passedParams.setAttribute("$asset", asset);
      }

      try
      {
         log.debug(execModel.getUniqueName() + ": " + taskRef.getName() +
                 ": Application task will " + action + " application " + app);
         if (config.isWait())
         {
            int to = config.getTimeout();
            // The timeout is in seconds, and zero or negative means 60. For example, 30 arms the
            // timer at 30000 ms, and 0 arms it at 60000 ms.
            if (to <= 0)
            {
               to = 60;
            }
            // The listener exists before the control call because it is passed to
            // controlApplication. Without wait, the field stays null and no listener is passed.
            sysdListener = new ApplicationTask.AtSysdListener(to * 1000,
                    config.getAction());
         }
         WorkflowInstance wi = execModel.getWorkflowInstance();
         wi.getManager().controlApplication(execModel.getEffectiveUser(), app,
                 passedParams, action, wi.getTriggerName(), sysdListener);

         if (!config.isWait())
         {
            status.setStatus(TaskStatus.COMPLETE);
            try
            {
               publisher.update((TaskStatus) status.clone());
            } catch (CloneNotSupportedException e)
            {
               log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                       ": unexpected error reporting task status", e);
            }
         }
      } catch (DirectoryException e)
      {
         log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                 ": Application task was unable to control the application", e);
         status.setStatus(TaskStatus.FAILED);
         // The action name (Start or Stop) is attached to the controlFailure description.
         status.setDescription("controlFailure", new Attribute[]
         { new Attribute(action) });
         status.setException(e);
         try
         {
            publisher.update((TaskStatus) status.clone());
         } catch (CloneNotSupportedException e2)
         {
            log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                    ": unexpected error starting application", e2);
         }
      }
   }

   @Override
   synchronized public void cancel()
   {
      canceled = true;
      // The FAILED status is published by the queued closeSysdListener, and the canceled flag
      // makes the listener ignore any later timeout or state change.
      status.setStatus(TaskStatus.FAILED);
      ThreadPool.queueWork(closeSysdListener);
   }

   public Workflow.TaskRef getTaskRef()
   {
      return taskRef;
   }

   @Override
   public void set(ExecutionModel em, Workflow.TaskRef taskRef,
           TaskStatusPublisher publisher)
   {
      this.taskRef = taskRef;
      this.publisher = publisher;
      this.execModel = em;
      this.config = (ApplicationTaskConfig)taskRef.getTaskConfig();
   }

   class AtSysdListener extends SysdListener implements Runnable
   {
      public AtSysdListener(int msec, int action)
      {
         this.action = action;
         // The timer starts when the listener is built, and run is the timeout handler.
         ThreadPool.setTimer(this, msec);
      }

      @Override
      public synchronized void run()
      {
         if (log.isDebugEnabled())
         {
            log.debug(execModel.getUniqueName() + ": ATListener: timeout");
         }
         // Both handlers take the listener's monitor and then the task's, in the same order, so
         // they do not interleave with cancel or with closeSysdListener.
         synchronized (ApplicationTask.this)
         {
            if (canceled)
            {
               return;
            }
            // After a success the status stays COMPLETE; only a timeout before a matching state
            // sets FAILED.
            if (!done)
            {
               status.setStatus(TaskStatus.FAILED);
            }
            done = true;
            // A timeout after success still queues the close; that run finds sysdListener already
            // null and only publishes the status again.
            ThreadPool.queueWork(closeSysdListener);
         }
      }

      @Override
      public synchronized void sysdStateChanged(int state, int subState,
              Attributes attrs)
      {
         synchronized (ApplicationTask.this)
         {
         if (canceled)
         {
            return;
         }
         if (log.isDebugEnabled())
         {
            log.debug(execModel.getUniqueName() + ": ATListener: " + state +
                    ", subState = " + subState + ", action = " + action);
         }
         if (action == ApplicationTaskConfig.START)
         {
            // Start completes only on RUNNING with substate AVAILABLE. Other states are ignored,
            // which leaves the timer to fail the task.
            if ((state == WorkflowMgr.SYSD_STATE_RUNNING) &&
                    (subState == WorkflowMgr.APP_STATE_AVAILABLE))
            {
               status.setStatus(TaskStatus.COMPLETE);
               done = true;
               ThreadPool.queueWork(closeSysdListener);
            }
         } else
         {
            // Stop treats STOPPED, FAILED and NOT_IMPLEMENTED alike, and each of them marks the
            // task COMPLETE.
            if ((state == WorkflowMgr.SYSD_STATE_STOPPED) ||
                    (state == WorkflowMgr.SYSD_STATE_FAILED) ||
                    (state == WorkflowMgr.SYSD_STATE_NOT_IMPLEMENTED))
            {
               status.setStatus(TaskStatus.COMPLETE);
               done = true;
               ThreadPool.queueWork(closeSysdListener);
            }
         }
         }
      }
      private boolean done = false;
      private final int action;
   }

   /**
    * The listener is taken and the field cleared under the lock, so only one run closes it. close
    * runs outside the lock, and the current status is then published.
    */
   Runnable closeSysdListener = new Runnable()
   {
      @Override
      public void run()
      {
         SysdListener l;
         synchronized (ApplicationTask.this)
         {
            l = sysdListener;
            sysdListener = null;
         }
         if (l != null)
         {
            l.close();
         }
         try
         {
            publisher.update((TaskStatus) status.clone());
         } catch (CloneNotSupportedException e)
         {
            log.error(execModel.getUniqueName() + ": " + taskRef.getName() +
                    ": unexpected error reporting task status", e);
         }
      }
   };
   private ApplicationTaskConfig config;
   private Workflow.TaskRef taskRef;
   private TaskStatusPublisher publisher;
   private ExecutionModel execModel;
   private ApplicationTaskStatus status;
   private SysdListener sysdListener;
   private boolean canceled = false;
}
