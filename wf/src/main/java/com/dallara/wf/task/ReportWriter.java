/*
 * Builds a report as a workflow task. It collects rows from configured SQL queries and script
 * computations into a map, turns the map into JSON, posts it with a template name to a jsreport
 * server, and stores the returned bytes, optionally zipped, as a directory asset. set must be
 * called before run. run then queues a job that calls expandInputs, executeTransactions,
 * expandJSON and generateReport in that order inside a pushed variable set, and the job stops at
 * the first step that returns false or null. Transactions nest: executeTransaction keeps a stack
 * of per-transaction statuses in m_transactionStack and m_cur, and executeDatabaseQuery recurses
 * into child transactions, merging rows into parent arrays or writing them onto per-row cursors.
 * Progress and failures are published as clones of the one shared status object, and attachReport
 * copies the current data as JSON to the task log until expandJSON has stored JSON on the status.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.EndpointException;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.SitFile;
import com.dallara.situate.SitOutputStream;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.Parser;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.SelBigDecimal;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.ReportWriterConfig;
import com.dallara.wf.dbtools.DataConverter;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.task.status.ReportWriterTaskStatus;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;

/**
 * Instance state is filled by set and expandInputs, then read by the later steps from the single
 * job that run queues; cancel only raises a flag that the job polls.
 */
public class ReportWriter implements WorkflowTask {

	static public Log log = LogFactory.getLog(ReportWriter.class);

	/**
	 * Starts true, but run overwrites it from the workflow instance before queueing any step, so
	 * the initial value matters only when a step is called without run.
	 */
	boolean debug = true;

	/**
	 * Report data root: created by expandInputs from the expanded JSON base, filled with query
	 * results and sums under each transaction's variable name, then serialized by expandJSON and
	 * attachReport.
	 */
	private CAnyMap m_data;
	/**
	 * Set by expandInputs from the jsreport_url property; post opens its HTTP connection on this
	 * URL.
	 */
	private URL m_jsReportURL;
	private ReportWriterConfig m_config;
	private ExecutionModel m_em;
	private TaskStatusPublisher m_publisher;
	private Workflow.TaskRef m_tr;
	/**
	 * Volatile so a value set by cancel on another thread is seen by the queued job, which checks
	 * it in row loops, before child recursion and after each top-level transaction.
	 */
	private volatile boolean canceled = false;
	/**
	 * Shared by every step and changed in place; publishers are handed status.clone(), and a
	 * CloneNotSupportedException just skips that one update.
	 */
	ReportWriterTaskStatus status;
	/**
	 * Built by expandInputs as a double slash plus the report asset value, a separator if needed,
	 * then the expanded report path, with ".zip" appended when compressing.
	 */
	private String m_reportPath;

	/**
	 * Prefix for log lines: the execution model's unique name, a slash, then this task reference's
	 * name.
	 */
	public String getUniqueName() {
		return m_em.getUniqueName()+"/"+ m_tr.getName();
	}

	/**
	 * Publishes RUNNING, hands the work to m_em.queueWork and returns at once; the report is built
	 * later by the queued Runnable, so only exceptions thrown while queueing reach the catch
	 * below.
	 */
	public void run() {

		debug = m_em.getWorkflowInstance().isDebugEnabled();

		// override debug if log_report is set to debug level or lower
		int lvl =
			m_em
				.getWorkflowInstance()
				.getManager()
				.getSituateProperties()
				.getLevelProperty(
					"log_report",
					3);
		// Levels at or below 2 force debug on, and the default 3 leaves the workflow's setting
		// unchanged; for example a log_report level of 2 enables debug even when the workflow
		// instance has debugging off.
		if (lvl <= 2) {
			debug = true;
		}

		// A new status per run, so the transaction statuses added during this run start from an
		// empty object.
		status = new ReportWriterTaskStatus(TaskStatus.RUNNING);
		try {
			m_publisher.update((ReportWriterTaskStatus) status.clone());
		} catch (CloneNotSupportedException ex) {
		}

		try {

			if (debug) {
				log.info(getUniqueName() + ": running");
			}

			// queue the report generation
			m_em.queueWork(new Runnable() {
				public void run() {

					// init empty variable set
					m_em.pushVariableSet();

					// Every exit path below pops the variable set pushed above, so push and pop
					// stay balanced whether a step fails or the report completes.
					if (!expandInputs())
						{
						m_em.popVariableSet();
						return;
						}

					if (!executeTransactions())
						{
						m_em.popVariableSet();
						return;
						}

					// A null JSON ends the work after popping the variable set; expandJSON has
					// already published the failure.
					String json = expandJSON();
					if (json != null)
						{
						if (!generateReport(json)) {
							m_em.popVariableSet();
							return;
						}

						m_em.popVariableSet();
						// A cancel that arrives after the transactions have finished still turns
						// the final status into CANCELED instead of COMPLETE.
						if (canceled)
							{
							status.setStatus(TaskStatus.CANCELED);
							}
						else
							{
							status.setStatus(TaskStatus.COMPLETE);
							}
						try {
							m_publisher.update(
								(ReportWriterTaskStatus) status.clone());
						} catch (CloneNotSupportedException ex) {
						}

						return;
						}
					m_em.popVariableSet();
					return;
				}
			});

		} catch (Throwable ex) {

			status.setStatus(TaskStatus.FAILED);
			status.setException(ex);

			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return;
		}
	}

