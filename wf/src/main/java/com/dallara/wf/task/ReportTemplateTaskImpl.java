/*
 * Reads the prior task's output when configured, defines it as the variable priorTaskOutput, and,
 * when saving is configured, expands the template and writes it to a file whose path is also
 * expanded. run reads its config from taskRef, so setTaskRef must be called first. Each run
 * publishes RUNNING and then one final status, FAILED or COMPLETE, through the publisher it was
 * given. cancel edits and republishes the status object that run created most recently. The
 * template is expanded only on the save path; with saving off, COMPLETE is published without any
 * expansion.
 */
package com.dallara.wf.task;

import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitInputStream;
import com.dallara.situate.SitOutputStream;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.ReportTemplateTaskConfig;
import com.dallara.wf.task.helper.FileTransferTaskHelperImpl;
import com.dallara.wf.task.status.ReportTemplateTaskStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.logging.Log;

@Deprecated
public class ReportTemplateTaskImpl {
	public static Log log = LogFactory.getLog(ReportTemplateTaskImpl.class);
	private Workflow.TaskRef taskRef;

	/**
	 * Set as the description on the RUNNING and FAILED statuses; the COMPLETE status is built
	 * without it.
	 */
	public static final String TASK_DESC = "Template Report Generated";
	private TaskStatusPublisher publisher;

	private ReportTemplateTaskStatus taskStatus;

	public ReportTemplateTaskImpl() {
	}

