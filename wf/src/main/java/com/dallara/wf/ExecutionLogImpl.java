package com.dallara.wf;

import com.dallara.situate.Attributes;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.SpecialObjectInputStream;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.ha.CriticalFile;
import com.dallara.situate.ha.CriticalFileInputStream;
import com.dallara.situate.ha.CriticalFileOutputStream;
import com.dallara.situate.ha.CriticalRandomAccessFile;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.var.log.DebugRecord;
import com.dallara.wf.var.log.RecordEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * This class implements the execution log that tracks the state of a workflow instance.
 */
public class ExecutionLogImpl implements ExecutionLog {

	/**
	 * Upper bound on the records returned by one getUpdatesSince call; callers page by asking
	 * again from a later index.
	 */
	static final int MAX_RETURNED = 50;

	/**
	 * Counts live entries, one per task node and frame, not the number of writes; an updated entry
	 * is moved to the tail, not duplicated.
	 */
	int getTotalEntries() {
		return logEntries.size();
	}

	/**
	 * A reference to a specific log entry internal to this class
	 */
	private class LogEntry {
		/**
		 * On disk each block is [index 4][blockSize 4][dataLen 4][data][spare], all integers
		 * big-endian. blockSize counts the dataLen field, the data and the spare bytes, but not
		 * the first eight bytes, so a block occupies 8 + blockSize bytes. fileOffset points at the
		 * index field. A dataLen of 0 marks an abandoned block.
		 */
		int index; // sequence number of this log entry
		/**
		 * After reloadLog, -2 here marks a block whose object was not a TaskStatus, and reloadLog
		 * drops such entries.
		 */
		int blockSize; // the size of the block allocated on disk
		long fileOffset; // the file offset of this entry
		int hint; // extra space added beyond the data when a new block is allocated
		String taskName;
		String path;
		String frameInfo;
                /**
                 * findLogEntry never reuses a final entry, so a later status for the same node
                 * gets a new entry instead of overwriting it.
                 */
                boolean isFinal = false; // true if this status is final
		// soft reference to running current status. This does not lock the actual 
		// status so it can be garbage collected if needed.
		SoftReference<TaskStatus> currentStatus; 

		/**
		 * Strong reference for workflow, trigger and strategy-final statuses. When it is set it
		 * wins over currentStatus, so those statuses are never re-read from disk.
		 */
		TaskStatus keepCurrentStatus;

		/**
		 * reload returns null on failure. That null is wrapped in a new SoftReference, so the next
		 * call tries the disk again.
		 */
		public TaskStatus getCurrentStatus() {
			if(keepCurrentStatus != null) return keepCurrentStatus;
			TaskStatus t = currentStatus.get();
			if (t == null ) {
				// re-load the task status if needed
				t= reload(this);
				currentStatus = new SoftReference<TaskStatus>(t);
			}
			return t;
		}
	}

	/**
	 * Every write takes a new number from here, including an in-place update of an existing block.
	 */
	private int nextIndex = 0;
	/**
	 * Shared scratch buffers for fillS and fillSS. Each fill must be written out before the next
	 * one, which the synchronized writeRecord keeps true.
	 */
	private byte[] s = new byte[4];
	private byte[] ss = new byte[8];

	private String execLogFile;
	private String idxFile = null;

	// logs under the ExecutionLog interface name
	private static final Log log = LogFactory.getLog(com.dallara.wf.ExecutionLog.class);

	/**
	 *  One the workflow completes and the log is closed, this will be set to true
	 */
	private boolean complete = false;

	/**
	 * This tells us where the next block should be written in the binary file
	 */
	private long end = 0;

	// keep a list of log entries in order found/written
	private ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();

	// debug logs. These are stored separately
	private ArrayList<DebugRecord> debugRecords = new ArrayList<DebugRecord>();
	private CriticalFileInputStream in;

	private WorkflowInstance wi = null;
	private String wfid, wiid;

	private boolean trace = false;
	private boolean debug = false;

	/**
	 * Create a new execution log for a workflow or trigger instance given the installation folder
	 * of Situate, workflow ID, and the instance ID. 
	 * @param installPath - installation folder of Situate, 
	 * @param workflowId = ID of the workflow/trigger 
	 */
	public ExecutionLogImpl(String installPath, String workflowId, String id, int daysToKeep, boolean write) throws NotFoundException {
		wfid = workflowId;
		wiid = id;
		// Outside a module class loader there is no per-module setting, so debug logging defaults
		// to on.
		if (Thread.currentThread().getContextClassLoader() instanceof ModuleClassLoader) {
			ModuleClassLoader mcl = (ModuleClassLoader) Thread.currentThread().getContextClassLoader();
			debug = mcl.isDebugEnabled("log_execlog");
			trace = mcl.isTraceEnabled("log_execlog");
		}
		else {
			debug = true;
		}

		File f = new File(installPath + "/data/" + "workflows" + "/execlogs/" + workflowId);
		if (!f.exists()) {
			f.mkdir();
		}

		execLogFile = installPath + "/data/" + "workflows" + "/execlogs/" + workflowId + "/" + id + ".ser";

		if (debug) {
			if (write) {
				log.info("Execlog: creating " + execLogFile);
			}
			else {
				log.info("Execlog: opening " + execLogFile);
			}
		}

		if (write) {
			idxFile = installPath + "/data/" + "workflows" + "/execlogs/" + id + ".idx";
			String policyFile = installPath + "/data/" + "workflows" + "/execlogs/" + workflowId + "/policy";
			try (CriticalFileOutputStream fos = new CriticalFileOutputStream(policyFile, 2, true);
					PrintWriter fw = new PrintWriter(fos)) {
				// Retention days are stored as plain decimal text.
				fw.print("" + daysToKeep);
			} catch ( IOException ex ) {
				log.error("Execlog: Unable to write policy file for workflow " + workflowId, ex);
			};
		}
		else {
			// if not opening for writing, load the global log
			complete = true;
			// Read mode treats the log as finished, so getUpdatesSince returns null once the
			// caller has caught up.
			reloadLog();
		}
	}

