/*
 * Produces a report from a template as a workflow task and publishes its progress as status
 * updates. run publishes RUNNING, loads the prior task's output into the variable priorTaskOutput
 * when the template names it, and when saving is configured opens an output writer and writes the
 * expanded template through it before publishing COMPLETE. Every directory access runs inside a
 * GuardedOperation. cancel may run on another thread; run checks the canceled flag under the same
 * lock before most of its publishes, so a cancel usually stops it from reporting any other
 * outcome. set must be called before run or cancel.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.SitOutputStream;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.ReportTemplateTaskConfig;
import com.dallara.wf.task.status.ReportTemplateTaskStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.logging.Log;

/**
 * Task for generating reports
 *
 */
public class ReportTemplateTask implements WorkflowTask
{
  public static Log log = LogFactory.getLog(ReportTemplateTask.class);
  /**
   * A warning threshold only: larger prior output is still read and used in full.
   */
  private static final int MAX_BYTES_THRESHOLD = 10000000;  // 10 MB
  private Workflow.TaskRef taskRef;
  private TaskStatusPublisher publisher;
  private ReportTemplateTaskStatus taskStatus;
  /**
   * Opened by one guarded operation and written and closed by a later one, so it lives in a field
   * shared by both.
   */
  private Writer os;
  private ExecutionModel em;
  /**
   * volatile so the read loop inside the guarded operation sees a cancel without taking the lock.
   */
  private volatile boolean canceled = false;

  public ReportTemplateTask()
  {
  }

  @Override
  public boolean restart(ExecutionModel em, int behavior)
  {
    return false;
  }

  /**
   * Cleared by set when option bit 1 is set and bit 2 is not: options 1 gives false, while 0 or 3
   * keep true.
   */
  boolean useNew = true;
  /**
   * Same reference as taskRef; its name is passed to each expandString and expandScriptlet call.
   */
  Workflow.TaskRef tr;

  @Override
  public void run()
  {
    final ReportTemplateTaskConfig taskConfig = (ReportTemplateTaskConfig) taskRef
        .getTaskConfig();

    // Checking canceled and creating the status under the lock means a cancel either came first
    // and run stops, or comes later and finds this status to mark CANCELED.
    synchronized (this)
    {
      if (canceled)
      {
        return;
      }
      taskStatus = new ReportTemplateTaskStatus(TaskStatus.RUNNING);
      try
      {
        // Each publish sends a clone, so later changes to taskStatus do not alter an update
        // already sent; if cloning fails, that update is skipped.
        publisher.update((TaskStatus) taskStatus.clone());
      }
      catch (CloneNotSupportedException ex)
      {
      }
    }

    String in = "";
    // Make the prior task's output available
    if (taskConfig.getTemplate().contains("${priorTaskOutput}"))
    {
      // The prior output is read only when the template refers to ${priorTaskOutput}.
      try
      {
        GuardedOperation g1 = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser()) {
          public Object run() throws Throwable
          {
            StringBuilder b = new StringBuilder();

            SitFile priorTaskOutput = em.getInputFile();
            if (!canceled && priorTaskOutput != null)
            {
              InputStreamReader r = new InputStreamReader(new SitInputStream(em.getInputFile()));
              BufferedReader rr = new BufferedReader(r);
              long totalReadBytes = 0;

              try
              {
                String line;
                // A cancel stops the loop and the partial text is returned; the lock check after
                // this operation then ends the run.
                while (!canceled && (line = rr.readLine()) != null)
                {
                  b.append(line);
                  b.append("\n");
                  // Counts characters per line with newlines excluded, so the figure compared with
                  // the threshold is not an exact byte count.
                  totalReadBytes += line.length();
                }
              }
              finally
              {
                rr.close();
                r.close();
              }

              if (totalReadBytes > MAX_BYTES_THRESHOLD)
              {
                log.warn("WARNING! Report task prior output data size is: " + totalReadBytes);
              }

              return b.toString();
            }
            else
            {
              // A missing input file, or a cancel before reading, ends the task as FAILED through
              // the catch below unless it was canceled.
              throw new IOException("Log file reference is null or task was cancelled");
            }
          }
        };

        in = (String) g1.execute();
      }
      catch (Throwable ex)
      {
        log.error("Unable to get input from prior task", ex);
        synchronized (this)
        {
          if (canceled)
          {
            return;
          }

          taskStatus.setStatus(TaskStatus.FAILED);
          String exMsg = (ex.getMessage() == null) ? "Unknown issue" : ex.getMessage();
          taskStatus.setDescription("Unable to get input from prior task. " + exMsg);
          try
          {
            publisher.update((TaskStatus) taskStatus.clone());
          }
          catch (CloneNotSupportedException ex1)
          {
          }
          return;
        }
      }

      // A cancel during the read returns here, before any variable is defined from partial text.
      synchronized (this)
      {
        if (canceled)
        {
          return;
        }
      }

      // Set variable for use in the reportBody
      try
      {
        em.getLegacyVariableSet().defineVariable("priorTaskOutput", in);
      }
      catch (ReadOnlyVariableSetException ex)
      {
        // This failure is published as a plain TaskStatus, not through the
        // ReportTemplateTaskStatus.
        TaskStatus s = new TaskStatus(TaskStatus.FAILED);
        s.setDescription("Unable to process report, " + ex.getMessage());
        publisher.update(s);
        return;
      }
    }