	/**
	 * Expands the report path, the JSON base of the report and the jsreport URL
	 *
	 * @return false if an error occurred
	 */
	public boolean expandInputs() {
		// Expand report path
		try {
			// The configured report asset goes through AnnotatedString, and its getValue result
			// becomes the root of the path after the leading double slash.
			AnnotatedString url = new AnnotatedString();
			url.setString(m_config.getReportAsset());
			m_reportPath = "//" + url.getValue();

			// The report path is expanded as a plain string, while the JSON base below is expanded
			// as a scriptlet.
			String xpath =
				m_em.expandString(
					m_tr.getName(),
					"query/" + "reportPath",
					m_config.getReportPath(),
					true);
			// A separator is inserted only when the expanded path lacks one; if getValue yields
			// "reports", both "daily.pdf" and "/daily.pdf" give "//reports/daily.pdf".
			if (!xpath.startsWith("/"))
				m_reportPath = m_reportPath + "/";
			m_reportPath = m_reportPath + xpath;
			// With compression on, "daily.pdf" becomes "daily.pdf.zip", and a path that already
			// ends in ".zip" is left unchanged.
			if (m_config.isDoCompressOutput())
				if (!m_reportPath.endsWith(".zip"))
					m_reportPath = m_reportPath + ".zip";

		} catch (DirectoryException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("configExpand", new Attribute[] {
				new Attribute("base") });
			status.setException(ex);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return false;
		}

		// Expand JSON base
		String base;
		try {
			// The JSON base is expanded as a scriptlet under the name "base"; its text result is
			// parsed into the report map in the next block.
			base =
				m_em.expandScriptlet(
					m_tr.getName(),
					"base",
					m_config.getJsonBase(),
					true);
		} catch (DirectoryException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("configExpand", new Attribute[] {
				new Attribute("base") });
			status.setException(ex);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return false;
		}

		try {
			if (debug)
				log.info(getUniqueName() + ": expanding base: " + base);
			// The cast requires the parsed base to be a map; that map becomes the root object
			// every transaction later writes into.
			m_data = (CAnyMap) m_em.convertJSONObject("base", base);
			if (debug) {
				try {
					log.info(
						getUniqueName() + ": base of report is: " + JSONUtils.convertToJSON(2, null, m_data));
				} catch (NoJSONMappingException ex2) {
				}
			}
		} catch (WorkflowException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("convertToJSON", null);
			status.setException(ex);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return false;
		}

		// The jsreport endpoint comes from the manager's properties, not from the task
		// configuration, and an unset or empty value fails the task before any query runs.
		String jsreportUrlString =
			m_em.getWorkflowInstance().getManager().getSituateProperties().getStringProperty("jsreport_url", null);	
		if (jsreportUrlString == null || jsreportUrlString.isEmpty())
		{
			log.info(getUniqueName() + ": jsreport_url must be defined in situate.properties");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("endpointURL", null);
			try {
				// No JSON has been stored on the status yet, so attachReport writes the base data
				// to the task log before the failure is published.
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException ex) {
			}
			return false;
		}
		
		try {
			m_jsReportURL = new URL(jsreportUrlString);
		} catch (MalformedURLException ex)
		{
			log.info(getUniqueName() + ": jsreport_url is not valid in situate.properties");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("endpointURL", null);
			status.setException(ex);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return false;
		}
 
		return true;
	}

	/**
	 * Statuses of the transactions currently running, innermost first; the head's path is the
	 * prefix for the path of a nested transaction.
	 */
	LinkedList<ReportWriterTaskStatus.TransactionStatus> m_transactionStack =
		new LinkedList<ReportWriterTaskStatus.TransactionStatus>();
	/**
	 * Status of the innermost running transaction. Failure handlers in the query, formatter and
	 * connection code write into it, and it is null between top-level transactions.
	 */
	ReportWriterTaskStatus.TransactionStatus m_cur = null;

