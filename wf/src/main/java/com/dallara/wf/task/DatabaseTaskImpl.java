/*
 * Runs one configured SQL statement for a workflow task and stores its outcome as a workflow
 * variable. run() first checks and expands the task configuration on the caller's thread: the
 * endpoint's URL and login, the query and the target variable. It publishes FAILED on the first
 * problem, then queues a worker that connects, calls readData or updateData, and publishes
 * CANCELED, FAILED or COMPLETE. The result forms are built by getAttributeArrayLegacy,
 * buildQueryResult or executeUpdate, as chosen by the needLegacyResult and needResult flags.
 * cancel() shares the canceled flag and the running statement with the worker under the instance
 * lock, and set() must be called before run() because run() publishes through the publisher
 * straight away.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Any;
import com.dallara.situate.Attribute;
import com.dallara.situate.AttributeArray;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.EndpointException;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAny;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.DatabaseTaskConfig;
import com.dallara.wf.dbtools.DataConverter;

import java.io.File;
import java.io.NotSerializableException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

public class DatabaseTaskImpl implements DatabaseTask {

	private static final Log log = LogFactory
			.getLog(DatabaseTaskImpl.class);

	private TaskStatusPublisher publisher;

	/**
	 * Statement currently executing on the worker thread, written by readData and executeUpdate
	 * and read by cancel(), always under the instance lock; it is never cleared, so it may name a
	 * statement that is already closed.
	 */
	private Statement activeStatement;

	/**
	 * Set by cancel() and read by the worker after the statement returns or fails, both under the
	 * instance lock, to pick CANCELED over COMPLETE or FAILED.
	 */
	private boolean canceled = false;

	private ExecutionModel em;

	private String query;

	private String dbUrl = null;

	private String user = null;

	private String endpoint;

	private String variable;

	private Workflow.TaskRef tr;

	private DatabaseTaskConfig config;

	/**
	 * Legacy result form: rows of Attributes from a query, or a single row holding rowCount from
	 * an update; it stays null unless needLegacyResult was set when the statement ran.
	 */
	private AttributeArray legacyTaskResult = null;

	/**
	 * Result form: a map with objects or columns and data plus totalRows and elapsedTime for a
	 * query, or rowsUpdated and elapsedTime for an update; it stays null unless needResult was
	 * set.
	 */
	private CAnyMap taskResult = null;

	/**
	 * These flags can be set by the setters, and run() can also turn them on from the workflow
	 * options, but nothing turns them back off.
	 */
	boolean needLegacyResult = false;

	boolean needResult = false;

	public DatabaseTaskImpl() {

	}

	@Override
	public AttributeArray getLlegacyTaskResult() {
		return legacyTaskResult;
	}

	@Override
	public CAnyMap getTaskResult() {
		return taskResult;
	}

	@Override
	public void setNeedLegacyResult(boolean needLegacyResult) {
		this.needLegacyResult = needLegacyResult;
	}

	@Override
	public void setNeedResult(boolean needResult) {
		this.needResult = needResult;
	}

	/**
	 * Start the task
	 */
	@Override
	public void run() {
		TaskStatus taskStatus = new TaskStatus(TaskStatus.RUNNING);

		publisher.update(taskStatus);

		if (tr == null || tr.getTaskConfig() == null) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("missingConfig", null);

			publisher.update(ts);
			return;
		}

		// Workflow option bit 2 forces the new result form and bit 1 the legacy form, in addition
		// to whatever the setters requested.
		Workflow wx = em.getWorkflowInstance().getWorkflow();

		if ((wx.getOptions() & 2) != 0) {
			needResult = true;
		}

		if ((wx.getOptions() & 1) != 0) {
			needLegacyResult = true;
		}

		config = (DatabaseTaskConfig) tr.getTaskConfig();

		try {
			endpoint = em.expandString(tr.getTaskName(), "endpoint", config
					.getEndpoint(), true);
		} catch (DirectoryException ex) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("configExpand",
					new Attribute[] { new Attribute("endpoint") });
			ts.setException(ex);
			publisher.update(ts);
			return;
		}

		EndpointData endpointData;
		try {
			AnnotatedString as = new AnnotatedString();
			as.setString(endpoint);
			endpointData = em.lookupEndpoint(as.getValue());
		} catch (DirectoryException ex) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("endpoint", null);
			ts.setException(ex);
			publisher.update(ts);
			return;
		}

		Attributes attributes = endpointData.getAttributes();
		Any uriAttr = attributes.getAttribute("uri");
		// The endpoint must carry a uri attribute of type 7; this check comes before getString, so
		// a TypeException there would leave dbUrl unchanged.
		if (uriAttr == null || uriAttr.getType() != 7) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("endpointURL", null);
			publisher.update(ts);
			return;
		}
		try {
			dbUrl = uriAttr.getString();
		} catch (TypeException ex) {
		}

		try {
			// The raw URL is expanded again after it is read from the endpoint, so it may itself
			// contain expandable references.
			dbUrl = em.expandString(tr.getName(), "URL", dbUrl, true);
		} catch (DirectoryException ex) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("configExpand",
					new Attribute[] { new Attribute("URL") });
			ts.setException(ex);
			publisher.update(ts);
			return;
		}

		uriAttr = attributes.getAttribute("login");

		// The same check as for uri, applied to the login attribute; a missing or differently
		// typed login fails the task here, even for URLs that getConnection would accept without a
		// user.
		if (uriAttr == null || uriAttr.getType() != 7) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("endpointLogin", null);
			publisher.update(ts);
			return;
		}
		try {
			user = uriAttr.getString();
		} catch (TypeException ex) {
		}

		try {
			user = em.expandString(tr.getName(), "user", user, true);
		} catch (DirectoryException ex) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("configExpand",
					new Attribute[] { new Attribute("user") });
			ts.setException(ex);
			publisher.update(ts);
			return;
		}

		try {
			query = em.expandString(tr.getName(), "query", config.getQuery(),
					true);

			// Comments are stripped after expansion, so any comment produced by expansion is
			// removed as well; the empty check below therefore also fails a query that held only
			// comments.
			query = removeComments(query);
		} catch (DirectoryException ex) {
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("configExpand",
					new Attribute[] { new Attribute("query") });
			ts.setException(ex);
			publisher.update(ts);
			return;
		}

		if (query == null || query.isEmpty()) {
			log.error(em.getUniqueName()
					+ ": DbTask: ERROR: query is null or zero length");
			TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
			ts.setDescription("databaseQuery", null);
			publisher.update(ts);
			return;
		}

		// Only queries need a target variable; for update statements variable is left as it was.
		if (config.getType() == DatabaseTaskConfig.TYPE_QUERY) {
			try {
				// The object reference is passed as both the name and the value to expand, and the
				// expanded text names the variable that receives the dataset.
				variable = em.expandString(tr.getName(),
						config.getObjReference(), config.getObjReference(),
						true);
			} catch (DirectoryException ex) {
				TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
				ts.setDescription("configExpand",
						new Attribute[] { new Attribute("variable") });
				ts.setException(ex);
				publisher.update(ts);
				return;
			}

			if (variable == null || variable.isEmpty()) {
				log
						.error(em.getUniqueName()
								+ ": DbTask: ERROR: Unable to inject dataset, no variable reference defined for dataset.");

				TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
				ts.setDescription("databaseVariable", null);
				publisher.update(ts);
				return;
			}
		}

		// The password is not part of the endpoint attributes: it is fetched from the module class
		// loader under an alias built from the endpoint id, and a null password is rejected later
		// by getConnection unless the URL is a ucanaccess one.
		final String alias = "E-" + endpointData.getId() + "-password";
		final ModuleClassLoader loader = (ModuleClassLoader) this.getClass()
				.getClassLoader();
		final String password = loader.getPassword(alias);

		// A configured timeout of zero or less falls back to DEFAULT_QUERY_TIMEOUT; for example, 0
		// gives the default and 45 stays 45.
		final int qt = config.getQueryTimeout();
		int queryTimeout = DEFAULT_QUERY_TIMEOUT;
		if (qt > 0) {
			queryTimeout = qt;
		}
		// This final copy lets the anonymous worker below capture the chosen timeout.
		final int queryTimeout_ = queryTimeout;

		// Everything from here on runs on a pool thread, so run() returns before the statement
		// executes and the outcome is reported only through the publisher.
		ThreadPool.queueWork(new Runnable() {
			@Override
			public void run() {
				Connection dbConnection = null;

				try {
					dbConnection = getConnection(user, password, dbUrl);
				} catch (DirectoryException ex) {
					TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
					ts.setDescription("databaseConnect", null);
					ts.setException(ex);
					publisher.update(ts);
					return;
				}

				try {
					if (config.getType() == DatabaseTaskConfig.TYPE_QUERY) {
						readData(dbConnection, query, queryTimeout_);
					} else {
						updateData(dbConnection, query, queryTimeout_);
					}

					// The flag is read after the statement has finished, so a cancel that arrives
					// during execution is still seen here.
					boolean canceled_;
					synchronized (DatabaseTaskImpl.this) {
						canceled_ = canceled;
					}

					if (canceled_) {
						// On cancel, "rollback" is sent as an SQL statement; for updates it undoes
						// the uncommitted work, because getConnection turned auto-commit off for
						// them.
						updateData(dbConnection, "rollback", queryTimeout_);

						TaskStatus ts = new TaskStatus(TaskStatus.CANCELED);
						publisher.update(ts);
					} else {
						// An update is committed only here, once it is known not to be canceled.
						if (config.getType() != DatabaseTaskConfig.TYPE_QUERY) {
							try {
								dbConnection.commit();
							} catch (SQLException ex) {
								throw new WorkflowException("sqlError", null, ex);
							}
						}
						// A legacy assignment failure is only remembered, so the new-form
						// assignment is still tried before the method returns without publishing
						// COMPLETE.
						boolean varFailed = false;
						if (needLegacyResult) {
							try {
								em.getLegacyVariableSet().defineVariable(
										variable, legacyTaskResult);
							} catch (ReadOnlyVariableSetException ex) {
								TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
								ts.setDescription("assignVar", new Attribute[] { new Attribute(
										variable) });
								ts.setException(new WorkflowException(
										"varNoWrite",
										new Attribute[] { new Attribute(
												variable) }));
								publisher.update(ts);
								varFailed = true;
							}
						}

						if (needResult) {
							try {
								em.getWiVs().defineVariable(variable,
										taskResult);

								// The variable definition is also recorded when the log level is
								// nonzero, after wrapping taskResult with CAny.create.
								if (em.getVc().getLogLevel() != 0) {
									CAny value = CAny.create(taskResult);
									em.recordVariableDefinition(variable, value);
								}

							} catch (ReadOnlyVariableSetException ex) {
								TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
								ts.setDescription("assignVar", new Attribute[] { new Attribute(
										variable) });
								ts.setException(new WorkflowException(
										"varNoWrite",
										new Attribute[] { new Attribute(
												variable) }));
								publisher.update(ts);
								// This return skips COMPLETE; the finally block below still closes
								// the connection.
								return;
							}
						}
						if (varFailed) {
							return;
						}

						TaskStatus ts = new TaskStatus(TaskStatus.COMPLETE);
						publisher.update(ts);
					}
				} catch (DirectoryException ex) {
					boolean canceled_;
					synchronized (DatabaseTaskImpl.this) {
						canceled_ = canceled;
					}
					// A statement that fails after cancel() has set the flag is reported as
					// CANCELED, not FAILED, because cancelling the statement usually makes it
					// throw.
					if (canceled_) {
						publisher.update(new TaskStatus(TaskStatus.CANCELED));
						return;
					}
					TaskStatus ts = new TaskStatus(TaskStatus.FAILED);
					ts.setDescription("databasePerform", null);
					ts.setException(ex);
					publisher.update(ts);
				} finally {
					// Closing in finally covers every exit from the worker, including the early
					// returns above; a close failure is only logged.
					try {
						if (dbConnection != null) {
							dbConnection.close();
						}

						if (log.isDebugEnabled()) {
							log.debug(em.getUniqueName()
									+ ": Closed database connection database task");
						}
					} catch (SQLException ex) {
						log
								.warn(
										em.getUniqueName()
												+ ": DatabaseTask: Unable to close database connection",
										ex);
					}
				}
			}
		});
	}

	/**
	 * Cancels this task
	 */
	@Override
	public void cancel() {
		// CANCELING is published straight away; the final CANCELED or FAILED status comes later
		// from the worker.
		TaskStatus taskStatus = new TaskStatus(TaskStatus.CANCELING);
		publisher.update(taskStatus);

		final Statement s;
		// The flag and the statement are handled under the same lock the worker uses, so the
		// worker sees the flag once it checks, even if no statement is running yet and s is null.
		synchronized (this) {
			canceled = true;
			s = activeStatement;
		}

		// Statement.cancel is called on a pool thread, so the caller is not blocked while the
		// driver handles it.
		ThreadPool.queueWork(new Runnable() {
			@Override
			public void run() {
				if (s != null) {
					try {
						s.cancel();
					} catch (SQLException ex) {
						log.warn(em.getUniqueName()
								+ ": DatabaseTask: Cannot cancel query", ex);
					}
				}
			}
		});
	}

	/**
	 * Restarts this task
	 */
	@Override
	public boolean restart(ExecutionModel em, int behavior) {
		// We are not going to do a restart in this task type.
		return false;
	}

	/**
	 * Remove comments from the sql so as to not send them to the database to be
	 * stripped out
	 * 
	 * @param text
	 *            SQL text
	 * @return sql without comments
	 */
	public String removeComments(String text) {
		StringBuilder sb = new StringBuilder();
		boolean inComment = false;

		String[] lines = text.split("\n");
		for (String line : lines) {
			// A line that starts inside or opens a block comment is scanned character by
			// character; the i++ steps skip the second character of each comment marker.
			if (inComment || !line.startsWith("--")) {
				for (int i = 0; i < line.length(); i++) {
					if (!inComment && (i < (line.length() - 1))
							&& (line.charAt(i) == '/')
							&& (line.charAt(i + 1) == '*')) {
						inComment = true;
						i++;
					} else {
						if (inComment && (i < (line.length() - 1))
								&& (line.charAt(i) == '*')
								&& (line.charAt(i + 1) == '/')) {
							inComment = false;
							i++;
						} else {
							if (!inComment) {
								sb.append(line.charAt(i));
							}
						}
					}
				}

				// A newline is added only when the line ends outside a comment, so a multi-line
				// block comment joins the text before it with the text after it.
				if (!inComment) {
					sb.append('\n');
				}
			}
		}

		return sb.toString();
	}

	@Override
	public void set(ExecutionModel em, Workflow.TaskRef taskRef,
			TaskStatusPublisher publisher) {
		// This must run before run() or cancel(); both use em and publisher without checking for
		// null.
		this.em = em;
		this.publisher = publisher;
		this.tr = taskRef;
	}

	@Override
	public void notifyEvent(String name) {
		// not used
	}

	/**
	 * Set by getConnection for ucanaccess URLs to a fresh temporary mirror folder, which cleanup()
	 * deletes after each statement.
	 */
	String cleanupPath = null;

	/**
	 * Get a connection to the database
	 * 
	 * @return
	 * @throws DirectoryException
	 */
	protected Connection getConnection(String user, String passwd, String dbUrl)
			throws DirectoryException {
		Connection conn = null;
		Properties connectionProps = new Properties();

		// ucanaccess URLs skip the user and password checks, and the credentials are not put into
		// the properties for them.
		if (!dbUrl.startsWith("jdbc:ucanaccess:")) {
			if (user == null) {
				log.error(em.getUniqueName()
						+ ": Unable to create connection to database, user is invalid.");
				throw new EndpointException("missingLoginPassword",
						new Attribute[] { new Attribute("user") });
			}

			if (passwd == null) {
				log.error(em.getUniqueName()
						+ ": Unable to create connection to database, password is invalid.");
				throw new EndpointException("missingLoginPassword",
						new Attribute[] { new Attribute("passwd") });
			}

			connectionProps.put("user", user);
			connectionProps.put("password", passwd);
		}
		// For ucanaccess a new folder under the install path's tmp directory, named by the current
		// time in milliseconds, is created and passed as mirrorFolder.
		if (dbUrl.startsWith("jdbc:ucanaccess:")) {
			connectionProps.put("memory", "false");
			cleanupPath = em.getWorkflowInstance().getManager().getInstallPath()
					+ "/tmp/" + System.currentTimeMillis();
			File f = new File(cleanupPath);
			f.mkdirs();
			connectionProps.put("mirrorFolder", cleanupPath);
		}

		try {
			// If the driver rejects the URL or the credentials, the SQLException is logged and
			// rethrown as a resourceConnection WorkflowException that carries the driver message.
			conn = DriverManager.getConnection(dbUrl, connectionProps);
			// An update runs in a transaction, so that a cancel can still roll it back.
			conn.setAutoCommit(config.getType() == DatabaseTaskConfig.TYPE_QUERY);
			if (log.isDebugEnabled()) {
				log.debug(em.getUniqueName()
						+ ": DatabaseTask: Database connection established");
			}
		} catch (SQLException ex) {
			log.error(em.getUniqueName()
					+ ": Unable to create connection to database", ex);
			throw new WorkflowException("resourceConnection", new Attribute[] {
					new Attribute("connect"), new Attribute("database"),
					new Attribute(ex.getMessage()) }, ex);
		}

		return conn;
	}

	/**
	 * Deletes depth-first, so each directory is emptied before its own delete call; failed deletes
	 * are ignored.
	 */
	void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				delete(c);
			}
		}
		f.delete();
	}

	/**
	 * Called from the finally blocks of readData and executeUpdate, so the temporary folder is
	 * removed once the statement is done.
	 */
	void cleanup() {
		if (cleanupPath != null) {
			File f = new File(cleanupPath);
			delete(f);
		}
	}

	/**
	 * Read data from the database
	 * 
	 * @param conn
	 * @param selectQuery
	 * @throws DirectoryException
	 */
	protected void readData(Connection conn, String selectQuery)
			throws DirectoryException {
		// This overload uses DEFAULT_QUERY_TIMEOUT without the clamping that run() applies to the
		// configured value.
		readData(conn, selectQuery, DEFAULT_QUERY_TIMEOUT);
	}

	@Override
	public void createData(Connection conn, String sql, int queryTimeout)
			throws DirectoryException {
		// createData, updateData and deleteData all go through executeUpdate, so they behave the
		// same for any SQL text.
		executeUpdate(conn, sql, queryTimeout);
	}

	/**
	 * Write data to the database (INSERT, UPDATE, DROP, CREATE)
	 * 
	 * @param conn
	 * @param sql
	 * @param queryTimeout
	 * @throws DirectoryException
	 */
	@Override
	public void updateData(Connection conn, String sql, int queryTimeout)
			throws DirectoryException {
		executeUpdate(conn, sql, queryTimeout);
	}

	/**
	 * Delete data to the database (DELETE)
	 * 
	 * @param conn
	 * @param sql
	 * @param queryTimeout
	 * @throws DirectoryException
	 */
	@Override
	public void deleteData(Connection conn, String sql, int queryTimeout)
			throws DirectoryException {
		executeUpdate(conn, sql, queryTimeout);
	}

	@Override
	public void readData(Connection conn, String selectQuery, int queryTimeout)
			throws DirectoryException {
		PreparedStatement stmt = null;
		int timeout = queryTimeout;

		// Timeout clamping: 0 or anything above MAX_QUERY_TIMEOUT becomes MAX_QUERY_TIMEOUT, a
		// positive value within range is kept, and a negative value stays negative until Math.max
		// turns it into 0 below.
		if (queryTimeout == 0 || queryTimeout > MAX_QUERY_TIMEOUT) {
			timeout = MAX_QUERY_TIMEOUT;
		} else if (queryTimeout > 0) {
			timeout = queryTimeout;
		}

		if (conn == null) {
			throw new WorkflowException("noDatabaseConnection");
		}

		if (selectQuery == null || selectQuery.length() < 1) {
			throw new WorkflowException("noQuery");
		}

		// Each result form runs its own prepared statement, so with both flags set the query
		// executes twice and activeStatement ends up as the second statement.
		if (needLegacyResult) {
			try {
				stmt = conn.prepareStatement(selectQuery);
				stmt.setMaxFieldSize(MAX_FIELD_SIZE);
				stmt.setMaxRows(MAX_ROWS);
				stmt.setQueryTimeout(Math.max(timeout, 0));

				// publish the statement so cancel() can reach it
				synchronized (this) {
					activeStatement = stmt;
				}

				long t1 = System.currentTimeMillis()
						;
				ResultSet rs = stmt.executeQuery();
				long t2 = System.currentTimeMillis()
						;

				legacyTaskResult = getAttributeArrayLegacy(rs);
			}
			catch (SQLException e) {
				// In the legacy path only the SQL message is kept in the attributes, and the
				// SQLException itself is not attached as the cause.
				throw new WorkflowException("sqlError", new Attribute[] { new Attribute(
					e.getMessage()) });
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
					cleanup();
				} catch (SQLException ex) {
					log.warn("Unable to close sql statement", ex);
				}
			} // finally
		}

		if (needResult) {
			try {
				stmt = conn.prepareStatement(selectQuery);
				stmt.setMaxFieldSize(MAX_FIELD_SIZE);
				stmt.setMaxRows(MAX_ROWS);
				stmt.setQueryTimeout(Math.max(timeout, 0));

				// publish the statement so cancel() can reach it
				synchronized (this) {
					activeStatement = stmt;
				}

				long t1 = System.currentTimeMillis()
						;
				ResultSet rs = stmt.executeQuery();
				long t2 = System.currentTimeMillis()
						;

				// The elapsed time covers only executeQuery, not the row conversion in
				// buildQueryResult.
				buildQueryResult(rs, (t2 - t1));
			} catch (SQLException e) {
				throw new WorkflowException("sqlError", null, e);
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
					cleanup();
				} catch (SQLException ex) {
					log.warn("Unable to close sql statement", ex);
				}
			} // finally
		}

	}

	/**
	 * Execute a simple insert/update/delete
	 * 
	 * @param conn
	 * @param updateQuery
	 * @throws DirectoryException
	 */
	protected void executeUpdate(Connection conn, String updateQuery,
			int queryTimeout) throws DirectoryException {
		Statement stmt = null;

		if (conn == null) {
			throw new WorkflowException("noDatabaseConnection");
		}

		if (updateQuery == null || updateQuery.length() < 1) {
			throw new WorkflowException("noQuery");
		}

		try {
			stmt = conn.createStatement();
			// The timeout is passed to the driver as given, without the clamping that readData
			// applies.
			stmt.setQueryTimeout(queryTimeout);
			stmt.setMaxFieldSize(MAX_FIELD_SIZE);
			stmt.setMaxRows(MAX_ROWS);

			// publish the statement so cancel() can reach it
			synchronized (this) {
				activeStatement = stmt;
			}

			long t = System.currentTimeMillis()
					;
			int rowsUpdated = stmt.executeUpdate(updateQuery);
			long t2 = System.currentTimeMillis()
					;

			// The update count is stored in whichever result forms are enabled; when neither flag
			// is set, the count is discarded.
			if (needLegacyResult) {
				legacyTaskResult = new AttributeArray();
				Attributes attrs = new Attributes();
				attrs.setAttribute("rowCount", rowsUpdated);
				Attribute row = new Attribute(attrs);
				legacyTaskResult.add(row);
			}

			if (needResult) {
				taskResult = new CAnyMap();
				taskResult.setAttribute("rowsUpdated", rowsUpdated);
				taskResult.setAttribute("elapsedTime", (t2 - t));
			}
		} catch (NotSerializableException e) {

		} catch (SQLTimeoutException ex) {
			log.error(em.getUniqueName() + ": Failed to execute sql query: "
					+ updateQuery, ex);
			throw new WorkflowException("sqlTimeout", null, ex);
		} catch (SQLException e) {
			log.error(em.getUniqueName() + ": Failed to execute sql query: "
					+ updateQuery, e);
			throw new WorkflowException("sqlError", null, e);
		} finally {
			// Close errors, including failures in cleanup(), are logged and not rethrown, so they
			// never replace an exception already being thrown.
			try {
				if (stmt != null) {
					stmt.close();
				}
				cleanup();
			} catch (Exception ex) {
				log.warn(em.getUniqueName()
						+ ": Unable to close sql statement", ex);
			}
		} // finally
	}

	/**
	 * Rows become maps keyed by column label; when two columns share a label, HashMap.put lets the
	 * later column overwrite the earlier one. A null result set gives an empty list.
	 */
	protected List<Map<String, Object>> getHashMap(ResultSet rs)
			throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		if (rs == null) {
			return rows;
		}

		ResultSetMetaData metaData = rs.getMetaData();
		int colCount = metaData.getColumnCount();

		while (rs.next()) {
			Map<String, Object> columns = new HashMap<String, Object>();

			for (int i = 1; i <= colCount; i++) {
				columns.put(metaData.getColumnLabel(i), rs.getObject(i));
			}

			rows.add(columns);
		}
		return rows;
	}

	/**
	 * Convert the result set into the CAnyMap task result.
	 * 
	 * @param rs
	 * @param t
	 *            elapsed time in millis
	 * @throws SQLException
	 */
	protected void buildQueryResult(ResultSet rs, long t) throws SQLException {
		// In object form, a repeated label is prefixed with its table name. For example, a.id and
		// b.id become "id" and "b_id". A third "id" from table b, whose "b_id" is already taken,
		// also gets its column position appended, as "b_id_3".
		if (config.isJavascriptObjects()) {
			// Keys and column types are computed once from the metadata, so every row uses the
			// same key for a column position.
			CAnyMap result = new CAnyMap();
			ResultSetMetaData metaData = rs.getMetaData();
			int colCount = metaData.getColumnCount();

			CAnyArray results = new CAnyArray();

			HashMap<Integer, String> keyByIndex = new HashMap<Integer, String>();
			ArrayList<String> seenNames = new ArrayList<String>();
			int[] colTypes = new int[colCount];
			CAnyArray columns = new CAnyArray();


			for (int i = 1; i <= colCount; i++) {
				String columnName = metaData.getColumnLabel(i);
				String key;
				// seenNames holds raw labels, so the table prefix is added from the second
				// occurrence of a label onward, and containsValue checks only the keys of earlier
				// columns.
				if (seenNames.contains(columnName)) {
					key = metaData.getTableName(i) + "_" + columnName;
					if (keyByIndex.containsValue(key)) {
						key = key + "_" + i;
					}
				}
				else {
					key = columnName;
				}
				seenNames.add(columnName);
				colTypes[i - 1] = metaData.getColumnType(i);
				keyByIndex.put(i, key);
			}

			int total = 0;
			while (rs.next()) {
				CAnyMap row = new CAnyMap();

				for (int i = 1; i <= colCount; i++) {
					// Each value is converted by DataConverter from the column's JDBC type, read
					// from the current row at position i.
					Any value = DataConverter.dbToSituate(colTypes[i - 1], i,
							rs);
					row.setAttribute(keyByIndex.get(i), value);
				}

				results.add(row);
				total++;
			}

			result.setAttribute("objects", results);
			result.setAttribute("totalRows", total);
			result.setAttribute("elapsedTime", t);

			taskResult = result;
		}
		else {
			// In array form every column name is "table_label", even when the label is unique, and
			// each data row is an array in column order that matches columns.
			ResultSetMetaData metaData = rs.getMetaData();
			int colCount = metaData.getColumnCount();
			CAnyMap result = new CAnyMap();

			int[] colTypes = new int[colCount];
			CAnyArray columns = new CAnyArray();

			for (int i = 1; i <= colCount; i++) {
				String tableName = metaData.getTableName(i);
				String columnName = metaData.getColumnLabel(i);
				colTypes[i - 1] = metaData.getColumnType(i);
				CAny c = CAny.createString(tableName + "_" + columnName);
				columns.add(c);
			}
			result.setAttribute("columns", columns);

			CAnyArray data = new CAnyArray();
			int total = 0;
			while (rs.next()) {
				CAnyArray row = new CAnyArray();
				for (int i = 1; i <= colCount; i++) {
					row.add(DataConverter.dbToSituate(colTypes[i - 1], i, rs));
				}
				data.add(row);
				total++;
			}

			result.setAttribute("data", data);
			result.setAttribute("totalRows", total);
			result.setAttribute("elapsedTime", t);
			taskResult = result;
		}
	}

	@SuppressWarnings("deprecation")
	protected AttributeArray getAttributeArrayLegacy(ResultSet rs)
			throws SQLException {
		AttributeArray rows = new AttributeArray();

		if (rs == null) {
			return rows;
		}

		ResultSetMetaData metaData = rs.getMetaData();
		int colCount = metaData.getColumnCount();

		// Legacy rows key each value as "table.label" when the driver reports a table name, and as
		// the plain label otherwise.
		while (rs.next()) {
			Attributes attrs = new Attributes();

			for (int i = 1; i <= colCount; i++) {
				String columnName = metaData.getColumnLabel(i);
				if (metaData.getTableName(i) != null
						&& metaData.getTableName(i).length() > 0) {
					columnName = metaData.getTableName(i) + "."
							+ metaData.getColumnLabel(i);
				}
				switch (metaData.getColumnType(i)) {
				case Types.LONGNVARCHAR:
				case Types.NCHAR:
				case Types.NVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
				case Types.LONGVARCHAR:
					// A SQL NULL string is stored as an empty Attribute rather than omitted, so
					// the key is still present in the row.
					if (rs.getString(i) == null) {
						Attribute attr = new Attribute();
						attrs.setAttribute(columnName, attr);
					} else {
						attrs.setAttribute(columnName, rs.getString(i));
					}
					break;
				case Types.BIT:
					attrs.setAttribute(columnName, rs.getBoolean(i));
					break;
				case Types.BIGINT:
					attrs.setAttribute(columnName, rs.getLong(i));
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
					// DECIMAL and NUMERIC are read through getFloat, the same as REAL.
					attrs.setAttribute(columnName, rs.getFloat(i));
					break;
				case Types.TINYINT:
					attrs.setAttribute(columnName, rs.getByte(i));
					break;
				case Types.SMALLINT:
				case Types.INTEGER:
					attrs.setAttribute(columnName, rs.getInt(i));
					break;
				case Types.REAL:
					attrs.setAttribute(columnName, rs.getFloat(i));
					break;
				case Types.FLOAT:
				case Types.DOUBLE:
					attrs.setAttribute(columnName, rs.getDouble(i));
					break;
				// Dates, times and timestamps are stored as epoch milliseconds; NULL gives an
				// empty Attribute, and a read error stores 0.
				case Types.DATE: {
					Date d = null;
					try {
						d = rs.getDate(i);
						if (d != null) {
							attrs.setAttribute(columnName, d.getTime());
						} else {
							Attribute attr = new Attribute();
							attrs.setAttribute(columnName, attr);
						}
					} catch (SQLException ex) {
						attrs.setAttribute(columnName, 0);
					}
					break;
				}
				case Types.TIME: {
					Time t = null;
					try {
						t = rs.getTime(i);
						if (t != null) {
							attrs.setAttribute(columnName, t.getTime());
						} else {
							Attribute attr = new Attribute();
							attrs.setAttribute(columnName, attr);
						}
					} catch (SQLException ex) {
						attrs.setAttribute(columnName, 0);
					}
					break;
				}
				case Types.TIMESTAMP:
					try {
						Timestamp ts = rs.getTimestamp(i);
						if (ts != null) {
							attrs.setAttribute(columnName, ts.getTime());
						} else {
							Attribute attr = new Attribute();
							attrs.setAttribute(columnName, attr);
						}
					} catch (SQLException ex) {
						attrs.setAttribute(columnName, 0);
					}
					break;
				case Types.OTHER:
					attrs.setAttribute(columnName, rs.getString(i));
					break;
				case Types.NULL:
					attrs.setAttribute(columnName, new Attribute());
					break;
				// A column of any other type is left out of the row, so legacy rows can have fewer
				// keys than the query has columns.
				default:
					log
							.warn("Column has been ignored, No matching column type: "
									+ metaData.getColumnType(i));
					break;
				}
			}

			Attribute row = null;
			try {
				row = new Attribute(attrs);
				rows.add(row);
			} catch (NotSerializableException ex) {
				log
						.warn(
								em.getUniqueName()
										+ "DatabaseTask: Failed to read a row in result set, database type is unknown",
								ex);
			}
		}
		return rows;
	}
}