	/**
	 * Open an existing execution log file for reading.
	 * @param path - path of the execution log file
	 */
	public ExecutionLogImpl(String path) throws NotFoundException {
		// Outside a module class loader (main run from the command line) debug and trace stay off.
		if (Thread.currentThread().getContextClassLoader() instanceof ModuleClassLoader) {
			ModuleClassLoader mcl = (ModuleClassLoader) Thread.currentThread().getContextClassLoader();
			debug = mcl.isDebugEnabled("log_execlog");
			trace = mcl.isTraceEnabled("log_execlog");
		}

		execLogFile = path;
		complete = true;
		reloadLog();
	}

	/**
	 * Indicate which code path is being used as a debug record is added
	 */
	public synchronized void addDebugRecord(int[] executionModelPath, RecordEntry re) {
		// This local s shadows the scratch buffer field. A path {1, 4, 2} becomes "1/4/2"; a null
		// path stays null, which is distinct from the "" of an empty array.
		String s = null;
		if (executionModelPath != null) {
			s = "";
			for (int i = 0; i < executionModelPath.length; i++) {
				if (s.length() > 0) s += "/";
				s += executionModelPath[i];
			}
		}
		String source = re.getSource();
		StringTokenizer t = new StringTokenizer(source, "/");
		// StringTokenizer drops empty tokens, so "wf/task/sub/child" and "/wf/task/sub/child" both
		// become "wf/task".
		if (t.countTokens() > 2) {
			// if the debug record comes in as a full source path, it is for a sub-workflow child node; just use the top level one instead.
			source = t.nextToken() + "/" + t.nextToken();
		}
		DebugRecord di = findOrCreateDebugRecord(s, source);
		if (trace) {		
			try {
				log.info("Execlog: adding debug record: " + JSONUtils.convertToJSON(2, null, re));
			} catch (NoJSONMappingException e) {
				log.error("Execlog: failed to convert debug record to JSON", e);
			}
		}
		else
			if(debug) {
				log.info("Execlog: adding debug record: " + re.getSource());
			}
		di.addRecord(re);
	}

	/**
	 * A null path matches only a null path, so startup records and records with a path never
	 * merge.
	 */
	private synchronized DebugRecord findOrCreateDebugRecord(String path, String source) {
		for (DebugRecord r : debugRecords) {
			if (((r.getExecutionModelPath() == null && path == null) || (r.getExecutionModelPath() != null && r.getExecutionModelPath().equals(path))) && r.getSource().equals(source)) {
				// got it!
				return r;
			}
		}
		DebugRecord r = new DebugRecord(path, source);
		debugRecords.add(r);
		return r;
	}

	/**
	 * Indicate whether this is a debug record for a task or a trigger
	 * @param r
	 * @return
	 */
	public boolean isTaskOrTrigger(DebugRecord r) {
		// empty execmodel path = trigger or task proper
		if (r.getExecutionModelPath().length() == 0) {
			return true;
		}
		else {
			return false;
		}
	}

	public synchronized DebugRecord getDebugRecord(String path, String source) {
		// find the record matching both path and source
		for (DebugRecord r : debugRecords) {
			// Unlike findOrCreateDebugRecord, a null path never matches here; startup records are
			// reachable only through getStartupDebugRecords.
			if (r.getExecutionModelPath() != null && r.getExecutionModelPath().equals(path) && r.getSource().equals(source)) {
				// got it!
				return r;
			}
		}
		return null;
	}

	public synchronized DebugRecord[] getStartupDebugRecords() {
		ArrayList<DebugRecord> l = new ArrayList<DebugRecord>();
		if (debug) {
			log.info("Execlog: getStartupDebugRecords: sifting through " + debugRecords.size() + " records");
		}
		for (DebugRecord r : debugRecords) {
			if (r.getExecutionModelPath() == null) {
				l.add(r);
			}
		}
		return l.toArray(new DebugRecord[]{});
	}