	/**
	 * This method expands the configured template and optionally saves the
	 * result to a file.
	 * 
	 * ExecutionModel - can supply some operating context such as which user it
	 * is running as, etc TaskStatusPublisher - provides methods for updating
	 * the status of the task as it is executing
	 * 
	 */
	public void run(final ExecutionModel execModel,
			TaskStatusPublisher publisher) {
		// Kept in a field so the failure paths and cancel can publish through it.
		this.publisher = publisher;

		final ReportTemplateTaskConfig taskConfig = (ReportTemplateTaskConfig) taskRef
				.getTaskConfig();

		taskStatus = new ReportTemplateTaskStatus(TaskStatus.RUNNING);
		taskStatus.setDescription(TASK_DESC);
		publisher.update(taskStatus);

		// Stays empty when the option is off or the prior task has no input file, so
		// priorTaskOutput is then defined as "".
		String priorTaskText = "";

		// Read the text from the prior task if possible
		if (taskConfig.isMakePriorTaskLogAvailable()) {
			try {
				// The read runs against the workflow instance's directory as the effective user.
				GuardedOperation readPriorOp = new GuardedOperation(execModel
						.getWorkflowInstance().getDirectory(), execModel
						.getEffectiveUser()) {
					@Override
					public Object run() throws Throwable {
						StringBuilder text = new StringBuilder();
						SitFile priorTaskOutput = execModel.getInputFile();
						if (priorTaskOutput != null) {
							InputStreamReader reader = new InputStreamReader(
									new SitInputStream(execModel
											.getInputFile()));
							BufferedReader bufReader = new BufferedReader(
									reader);

							try {
								String line;
								// readLine strips each terminator and "\n" is appended instead, so
								// input "a\r\nb" becomes "a\nb\n".
								while ((line = bufReader.readLine()) != null) {
									text.append(line);
									text.append("\n");
								}
							} finally {
								bufReader.close();
								reader.close();
							}
						}

						return text.toString();
					}
				};
				priorTaskText = (String) readPriorOp.execute();
			} catch (Throwable ex) {
				taskStatus = new ReportTemplateTaskStatus(TaskStatus.FAILED);
				taskStatus.setDescription(TASK_DESC);
				taskStatus.setSaved(taskConfig.isSaveToFile());

				if (ex instanceof DirectoryException) {
					taskStatus.setException((DirectoryException) ex);
				}
				taskStatus.setWarningMessage("Unable to open input");
				ReportTemplateTaskImpl.log.warn(
						"Unable to open input from prior task", ex);
				this.publisher.update(taskStatus);
				return;
			}
		}

		execModel.pushVariableSet();

		// A read-only set is skipped without error, so the other set still receives the value.
		try {
			AbstractVariableSet vs = execModel.getLegacyVariableSet();
			if (vs != null) {
				vs.defineVariable("priorTaskOutput", priorTaskText);
			}
		} catch (ReadOnlyVariableSetException e) {
			// ignore
		}

		try {
			AbstractVariableSet vs = execModel.getWiVs();
			if (vs != null) {
				vs.defineVariable("priorTaskOutput", priorTaskText);
			}
		} catch (ReadOnlyVariableSetException e) {
			// ignore
		}

		DirName dirName = null;
		SitFile expandedSitFile = null;

		if (taskConfig.isSaveToFile()) {
			try {
				SitFile sitFile = taskConfig.getFile();

				// This expansion runs after priorTaskOutput is defined, so both the path and the
				// template can refer to it.
				String expandedPath = execModel.expandString(taskRef.getName(),
						"SitFile", sitFile.getPath(), false);

				// The file is resolved in the workflow instance's directory and keeps the
				// configured source type.
				expandedSitFile = new SitFile(execModel.getWorkflowInstance()
						.getDirectory(), sitFile.getSourceType(), expandedPath);

				// Final copies are made so the anonymous GuardedOperation can capture them.
				final SitFile targetFile = expandedSitFile;

				final DirName targetDirName = dirName;

				final String templateText = taskConfig.getTemplate();

				GuardedOperation writeOp = new GuardedOperation(execModel
						.getWorkflowInstance().getDirectory(), execModel
						.getEffectiveUser()) {
					@Override
					public Object run() throws Throwable {
						String result = execModel.expandString(
								taskRef.getName(), "templateReport",
								templateText, false);

						// With no charset given, OutputStreamWriter encodes with the platform
						// default charset.
						Writer writer = new OutputStreamWriter(
								new SitOutputStream(targetFile, 1));

						try {
							writer.write(result);
						} finally {
							writer.close();
						}
						return result;
					}
				};

				// The expanded text returned by the operation is discarded; only the write
				// matters.
				writeOp.execute();
			} catch (DirectoryException ex) {
				// Only this branch attaches the exception. Each failure branch records the
				// expanded path when the SitFile was built before the failure.
				taskStatus = new ReportTemplateTaskStatus(TaskStatus.FAILED);
				taskStatus.setDescription(TASK_DESC);
				taskStatus.setSaved(taskConfig.isSaveToFile());
				taskStatus.setException(ex);

				if (taskConfig != null && taskConfig.isSaveToFile()) {
					if (expandedSitFile != null) {
						taskStatus.setDirName(expandedSitFile.getPath());
					}
				}

				this.publisher.update(taskStatus);

				return;
			} catch (IOException ex) {
				taskStatus = new ReportTemplateTaskStatus(TaskStatus.FAILED);
				taskStatus.setDescription(TASK_DESC);
				taskStatus.setSaved(taskConfig.isSaveToFile());

				if (taskConfig != null && taskConfig.isSaveToFile()) {
					if (expandedSitFile != null) {
						taskStatus.setDirName(expandedSitFile.getPath());
					}
				}

				this.publisher.update(taskStatus);

				return;
			} catch (Throwable ex) {
				taskStatus = new ReportTemplateTaskStatus(TaskStatus.FAILED);
				taskStatus.setDescription(TASK_DESC);
				taskStatus.setSaved(taskConfig.isSaveToFile());

				if (taskConfig != null && taskConfig.isSaveToFile()) {
					if (expandedSitFile != null) {
						taskStatus.setDirName(expandedSitFile.getPath());
					}
				}

				this.publisher.update(taskStatus);

				return;
			}
		}

		// Saved flag and expanded path are recorded.
		taskStatus = new ReportTemplateTaskStatus(TaskStatus.COMPLETE);
		taskStatus.setSaved(taskConfig.isSaveToFile());

		if (taskConfig != null && taskConfig.isSaveToFile()) {
			if (expandedSitFile != null) {
				taskStatus.setDirName(expandedSitFile.getPath());
			}

		}
		this.publisher.update(taskStatus);
		return;
	}

	/**
	 * Reuses the status object from run and republishes it as CANCELED.
	 */
	public void cancel() {
		taskStatus.setDescription("Cancelled");
		taskStatus.setStatus(TaskStatus.CANCELED);
		publisher.update(this.taskStatus);
	}

	public void setTaskRef(Workflow.TaskRef taskRef) {
		this.taskRef = taskRef;
	}

	public Workflow.TaskRef getTaskRef() {
		return taskRef;
	}

	/**
	 * For host h1 and the directory part p taken from the file name, this builds the name
	 * //host:id="h1"p.
	 */
	private DirName buildDirName(ReportTemplateTaskConfig taskConfig)
			throws DirectoryException, Exception {
		String dnFilePath = FileTransferTaskHelperImpl
				.getDirNameFromFilename(taskConfig.getFile().getName());

		DirName dirName = DirName.createFromString("//host:id=\""
				+ taskConfig.getHost() + "\"" + dnFilePath);

		return dirName;
	}
}