	/**
	 * Runs the configured top-level transactions in order with no parent, parent array or cursor.
	 * Cancellation is checked only after each transaction finishes, and the loop stops at the
	 * first failure or at a cancel seen while the status is still RUNNING.
	 */
	public boolean executeTransactions() {
		for (ReportWriterConfig.Transaction q : m_config.getTransactions()) {
			if (!executeTransaction(null, null, null, null, q)) {
				return false;
			}
			// Update debug report (if any) and only update status if workflow was canceled 
			if (canceled && status.getStatus() == TaskStatus.RUNNING) {
				status.setStatus(TaskStatus.CANCELED);
				if (m_cur != null)
					m_cur.setStatus(TaskStatus.CANCELED);
				try {
					attachReport();
					m_publisher.update((ReportWriterTaskStatus) status.clone());
				} catch (CloneNotSupportedException ex) {
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Wraps one transaction of either kind. A disabled transaction succeeds without a status
	 * entry. Otherwise a TransactionStatus is pushed, timed and added to the shared status, the
	 * matching executor runs, and the stack is popped whether it succeeded or not. For example a
	 * child "lines" run under "orders" gets the path "/orders/lines".
	 */
	private boolean executeTransaction(
		ReportWriterConfig.Transaction parent,
		CAnyArray parentArray,
		CAnyMap cursor,
		CAnyMap parentCursor,
		ReportWriterConfig.Transaction q) {

		if (!q.isEnabled())
			return true;

		m_cur = new ReportWriterTaskStatus.TransactionStatus(q, TaskStatus.RUNNING);
		m_cur.setStartMsec(System.currentTimeMillis());
		String path = "";
		if (!m_transactionStack.isEmpty())
			path = m_transactionStack.getFirst().getPath();
		path += "/" + q.getVariable();
		m_cur.setPath(path);
		m_transactionStack.addFirst(m_cur);
		status.addTransactionStatus(m_cur);
		if (debug) {
			// Update debug report (if any)
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException ex) {
			}
		}

		if (debug) {
			log.info(
				getUniqueName() + ": executing transaction: " + q.getVariable());
		}

		boolean rv = true;

		// A transaction of any class other than these two runs nothing and counts as success.
		if (q instanceof ReportWriterConfig.DatabaseQuery)
			rv =
				executeDatabaseQuery(
					parent,
					parentArray,
					cursor,
					(ReportWriterConfig.DatabaseQuery) q);
		else if (q instanceof ReportWriterConfig.Computation)
			rv =
				executeComputation(
					parent,
					parentArray,
					cursor,
					(ReportWriterConfig.Computation) q);

		// On failure the end time stays unset and m_cur keeps whatever status the executor gave
		// it.
		if (rv) {
			m_cur.setEndMsec(System.currentTimeMillis());
			m_cur.setStatus(TaskStatus.COMPLETE);
			if (debug) {
				// Update debug report (if any)
				try {
					attachReport();
					m_publisher.update((ReportWriterTaskStatus) status.clone());
				} catch (CloneNotSupportedException ex) {
				}
			}
		}

		// Pops this transaction and restores m_cur to its parent; getFirst on an emptied stack
		// throws, which is how m_cur becomes null after a top-level transaction.
		try {
			m_transactionStack.removeFirst();
			m_cur = m_transactionStack.getFirst();
		} catch (NoSuchElementException x) {
			m_cur = null;
		}

		return rv;
	}

	/**
	 * Converts the report data to the JSON string that jsreport accepts
	 *
	 * @return the JSON string, or null if the data could not be converted
	 */
	public String expandJSON() {

		// Convert CAnyMap to JSON for jsreport
		String json = null;
		// Formats the report data with the workflow's variable set. A conversion failure fails
		// the task and leaves json null.
		try {
			// Uses the same flag value as attachReport, so both serialize m_data through the
			// workflow variable set in the same way.
			Parser jsParser = new Parser("", "", m_em.getWiVs());
			jsParser.setFlags(1000);
			json = m_data.toJSON(jsParser);
			// Update debug report (if any)
			status.setJson(json);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException ex) {
			}
		} catch (NoJSONMappingException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setException(ex);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
		}

		return json;
	}
	/**
	 * Posts the JSON data to jsreport and stores the resulting report as an asset
	 *
	 * @param json
	 * @return false if an error occurred
	 */
	public boolean generateReport(String json) {
		/*
		 * Skip the output stage if requested by the workflow options
		 */
		if ((m_em.getWorkflowOptions() & 0x10)
			!= 0) {
			return true;
		}

		// post it to report server
		byte[] result = post(json);
		
		// post has already published the failure on each path that returns null, so this only
		// stops the report.
		if (result == null) {
			return false;
		}

		// put it in the repository
		try {
			// The asset write runs as a GuardedOperation for the workflow's effective user against
			// the workflow directory. The Boolean that run returns is read back from execute, and
			// any throwable, including one from a close in the finally block, makes generateReport
			// return false.
			GuardedOperation g = new GuardedOperation(m_em.getWorkflowInstance().getDirectory(), m_em.getEffectiveUser())
			{

				@Override
				public Object run() throws Throwable {
					SitOutputStream sos = null;
					// Put output in an outputStream
					ByteArrayOutputStream byteStream = null;
					ZipOutputStream zipStream = null;
					// The same flag decides whether a zip is built here and, in expandInputs,
					// whether the asset path ends in ".zip".
					boolean doCompress = m_config.isDoCompressOutput();
					try {
						if (doCompress) {
							// The zip entry is named after the expanded report base name, falling
							// back to the task name when that expands to null or an empty string.
							String filename = m_em.expandString(
									m_tr.getName(),
									m_config.getReportBaseName(),
									true
								);
							if (filename == null || filename.length() < 1) {
								filename = m_tr.getName();
							}
							log.debug("ReportWriter: compressing report, name = " + filename);
							byteStream = new ByteArrayOutputStream();
							zipStream  = new ZipOutputStream(byteStream);
							ZipEntry entry  = new ZipEntry(filename);
							// The whole response goes into one entry, and closing the
							// ZipOutputStream finishes the archive so byteStream holds the
							// complete zip before toByteArray copies it below.
							entry.setSize(result.length);
							zipStream.putNextEntry(entry);
							zipStream.write(result);
							zipStream.closeEntry();
							zipStream.close();
						}
						// store report
						SitFile f =
							new SitFile(
								m_em.getWorkflowInstance().getDirectory(),
								"asset",
								m_reportPath);
						// Writes either the zipped bytes or the raw jsreport response to the
						// asset, and the finally block closes the stream even when the write
						// fails.
						sos = new SitOutputStream(f, 1);
						if (doCompress) {
							byte[] compressedData = byteStream.toByteArray();
							sos.write(compressedData);
						} else {
						   sos.write(result);
						}
					} catch (DirectoryException | IOException ex) {
						// Save failures are published here and turned into a false result instead
						// of propagating out of the guarded operation.
						status.setStatus(TaskStatus.FAILED);
						status.setDescription("unableToSaveFile", new Attribute[] {
								new Attribute(m_reportPath) });
						status.setException(ex);

						// Update debug report (if any)
						attachReport();
						try {
							m_publisher.update((ReportWriterTaskStatus) status.clone());
						} catch (CloneNotSupportedException x) {
						}
						return false;
					}
					finally {
						if (byteStream != null) {
							byteStream.close();
						}
						if (sos != null) {
							sos.close();
						}
					}
					return true;
				}
			};
			
			// A throwable from execute, or a null result failing the unboxing, lands in the catch
			// and yields false without publishing another status.
			Boolean r = (Boolean)g.execute();
			return r.booleanValue();
			
			
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Runs one SQL transaction and shapes its rows by type. QT_ARRAY stores all rows as an array
	 * variable, and QT_CHILD_FOREACH_ARRAY stores them on the current cursor. QT_CHILD_MERGE
	 * merges them into the parent's array, QT_SINGLE defines a variable from each row so the last
	 * row wins, and QT_CHILD_FOREACH writes a row's columns into the cursor. Most exits after the
	 * connection is obtained close it through closeConnection.
	 */
	private boolean executeDatabaseQuery(
		ReportWriterConfig.Transaction parent,
		CAnyArray parentArray,
		CAnyMap cursor,
		ReportWriterConfig.DatabaseQuery q) {

		/*
		 * Expand query
		 */
		String query;
		try {
			// The query text is expanded as a scriptlet named "query/" plus the transaction
			// variable.
			query =
				m_em.expandScriptlet(
					m_tr.getName(),
					"query/" + q.getVariable(),
					q.getQuery(),
					true);
		} catch (DirectoryException ex) {

			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("configExpand", new Attribute[] {
				new Attribute("query/" + q.getVariable()) });
			m_cur.setException(ex);

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return false;
		}
		// The expanded SQL is kept on the transaction status so it appears in the published
		// status.
		m_cur.setExpanded(query);

		// getConnection publishes its own failures and returns null; when a test connection is
		// set, it returns that connection instead.
		Connection con = getConnection(q);
		if (con == null) {
			// It's not necessary to close con because getConnection takes care of it
			return false;
		}
		if (debug) {
			log.info(getUniqueName() + ": executing SQL query: " + query);
		}

		try {
			// The expanded text is prepared with no bound parameters, and setMaxFieldSize caps
			// character and binary column values at 4096 bytes.
			PreparedStatement stmt = con.prepareStatement(query);
			stmt.setMaxFieldSize(4096);
			ResultSet rs = stmt.executeQuery();

			// build a Field Map
			CAnyArray dataArray = new CAnyArray();
			ResultSetMetaData meta = rs.getMetaData();
			int ncols = meta.getColumnCount();
			int[] coltypes = new int[ncols];
			// One running total per column, null until a numeric value is seen; this array and
			// coltypes are indexed from 0, while JDBC columns start at 1.
			BigDecimal[] sums = new BigDecimal[ncols];

			// Maps each 1-based column index to its label; two columns with the same label keep
			// separate indexes here but overwrite each other in the row maps.
			HashMap<Integer, String> cols = new HashMap<Integer, String>();
			for (int i = 1; i <= ncols; i += 1) {
				String label = meta.getColumnLabel(i);
				cols.put(i,label); 
				coltypes[i - 1] = meta.getColumnType(i);
			}

			if (q.getType() == ReportWriterConfig.QT_CHILD_MERGE
				|| q.getType() == ReportWriterConfig.QT_ARRAY
				|| q.getType() == ReportWriterConfig.QT_CHILD_FOREACH_ARRAY) {

				// Reads rows until the result set ends or the task is canceled; a cancel keeps the
				// rows already read and continues with the steps below.
				while (!canceled && rs.next()) {

					// The count starts at 1 when it still holds -1 and is incremented otherwise,
					// so after three rows it reads 3.
					if (m_cur != null) {
						if (m_cur.getResultCount() == -1)
							m_cur.setResultCount(1);
						else
							m_cur.setResultCount(m_cur.getResultCount() + 1);
					}

					CAnyMap map = new CAnyMap();
					for (int i = 1; i <= ncols; i += 1) {
						Any v;
						v = DataConverter.dbToSituate(coltypes[i - 1], i, rs);

						// Update running sum if requested
						if (q.isComputeSums()) {
							BigDecimal bd = null;
							if (v.getType() == 6) {
								try {
									bd = new BigDecimal(v.getDouble());
								} catch (TypeException ex) {
									// Ignore
								}
							} else if (v.getType() == 5) {
								try {
									bd = new BigDecimal(v.getFloat());
								} catch (TypeException ex) {
									// Ignore
								}
							} else if (v.getType() == 4) {
								try {
									bd = new BigDecimal(v.getInt64());
								} catch (TypeException ex) {
									// Ignore
								}
							} else if (v.getType() == 3) {
								try {
									bd = new BigDecimal(v.getInt32());
								} catch (TypeException ex) {
									// Ignore
								}
							} else if (v.getType() == 30000) {
								try {
									bd = v.getBigDecimal().getBigDecimal();
								} catch (TypeException ex) {
									// Ignore
								}
							}
							
							
							if (bd != null) {
								if (sums[i - 1] == null) {
									sums[i - 1] = bd;
								} else {
									sums[i - 1] = sums[i - 1].add(bd);
								}
							}
						}
						map.setAttribute(cols.get(i), v);
					}

					// In merge mode rows go into parentArray, either folded into a matching item
					// by mergeItems or appended, so a parent query's child loop must have supplied
					// that array; other types collect rows in dataArray.
					if (q.getType() == ReportWriterConfig.QT_CHILD_MERGE) {
						boolean merged = mergeItems(parentArray, map);
						if (!merged) {
							parentArray.add(map);
						}
						boolean ok = applyFormatters(q, cols, map);
						if (!ok) {
							closeConnection(con);
							return false;
						}
					} else {
						dataArray.add(map);
						boolean ok = applyFormatters(q, cols, map);
						if (!ok) {
							closeConnection(con);
							return false;
						}
					}
				}
				// pa is the array whose empty values are backfilled below: the parent's array in
				// merge mode, this query's rows otherwise.
				CAnyArray pa;
				if (q.getType() == ReportWriterConfig.QT_CHILD_MERGE) {
					pa = parentArray;
				} else {
					pa = dataArray;
				}
				// QT_ARRAY publishes the rows both as a workflow variable and as an attribute of
				// the report data; a read-only variable set skips both.
				if (q.getType() == ReportWriterConfig.QT_ARRAY) {
					try {
						m_em.getWiVs().defineVariable(q.getVariable(), dataArray);
						m_data.setAttribute(q.getVariable(), dataArray);
						if (debug) {
							try {
								log.info(
									getUniqueName()
										+ ": defining "
										+ q.getVariable()
										+ " as "
										+ JSONUtils.convertToJSON(2, null, dataArray));
							} catch (NoJSONMappingException ex2) {
							}
						}

					} catch (ReadOnlyVariableSetException ex) {
					}
				} else if (
					q.getType() == ReportWriterConfig.QT_CHILD_FOREACH_ARRAY) {
					// The rows become a nested array on cursor, which is the parent row that the
					// parent's per-row loop passes in.
					cursor.setAttribute(q.getVariable(), dataArray);
				}
				// replace null values with the default for the column type
				for (int i = 0; i < pa.size(); i += 1) {
					Any am = pa.get(i);
					CAnyMap m = null;
					try {
						m = (CAnyMap) am.getMap();
					} catch (TypeException x) {
					}
					for (int j = 1; j <= ncols; j += 1) {
						String label = cols.get(j); 
						Any value = m.getAttribute(label);
						// Values with type code 10 are replaced by
						// DataConverter.getDefaultForColumn for the column's JDBC type; in merge
						// mode this pass also covers parent items from earlier rows.
						if (value.getType() == 10) {
							int type = coltypes[j - 1];
							Any y = DataConverter.getDefaultForColumn(type);
							m.setAttribute(label, y);
						}
					}
				}
				// Sum variables are named after the parent transaction when there is one, else
				// after this query, so parent "orders" and column "amount" give
				// "orders_sum_amount". An existing definition wins, so only the first sum defined
				// under a name is kept, and a column with no numeric values gets 0.0.
				if (q.isComputeSums()) {
					for (int j = 0; j < ncols; j += 1) {
						try {
							final String varName;
							if (parent !=null) {
								varName = parent.getVariable() + "_sum_" + cols.get(j + 1);
							}
							else {
								varName = q.getVariable() + "_sum_" + cols.get(j + 1);
							}
							if (!m_em.getWiVs().isDefined(varName)) {
								CAny summary = null;
								if (sums[j] != null) {
									summary = CAny.create(sums[j].doubleValue());
								} else {
									summary = CAny.create(0.0);
								}
								if (debug) {
									try {
										log.info(
											getUniqueName() + ": defining " + varName + " as " + JSONUtils.convertToJSON(2, null, summary));
									} catch (NoJSONMappingException ex2) {
									}
								}
								m_em.getWiVs().defineVariable(varName, summary);
								m_data.setAttribute(varName, summary);
							}
						} catch (ReadOnlyVariableSetException ex) {
						}
					}
				}
				// recurse into child transactions using this query as
				// parent
				if (!canceled) {
					// Plain children run once with this query's rows as their parent array.
					// FOREACH and FOREACH_ARRAY children run once per row, with that row set as
					// this and passed as their cursor, and with this query's own cursor exposed as
					// parent.
					for (ReportWriterConfig.Transaction c : q.getChildren()) {
						if (c.getType() != ReportWriterConfig.QT_CHILD_FOREACH && c.getType() != ReportWriterConfig.QT_CHILD_FOREACH_ARRAY) {
							boolean ok = executeTransaction(q, dataArray, null, cursor, c);
							if (!ok)
							{
								closeConnection(con);
								return false;
							}
						} else {
							try {
								for (int i = 0; i < dataArray.size(); i += 1) {
									Any am1 = dataArray.get(i);
									// A row that is not a map throws TypeException, which ends the
									// loop for this child and clears this without failing the
									// query.
									CAnyMap m1 = (CAnyMap) am1.getMap();
									if (cursor != null) {
										m_em.getWiVs().defineVariable("parent", cursor);
									}
									m_em.getWiVs().setThis(m1);
									boolean ok = executeTransaction(q, dataArray, m1, cursor, c);
									if (!ok)
									{
										closeConnection(con);
										if (m_em.getWiVs() != null) {
											m_em.getWiVs().unsetVariable("parent");
										}
										return false;
									}
									// parent is unset after each row, so the next row starts
									// without it.
									m_em.getWiVs().unsetVariable("parent");
								}
								m_em.getWiVs().clearThis();
							} catch (TypeException x) {
								m_em.getWiVs().clearThis();
							}
						}
					}
				}
			} else if (q.getType() == ReportWriterConfig.QT_SINGLE) {
				// Every row redefines the same variable, so after the loop it holds the last row:
				// a single column is stored as its formatted value, and several columns as a map.
				while (!canceled && rs.next()) {

					if (m_cur != null) {
						if (m_cur.getResultCount() == -1)
							m_cur.setResultCount(1);
						else
							m_cur.setResultCount(m_cur.getResultCount() + 1);
					}

					Any v = null;
					CAnyMap map = null;
					if (ncols > 1) {
						map = new CAnyMap();
						for (int i = 1; i <= ncols; i += 1) {
							v = DataConverter.dbToSituate(coltypes[i - 1], i, rs);
							map.setAttribute(cols.get(i), v);
						}
						boolean ok = applyFormatters(q, cols, map);
						if (!ok) {
							closeConnection(con);
							return false;
						}
					} else {
						v = DataConverter.dbToSituate(coltypes[0], 1, rs);
						v = applyFormatter(q, v, cols.get(1), null);
						if (v == null) {
							closeConnection(con);
							return false;
						}
					}

					try {
						// The variable set receives the map itself, while m_data receives it
						// wrapped by CAny.create.
						m_em.getWiVs().defineVariable(q.getVariable(), (map == null) ? v : map);
						m_data.setAttribute(q.getVariable(), (map == null)? v : CAny.create(map));
						try {
							log.info(
								"Defining "
									+ q.getVariable()
									+ " as "
									+ JSONUtils.convertToJSON(2, null, (map == null) ? v : map));
						} catch (NoJSONMappingException ex2) {
							log.info("Could not convert to json", ex2);
						}
					} catch (ReadOnlyVariableSetException ex) {
						log.error("ReportWriter error ", ex);
						return false;
					}

				}
			} else if (q.getType() == ReportWriterConfig.QT_CHILD_FOREACH) {
				// Writes into cursor, the parent row set by the parent's per-row loop. With
				// useOwnScope the columns go into a new map that is stored on the cursor under the
				// transaction variable.
				boolean atLeastOne = false;
				while (!canceled && rs.next()) {

					if (m_cur != null) {
						if (m_cur.getResultCount() == -1)
							m_cur.setResultCount(1);
						else
							m_cur.setResultCount(m_cur.getResultCount() + 1);
					}

					atLeastOne = true;
					Any v = null;

					CAnyMap mm = cursor;
					if (q.useOwnScope()) {
						mm = new CAnyMap();
					}

					// With several columns, a column is filled only when the cursor lacks it or
					// holds type code 1 or 10 there, so values already on the parent row are kept;
					// the check reads cursor even when writing to an own-scope map.
					if (ncols > 1) {
						for (int i = 1; i <= ncols; i += 1) {
							Any existing = cursor.getAttribute(cols.get(i));
							if (existing == null
								|| existing.getType() == 1
								|| existing.getType() == 10) {
								v = DataConverter.dbToSituate(coltypes[i - 1], i, rs);
								mm.setAttribute(cols.get(i), v);
							}
						}
						boolean ok = applyFormatters(q, cols, mm);
						if (!ok) {
							closeConnection(con);
							return false;
						}
					} else {
						// A single column is always written, formatted with no other row fields
						// available.
						v = DataConverter.dbToSituate(coltypes[0], 1, rs);
						v = applyFormatter(q, v, cols.get(1), null);
						if (v == null) {
							closeConnection(con);
							return false;
						}
						mm.setAttribute(cols.get(1), v);
					}

					if (q.useOwnScope()) {
						cursor.setAttribute(q.getVariable(), mm);
					}

				}

				// With no rows at all, the first column's label is set to 0.0 directly on the
				// cursor, even in own-scope mode.
				if (!atLeastOne) {
					cursor.setAttribute(cols.get(1), new Attribute(0.0));
				}
			}
		} catch (SQLException ex) {
			// SQL failures mark both this transaction and the task FAILED, write the task log and
			// publish before closing the connection.
			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("databasePerform", new Attribute[] {
			});
			m_cur.setException(ex);

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			closeConnection(con);
			return false;
			
		} catch (Throwable exa) {
			// Any other throwable, such as a missing cursor or parent array in a mode that needs
			// one, fails the transaction in the same way.
			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("databasePerform", new Attribute[] {
			});
			m_cur.setException(exa);

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			closeConnection(con);
			return false;
		}
		
		closeConnection(con);
		return true;
	}

	/**
	 * Applies ReportWriterTask's formatters to values coming directly out of
	 * the database
	 *
	 * @param t
	 * @param cols
	 * @param v
	 */
	public boolean applyFormatters(
		ReportWriterConfig.Transaction t,
		HashMap<Integer, String> cols,
		CAnyMap v) {
			// For each column that has a matching Formatter child, replaces the row value with the
			// result of applyFormatter; other columns are left untouched, and the first null
			// result stops the row with false.
			if (debug) {
				log.info(getUniqueName() + ": applyFormatters: started");
			}
			for (Map.Entry<Integer, String> e : cols.entrySet()) {
				if (debug) {
					log.info(getUniqueName() + ": applyFormatters: looking for formatter for column: " + e.getValue());
				}
				// look for formatter
				boolean foundIt = false;
				// The scan checks every child even after a match; the formatter actually used is
				// chosen by applyFormatter, which keeps the last match.
				for (ReportWriterConfig.Transaction c : t.getChildren()) {
					if (c instanceof ReportWriterConfig.Formatter) {
						ReportWriterConfig.Formatter f = (ReportWriterConfig.Formatter) c;
						if (f.getFieldName().equals(e.getValue())) {
							foundIt = true; // found it
						}
					}
				}
				if (foundIt) {
					if (debug) {
						log.info(getUniqueName() + ": applyFormatters: formatter found");
					}
					Any orig = v.getAttribute(e.getValue());
					Any newVal = applyFormatter(t, orig, e.getValue(), v);
					if (newVal == null) {
						return false;
					}
					v.addOrSetAttribute(e.getValue(),  newVal, 0);
				}
		}
		return true;
	}

	/**
	 * Applies formatters (if any) to a single value coming directly out of the
	 * database
	 *
	 * @param t
	 * @param in the passed-in field value
	 * @param fieldName the name of the passed-in field value
	 * @param others if applicable, other fields in the same row
	 * @return if null is returned, then an error occurred, and processing should
	 * halt.
	 */
	public Any applyFormatter(
		ReportWriterConfig.Transaction t,
		Any in,
		String fieldName,
		CAnyMap others) {

		// Returns the input unchanged when no child formatter names the field; if several do, the
		// last one in child order is used.
		ReportWriterConfig.Formatter fmt = null;
		try {

			// look for formatter
			for (ReportWriterConfig.Transaction c : t.getChildren())
			{
				if (c instanceof ReportWriterConfig.Formatter) {
					ReportWriterConfig.Formatter f = (ReportWriterConfig.Formatter) c;
					if (f.getFieldName().equals(fieldName)) {
						fmt = f; // found it
					}
				}
			}

			if (fmt == null) {
				if (debug) {
					log.info(getUniqueName() + ": Field " + fieldName + " has no formatter");
				}
				return in;
			} else if (debug) {
				log.info(getUniqueName() + ": Field " + fieldName + " found formatter");
			}

			/*
			 * Apply formatter to value
			 */
			if (fmt instanceof ReportWriterConfig.CurrencyFormatter) {
				// A currency formatter rounds the decimal value half-up to a scale taken from the
				// configuration or looked up in the data model.
				ReportWriterConfig.CurrencyFormatter cf =
					((ReportWriterConfig.CurrencyFormatter) fmt);
				SelBigDecimal d;
				try {
					d = in.getBigDecimal();
				} catch (TypeException ex) {

					m_cur.setStatus(TaskStatus.FAILED);
					m_cur.setDescription("reportWriterFormatter", new Attribute[] {
						new Attribute("Currency formatter's expected decimal field") });
					m_cur.setException(ex);

					status.setStatus(TaskStatus.FAILED);
					try {
						attachReport();
						m_publisher.update((ReportWriterTaskStatus) status.clone());
					} catch (CloneNotSupportedException x) {
					}
					return null;
				}
				
				int scale;
				// Amounts always use 2 decimals, otherwise look the scale up
				DataModel dm =
					m_em.getWorkflowInstance().getManager().getSnxModel();
				// Base-currency formatting fixes the scale at 2, so 12.345 becomes 12.35 under
				// half-up rounding.
				if (cf.getDecimalType() == ReportWriterConfig.CF_BASECURRENCY) {
					scale = 2;
				}
				else 
				{
					/*
					 * Determine how many decimals we should use
					 */
					Any other = others.getAttribute(cf.getOtherField());
					// Other decimal types read an integer id from another field of the same row,
					// so the row map must be present and hold that field.
					if (other == null)
					{
						m_cur.setStatus(TaskStatus.FAILED);
						m_cur.setDescription("reportWriterFormatter", new Attribute[] {
							new Attribute("Formatter requires a value for missing field: " + cf.getOtherField()) });

						status.setStatus(TaskStatus.FAILED);
						try {
							attachReport();
							m_publisher.update((ReportWriterTaskStatus) status.clone());
						} catch (CloneNotSupportedException x) {
						}
						return null;
					}
					int id;
					try {
						id = other.getInt32();
					} catch (TypeException ex) {
						m_cur.setStatus(TaskStatus.FAILED);
						m_cur.setDescription("reportWriterFormatter", new Attribute[] {
							new Attribute("Currency formatter's other field did not contain an integer") });
						m_cur.setException(ex);

						status.setStatus(TaskStatus.FAILED);
						try {
							attachReport();
							m_publisher.update((ReportWriterTaskStatus) status.clone());
						} catch (CloneNotSupportedException x) {
						}
						return null;
					}

					// CF_LOT passes true and CF_PAIR passes false to the model's scale lookup, and
					// the other field's type selects the currency or the instrument lookup.
					if (cf.getDecimalType() == ReportWriterConfig.CF_LOT) {
						if (cf.getOtherFieldType() == ReportWriterConfig.CF_OTHERTYPE_CURRENCY)
							scale = dm.getScaleForCurrency(id, true);
						else
							scale = dm.getScaleForInstrument(id, true);
					} else if (cf.getDecimalType() == ReportWriterConfig.CF_PAIR) {
						if (cf.getOtherFieldType() == ReportWriterConfig.CF_OTHERTYPE_CURRENCY)
							scale = dm.getScaleForCurrency(id, false);
						else
							scale = dm.getScaleForInstrument(id, false);
					} else {
						m_cur.setStatus(TaskStatus.FAILED);
						m_cur.setDescription("reportWriterFormatter", new Attribute[] {
							new Attribute("Currency formatter did not specify decimal type") });

						status.setStatus(TaskStatus.FAILED);
						try {
							attachReport();
							m_publisher.update((ReportWriterTaskStatus) status.clone());
						} catch (CloneNotSupportedException x) {
						}
						return null;
					}
				}
				// For example 1.23456 with a looked-up scale of 4 becomes 1.2346.
				SelBigDecimal sd = d.setScale(scale, RoundingMode.HALF_UP);
				return new Attribute(sd);
			}
		} catch (Throwable ex)
		{
			// Any unexpected throwable, such as an absent row map or a failed model lookup, is
			// logged and returned as the same null failure.
			log.error("ReportWriter err: ", ex);
			return null;
		}

		// unsupported formatter type
		return null;
	}

	/**
	 * Close errors are discarded, so cleanup never changes the result the caller has already
	 * decided.
	 */
	private void closeConnection(Connection con) {
		try {
			con.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * Finds the first parent item whose non-empty values all equal the row's values for the same
	 * keys, fills that item's empty keys from the row, and returns true. Empty here means missing
	 * or type code 1 or 10. For example {id:1, name:empty} and row {id:1, name:"A"} merge, while
	 * row {id:2} matches nothing and returns false.
	 */
	private boolean mergeItems(CAnyArray parentArray, CAnyMap right) {
		try {
			for (int j = 0; j < parentArray.size(); j += 1) {
				Any item = parentArray.get(j);
				// A non-map item raises TypeException and stops the search with false, so the
				// caller appends the row instead.
				CAnyMap left = (CAnyMap) item.getMap();

				boolean ok = true;
				// Check matching non-null values
				for (String k : right.getAttributeNames()) {
					Any la = left.getAttribute(k);
					if (la != null
						&& la.getType() != 1
						&& la.getType() != 10) {
						Any ra = right.getAttribute(k);
						if (!la.equals(ra)) {
							ok = false;
						}
					}
				}

				if (ok) {
					// add null values from right to left
					for (String k : right.getAttributeNames()) {
						Any la = left.getAttribute(k);
						if (la == null
							|| la.getType() == 1
							|| la.getType() == 10) {
							Any ra = right.getAttribute(k);
							left.setAttribute(k, ra);
						}
					}
					return true;
				}
			}
		} catch (TypeException x) {
			return false;
		}
		return false;
	}

	private boolean executeComputation(
		ReportWriterConfig.Transaction parent,
		CAnyArray parentArray,
		CAnyMap cursor,
		ReportWriterConfig.Computation q) {

		// Evaluates the transaction's script and stores the result on the current this map under
		// the transaction variable; any type other than QT_CHILD_FOREACH fails as unsupported.
		if (q.getType() != ReportWriterConfig.QT_CHILD_FOREACH) {

			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("unsupportedOperation", new Attribute[] {
			});

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return false;
		}

		Any result = null;
		try {
			result = m_em.evaluate("computation/" + q.getVariable(), q.getJS());
		} catch (WorkflowException ex) {
			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("javascriptError", new Attribute[] {
			});
			m_cur.setException(ex);

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return false;
		}

		CAnyMap c = m_em.getWiVs().getThis();
		// When no this map is set, the result is computed but not stored, and the transaction
		// still succeeds.
		if (c != null)
			c.setAttribute(q.getVariable(), result);

		return true;
	}

	/**
	 * When set, getConnection returns it instead of building a connection from the endpoint.
	 */
	Connection testConnection = null;

	public void setTestConnection(Connection c) {
		testConnection = c;
	}

	/**
	 * Writes the current report data as JSON to the task log file and records that path on the
	 * status, but only while expandJSON has not yet stored JSON. Serialization failures are
	 * ignored and write failures are only logged, so the caller's failure handling goes on.
	 */
	public void attachReport() {
		// Update debug report (if any)
		if (status.getJson() == null) {
			String taskLog = m_em.getWorkflowInstance().getTaskLog(m_tr);
			try {
				Parser jsParser = new Parser("", "", m_em.getWiVs());
				jsParser.setFlags(1000);
				String json = m_data.toJSON(jsParser);
				status.setTaskLog(taskLog);

				// FileWriter replaces the log file's contents rather than appending to them.
				FileWriter f = new FileWriter(taskLog);
				PrintWriter w = new PrintWriter(f);
				w.write(json);
				w.println();
				w.close();
				f.close();
			} catch (NoJSONMappingException ex) {
			} catch (IOException ex) {
				log.error(m_em.getUniqueName() + ": Unable to write to task log", ex);
			}
		}
	}

	/**
	 * Builds a JDBC connection from the query's endpoint. It expands the endpoint name, looks it
	 * up, expands the uri and login attributes, takes the password from the module class loader,
	 * and then calls DriverManager. A failed step marks m_cur and status FAILED, publishes and
	 * returns null, while an empty URL returns null without marking anything.
	 */
	private Connection getConnection(ReportWriterConfig.DatabaseQuery q) {

		if (testConnection != null)
			return testConnection;

		/*
		 * Expand endpoint
		 */
		String ep;
		try {
			ep =
				m_em.expandString(m_tr.getTaskName(),"endpoint",q.getEndpoint(), true);
		} catch (DirectoryException ex) {

			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("configExpand", new Attribute[] {
				new Attribute("endpoint") });
			m_cur.setException(ex);

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return null;
		}

		/*
		 * Lookup endpoint
		 */
		EndpointData d;
		try {
			AnnotatedString as = new AnnotatedString();
			as.setString(ep);
			d = m_em.lookupEndpoint(as.getValue());
		} catch (DirectoryException ex) {

			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("endpoint", null);
			m_cur.setException(ex);

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return null;
		}

		String dbUrl = null;
		Attributes at = d.getAttributes();
		Any ax = at.getAttribute("uri");

		// The uri and login attributes must be present with type code 7 before their values are
		// read.
		if (ax == null || ax.getType() != 7) {

			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("endpointURL", null);

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return null;
		}

		try {
			dbUrl = ax.getString();
		} catch (TypeException ex) {
		}
		try {
			dbUrl =
				m_em.expandString(m_tr.getName(), "URL", dbUrl, true);
		} catch (DirectoryException ex) {

			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("configExpand", new Attribute[] {
				new Attribute("URL") });
			m_cur.setException(ex);

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return null;
		}

		String user = null;
		ax = at.getAttribute("login");
		if (ax == null || ax.getType() != 7) {

			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("endpointLogin", null);

			status.setStatus(TaskStatus.FAILED);
			try {
				attachReport();
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return null;
		}

		try {
			user = ax.getString();
		} catch (TypeException ex) {
		}
		try {
			user =
				m_em.expandString(m_tr.getName(),"user",user, true);
		} catch (DirectoryException ex) {

			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("configExpand", new Attribute[] {
				new Attribute("user") });
			m_cur.setException(ex);

			status.setStatus(TaskStatus.FAILED);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return null;
		}

		// The password is stored under a name built from the endpoint id, so id 12 gives
		// "E-12-password".
		String an = "E-" + d.getId() + "-password";

		// The cast requires this class to have been loaded by a ModuleClassLoader.
		ModuleClassLoader mcl =
			(ModuleClassLoader) getClass().getClassLoader();
		String password = mcl.getPassword(an);

		Connection conn = null;
		Properties connectionProps = new Properties();

		if (user == null) {

			log.error(
				m_em.getUniqueName() + ": Unable to create connection to database, user is invalid.");
			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("configExpand", new Attribute[] {
				new Attribute("user") });
			m_cur.setException(
				new EndpointException("missingLoginPassword", new Attribute[] {
				new Attribute("user") }));

			status.setStatus(TaskStatus.FAILED);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return null;
		}

		if (password == null) {

			log.error(
				m_em.getUniqueName() + ": Unable to create connection to database, user is invalid.");
			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("configExpand", new Attribute[] {
				new Attribute("password") });
			m_cur.setException(
				new EndpointException("missingLoginPassword", new Attribute[] {
				new Attribute("password") }));

			status.setStatus(TaskStatus.FAILED);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			return null;
		}

		connectionProps.put("user", user);
		connectionProps.put("password", password);

		try {
			// A null or empty URL skips connecting and returns null.
			if (dbUrl != null && dbUrl.length() > 0) {
				conn = DriverManager.getConnection(dbUrl, connectionProps);
			}
			if (log.isDebugEnabled()) {
				log.debug(m_em.getUniqueName() + ": DatabaseTask: Database connection established");
			}
		} catch (SQLException ex) {

			m_cur.setStatus(TaskStatus.FAILED);
			m_cur.setDescription("databaseConnect", null);
			m_cur.setException(ex);

			status.setStatus(TaskStatus.FAILED);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
		}
		return conn;
	}

	/**
	 * @see com.dallara.wf.WorkflowTask#restart(com.dallara.wf.ExecutionModel,
	 *      int)
	 */
	public boolean restart(ExecutionModel em, int restartState)
		{
		return false; // We don't restart
		}

	/**
	 * Cancels a task
	 */
	public void cancel() {
		// Only sets the flag; the queued job notices it at its next row, child recursion or
		// top-level transaction check.
		canceled = true;
	}

	public void notifyEvent(String guid) {
	}

	public void set(
		ExecutionModel em,
		Workflow.TaskRef tr,
		TaskStatusPublisher publisher)
		{
		// Must run before run: it supplies the execution model, task reference and publisher, and
		// casts the task configuration to ReportWriterConfig.
		m_tr = tr;
		m_publisher = publisher;
		m_em = em;
		m_config = (ReportWriterConfig) tr.getTaskConfig();
		}
		
	public byte[] post(String json) {
		HttpURLConnection conn = null;
		try {

			String template = m_config.getReportName();
			// The request names the configured template with the handlebars engine and carries the
			// JSON as its data; template "sales" gives
			// {"template":{"name":"sales","engine":"handlebars"},"data":...}.
			String js =
			"{ \"template\": { \"name\" : \""
				+ template
				+ "\", \"engine\": \"handlebars\" },\n \"data\" : "
				+ json
				+ " }\n";

			if (debug) {
				log.info(getUniqueName() + ": posting to jsreport: " + js);
			}

			conn =
				(HttpURLConnection) m_jsReportURL.openConnection();

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");

			OutputStream os = conn.getOutputStream();
			os.write(js.getBytes(StandardCharsets.UTF_8));
			os.flush();
			os.close();

			// Any response code other than 200 is published as a failure together with the code,
			// and null is returned without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {

				status.setStatus(TaskStatus.FAILED);
				status.setDescription("postToJSReportFailed", new Attribute[] {
					new Attribute(conn.getResponseCode()) });
				try {
					m_publisher.update((ReportWriterTaskStatus) status.clone());
				} catch (CloneNotSupportedException x) {
				}
				conn.disconnect();
				return null;
			}

			InputStream is = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			int nRead;
			byte[] data = new byte[32768];

			// The body is copied in 32 KB chunks until read returns -1, then returned as one
			// array.
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();
			conn.disconnect();

			return buffer.toByteArray();

		} catch (IOException ex) {

			// Connection and stream errors fail the task, and the connection is disconnected if it
			// was opened.
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("postToJSReportFailedIo", null);
			status.setException(ex);
			try {
				m_publisher.update((ReportWriterTaskStatus) status.clone());
			} catch (CloneNotSupportedException x) {
			}
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
	}
}