	public synchronized boolean conainsTask(String name) {
		for (LogEntry e : logEntries) {
			if (e.taskName != null && e.taskName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public synchronized TaskStatus getLastTaskStatus(String name) {
		// logEntries is ordered by last write, so scanning backwards finds the most recently
		// written entry first.
		for (int i = logEntries.size() - 1; i >= 0; i--) {
			LogEntry e = logEntries.get(i);
			if (e.taskName != null && e.taskName.equals(name)) {
				return e.getCurrentStatus();
			}
		}
		return null;
	}

	public synchronized String[] getTaskNames() {
		ArrayList<String> taskNames = new ArrayList<String>();
		for (LogEntry e : logEntries) {
			if (e.taskName != null
					&& !taskNames.contains(e.taskName)) {
				taskNames.add(e.taskName);
			}
		}
		return taskNames.toArray(new String[0]);
	}

	/**
	 * Re-reads the block at e.fileOffset with its own file handle, independent of the stream used
	 * by reloadLog. Returns null on any read or class failure.
	 */
	private TaskStatus reload(LogEntry e) {
		try {
			if (debug) {
				log.info("Execlog: reload record, index = " + e.index + ", offset = " + e.fileOffset);
			}
			CriticalRandomAccessFile fos = new CriticalRandomAccessFile(execLogFile, "r", 0666);
			try {
			// Skip the index and blockSize fields to land on dataLen.
			fos.seek(e.fileOffset + 8);
			byte[] l = new byte[4];
			fos.readFully(l);

			// Big-endian decode; adding 256 undoes Java's signed bytes, so 0x80 read as -128
			// becomes 128.
			int n = l[0] < 0 ? l[0] + 256 : (int) l[0];
			n = (n << 8) | (l[1] < 0 ? l[1] + 256 : (int) l[1]);
			n = (n << 8) | (l[2] < 0 ? l[2] + 256 : (int) l[2]);
			n = (n << 8) | (l[3] < 0 ? l[3] + 256 : (int) l[3]);

			byte b[] = new byte[n];
			fos.readFully(b);

			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			SpecialObjectInputStream soi = new SpecialObjectInputStream(bis);
			TaskStatus ts = (TaskStatus) soi.readObject();
			soi.close();
			bis.close();
			if (trace) {
				try {
					log.error("Execlog: reload() TaskStatus is: "+JSONUtils.convertToJSON(2,null,ts));	
				} catch (NoJSONMappingException e2) {
					log.error("Execlog: reload() unable to convert TaskStatus to JSON",e2);
				}
			}
			return ts;
			}
			finally {
				fos.close();
			}
		}
		catch (IOException | ClassNotFoundException ex) {
			log.error("Execlog: Unexpected error reloading TaskStatus on demand from log", ex);
			return null;
		}
	}

	/**
	 * This method is called when a workflow has been completed.
	 */
	public void cleanup() {
		if (debug) {
			log.info("Execlog: cleanup, workflow = " + wfid + ", instance = " + wiid);
		}
		writeDebugRecords();
	}

	/**
	 * Closes this log; there is nothing to release.
	 */
	public synchronized void close() {
	}

	public void writeDebugRecords() {
		if (debug) {
			log.info("Execlog: write debug records");
		}
		if (debugRecords == null || debugRecords.isEmpty()) {
			return;
		}
		if (!(Thread.currentThread().getContextClassLoader() instanceof ModuleClassLoader)) {
			return; // no install path, so no place to save debug records
		}
		ModuleClassLoader mcl = (ModuleClassLoader) Thread.currentThread().getContextClassLoader();
		String dlf = mcl.getInstallPath() + "/data/" + "workflows" + "/execlogs/" + wfid + "/" + wiid + ".dgb";

		try (CriticalFileOutputStream os = new CriticalFileOutputStream(dlf, 2);
				java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(os)) {
			oos.writeObject(debugRecords);
		}
		catch (FileNotFoundException ex) {
			log.info("Execlog: unable to save debug records for workflow", ex);
		}
		catch (IOException ex) {
			log.info("Execlog: unable to save debug records for workflow", ex);
		}
	}

	private synchronized void writeRecord(WorkflowInstance wi, TaskStatus ts) {
		// factor in workflow's trace/debug settings
		trace |= wi.isTraceEnabled();
		debug |= wi.isDebugEnabled();

		if (debug) {
			try {
				log.info(wi.getUniqueName() + ": Execlog: writeRecord() " + JSONUtils.convertToJSON(2, null, ts));
			}
			catch (NoJSONMappingException ex) {
				log.error(wi.getUniqueName() + ": Execlog: Unable to convert TaskStatus to JSON", ex);
			}
		}
		try {

			boolean fullLog = false;
			File f = new File(execLogFile);
			// The header and the workflow instance are written only when the file is first
			// created, and only then is end initialised.
			if (!f.exists()) {
				fullLog = true;
			}
			CriticalRandomAccessFile fos = new CriticalRandomAccessFile(execLogFile, "rw", 0666);
			try {

			if (fullLog) {

				// version marker
				fillS(-1);
				fos.write(s);

				// version #
				fillS(2);
				fos.write(s);

				// execution state
				fillS(1);
				fos.write(s);

				// reserved 8 bytes for last execution status time stamp
				fillSS(0L);
				fos.write(ss);

				// write serialized workflow instance
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(bos);
				this.wi = wi; // kept for getWorkflowInstance, as when read back
				oos.writeObject(wi);
				oos.flush();
				byte[] b = bos.toByteArray();
				// The instance is stored as an ordinary block with index 0 and no spare space
				// (blockSize = length + 4).
				fillS(0);
				fos.write(s);
				fillS(b.length + 4);
				fos.write(s);
				fillS(b.length);
				fos.write(s);
				// With a 1000-byte instance, end = 4 + 4 + 4 + 12 + 1008 = 1032: the 20-byte
				// header plus the 12-byte block header and the data.
				fos.write(b);

				// keep next writing location in mind...
				end = 4 + 4 + 4 + 12 + (b.length + 4 + 4);
			}

			// write serialized task status
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(bos);
			oos.writeObject(ts);
			oos.flush();
			byte[] b = bos.toByteArray();
			bos.close();
			oos.close();
			boolean written = false;

			// see if this is an update for an existing task status block
			LogEntry e = findLogEntry(ts);
			// An update keeps its LogEntry but always takes a fresh index, so readers paging by
			// index see the change again.
			if (e != null) {
				// update to existing entry
				e.index = nextIndex++;
				// if the block size is too small, we will not write over, but re-write somewhere else and 
				// mark the old block as an abandoned block
				// add four for the length of block marker
				if (b.length + 4 + 4 + 4 > e.blockSize) {
					// An update is written in place only while 12 + data length <= blockSize.
					// Otherwise the old block's dataLen is zeroed so that reloadLog skips it, and
					// the entry is appended at end with a larger hint. For example, old blockSize
					// 228 and new data of 300 bytes give hint 304 - 228 + 1024 = 1100 and
					// blockSize 1400.
					if (debug) {
						log.info(wi.getUniqueName() + ": Execlog: block size too small. abandoned");
					}
					// marked abandoned
					fos.seek(e.fileOffset + 8);
					fillS(0);
					fos.write(s);

					// when we create a new block, really try to bump up the hint size
					// add 1kb so we can have room for growth.
					e.fileOffset = 0;
					e.hint = (b.length + 4) - e.blockSize + 1024;
				}
				else {
					// go to find existing block
					fos.seek(e.fileOffset);

					// write new index
					fillS(e.index);
					fos.write(s);
					fillS(e.blockSize);
					fos.write(s);
					fillS(b.length);
					fos.write(s);
					fos.write(b);
					written = true;
				}
			}
			else {
				// new entry
				e = createLogEntry(ts);
				e.index = nextIndex++;
				if (debug) {
					log.info(wi.getUniqueName() + ": Execlog: created log entry " + e.index + " for task: " + ts);
				}
			}

			// Trigger or workflow status are watered down and does not store child info
			// so, just store it at the top level and nevel update.
			if (ts.isTriggerStatus() || ts.isWorkflowStatus() || ts.isStrategyFinal()) {
				e.keepCurrentStatus = ts;
			}
			else {
				// for task nodes, we make the tasks referenced softly so that we don't overflow RAM.
				e.currentStatus = new SoftReference<TaskStatus>(ts);
			}
			// Keep track of final state if this is a final status.
			e.isFinal = ts.isFinalState();

			if (!written) {

				// update end offset
				e.fileOffset = end;
				// New and relocated entries are appended. For example, 500 bytes of data with hint
				// 128 give blockSize 628; end advances by 636, and 124 spare bytes follow the
				// data.
				e.blockSize = b.length + e.hint; // we are adding some hint so that we can reduce future misses

				fos.seek(e.fileOffset);
				// Write new index entry
				fillS(e.index);
				fos.write(s);
				fillS(e.blockSize);
				fos.write(s);
				fillS(b.length);
				fos.write(s);
				fos.write(b);
				end += 4 + 4 + e.blockSize;
			}

			// update log order
			logEntries.remove(e);
			logEntries.add(e);
			}
			finally {
				fos.close();
			}
		}
		catch (IOException ex) {
			log.error(wi.getUniqueName() + ": Execlog: Unable to write binary log: " + execLogFile, ex);
		}
	}

	/**
	 * Workflow, trigger and strategy-final statuses always get a new entry. Other statuses reuse
	 * the newest non-final entry with an equal task name, path and frame info, where null matches
	 * only null.
	 */
	private synchronized LogEntry findLogEntry(TaskStatus ts) {
		// if we have logs for the same workflow node, then we are updating the last status as written.
		if (debug) {
			log.info("ExecLog: findLogEntry called for ts = " + ts);
		}
		if (ts.isWorkflowStatus() || ts.isTriggerStatus() || ts.isStrategyFinal()) {
			return null;
		}
		else {
			// see if there is a current status for this entry to check for update vs. append
			String ems = ts.getExecutionModelPathAsString();
			for (int i = logEntries.size() - 1; i >= 0; i--) {
				LogEntry e = logEntries.get(i);
                //find per instance and last block update
                if (e.isFinal) {
					continue; // skip final kinds of status taht does not change.
                }
				if (((e.taskName == null && ts.getTaskName() == null) || (e.taskName != null && e.taskName.equals(ts.getTaskName()))) && e.path.equals(ems) && ((e.frameInfo == null && ts.getFrameInfo() == null) || (e.frameInfo != null && e.frameInfo.equals(ts.getFrameInfo())))) {
					if (debug) {
						log.info("Execlog: findLogEntry returns entry" + e.index);
					}
					return e;
				}
			}
			if (debug) {
				log.info("Execlog: findLogEntry: not found");
			}
			return null;
		}
	}

	/**
	 * Offset and blockSize stay 0 until writeRecord appends the block.
	 */
	private LogEntry createLogEntry(TaskStatus ts) {
		LogEntry e = new LogEntry();
		e.taskName = ts.getTaskName();
		e.path = ts.getExecutionModelPathAsString();
		e.frameInfo = ts.getFrameInfo();
		e.index = 0;
		e.blockSize = 0;
		e.fileOffset = 0;
		// extra space added when new blocks are created for serialized objects
		if (ts instanceof WorkflowStatus) {
			e.hint = 1024 * 4;
		}
		else {
			e.hint = 128;
		}
		return e;
	}

	/**
	 * Big-endian: 300 (0x0000012C) fills s as 00 00 01 2C.
	 */
	private void fillS(int v) {
		s[0] = (byte) ((v >> 24) & 0xFF);
		s[1] = (byte) ((v >> 16) & 0xFF);
		s[2] = (byte) ((v >> 8) & 0xFF);
		s[3] = (byte) ((v) & 0xFF);
	}

	private void fillSS(long v) {
		ss[0] = (byte) ((v >> 56) & 0xFF);
		ss[1] = (byte) ((v >> 48) & 0xFF);
		ss[2] = (byte) ((v >> 40) & 0xFF);
		ss[3] = (byte) ((v >> 32) & 0xFF);
		ss[4] = (byte) ((v >> 24) & 0xFF);
		ss[5] = (byte) ((v >> 16) & 0xFF);
		ss[6] = (byte) ((v >> 8) & 0xFF);
		ss[7] = (byte) ((v) & 0xFF);
	}

	/**
	 * Add an update to this execution log (used by running workflow or trigger)
	 */
	public synchronized void addUpdate(WorkflowInstance wi, TaskStatus ts) {
		if (debug) {
			try {
				log.info("Execlog: addUpdate: " + JSONUtils.convertToJSON(2, null, ts));
			}
			catch (NoJSONMappingException ex) {
				log.error("Execlog: addUpdate was unable to convert TaskStatus to JSON", ex);
			}
		}
		writeRecord(wi, ts);
		// Wakes any thread waiting on this log's monitor for new records.
		notifyAll();
	}

	/**
	 * Returns null only when the log is complete and first equals nextIndex, meaning nothing more
	 * will arrive; an empty array means nothing new yet. Indices superseded by a later update
	 * match no entry and are skipped, so a call can return fewer records than its range.
	 */
	public synchronized WorkflowLogRecord[] getUpdatesSince(int first) {
		if (debug) {
			log.info("Execlog: getUpdates since: first = " + first + ", nextIndex = " + nextIndex);
		}
		if (complete && first == nextIndex) {
			return null;
		}
		if (logEntries == null) {
			// this initialization will be needed if this log is already closed
			try {
				reloadLog();
			}
			catch (NotFoundException ex) {
				log.error("Execlog: Unable to reload log after close in getUpdatesSince()");
				return null;
			}
		}
		ArrayList<WorkflowLogRecord> toReturn = new ArrayList<WorkflowLogRecord>();
		for (int i = first; i < nextIndex && toReturn.size() < MAX_RETURNED; i++) {
			LogEntry e = findRecord(i);
			if (e != null) {
				WorkflowLogRecord r;
				r = new WorkflowLogRecord(e.index, e.getCurrentStatus());
				toReturn.add(r);
			}
		}
		return toReturn.toArray(new WorkflowLogRecord[0]);
	}

	private synchronized LogEntry findRecord(int r) {
		for (int i = logEntries.size() - 1; i >= 0; i--) {
			LogEntry e = logEntries.get(i);
			if (e.index == r) {
				return e;
			}
		}
		return null;
	}

	public synchronized boolean isComplete() {
		return complete;
	}

	/**
	 * Indicate that this log has been restarted (used by running workflow or trigger instance)
	 */
	public synchronized void markRestarted(WorkflowInstance wi) {
		if (debug) {
			log.info("Execlog: mark restarted");
		}
		complete = false;
		notifyAll();

		if (idxFile != null) {
			// update the index
			try (CriticalFileOutputStream fos = new CriticalFileOutputStream(idxFile, 438);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeObject(buildForWi(wi));
			} catch (IOException ex) {
				log.error("Execlog: Unable to save execution index", ex);
			}
		}
	}

	/**
	 * Indicate that this log is completed (used by running workflow or trigger instance)
	 */
	public synchronized void markComplete(WorkflowInstance wi) {

		if (debug) {
			log.info(wi.getUniqueName() + ": Execlog: mark complete");
		}
		complete = true;
		notifyAll();

		if (idxFile != null) {
			// update the index
			try (CriticalFileOutputStream fos = new CriticalFileOutputStream(idxFile, 438);
					ObjectOutputStream oos = new ObjectOutputStream(fos)){
				oos.writeObject(buildForWi(wi));
			} catch (IOException ex) {
				log.error(wi.getUniqueName() + ": Execlog: unable to save execution index", ex);
			}
		}
		// write the debug logs if needed
		writeDebugRecords();
	}

	/**
	 * Canceled takes precedence over failed, and failed over succeeded; anything else gets 3.
	 */
	private Attributes buildForWi(WorkflowInstance wi) {
		Attributes a = new Attributes();
		int state;
		if (wi.isCanceled()) {
			state = WorkflowMgr.QSTATUS_CANCELED;
		}
		else {
			if (wi.isFailed()) {
				state = WorkflowMgr.QSTATUS_FAILED;
			}
			else {
				if (wi.isSucceeded()) {
					state = WorkflowMgr.QSTATUS_SUCCESS;
				}
				else {
					state = WorkflowMgr.QSTATUS_RUNNING;
				}
			}
		}
		a.setAttribute("state", state);
		a.setAttribute("name", wi.getName());
		a.setAttribute("id", wi.getId());
		a.setAttribute("lastRun", escDate(wi.getTimeStarted()));
		a.setAttribute("lastRunStop", escDate(wi.getTimeStopped()));
		a.setAttribute("approvedBy", wi.getWorkflow().getApprovedBy());
		a.setAttribute("submittedBy", wi.getWorkflow().getSubmittedBy());
		a.setAttribute("timeApproved", escDate(wi.getWorkflow().getTimeApproved()));
		a.setAttribute("timeSubmitted", escDate(wi.getWorkflow().getTimeSubmitted()));
		a.setAttribute("containsChanges", 0); // always 0
		a.setAttribute("runBy", wi.getRunBy());
		a.setAttribute("trigger", wi.getTriggerName());
		a.setAttribute("keywords", wi.getWorkflow().getKeywords());
		a.setAttribute("parent", wi.getWorkflow().getId());
		return a;
	}

	/**
	 * A null date is stored as 0.
	 */
	protected long escDate(Date d) {
		if (d != null) {
			return d.getTime();
		}
		else {
			return 0;
		}
	}

	public synchronized TaskStatus getTaskStatus(int restartNumber, String taskName) {

		for (int i = logEntries.size() - 1; i >= 0; i--) {
			LogEntry e = logEntries.get(i);
			TaskStatus currentStatus = e.getCurrentStatus();
			if (currentStatus.getTaskName() != null && currentStatus.getTaskName().equals(taskName)) {
				return currentStatus;
			}
		}
		return null;
	}

	/**
	 * instance is 1-based over matches in list order: 1 returns the first match, and 0 or less
	 * never matches and yields null. A null path matches any path.
	 */
	public synchronized TaskStatus getTaskStatus(int restartNumber, String taskName, String path, int instance) {
		for (int i = 0; i < logEntries.size(); i++) {
			LogEntry e = logEntries.get(i);
			if (e.taskName != null
					&& e.taskName.equals(taskName)
					&& (path == null || path.equals(e.path))) {
				if (--instance == 0) {
					return e.getCurrentStatus();
				}
			}
		}
		return null;
	}

	@Override
	public synchronized TaskStatus getTaskStatus(int restartNumber, String taskName, int instance) {
		return getTaskStatus(restartNumber, taskName, null, instance);
	}

	// not needed here. (we keep each task as the final task status)
	@Override
	public TaskStatus getLastTaskStatus(int restartNumber) {
		return null;
	}

	@Override
        public synchronized TaskStatus getWorkflowStatus(int restartNumber) {
		int i;
		// Newest entries first, so the latest workflow status wins.
		for (i = logEntries.size() - 1; i >= 0; i--) {
			LogEntry e = logEntries.get(i);
			TaskStatus currentStatus = e.getCurrentStatus();
			if (trace) {
				log.info("getWorkflowStatus, testing i = " + i + ", status = " + currentStatus);
			}
			if (currentStatus.isWorkflowStatus()) {
				if (trace) {
					log.info("getWorkflowStatus, found = " + currentStatus);
				}
				return currentStatus;
			}
		}
		return null;
	}

	private int version = 0;

	/**
	 * Rebuilds logEntries and nextIndex from the file, dropping abandoned blocks and the
	 * workflow-instance block, then loads the debug records if their file exists.
	 * NotFoundException is thrown only when no read could be attempted. A bad marker returns
	 * early, and a read error logs and keeps the entries read so far.
	 */
	@SuppressWarnings("unchecked")
	private void reloadLog() throws NotFoundException {
		try {

			CriticalFile gf = new CriticalFile(execLogFile, 0664, 2);
			in = new CriticalFileInputStream(gf.getRelativePath());
			
			// -99 means that no value has been read yet; reading is retried for as long as the
			// stream allows.
			version = -99;
			boolean openedOnce = false;
			while (version == -99 && in.canRetry()) {
				openedOnce = true;
				try {
					version = readInt();
				}
				catch (Exception ex) {
					log.info("Execlog: Unable to workflow log, " + execLogFile + ", will retry", ex);
				}
			}
			if (!openedOnce) {
				throw new NotFoundException();
			}
			// Only files that start with the -1 marker are read.
			if (version == -99 || version != -1) {
				log.info("Execlog: Unable to read logfile, " + execLogFile + ". It does not appear to be a worklow log");
				return;
			}

			// Log file with record of workflow instance at top. We will skip it.
			loc = 4;
			if (debug) {
				log.info("Execlog: reloadLog(), marker version = " + version);
			}
			version = readInt();

			loc += 4;
			int state = readInt();

			loc += 4;
			readLong(); // last execution timestamp, skip for now.

			loc += 8;

			if (debug) {
				log.info("Execlog: reloadLog(), version = " + version + ", state = " + state);
			}

			LogEntry e;
			// Reading stops at the first short read (readInt gives -1, so blockSize -1 ends it),
			// at a bad data length, or at an object that cannot be decoded.
			while ((e = getNextRecord()) != null) {
				if (e.blockSize != -2) {
					// ignore task status messages that can't be de-serialized.
					logEntries.add(e);
					nextIndex = Math.max(nextIndex, e.index + 1);
				}
			}
			in.close();
		}
		catch(NotFoundException ex2) { 
			throw ex2;
		}
		catch (IOException ex ) {
			log.error("Execlog: unable to read logfile, " + execLogFile + ".", ex);
			try {
				in.close();
			} catch ( IOException ex2 ) {}
		}

		if (!(Thread.currentThread().getContextClassLoader() instanceof ModuleClassLoader)) {
			return; // no install path, so no debug records to load
		}
		ModuleClassLoader mcl = (ModuleClassLoader) Thread.currentThread().getContextClassLoader();
		String dlf = mcl.getInstallPath() + "/data/" + "workflows" + "/execlogs/" + wfid + "/" + wiid + ".dgb";
		File f = new File(dlf);
		if (f.exists()) {
			if (debug) {
				log.info("Execlog: reloadLog() reloading debug info");
			}
			ObjectInputStream oos = null;
			FileInputStream os = null;
			try {
				os = new FileInputStream(dlf);
				oos = new ObjectInputStream(os);
				// Replaces any debug records already held in memory.
				debugRecords = (ArrayList) oos.readObject();
				oos.close();
				os.close();
			}
			catch (FileNotFoundException ex) {
				log.info("Execlog: reloadLog(), unable to read debug records for workflow", ex);
			}
			catch (IOException | ClassNotFoundException ex) {
				log.info("Execlog: reloadLog(), unable to read debug records for workflow", ex);
			}
			finally {
				try {
					if (os != null) os.close();
				} catch (IOException ex) {}
			}
		}
	}

	/**
	 * Retrieve the workflow instance
	 * @return
	 */
	public WorkflowInstance getWorkflowInstance() {
		return wi;
	}

	/**
	 * A short read or an IOException returns -1; getNextRecord treats a negative blockSize as the
	 * end of the log.
	 */
	private int readInt() {
		byte[] l = new byte[4];
		try {
			int r = in.read(l);
			if (r < 4) {
				return -1;
			}
		}
		catch (IOException ex) {
			log.error("Execlog: exception reading workflow log",ex);
				return -1;
		}

		int n = 0;
		n |= l[0] < 0 ? l[0] + 256 : (int) l[0];
		n = (n << 8) | (l[1] < 0 ? l[1] + 256 : (int) l[1]);
		n = (n << 8) | (l[2] < 0 ? l[2] + 256 : (int) l[2]);
		n = (n << 8) | (l[3] < 0 ? l[3] + 256 : (int) l[3]);
		return n;

	}

	private long readLong() {
		byte[] m = new byte[8];
		try {
			int r = in.read(m);
			if (r < 4) {
				return -1;
			}
		}
		catch (IOException ex) {
			return -1;
		}

		long o = m[0] < 0 ? m[0] + 256 : (int) m[0];
		o = (o << 8) | (m[1] < 0 ? m[1] + 256 : (int) m[1]);
		o = (o << 8) | (m[2] < 0 ? m[2] + 256 : (int) m[2]);
		o = (o << 8) | (m[3] < 0 ? m[3] + 256 : (int) m[3]);
		o = (o << 8) | (m[4] < 0 ? m[4] + 256 : (int) m[4]);
		o = (o << 8) | (m[5] < 0 ? m[5] + 256 : (int) m[5]);
		o = (o << 8) | (m[6] < 0 ? m[6] + 256 : (int) m[6]);
		o = (o << 8) | (m[7] < 0 ? m[7] + 256 : (int) m[7]);
		return o;
	}

	long loc = 0;

	@SuppressWarnings("unchecked")
	private LogEntry getNextRecord() {
		if (debug) {
			log.info("Execlog: getNextRecord()");
		}
		LogEntry e = new LogEntry();

		e.fileOffset = loc;

		e.index = readInt();
		e.blockSize = readInt();

		log.debug("Execlog: read from loc = " + loc + ", index = " + e.index + ", blockSize = " + e.blockSize);

		// invalid block size, do not process
		if (e.blockSize < 0) {
			log.debug("Execlog: invalid block size. Stopping here");
			return null;
		}

		int n = readInt();

		if (n < 0) {
			log.debug("Execlog: data size is invalid. Skipping: " + e.index + ", block Size: " + e.blockSize + ", data Size: " + n);
			return null;
		}
		if (debug) {
			log.info("Execlog: loc = record: " + e.index + ", block Size: " + e.blockSize + ", data Size: " + n);
		}
		loc += 12;

		// abandoned block. Let's skip to the next record
		if (n == 0) {
			if (debug) {
				log.info("Execlog: N = 0, block is abandoned");
			}
			// The 12 header bytes already include dataLen, which blockSize counts, so blockSize -
			// 4 bytes remain.
			int b = e.blockSize;
			b -= 4;
			skipBytes(b);
			loc += b;
			return getNextRecord();
		}

		byte[] m = new byte[n];
		int n1;
		try {

			if ((n1 = in.read(m)) < n) {
				loc += n1;
				return null;
			}
			loc += n;
		}
		catch (IOException ex) {
			log.error("Execlog: unexpected error reading log " + execLogFile, ex);
			return null;
		}

		// skip the unused rest of the block
		// factor in for preceeding block header (4)
		if (trace) {
			dump(m, m.length);
		}
		// For example, with blockSize 628 and 500 bytes of data, 628 - 500 - 4 = 124 spare bytes
		// are skipped.
		int skip = e.blockSize - n - 4;
		skipBytes(skip);
		loc += skip;

		ByteArrayInputStream bi = new ByteArrayInputStream(m);

		try {
			SpecialObjectInputStream ins = new SpecialObjectInputStream(bi);
			Object o = ins.readObject();
			log.debug("Execlog: read object: " + o);
			if (o instanceof TaskStatus) {
				TaskStatus ts = (TaskStatus) o;
				if (trace) {
					try {
						log.info("Execlog: getNextLog() loaded TaskStatus = " + JSONUtils.convertToJSON(2, null, ts));
					}
					catch (NoJSONMappingException ex) {
						log.error("Execlog: getNextLog() could not convert TaskStatus to JSON", ex);
					}
				}
				e.taskName = ts.getTaskName();
				e.path = ts.getExecutionModelPathAsString();
				e.frameInfo = ts.getFrameInfo();
				e.hint = 128;
				e.currentStatus = new SoftReference<TaskStatus>(ts);
				e.isFinal = ts.isFinalState();
				return e;
			}
			else {
				// not a task status (e.g. the workflow instance); mark it to be ignored
				if (o instanceof WorkflowInstance) {
					wi = (WorkflowInstance) o; // kept for getWorkflowInstance
				}
				e.blockSize = -2;
				return e;
			}
		}
		catch (IOException | ClassNotFoundException ex) {
			log.error("Execlog: Failure to read bytes for object", ex);
		}
		return null;
	}

	byte[] bskip = null;

	/**
	 * Stops silently at end of stream or on error; callers still add the full count to loc.
	 */
	void skipBytes(int n) {
		if (bskip == null) {
			bskip = new byte[1024];
		}
		while (n > 0) {
			int m = n;
			if (m > 1024) {
				m = 1024;
			}
			int v;
			try {
				v = in.read(bskip, 0, m);
			}
			catch (IOException ex) {
				return;
			}
			if (v <= 0) {
				return;
			}
			n -= v;
		}
	}

	/**
	 * Logs one line per byte, in hex.
	 */
	private void dump(byte[] b, int n) {
		log.info("Execlog: ");
		for (int i = 0; i < n && i < b.length; i++) {
			log.info(Integer.toHexString(b[i] & 0xFF) + " ");
		}
	}

	/**
	 * Prints every entry of the log file named by args[0].
	 */
	public static void main(String[] args) {
		try {
			ExecutionLogImpl el = new ExecutionLogImpl(args[0]);
			System.out.println("\n\nLog: " + args[0]);
			System.out.println("Version: " + el.version);
			WorkflowInstance wi = el.getWorkflowInstance();
			try {
				System.out.println("\nWorkflow instance: \n" + JSONUtils.convertToJSON(2, null, wi));
			}
			catch (NoJSONMappingException ex) {
			}
			for (LogEntry e : el.logEntries) {

				TaskStatus s = e.getCurrentStatus();
				System.out.println("\n\nTask: " + e.taskName);
				System.out.println("Path: " + e.path);
				System.out.println("Frame: " + e.frameInfo);
				System.out.println("Class: " + s.getClass().getName());
				System.out.println("(offset = " + e.fileOffset + ", block size = " + e.blockSize + ")");
				try {
					System.out.println("Last status: \n" + JSONUtils.convertToJSON(2, null, s));
				}
				catch (NoJSONMappingException ex) {
				}
			}
		}
		catch (NotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
