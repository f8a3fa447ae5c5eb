/*
 * Renders file-transfer task status. The custom parts show the source asset. The instance parts
 * show, for each host, a section title, one line per file transaction, and a total with the
 * transfer rate and an estimate of the time remaining. Both the remaining time and the ETA are
 * derived from bytes copied since the host started. When any transaction reports a log file and
 * the source asset is known, view-log and quick-tail actions are offered for that file.
 */
package com.dallara.wf.text.formatter;

import com.dallara.situate.text.SpecialFormatters;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.FileTransferConfig;
import com.dallara.wf.task.FileTransferTaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.text.Formatter;

import java.util.ArrayList;
import java.util.Date;

public class FileTransferStatus extends Formatter {

	public void paintCustomParts(FormatWriter formatWriter, TaskStatus status, Object obj)
	{
		super.paintCustomParts(formatWriter, status, obj);
		// Casts without checking, so any status other than FileTransferTaskStatus throws
		// ClassCastException here.
		FileTransferTaskStatus transferStatus = (FileTransferTaskStatus)status;
		formatWriter.addLabel("Source:");
		if (transferStatus.getSourceAssetData() != null) {
			formatWriter.addValue(transferStatus.getSourceAsset() + " (" + transferStatus.getSourceAssetData().getHostname() + ")", null, null, 0);
		}
		else {
			formatWriter.addValue(transferStatus.getSourceAsset(), null, null, 0);
		}
	}