    // Determine if this is to be a saved report
    if (taskConfig.isSaveToFile())
    {
      // Set before the file is opened, so the saved flag travels with any later failure status as
      // well.
      taskStatus.setSaved(true);

      // Open the output file so we don't have to hold the output in memory
      try
      {
        final SitFile sitFile = taskConfig.getFile();

        // A configured file with a path is used directly; otherwise the path is built as // plus
        // the asset value plus the configured path.
        if (sitFile != null && sitFile.getPath() != null)
        {
          // The expanded path is stored on the status before opening, so a later failure still
          // reports where the report was meant to go.
          final String expandedPath = em.expandString(tr.getName(),
                                                      "destinationFile",
                                                      sitFile.getPath(),
                                                      false);

          // Persist expanded directory name
          taskStatus.setDirName(expandedPath);

          GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser()) {
            public Object run() throws Throwable
            {
              SitFile expandedSitFile = new SitFile(em.getWorkflowInstance().getDirectory(), sitFile.getSourceType(), expandedPath);
              os = new OutputStreamWriter(new SitOutputStream(expandedSitFile, 1));
              return null;
            }
          };

          g.execute();
        }
        else
        {
          AnnotatedString as = new AnnotatedString();
          as.setString(taskConfig.getAsset());
          // This SitFile has no directory and only supplies the path for expansion; the guarded
          // operation builds the one actually opened.
          final SitFile f = new SitFile(null, "asset", "//" + as.getValue() + taskConfig.getPath());
          final String expandedPath = em.expandString(tr.getName(), "destinationFile", f.getPath(), false);

          // Persist expanded directory name
          taskStatus.setDirName(expandedPath);

          GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser())
          {
            public Object run() throws Throwable
            {
              SitFile expandedSitFile = new SitFile(em.getWorkflowInstance().getDirectory(), "asset", expandedPath);
              os = new OutputStreamWriter(new SitOutputStream(expandedSitFile, 1));
              return null;
            }
          };

          g.execute();
        }
      }
      catch (DirectoryException ex)
      {
        // DirectoryException is caught first so expansion errors keep the exception on the status;
        // other errors record only their message.
        log.error(em.getWorkflowInstance().getUniqueName()
            + ": unable to expand filename to save report", ex);
        synchronized (this)
        {
          if (canceled)
          {
            return;
          }

          taskStatus.setStatus(TaskStatus.FAILED);
          taskStatus.setDescription("Unable to expand destination file");
          taskStatus.setException(ex);
          try
          {
            publisher.update((TaskStatus) taskStatus.clone());
          }
          catch (CloneNotSupportedException ex1)
          {
          }
          return;
        }
      }
      catch (Throwable ex)
      {
        log.error(em.getWorkflowInstance().getUniqueName() + ": unable to open file to save report", ex);
        synchronized (this)
        {
          if (canceled)
          {
            return;
          }

          taskStatus.setStatus(TaskStatus.FAILED);
          taskStatus.setDescription("Unable to expand destination file: " + ex.getMessage());

          try
          {
            publisher.update((TaskStatus) taskStatus.clone());
          }
          catch (CloneNotSupportedException ex1)
          {
          }

          return;
        }
      }

      // Expand and write report body
      try
      {
        // Reached only after the writer opened, since every failure above returns.
        GuardedOperation g = new GuardedOperation(em.getWorkflowInstance().getDirectory(), em.getEffectiveUser()) {
          public Object run() throws Throwable
          {
            // The whole expanded body is held as one string before the write. The close runs
            // whether or not the expansion and write succeed.
            try
            {
              String result = em.expandScriptlet(tr.getName(), "reportBody", taskConfig.getTemplate(), false);
              os.write(result);
              return result;
            }
            finally
            {
              os.close();
            }
          }
        };

        g.execute();
      }
      catch (DirectoryException ex)
      {
        log.error(em.getWorkflowInstance().getUniqueName()
            + ": unable to expand report body", ex);
        synchronized (this)
        {
          if (canceled)
          {
            return;
          }

          taskStatus.setStatus(TaskStatus.FAILED);
          taskStatus.setDescription("Unable to expand report body");
          taskStatus.setException(ex);

          try
          {
            publisher.update((TaskStatus) taskStatus.clone());
          }
          catch (CloneNotSupportedException ex1)
          {
          }

          return;
        }
      }
      catch (Throwable ex)
      {
        log.error(em.getWorkflowInstance().getUniqueName()
            + ": unable to generate report", ex);
        synchronized (this)
        {
          if (canceled)
          {
            return;
          }

          taskStatus.setStatus(TaskStatus.FAILED);
          taskStatus.setDescription("Unable to generate report: " + ex.getMessage());

          try
          {
            publisher.update((TaskStatus) taskStatus.clone());
          }
          catch (CloneNotSupportedException ex1)
          {
          }

          return;
        }
      }
    }

    // Also reached when saving is off, in which case COMPLETE follows without the template being
    // expanded here.
    synchronized (this)
    {
      if (canceled)
      {
        return;
      }

      taskStatus.setStatus(TaskStatus.COMPLETE);
      try
      {
        publisher.update((TaskStatus) taskStatus.clone());
      }
      catch (CloneNotSupportedException ex)
      {
      }

      return;
    }
  }

  @Override
  public synchronized void cancel()
  {
    canceled = true;
    if (taskStatus == null)
    {
      taskStatus = new ReportTemplateTaskStatus(TaskStatus.CANCELED);
    }
    taskStatus.setStatus(TaskStatus.CANCELED);
    try
    {
      publisher.update((TaskStatus) taskStatus.clone());
    }
    catch (CloneNotSupportedException ex)
    {
    }
  }

  @Override
  public void set(ExecutionModel em,
                                     Workflow.TaskRef taskRef,
                                     TaskStatusPublisher publisher)

  {
    // run and cancel use em, taskRef and publisher directly, so this must be called before either.
    this.taskRef = taskRef;
    this.publisher = publisher;
    this.em = em;
    this.tr = taskRef;

    // If option bit 1 is set and bit 2 is not, retain old behavior
    if ((em.getWorkflowOptions() & 1) != 0
        && (em.getWorkflowOptions() & 2) == 0)
    {
      useNew = false;
    }
  }

  @Override
  public void notifyEvent(String guid)
  {
  }

  public Workflow.TaskRef getTaskRef()
  {
    return taskRef;
  }
}