	public void paintInstanceParts(FormatWriter formatWriter, TaskStatus status, Object obj)
	{
		super.paintInstanceParts(formatWriter, status, obj);
		// obj must be a Workflow.TaskRef; the cast runs before the status type check below.
		Workflow.TaskRef taskRef = (Workflow.TaskRef)obj;
		formatWriter.getPrefTimeFormattedDateAndTimeSeconds();
		FileTransferConfig config = (FileTransferConfig)taskRef.getTaskConfig();
		if (status instanceof FileTransferTaskStatus == false) {
			return;			
		}
		FileTransferTaskStatus statusData = (FileTransferTaskStatus)status;
		Date now = new Date();
		if (status.getStatus() == TaskStatus.COMPLETE || status.getStatus() == TaskStatus.CANCELED || status.getStatus() == TaskStatus.FAILED) {
			// For finished tasks the end time is frozen at the status time, so the rate and
			// estimates stop moving.
			now = status.getTime();
		}
		
		for (int index = 0; index < statusData.getHostStatusSize(); index++) {
			FileTransferTaskStatus.HostStatus hostStatus = statusData.getHostStatus(index);
			String host;
			if (hostStatus.getAssetData() != null) {
				host = hostStatus.getAssetData().getName() + " (" + hostStatus.getAssetData().getHostname() + ")";
			}
			else {
				host = "";
			}
			formatWriter.addSectionTitle(host);
			ArrayList<com.dallara.situate.FileTransferStatus> fileStatusList = hostStatus.getTransferStatus();
			String logFile = null;
			// Keeps the first non-null log file among the host's transactions.
			for (com.dallara.situate.FileTransferStatus fileStatus : fileStatusList) {
				String buf = fileStatus.getLogFile();
				if (logFile == null && buf != null) {
					logFile = buf;
				}
			}

			if (logFile != null && logFile.charAt(0) != '/') {
				// A name not starting with '/' gets a leading '/' and its first double quote
				// turned into '/', e.g. a"b becomes /a/b.
				logFile = "/" + logFile.replaceFirst("\"", "/");
			}

			formatWriter.addLabel("Transactions:");
			for (com.dallara.situate.FileTransferStatus fileStatus : fileStatusList) {
				String statusText = null;
				String color = "#000000";
				if (fileStatus.isSuccessful()) {
					color = formatWriter.getStatusForegroundColor(TaskStatus.COMPLETE);
					statusText = "Succeeded";
				}
				else if (fileStatus.isFailed()) {
					statusText = "Failed: " + fileStatus.getErrorBuf();
					String strerror = fileStatus.getErrorStrerror();
					if (strerror != null) {
						statusText += ", " + strerror;
					}
					color = formatWriter.getStatusForegroundColor(TaskStatus.FAILED);
				}
				else {
					String file = fileStatus.getFile();
					if (hostStatus.getTotalBytesToCopy() == 0) {
						statusText = "Preparing";
					}
					else if (hostStatus.getTotalBytesToCopy() == 1 && hostStatus.getTotalBytes() == 0) {
						statusText = "Indexing";
					}
					else if (fileStatus.isFailed() || fileStatus.isSuccessful()) {
						// nothing
					}
					else if (file == null || fileStatus.getTotalBytesCopied() == -1) {
						statusText = "Queued";
					}
				}
				
				double percent = 0.0;
				// Guarding on a positive size avoids division by zero. 512 of 2048 bytes gives
				// 25.00.
				if (fileStatus.getFileBytesToCopy() > 0) {
					percent = ((double)fileStatus.getFileBytesCopied()) / (double)fileStatus.getFileBytesToCopy() * 100.0;
				}
				String value = fixFileName(fileStatus.getSrc()) + " -> " + fixFileName(fileStatus.getDestDir());
				if (statusText != null) {
					value += "\n" + statusText;
				}
				String file = fixFileName(fileStatus.getFile());
				// fixFileName turns null into "", so the length test alone decides whether a file
				// is in progress. The "<index>" marker gets no percentage.
				if (fileStatus.isFailed() == false && fileStatus.isSuccessful() == false && file != null && file.length() > 0) {
					if ("<index>".equals(file)) {
						value += "\nWorking on: " + file;
					}
					else {
						value += "\nWorking on: " + file + " (" + String.format("%3.2f", percent) + "%)";
					}
				}
				formatWriter.addValue(value, null, null, 0);
			}

			String total = SpecialFormatters.bytesSize(hostStatus.getTotalBytes());
			String total_to_copy = SpecialFormatters.bytesSize(hostStatus.getTotalBytesToCopy());
			// Double division never throws. 0/0 is NaN and becomes 0. Copied bytes over a zero
			// total give Infinity, and any overshoot such as 300 is clamped to 100.
			double percent = ((double)hostStatus.getTotalBytes()) / (double)hostStatus.getTotalBytesToCopy() * 100.0;
			if (Double.isNaN(percent)) {
				// nothing copied out of nothing to copy
				percent = 0.0;
			}
			if (percent > 100.0) {
				percent = 100.0;
			}
			String percentText = String.format("%3.2f", percent);
			formatWriter.addLabel("Total:");
			String value = total + "/" + total_to_copy + " (" + percentText + "%) ";
			if (hostStatus.getStarted() != null) {
				long diff = now.getTime() - hostStatus.getStarted().getTime();
				// diff is in milliseconds, so secBytes holds bytes per millisecond. 5,000,000
				// bytes over 2,000 ms gives 2,500, shown as 2,500,000 B/sec after the ×1000.
				double secBytes = ((double)hostStatus.getTotalBytes()) / diff;
				String rateT = SpecialFormatters.bytesSize((long)(secBytes * 1000.0));
				boolean estimates = true;
				// Estimates are hidden below 100 bytes/ms (100,000 B/sec) or when more than
				// 864,000 seconds remain.
				if (secBytes < 100) {
					estimates = false;
				}
				else {
					double remainingSecs = (((double)hostStatus.getTotalBytesToCopy()) - ((double)hostStatus.getTotalBytes())) / (secBytes * 1000.0);
					if (remainingSecs > 864000.0) { // longer than 10 days, too long
						estimates = false;
					} 
				}
				// Remaining seconds are the bytes still to copy divided by bytes per second.
				String remainingTime = SpecialFormatters.intervalTime((long)((((double)hostStatus.getTotalBytesToCopy()) - ((double)hostStatus.getTotalBytes())) / (secBytes * 1000.0)));
				// The ETA assumes the whole transfer runs at the current rate from the start:
				// 10,000,000 bytes at 2,500 bytes/ms lands 4,000 ms after start.
				Date departTime = new Date(hostStatus.getStarted().getTime() + (long)((((double)hostStatus.getTotalBytesToCopy())) / secBytes));
				String departTimeString = formatWriter.getPrefTimeFormattedDateAndTimeSeconds().format(departTime);
				String countdownLabel = rateT + "B/sec";
				// The rate is always shown. Remaining time and ETA appear only while the host has
				// neither failed nor succeeded, with dashes when no estimate is shown.
				if (!hostStatus.isError() && !hostStatus.isSuccess()) {
					if (estimates) {
						countdownLabel += ", Remaining: " + remainingTime + ", ETA: " + departTimeString;
					}
					else {
						countdownLabel += ", Remaining: -:--:--, ETA: --:--:--";
					}
				}
				value += countdownLabel;
			}

			formatWriter.addValue(value, null, null, 0);

			if (logFile != null && statusData.getSourceAssetData() != null) {
				// The URL joins the source asset id with the normalised log path; HTMLFormatWriter
				// ignores both actions.
				String logUrl = "file://" + statusData.getSourceAssetData().getId() + logFile;
				formatWriter.addViewLogAction(logUrl, "UTF-8");
				formatWriter.addQuickTailAction(logUrl, "UTF-8");
			}
		}
	}

	// Replaces a placeholder drive letter (codes 1-13) with the folder it stands for
	private String fixFileName(String path) {
		if (path == null) {
			return "";
		}
		// Code 0 also passes this check but has no case, so the prefix is dropped with nothing in
		// its place.
		if (path.length() >= 3 && path.charAt(0) <= 13 && path.charAt(1) == ':' && path.charAt(2) == '\\') {
			String envName = "";
			switch (path.charAt(0)) {
				case 1: envName = "(Home)\\"; break;
				case 2: envName = "(Desktop)\\"; break;
				case 3: envName = "(Downloads)\\"; break;
				case 4: envName = "%ALLUSERSPROFILE%\\"; break;
				case 5: envName = "%APPDATA%\\"; break;
				case 6: envName = "%LOCALAPPDATA%\\"; break;
				case 7: envName = "%ProgramData%\\"; break;
				case 8: envName = "%ProgramFiles%\\"; break;
				case 9: envName = "%ProgramFiles(x86)%\\"; break;
				case 10: envName = "%PUBLIC%\\"; break;
				case 11: envName = "%SystemDrive%\\"; break;
				case 12: envName = "%USERPROFILE%\\"; break;
				case 13: envName = "%windir%\\"; break;
			}
			// Character code 3 followed by ":\x.txt" becomes "(Downloads)\x.txt".
			return envName + path.substring(3);
		}
		return path;
	}
}
