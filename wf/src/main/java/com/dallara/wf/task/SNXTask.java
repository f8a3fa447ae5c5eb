/*
 * Runs one configured bookkeeping operation per workflow step. run() reads logging settings, takes
 * the shared data model from the manager, publishes RUNNING and dispatches on the configured
 * operation to a method that returns true or false. Each operation opens a per-task log through
 * createTaskLog, reads inputs from workflow variables or dated JSON files, opens an import or
 * realized-trades session, writes through it and commits or rolls back. A failing operation sets
 * FAILED on the shared status and publishes a clone, and run() adds COMPLETE or CANCELED. Timing
 * operations pass EOD times to later steps through workflow variables, and the static suppressList
 * carries onboard suppress actions to later imports.
 */
package com.dallara.wf.task;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.CurrencyMaster;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.EODRun;
import com.senex.tableObj.EODRunFactory;
import com.senex.tableObj.EntityMaster;
import com.senex.tableObj.EntityMasterFactory;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.senex.tableObj.MainTradeFactory;
import com.senex.tableObj.OpenTrade;
import com.senex.tableObj.OpenTradeFactory;
import com.senex.tableObj.SubTrade;
import com.senex.tableObj.SubTradeFactory;
import com.senex.tableObj.Transfer;
import com.senex.tableObj.TransferFactory;
import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.AnyConverter;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.DataConversionException;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.SituateProperties;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.CAnyArray;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.situate.text.TextFormatter;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.SNXConfig;
import com.dallara.wf.senex.AuditEntry;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.ImportSession;
import com.dallara.wf.senex.Session;
import com.dallara.wf.senex.TradingFees;
import com.dallara.wf.senex.exchgl.post.ComputeEntityBalance;
import com.dallara.wf.senex.model.LedgerEntry;
import com.dallara.wf.senex.model.SettlePrice;
import com.dallara.wf.senex.model.Trade;
import com.dallara.wf.senex.model.Transaction;
import com.dallara.wf.senex.model.parser.ModelParser;
import com.dallara.wf.senex.model.parser.ModelParserException;
import com.dallara.wf.senex.report.ReportDataGenerator;
import com.dallara.wf.senex.report.model.ReportModel;
import com.dallara.wf.senex.report.model.parser.ReportModelParser;
import com.dallara.wf.senex.rt.RealizedTradesSession;
import com.dallara.wf.senex.sim.FuturesTradeSim;
import com.dallara.wf.senex.sim.SimResults;
import com.dallara.wf.task.status.SNXTaskStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.logging.Log;

/**
 * One instance serves one task reference. set() must be called before run(), because run(),
 * getUniqueName and every operation read execModel, taskRef, config and publisher. printStream,
 * fileOutputStream, status and partials are instance fields shared by all operation methods, so
 * each method leaves them in whatever state the next call on this instance will see. doPerf is the
 * one place where several threads use these fields at the same time.
 */
public class SNXTask implements WorkflowTask
{

	/**
	 * Class-level logger shared by all instances. Most operations log through dm.getLog() instead;
	 * this one is used by ImmutableDate and for decode errors in setEntityTiming.
	 */
	public static Log log = LogFactory.getLog(SNXTask.class);
	/**
	 * Recomputed at the start of every run() from the workflow instance's debug flag and the
	 * log_snx level, so a value set before run() does not survive it.
	 */
	boolean debug = false;
	/**
	 * The model every operation works through: it opens import, master and realized-trade
	 * sessions, holds the database and quote connectors, the instrument, currency and account
	 * lookups, and the quote and price caches.
	 */
	DataModel dm;
	
	/**
	 * The file under the current task log. createTaskLog opens it and closeTaskLog closes it.
	 * run() checks it for null after the operation returns, and once any log has been opened it is
	 * never reset to null.
	 */
	FileOutputStream fileOutputStream;
	/**
	 * All operation output, including output from the do* helpers and from read and readOnboard,
	 * goes to this stream. createTaskLog points it at the task log file, and closeTaskLog closes
	 * whatever stream is current at that moment.
	 */
	PrintStream printStream;


	/**
	 * The do* helpers, such as doImportTrades, doImportTransactions and doOnboard, print to
	 * printStream without opening a log themselves. A caller invoking them outside run() must
	 * therefore supply a stream here first.
	 */
	public void setDebugTaskLog(PrintStream ps) {
		printStream = ps;
	}
	
	/**
	 * Shared by all task instances. Accounts are added by the onboard "suppress" action and
	 * cleared by setEntityTiming. Every access synchronizes on the list itself.
	 */
	static final ArrayList<Integer>suppressList = new ArrayList<Integer>();
	
	/**
	 * One parser instance serves onboard, trade and transaction imports. It turns input maps into
	 * Trade, Transaction, LedgerEntry and SettlePrice objects, and it throws ModelParserException
	 * when a map cannot be read.
	 */
	ModelParser modelParser = ModelParser.instance();

	/**
	 * Plain holder for one order fill: client and exchange order ids, type, side, status,
	 * instrument key (putCall, strike, contractDate), quantity, price, time, display name and
	 * fees.
	 */
	class Partial
	{
		private String			clientOrderID;
		private String			type;
		private String			side;
		private String			status;
		private String			instrument;
		private BigDecimal		quantity;
		private Date			timestamp;
		private String			orderID;
		private BigDecimal		price;
		private String			putCall;
		private BigDecimal		strike;
		private Date			contractDate;
		private String			tradeType;
		private String	displayInstrument;
		TradingFees fees;
	}
	final ArrayList<Partial>partialList = new ArrayList<Partial>();

	/**
	 * Non-filled trades waiting for their order's fill. doImportTrades empties it before returning
	 * normally.
	 */
	final ArrayList<Trade>partials = new ArrayList<Trade>();
	
	/**
	 * Used as the prefix of log lines. It joins the execution model's unique name and the task
	 * name with a slash, so it needs set() to have run first.
	 */
	public String getUniqueName()
	{
		return execModel.getUniqueName() + "/" + taskRef.getName();
	}

	/** is task canceled */
	private boolean		canceled = false;

	/** {@inheritDoc} */
	@Override
	public synchronized void cancel()
	{
		// Only the flag changes here. The row loops of processJSONQuotes and processJSONPositions
		// test it between rows, and run() checks it after the operation returns. Every other
		// operation runs to its end regardless of cancellation.
		canceled = true;
		// CANCELING is published at once. The final CANCELED status is published by run() once the
		// running operation has returned.
		publisher.update(new TaskStatus(TaskStatus.CANCELING));
	}

	public void setDataModel(DataModel dm) {
		this.dm = dm;
	}
	/** {@inheritDoc} */
	@Override
	public void notifyEvent(String guid)
	{
		// ignore
	}

	/** {@inheritDoc} */
	@Override
	public void run()
	{
		// Settings come from the manager that owns the workflow instance, so every task under that
		// manager reads the same property values.
		SituateProperties sp = execModel.getWorkflowInstance().getManager().getSituateProperties();
		debug = execModel.getWorkflowInstance().isDebugEnabled();
		int level = sp.getLevelProperty("log_snx", 3);
		// A log_snx level of 2 or less forces debug on, and the default level is 3.
		if (level <= 2) debug = true;

		// snx_discover_pnlrev defaults to true. It is written into a static setting of
		// ComputeEntityBalance, called through the class name, so the value last set by any run()
		// applies to every later use of that class in the JVM.
		boolean discover_pnlrev = sp.getBooleanProperty("snx_discover_pnlrev", true);
		ComputeEntityBalance.setDiscoverPNLRev(discover_pnlrev);
		
		// The model is taken from the manager on every run and replaces any value from
		// setDataModel.
		dm = execModel.getWorkflowInstance().getManager().getSnxModel();

		log.info(getUniqueName() + ": SNX task starts, operation is: " + config.getOperation());
		// status must exist before an operation calls createTaskLog, which writes the log path
		// into it.
		status = new SNXTaskStatus(TaskStatus.RUNNING);
		try {
			// A clone is published so that later changes to status do not show through the object
			// already sent.
			publisher.update((SNXTaskStatus)status.clone());
		} catch (CloneNotSupportedException e) {
		}
		try {
			// completeInit binds the model to the manager, this execution model and this task
			// before any operation touches it. A Throwable from it reaches the catch at the end
			// and fails the task, like a failure inside an operation.
			dm.completeInit(execModel.getWorkflowInstance().getManager(), execModel, taskRef);

			boolean rv = true;
			// rv starts as true, so an operation value that matches no case completes the task
			// without doing anything and without opening a log.
			switch (config.getOperation())
			{
				case SNXConfig.OP_BUILD_REPORT_DATA:
					rv = buildReportData();
					break;
				case SNXConfig.OP_BUILD_COLLECTION:
					rv = buildCollection();
					break;
				case SNXConfig.OP_REBUILD_PNL_OFFSETS:
					rv = rebuildPNLOffsets();
					break;
				case SNXConfig.OP_SIM_FUTURES:
					rv = simFuturesTrades();
					break;
				case SNXConfig.OP_ESTABLISH_SYSPROCESSTIME:
					rv = establishSysProcessTime();
					break;
				case SNXConfig.OP_PERF:
					rv = doPerf();
					break;
				case SNXConfig.OP_UNMATCH:
					rv = processUnmatch();
					break;
				case SNXConfig.OP_RECORD_ENTITY_TIMING:
					rv = recordEntityTiming();
					break;

				case SNXConfig.OP_SET_ENTITY_TIMING:
					rv = setEntityTiming();
					break;

				case SNXConfig.OP_TEST_EOD:
					rv = testEOD();
					break;
	
				case SNXConfig.OP_RESET:
				{
					// Reset only rebuilds the model's caches. It opens no task log and cannot fail
					// except by throwing, which the outer catch turns into FAILED.
					dm.rebuildCaches();
					rv = true;
					break;
				}
	
				case SNXConfig.OP_PROCESS_JSON_TRADES:
				{
					rv = processJSONTrades();
					break;
				}
	
				case SNXConfig.OP_PROCESS_JSON_TRANSACTIONS:
				{
					rv = processJSONTransactions();
					break;
				}
				
				case SNXConfig.OP_PROCESS_ONBOARD:
				{
					rv = processOnboardImport();
					break;
				}
				
				case SNXConfig.OP_RUN_REALIZED_TRADES:
				{
					rv = runRealizedTrades();
					break;
				}
	
				case SNXConfig.OP_RUN_M2M:
				{
					rv = runMarkToMarket();
					break;
				}
	
				case SNXConfig.OP_RUN_SV:
				{
					rv = runSettleValue();
					break;
				}
	
				case SNXConfig.OP_RUN_EGL:
				{
					rv = runExchangeGainLoss();
					break;
				}
				
				case SNXConfig.OP_PROCESS_JSON_POSITIONS:
				{
					// Positions and balances share one importer. The kind string only names the
					// folder that read() scans when the files method is enabled.
					rv = processJSONPositions("positions");
					break;
				}
				
				case SNXConfig.OP_PROCESS_JSON_QUOTES:
				{
					rv = processJSONQuotes();
					break;
				}
				
				case SNXConfig.OP_PROCESS_JSON_BALANCES:
				{
					rv = processJSONPositions("balances");
					break;
				}

				case SNXConfig.OP_PROCESS_EXCHANGE_INFO:
				{
					rv = processExchangeInfo();
					break;
				}
				case SNXConfig.OP_CLEANUP:
				{
					rv = runCleanup();
					break;
				}
			}
			// An operation that returns early on bad inputs leaves its task log open
			if (fileOutputStream != null) closeTaskLog();
			// Cancellation takes priority over the result: an operation that succeeded still ends
			// as CANCELED when cancel() was called while it ran.
			if (canceled) {

				status.setStatus(TaskStatus.CANCELED);
				try {
					publisher.update((SNXTaskStatus)status.clone());
				} catch (CloneNotSupportedException e) {
				}
				return;
			}

			// When rv is false nothing more is published here, so the last status the operation
			// published is the final one, or RUNNING if it published none.
			if (rv)
			{
				status.setStatus(TaskStatus.COMPLETE);
				try {
					publisher.update((SNXTaskStatus)status.clone());
				} catch (CloneNotSupportedException e) {
				}
				return;
			}
		} catch (Throwable t) {
			// Any exception or error from the dispatch lands here, including ClassCastException
			// from a workflow variable of the wrong type and NullPointerException from a missing
			// input field. The Throwable is attached to the FAILED status.
			status.setStatus(TaskStatus.FAILED);
			status.setException(t);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) {
			}
		}

	}

	/**
	 * Removes ledger rows with source EG and a zero base amount for every entity, since the delete
	 * has no entity filter. The task log is closed in finally.
	 */
	@SuppressWarnings("resource")
	public boolean runCleanup() {

		if (!createTaskLog()) return false;
		
		printStream.println("Running cleanup");
		ImportSession iss = null;
		Connection c = null;
		PreparedStatement ps = null;
		try {
			// The session is opened with no time window and entity 0. The delete runs on a
			// separate pool connection, not through the session's transaction, and iss.commit()
			// follows it.
			iss = dm.startImport(printStream, null, null, 0);
			c = dm.getConnector().getPoolConnection();

			ps = c.prepareStatement("DELETE FROM GeneralLedger WHERE Source = 'EG' AND BaseAmount = 0");
			ps.execute();
			iss.commit();
			printStream.println(" -- End Cleanup -- ");
		} catch (SQLException|WorkflowException ex) {
			printStream.println("Data conversion or type conversion exception");
			ex.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally {
			if (ps != null) try { ps.close(); } catch (SQLException ex) {} 
			dm.getConnector().returnConnection(c);
			closeTaskLog();
			if (iss != null) iss.close();
		}
		
		return true;

	}

	
	/**
	 * Imports one onboard document for an entity within a single import session. Inputs are read
	 * first, and a missing one publishes snxBadInputs before any session opens. doOnboard then
	 * writes instruments and accounts, and the session is committed again only when doOnboard
	 * returns true.
	 */
	@SuppressWarnings("resource")
	public boolean processOnboardImport() {

		if (!createTaskLog()) return false;
		
		printStream.println("------------------------------------------------------------------------------------------");
		printStream.println("Process Onboard Import");
		dm.getLog().info("processOnboardImport");
		CAnyMap		ca;
		int			entityID;
		Date		curProcessTime;
		Date		lastProcessTime;

		try
		{
			entityID = execModel.evaluateInt32("EntityID","entity.ID");
			curProcessTime = (Date) execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date) execModel.getWiVs().getVariable("lastProcessTime");

			// x-snx_use_files switches the source from the configured input variable to a file
			// chosen by entity and lastProcessTime's date. readOnboard returns null when that file
			// is missing, and doOnboard treats null as nothing to import.
			boolean use_files = execModel.getWorkflowInstance().getManager().getSituateProperties().getBooleanProperty("x-snx_use_files",false);
			if (use_files) {
				printStream.println("   LastProcessTime: " + dm.format(lastProcessTime));
				printStream.println("    CurProcessTime: " + dm.format(curProcessTime));
				
				printStream.println("Using files method");
				ca = readOnboard(entityID,curProcessTime,lastProcessTime);

			} else {
				// The configured variable must hold a map. Another type throws ClassCastException,
				// which is not caught here and is reported by run().
				ca = (CAnyMap) execModel.getWiVs().getVariable(config.getInputVariable());
			}
		} catch (WorkflowException|UndefinedVariableException ex) {
			dm.getLog().error("Failed to decode inputs",ex);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}
	
		ImportSession iss = null;
		
		try {
			// The session covers lastProcessTime to curProcessTime for this entity. doOnboard
			// commits it after each account, so the rollback below only undoes writes made since
			// the last of those commits.
			iss = dm.startImport(printStream, lastProcessTime, curProcessTime, entityID);
			if (!doOnboard(iss,entityID,ca)) {
				iss.getTransaction().rollback();
				printStream.println("doOnboard failed!");
				return false;
			}
			// This commit covers whatever was written after doOnboard's last per-account commit,
			// such as the instrument rows when the document has no accounts section.
			iss.commit();
			
			printStream.println(" -- End Process Onboard Import -- ");

		} catch (DataConversionException|TypeException|WorkflowException e) {
			printStream.println("Data conversion or type conversion exception");
			e.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(e);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e1) { }
			return false;
		}
		finally
		{
			closeTaskLog();
			if (iss != null) iss.close();
			
		}
		return true;
	}

	
	/**
	 * iss must already be open, and entityID tags every row written. effectDate supplies importID
	 * and the dates of the cash rows, and is the fallback date for positions. Failures found while
	 * checking the input publish FAILED and return false, leaving the rollback to the caller.
	 */
	public boolean doOnboard(ImportSession iss, int entityID, AnyMap ca)
			throws TypeException, DataConversionException, WorkflowException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		// A missing file in files mode and an empty document both count as success.
		// processOnboardImport then commits an empty session.
		if ((ca == null) || (ca.size() == 0)) return true;

		Any attr = ca.getAttribute("effectDate");
		// A missing effectDate, or one of type 10, fails before anything is written or any
		// connection is taken.
		if ((attr == null) || (attr.getType() == 10))
		{
			printStream.println("Effect date must be specified");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}
		Date importDate = AnyConverter.convertToDate(attr,"effectDate");
		
		Date curProcessTime;
		Date lastProcessTime;

		try
		{
			// curProcessTime is needed below as the time at which position settle prices are
			// stored. Both variables must be defined, or the onboard fails here.
			curProcessTime = (Date) execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date) execModel.getWiVs().getVariable("lastProcessTime");
		} catch (UndefinedVariableException ex) {
			printStream.println("last and cur process time must be set");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}
		// importID is effectDate in whole seconds: 1,600,000,000,500 ms gives 1,600,000,000. The
		// int cast keeps only the low 32 bits of larger values.
		int importID = (int)(importDate.getTime() / 1000);

		// Ensure instruments are created as appropriate

		attr = ca.getAttribute("entity");
		if ((attr != null) && ((attr.getType() == 3) || (attr.getType() == 4))) {
			iss.taskLog().println("WARNING: entity in onboard file is ignored");
		}
		
		Connection c = null;
		
		printStream.println("EffectDate: " + dm.format(importDate));
		printStream.println("    Entity: " + entityID);

		try {
			
			// The pool connection serves only the TraderAccount lookup. All rows are written
			// through iss, so they follow the session's commits and rollbacks.
			c = dm.getConnector().getPoolConnection();
			
			attr = ca.getAttribute("instruments");
			
			if ((attr != null) && (attr.getType() != 10)) {
				
				AnyArray instrArray = attr.getArray();
				
					
				// Each instrument entry needs instrument and exchange. instrumentType falls back
				// to type 11 when absent; otherwise typeFromName converts the name.
				for (int i = 0; i < instrArray.size(); i++) {
					CAnyMap m = (CAnyMap) instrArray.get(i).getMap();

					String instrument = m.getAttribute("instrument").getString();
					
					attr = m.getAttribute("exchange");
					if ((attr == null) || (attr.getType() == 10)) {
						printStream.println("'exchange' must be specified in onboard");
						status.setStatus(TaskStatus.FAILED);
						status.setDescription("dataConversion", null);
						try {
							publisher.update((SNXTaskStatus)status.clone());
						} catch (CloneNotSupportedException e) { }
						return false;
					}
					
					
					// exchange is converted to an integer exchange id. A value that cannot be
					// converted throws DataConversionException, which processOnboardImport reports
					// as dataConversion.
					int exchID = AnyConverter.convertToInt(attr, "exchID");

					attr = m.getAttribute("instrumentType");
					int type;

					if ((attr == null) || (attr.getType() == 10)) {
						type = 11;
					} else {
						String tn = attr.getString();
						type = dm.typeFromName(tn);
					}


					// Fall back to alternate field names
					
					String tradeCurrency = null;
					
					// Each field falls back to an alternate name: tradeCurrency/baseAsset,
					// incomeCurrency/quoteAsset, lotDecimal/baseAssetPrecision,
					// pairDecimal/quotePrecision. A present primary field wins, and null or type
					// 10 counts as absent.
					if (((attr = m.getAttribute("tradeCurrency")) == null ) || attr.isNull() || (attr.getType() == 10)) {
						if (((attr = m.getAttribute("baseAsset")) == null ) || attr.isNull() || (attr.getType() == 10)) {
						} else {
							tradeCurrency = attr.getString();
						}
					} else {
						tradeCurrency = attr.getString();
					}
					
					String incomeCurrency = null;

					if (((attr = m.getAttribute("incomeCurrency")) == null ) || attr.isNull() || (attr.getType() == 10)) {
						if (((attr = m.getAttribute("quoteAsset")) == null ) || attr.isNull() || (attr.getType() == 10)) {
						} else {
							incomeCurrency = attr.getString();
						}
					} else {
						incomeCurrency = attr.getString();
					}
					
					int lotDecimal = 0;
					
					if (((attr = m.getAttribute("lotDecimal")) == null ) || attr.isNull() || (attr.getType() == 10)) {
						if (((attr = m.getAttribute("baseAssetPrecision")) == null ) || attr.isNull() || (attr.getType() == 10)) {
						} else {
							lotDecimal = attr.getInt32();
						}
					} else {
						lotDecimal = attr.getInt32();
					}

					int pairDecimal = 0;
					
					if (((attr = m.getAttribute("pairDecimal")) == null ) || attr.isNull() || (attr.getType() == 10)) {
						if (((attr = m.getAttribute("quotePrecision")) == null ) || attr.isNull() || (attr.getType() == 10)) {
						} else {
							pairDecimal = attr.getInt32();
						}
					} else {
						pairDecimal = attr.getInt32();
					}
					
					

					// tradeCurrency is required, while incomeCurrency may stay null.
					if (tradeCurrency == null) {
						status.setStatus(TaskStatus.FAILED);
						status.setDescription("snxGeneric", new Attribute[] { new Attribute("One or more fields failed to parse"), });
						try {
							publisher.update((SNXTaskStatus)status.clone());
						} catch (CloneNotSupportedException e) { }
						return false;
					}

					// A zero or missing precision becomes 20, so an explicit 0 cannot be imported.
					if (lotDecimal == 0) lotDecimal = 20;
					if (pairDecimal == 0) pairDecimal = 20;
					
					// importInstrument can return null. In that case no default exchange mapping
					// is written for the instrument name, and the loop continues with the next
					// entry.
					InstrMaster im = dm.importInstrument(iss, exchID, instrument, type, tradeCurrency, incomeCurrency, lotDecimal, pairDecimal);
					if (im != null) dm.setDefaultExchangeMap(iss, exchID, instrument, im.getID(), type);
					
				}
			}
			
			// now do the account setups
	
			attr = ca.getAttribute("accounts");
			
			if ((attr != null) && (attr.getType() != 10)) {
				
				AnyArray acctArray = attr.getArray();
				
					
				// Accounts are processed in input order, and each ends with its own commit. A
				// failure in the third account therefore leaves the first two accounts stored.
				for (int acctIndex = 0; acctIndex < acctArray.size(); acctIndex++) {
					
					AnyMap acct = acctArray.get(acctIndex).getMap();
					
	
					attr = acct.getAttribute("accountID");
						
					// accountID must be type 3 or 4, both read with getInt32. A string id is
					// rejected here, unlike traderID below, which also accepts a string.
					if ((attr == null) || ((attr.getType() != 3) && (attr.getType() != 4))) {
						printStream.println("accountID not set in input");
						status.setStatus(TaskStatus.FAILED);
						status.setDescription("dataConversion", null);
						try {
							publisher.update((SNXTaskStatus)status.clone());
						} catch (CloneNotSupportedException e) { }
						return false;
					}
					
					
					int accountID = attr.getInt32();
					
					printStream.println("Loading account: " + accountID);
					
					int traderID = -1;

					attr = acct.getAttribute("traderID");
					
					// Without an integer or string traderID, the trader is looked up from
					// TraderAccount with role 101. Exactly one row is required: none or more than
					// one fails the onboard.
					if ((attr == null) || ((attr.getType() != 3) && (attr.getType() != 4) && (attr.getType() != 7))) {

						ps = c.prepareStatement(
						"SELECT " +
						"    TraderID " +
						"FROM " +
						"    TraderAccount " +
						"WHERE " +
						"    AccountID = ? " +
						"    AND RoleID = 101");

						ps.setInt(1, accountID);
						
						rs = ps.executeQuery();
						while (rs.next())
						{
							// Reaching a second row means the account has more than one trader in
							// that role.
							if (traderID != -1) {
								printStream.println("Cannot find traderID from accountID");
								status.setStatus(TaskStatus.FAILED);
								status.setDescription("dataConversion", null);
								try {
									publisher.update((SNXTaskStatus)status.clone());
								} catch (CloneNotSupportedException e) { }
								return false;
							}
							traderID = rs.getInt(1);							
						}

						if (traderID == -1) {
							printStream.println("Cannot find traderID from accountID");
							status.setStatus(TaskStatus.FAILED);
							status.setDescription("dataConversion", null);
							try {
								publisher.update((SNXTaskStatus)status.clone());
							} catch (CloneNotSupportedException e) { }
							return false;
						}

						ps.close();

					} else {
						
						if (attr.getType() == 7) {
							// A string traderID is parsed as a decimal integer. Text that is not a
							// number throws NumberFormatException, which reaches run() unhandled
							// by this method.
							traderID = Integer.parseInt(attr.getString());
						} else {
							traderID = attr.getInt32();
						}
					}

					printStream.println("Trader is: " + traderID);
										
					// Actions
					
					attr = acct.getAttribute("action");
					
					// An action must be a string (type 7) or be absent, null or type 10. Anything
					// else fails the onboard.
					if ((attr != null) && !attr.isNull() && (attr.getType() != 10) && (attr.getType() != 7)) {
						printStream.println("action expected to be a string");
						status.setStatus(TaskStatus.FAILED);
						status.setDescription("dataConversion", null);
						try {
							publisher.update((SNXTaskStatus)status.clone());
						} catch (CloneNotSupportedException e) { }
						return false;
					}
					
					if ((attr != null) && (attr.getType() != 10)) {

						String action = attr.getString();
						// A failed action returns before cash, positions or trades are read.
						// processOnboardImport then rolls back the writes this account made
						// through the session.
						if (!performAccountAction(iss, accountID, traderID, action)) return false;

					}
					
					// Cash
					
					attr = acct.getAttribute("cash");

					printStream.println("cash = " + attr);

					// Each cash entry makes two ledger rows under one JeNumId. The default asset
					// gets +amount and InitialEquity gets -amount, so the pair nets to zero; both
					// have BaseAmount zero. An amount of 500 gives +500 and -500. The currency
					// falls back to USD unless a string (type 7) is given.
					if ((attr != null) && !attr.isNull() && (attr.getType() != 10)) {
						printStream.println("    cash");
						AnyArray cashArray = attr.getArray();
						for (int i = 0; i < cashArray.size(); i++) {
							AnyMap cash = cashArray.get(i).getMap();
		
							
							// amount is read from its string form into BigDecimal, so a value such
							// as 500.25 keeps its exact digits and scale.
							BigDecimal amount = new BigDecimal(cash.getAttribute("amount").getString());

							attr = cash.getAttribute("currency");
							String c1;
							if ((attr == null) || ((attr.getType() != 7))) {
								c1 = "USD";
							} else {
								c1 = attr.getString();
							}
							

							// We will make journal entries that adjust cash and initial equity appropriately
							
							GeneralLedger gl = GeneralLedgerFactory.instance().create();
							
							// The same journal id goes on both rows of the cash pair, tying the
							// asset row to its equity row.
							String of = "obc-" + SituateFactory.getInstance().makeMiniGUID();
							
							gl.setImportID(importID);
							gl.setTradeAcctNumID(accountID);
							gl.setTraderIdentID(traderID);
							gl.setGLAcctNumID(dm.getAcctMasterLookup().getDefAsset().getID());
							gl.setNativeAmount(amount);
							gl.setBaseAmount(DataModel.zero);
							gl.setCurrCodeID(dm.getCurrencyLookup().lookupByName(c1).getID());
							gl.setMemo(TextFormatter.toCamelCase("Created by onboard"));
							gl.setSource("OB");
							gl.setEffectDate(new Timestamp(importDate.getTime()));
							gl.setEntryDate(new Timestamp(importDate.getTime()));
							// Cash rows carry firm 1, while the position offset rows below use the
							// entity ID as their firm.
							gl.setFirmNameID(1);
							gl.setEntityID(entityID);
							gl.setJeNumId(of);
							iss.taskLog().print("        GL: ");
							gl.print(iss.taskLog());
							iss.taskLog().println();
	
							iss.getTransaction().insert(gl);
							
							
							// now initial equity
	
							gl = GeneralLedgerFactory.instance().create();
							
							gl.setCreated(true);
	
							gl.setImportID(importID);
							gl.setTradeAcctNumID(accountID);
							gl.setTraderIdentID(traderID);
							gl.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc("InitialEquity").getID());
							gl.setNativeAmount(amount.multiply(DataModel.negativeOne));
							gl.setBaseAmount(DataModel.zero);
							gl.setCurrCodeID(dm.getCurrencyLookup().lookupByName(c1).getID());
							gl.setMemo(TextFormatter.toCamelCase("Created by onboard"));
							gl.setSource("OB");
							gl.setEntityID(entityID);
							gl.setEffectDate(new Timestamp(importDate.getTime()));
							gl.setEntryDate(new Timestamp(importDate.getTime()));
							gl.setFirmNameID(1);
							gl.setJeNumId(of);
							iss.taskLog().print("        GL: ");
							gl.print(iss.taskLog());
							iss.taskLog().println();
	
							iss.getTransaction().insert(gl);
	
						}
						
					}
	
					// Positions
					
					attr = acct.getAttribute("positions");

					if ((attr != null) && (attr.getType() != 10)) {
						printStream.println("    positions:");
						AnyArray positionsArray = attr.getArray();
						for (int i = 0; i < positionsArray.size(); i++) {
							AnyMap pos = positionsArray.get(i).getMap();

							attr = pos.getAttribute("exchange");
							if ((attr != null) && !attr.isNull() && (attr.getType() == 10)) {
								
							}
							int exchID = AnyConverter.convertToInt(attr, "exchID");

							attr = pos.getAttribute("instrument");
							if ((attr == null) || attr.isNull() || (attr.getType() == 10)) {
								printStream.println("Instrument not found in input");
								status.setStatus(TaskStatus.FAILED);
								status.setDescription("dataConversion", null);
								try {
									publisher.update((SNXTaskStatus)status.clone());
								} catch (CloneNotSupportedException e) { }
								return false;
							}
							String instrument = attr.getString();

							// tradeDate is optional. Without it no quote is written, the purchase
							// price must be supplied, and the transfer and journal dates fall back
							// to effectDate.
							attr = pos.getAttribute("tradeDate");
							Date tradeDate = null;
							
							if ((attr != null) && !attr.isNull() && (attr.getType() != 10)) {
								tradeDate = AnyConverter.convertToDate(attr, "tradeDate");
							}

							String putCall = null;
							
							attr = pos.getAttribute("putCall");
							// For putCall, contractDate, strike and instrumentType, type 1 and
							// type 10 both count as absent.
							if ((attr != null) && (attr.getType() != 10) && (attr.getType() != 1)) {
								putCall = attr.getString();
							}

							Date contractDate = null;
							
							attr = pos.getAttribute("contractDate");
							if ((attr != null) && (attr.getType() != 10) && (attr.getType() != 1)) {
								contractDate = AnyConverter.convertToDate(attr, "contractDate");
							}
							
							BigDecimal strike = null;
							
							attr = pos.getAttribute("strike");
							if ((attr != null) && (attr.getType() != 10) && (attr.getType() != 1)) {
								strike = new BigDecimal(attr.getString());
							}
							
							String instrumentType = null;

							attr = pos.getAttribute("instrumentType");
							if ((attr != null) && (attr.getType() != 10) && (attr.getType() != 1)) {
								instrumentType = attr.getString();
							}

							// The lookup uses exchange, name and the optional instrument type. A
							// null result fails the onboard before any row is written for this
							// position.
							InstrMaster instr = dm.getInstrForExchangeAndName(exchID, instrument, instrumentType);
							if (instr == null) {
								printStream.println("Unable to find instrument " + instrument + ", instrumentType = "  + instrumentType);
								status.setStatus(TaskStatus.FAILED);
								status.setDescription("dataConversion", null);
								try {
									publisher.update((SNXTaskStatus)status.clone());
								} catch (CloneNotSupportedException e) { }
								return false;
							}
							
							BigDecimal purchasePrice = null;
							String purchaseCurrency = null;
							
							attr = pos.getAttribute("purchasePrice");

							// A supplied purchasePrice is also written as a quote at tradeDate,
							// which replaces any quote rows for that exchange, time and
							// instrument. The return value of insertQuote is not checked; thrown
							// errors are only printed, and the import continues.
							if ((attr != null) && !attr.isNull() && (attr.getType() != 10)) {
								// purchasePrice must be a map holding amount and, optionally,
								// currency. A plain number here throws TypeException, which
								// processOnboardImport reports as dataConversion.
								AnyMap pp = attr.getMap();
								purchasePrice = new BigDecimal(pp.getAttribute("amount").getString());
								attr = pp.getAttribute("currency");
								printStream.println("currency type - " + ((attr == null) ? "null" : attr.getTypeAsString()));
								if ((attr != null) && !attr.isNull() && (attr.getType() != 10)) {
									purchaseCurrency = attr.getString();
								}
								
								Timestamp contract = null;
								
								if (contractDate != null) {
									contract = new Timestamp(contractDate.getTime());
								}
								
								try {
									if (tradeDate != null) {
										insertQuote(exchID, new Timestamp(tradeDate.getTime()), instr.getID(), contract, strike, putCall, purchasePrice);
									}
								} catch (Throwable t) {
									t.printStackTrace(printStream);
								}
							}

							BigDecimal settlePrice = null;

							attr = pos.getAttribute("settlePrice");
							if ((attr != null) && (attr.getType() != 10) && (attr.getType() != 1)) {
								settlePrice = new BigDecimal(attr.getString());
							}

							BigDecimal incomeCurrencyPrice = null;

							attr = pos.getAttribute("incomeCurrencyPrice");
							if ((attr != null) && (attr.getType() != 10) && (attr.getType() != 1)) {
								incomeCurrencyPrice = new BigDecimal(attr.getString());
							}

							
							// Fees are optional. They are collected into a TradingFees object and
							// written by importFees after the leg, sharing its trade number.
							TradingFees tf = new TradingFees();
							
							Any feesAttr = pos.getAttribute("fees");
							if ((feesAttr != null) && !feesAttr.isNull() && (feesAttr.getType() != 10)) {
								CAnyMap fees = (CAnyMap) feesAttr.getMap();
								tf.add(fees);
							}

							attr = pos.getAttribute("quantity");
							if ((attr == null) || attr.isNull() || (attr.getType() == 10)) {
								printStream.println("Quantity not found in input");
								status.setStatus(TaskStatus.FAILED);
								status.setDescription("dataConversion", null);
								try {
									publisher.update((SNXTaskStatus)status.clone());
								} catch (CloneNotSupportedException e) { }
								return false;
							}
							// quantity keeps its sign. A negative value imports a sell leg and a
							// negative opening transfer, since the same signed quantity goes to
							// both.
							BigDecimal quantity = new BigDecimal(attr.getString());

							String orderID = null;
							
							attr = pos.getAttribute("orderID");
							// orderID is taken only when it is a string. Anything else leaves it
							// null for both the leg and the fees.
							if ((attr != null) && !attr.isNull() && (attr.getType() == 7)) {
								orderID = attr.getString();
							}

							
							// compute purchasePrice if null

							if ((purchasePrice == null) && (tradeDate != null)) {
								Instrument ix = new Instrument(instr.getID(), contractDate, strike, putCall);
								purchasePrice = dm.getInstrumentQuote(iss, accountID, tradeDate.getTime(), ix);
							}

							// When no price was given and no quote exists at tradeDate,
							// purchasePrice is still null here and the whole onboard fails.
							if (purchasePrice == null) {
								printStream.println("Unable to compute purchase price. Supply a price or a tradeDate");
								status.setStatus(TaskStatus.FAILED);
								status.setDescription("snxGeneric", new Attribute[] { new Attribute("the purchase price could not be determined"), });
								try {
									publisher.update((SNXTaskStatus)status.clone());
								} catch (CloneNotSupportedException e) { }
								return false;
							}

							// Import the position
							
							String mg = "obt-" + SituateFactory.getInstance().makeMiniGUID();
							
							// The side comes from the sign of the quantity: zero or more is "B",
							// negative is "S". The signed quantity is passed on unchanged.
							dm.importCryptoLeg(iss, importID, exchID, entityID, traderID, accountID, mg, orderID, purchasePrice, quantity.compareTo(DataModel.zero) >= 0 ? "B" : "S", tradeDate, importDate,
									instr.getID(), instr.getInstrTypeCodeID(), null, putCall, contractDate, strike, quantity, false,
									true, false, false, false, true, false, false, null);
							
							// create transfer

							Transfer tx = TransferFactory.instance().create();

							// The opening transfer records the position as inbound (I) of type O
							// at the purchase price. Average and market price are both the
							// purchase price.
							tx.setAveragePrice(purchasePrice);
							tx.setMarketPrice(purchasePrice);
							tx.setDirection("I");
							tx.setEntityID(entityID);
							tx.setInstrID(instr.getID());
							tx.setTotalQuantity(quantity);
							// The transfer date is tradeDate when given, otherwise effectDate, the
							// same rule used for the offset journal entry below.
							tx.setTransferDate(new Timestamp(((tradeDate != null) ? tradeDate : importDate).getTime()));
							tx.setType("O");
							tx.setTradeAcctNumID(accountID);
								
							iss.getTransaction().insert(tx);
		
							// Income currency rate: the given price, else the quote at the trade date, else zero

							BigDecimal effectivePrice;
							
							// The income currency rate is the given price, else the quote at
							// tradeDate, else zero. A zero rate makes the base value below zero.
							if (incomeCurrencyPrice != null) {
								effectivePrice = incomeCurrencyPrice;
							} else if (tradeDate != null) {
								effectivePrice = dm.getCurrencyQuote(iss, accountID, tradeDate.getTime(), instr.getIncomeCurrCodeID());
							} else {
								effectivePrice = new BigDecimal("0");
							}
							
							// Base value is price times quantity times the income currency rate,
							// at scale 20 HALF_UP. Price 2, quantity 3 and rate 1.5 give
							// 9.00000000000000000000.
							BigDecimal pp = purchasePrice.multiply(quantity).multiply(effectivePrice).setScale(20, RoundingMode.HALF_UP);
							
							// Only instrument types 13 and 14 get an offsetting journal entry,
							// tied to the imported leg through TradeNum mg. Its base amount is the
							// negated value above and is locked. For type 14 the native amount is
							// -(quantity × price): with the numbers above, native -6 and base -9.
							// For type 13 it is -quantity: native -3 and base -9.
							if ((instr.getInstrTypeCodeID() == 13) || (instr.getInstrTypeCodeID() == 14)) {
								
								String id = "obt-" + SituateFactory.getInstance().makeMiniGUID();
								Timestamp t = new Timestamp(((tradeDate != null) ? tradeDate : importDate).getTime());
								
								if (instr.getInstrTypeCodeID() == 14) {

									pp = pp.multiply(DataModel.negativeOne);

									GeneralLedger g2 = GeneralLedgerFactory.instance().create();
									g2.setEffectDate(t);
									g2.setEntryDate(t);
									g2.setJeNumId(id);
									g2.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc("EqXferOptUnk").getID());
									g2.setNativeAmount(quantity.multiply(purchasePrice).setScale(20, RoundingMode.HALF_UP).multiply(DataModel.negativeOne));
									g2.setBaseAmount(pp);
									g2.setIsBaseLocked(true);
									g2.setTradeNum(mg);
									g2.setTradeNum2(null);
									g2.setTradeAcctNumID(accountID);
									g2.setTraderIdentID(traderID);
									// Both offset branches post in the instrument's trade
									// currency, not in its income currency.
									g2.setCurrCodeID(instr.getTradeCurrCodeID());
									g2.setSource("OB");
									g2.setEntityID(entityID);
									g2.setFirmNameID(entityID);									
									iss.getTransaction().insert(g2);
									iss.taskLog().print("        JE: ");
									g2.print(iss.taskLog());
									iss.taskLog().println();
		
								} else {
									
									pp = pp.multiply(DataModel.negativeOne);

									GeneralLedger g2 = GeneralLedgerFactory.instance().create();
									g2.setEffectDate(t);
									g2.setEntryDate(t);
									g2.setJeNumId(id);
									g2.setGLAcctNumID(dm.getAcctMasterLookup().getByRecDesc("EqXferUnk").getID());
									g2.setNativeAmount(quantity.multiply(DataModel.negativeOne));
									g2.setBaseAmount(pp);
									g2.setIsBaseLocked(true);
									g2.setTradeNum(mg);
									g2.setTradeNum2(null);
									g2.setTradeAcctNumID(accountID);
									g2.setTraderIdentID(traderID);
									g2.setCurrCodeID(instr.getTradeCurrCodeID());										
									g2.setSource("OB");
									g2.setEntityID(entityID);
									g2.setFirmNameID(entityID);
									iss.getTransaction().insert(g2);
									iss.taskLog().print("        JE: ");
									g2.print(iss.taskLog());
									iss.taskLog().println();
		
								}
								
							}

							// setPrice if not null
							if (settlePrice != null) {
								// Position settle prices are stored at curProcessTime, so they
								// serve the EOD run that is currently being processed.
								dm.addRequiredSettlePrice(iss, entityID, accountID, instr.getID(), contractDate, strike, putCall, curProcessTime, settlePrice);
							}
							
							// Fees use the leg's trade number mg twice, so they attach to the leg
							// imported above.
							dm.importFees(iss, importID, exchID, entityID, traderID, accountID, mg, orderID, tradeDate, importDate, tf, mg, null);
							
							Date sv;
							
							if (tradeDate != null) {
								sv = tradeDate;
							} else {
								sv = importDate;
							}
							
						}
						
					}

					// Trades
					
					attr = acct.getAttribute("trades");

					if ((attr != null) && (attr.getType() != 10)) {
						AnyArray tradesArray = attr.getArray();
						for (int i = 0; i < tradesArray.size(); i++) {
							CAnyMap m = (CAnyMap) tradesArray.get(i).getMap();
		
							// Onboard trades need no time window or status handling. Each is
							// imported as it stands, on the exchange named in the trade record, at
							// the trade's own timestamp.
							Trade trade = modelParser.parseTrade(m, true);
							printStream.println("\nRECORD: " + trade.toString());
							
							// Each onboard trade gets a fresh "ott-" id prefix, so the same order
							// imported twice produces separate trades.
							String orderID = "ott-" + SituateFactory.getInstance().makeMiniGUID() + "-" + trade.getOrderId();
							dm.importCryptoTrade(iss, trade.getExchange(), traderID, accountID, orderID, trade, trade.getTimestamp());
						}
					}

					// Transactions
					
					attr = acct.getAttribute("transactions");

					if ((attr != null) && (attr.getType() != 10)) {
						AnyArray transfersArray = attr.getArray();
						for (int i = 0; i < transfersArray.size(); i++) {
							CAnyMap m = (CAnyMap) transfersArray.get(i).getMap();
		
							Transaction transaction = modelParser.parseTransaction(m, true);
							// Unlike doImportTransactions, no time window is applied and ids are
							// not shortened. Each transaction is imported as parsed, on its own
							// exchange.
							dm.importTransaction(iss, transaction.getExchange(), traderID, accountID, transaction);
						}
					}

					// Journal Entries
					
					attr = acct.getAttribute("ledgerEntries");

					if ((attr != null) && (attr.getType() != 10)) {
						AnyArray transfersArray = attr.getArray();
						for (int i = 0; i < transfersArray.size(); i++) {
							CAnyMap m = (CAnyMap) transfersArray.get(i).getMap();
		
							// The account, trader and entity of each ledger entry are overwritten
							// with this account's values, and its source is set to "OB".
							LedgerEntry je = modelParser.parseLedgerEntry(m);
							GeneralLedger g2 = je.toGeneralLedger();

							g2.setSource("OB");
							g2.setTradeAcctNumID(accountID);
							g2.setTraderIdentID(traderID);
							g2.setEntityID(entityID);
							
							iss.getTransaction().insert(g2);
							iss.taskLog().print("        JE: ");
							g2.print(iss.taskLog());
							iss.taskLog().println();
						}
					}

					// Prices
					
					attr = acct.getAttribute("prices");

					if ((attr != null) && (attr.getType() != 10)) {
						AnyArray transfersArray = attr.getArray();
						for (int i = 0; i < transfersArray.size(); i++) {
							CAnyMap m = (CAnyMap) transfersArray.get(i).getMap();
		
							SettlePrice sp = modelParser.parseSettlePrice(m, true);
							// The instrument is resolved from the price's own exchange, name and
							// type. An unknown one throws WorkflowException out of doOnboard to
							// processOnboardImport.
							int id = dm.getInstrIDForExchangeAndName(sp.getExchange(), sp.getInstrument(), sp.getInstrumentType());
							// A price row is stored at its own timestamp, not at curProcessTime as
							// for position settle prices above.
							dm.addRequiredSettlePrice(iss, entityID, accountID, id, sp.getContractDate(), sp.getStrike(), sp.getPutCall(), sp.getTimestamp(), sp.getPrice());
						}
					}

					// Each account is committed as soon as it is done. A later account's failure
					// can only roll back writes made after this point.
					iss.commit();

				}
			}

		} catch (SQLException ex) {
			// Returning false makes processOnboardImport roll back whatever was written since the
			// last per-account commit.
			printStream.println("Data conversion or type conversion exception");
			ex.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}
		finally
		{
			// ps may already be closed at this point, and closing a closed JDBC statement has no
			// effect.
			if (ps != null) try { ps.close(); } catch (SQLException ex) { }
			if (rs != null) try { rs.close(); } catch (SQLException ex) { }
			// The connection is returned even when getPoolConnection threw, in which case c is
			// still null.
			dm.getConnector().returnConnection(c);
		}

		return true;
		
	}

	
	/**
	 * "suppress" adds the account to the shared suppressList, so later trade and transaction
	 * imports for it are skipped. "clear" deletes the account's trades, open and realized records
	 * and ledger rows. Any other value, including different letter case, publishes status 6 and
	 * returns false.
	 */
	boolean performAccountAction(ImportSession iss, int accountID, int traderID, String action) {
		
		if (action.equals("suppress")) {
			synchronized (suppressList) {
				suppressList.add(accountID);
			}
		} else if (action.equals("clear")) {
			
			// These deletes use the import session's own connection. Each commit() therefore also
			// commits whatever the session had pending, and an onboard rollback cannot undo them.
			Connection c = iss.getTransaction().getConnection();

			try {
				PreparedStatement ps;
				
				// MainTrade rows are found only through SubTrade.TradeAcctNumID, so this joined
				// delete has to run before anything else removes SubTrade rows.
				ps = c.prepareStatement(
						"DELETE MainTrade, SubTrade FROM MainTrade, SubTrade WHERE SubTrade.TradeAcctNumID = ? AND SubTrade.TradeNum = MainTrade.TradeNum");
				ps.setInt(1, accountID);
				ps.execute();
				ps.close();
				c.commit();

				ps = c.prepareStatement(
						"DELETE FROM StaticOpen WHERE TradeAcctNumID = ?");
				ps.setInt(1, accountID);
				ps.execute();
				ps.close();
				c.commit();

				ps = c.prepareStatement(
						"DELETE FROM RealizedTrade WHERE TradeAcctNumID = ?");
				ps.setInt(1, accountID);
				ps.execute();
				ps.close();
				c.commit();

				ps = c.prepareStatement(
						"DELETE FROM OpenTrade WHERE TradeAcctNumID = ?");
				ps.setInt(1, accountID);
				ps.execute();
				ps.close();
				c.commit();

				ps = c.prepareStatement(
						"DELETE FROM GeneralLedger WHERE TradeAcctNumID = ?");
				ps.setInt(1, accountID);
				ps.execute();
				ps.close();
				c.commit();
			} catch (SQLException ex) {
				// Each delete commits on its own, so a failure at, say, the OpenTrade delete
				// leaves the MainTrade, StaticOpen and RealizedTrade deletes already committed.
				printStream.println("SQL Query failure in " + action);
				ex.printStackTrace(printStream);
				status.setStatus(TaskStatus.FAILED);
				status.setDescription("snxGeneric", new Attribute[] { new Attribute("SQL Query failure in " + action) });
				status.setException(ex);
				try {
					publisher.update((SNXTaskStatus)status.clone());
				} catch (CloneNotSupportedException e) { }
				return false;
			}
		} else {
			printStream.println("Action " + action + " is illegal or not supported");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}
		return true;
	}
	
	/**
	 * Loads quotes from collectResult for one exchange into the quote database in batches. In
	 * merge mode a quote is skipped when a nearby row with the same key exists. Once inputs are
	 * read, the input array is cleared before each handled return, so the variable is left empty.
	 */
	@SuppressWarnings("resource")
	public boolean processJSONQuotes()
	{
		Connection			cx = null;
		
		PreparedStatement 	pps = null;
		PreparedStatement	ppqOptions = null;
		PreparedStatement	ppqFutures = null;
		PreparedStatement	ppqOther = null;
		
		// Quotes live behind their own quote connector, separate from the connector used for
		// trades and ledger rows.
		DatabaseConnector	c = dm.getQuoteConnector();
		
		ResultSet			rs = null;

		CAnyArray			ca;
		int					exchID;
		boolean				merge;

		if (!createTaskLog()) return false;
		printStream.println("------------------------------------------------------------------------------------------");

		printStream.println("Process JSON Quotes:");

		dm.getLog().info("processJSONQuotes");
		try
		{

			// collectResult is read by this fixed name, not through the configured input variable
			// that the other importers use.
			ca = (CAnyArray)execModel.getWiVs().getVariable("collectResult");
			
			exchID = execModel.evaluateInt32("exchID","exchange.ExchID");
			
			try {
				merge = execModel.evaluateBoolean("merge", "merge");
			} catch (WorkflowException ex) {
				printStream.println("merge property is of illegal value");
				status.setStatus(TaskStatus.FAILED);
				status.setDescription("dataConversion", null);
				try {
					publisher.update((SNXTaskStatus)status.clone());
				} catch (CloneNotSupportedException e) { }
				ca.clear();
				return false;
			}

		} catch (UndefinedVariableException|WorkflowException ex) {
			dm.getLog().error("Failed to decode inputs",ex);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}

		try
		{
			cx = c.getPoolConnection();
			
			// The insert and the three lookups are prepared once on the same connection and reused
			// for every row of the input.
			pps = cx.prepareStatement("INSERT INTO Quote "
					+ "(ExchID, Timestamp, InstrID, ContractDate, StrikePrice, PutCall, Price) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?)");
			
			// Three lookups are needed because SQL equality never matches NULL. A key column that
			// is absent on the quote must be tested with IS NULL rather than compared.
			ppqOther = cx.prepareStatement(
					"SELECT Price " +
					"FROM Quote " +
					"where InstrID = ? " +
					"   AND ContractDate IS NULL " +
					"   AND StrikePrice IS NULL " +
					"   AND PutCall IS NULL " +
					"   AND `Timestamp` > ? " +
					"   AND `Timestamp` < ? " +
					"LIMIT 1");
			
			ppqFutures = cx.prepareStatement(
					"SELECT Price " +
					"FROM Quote " +
					"where InstrID = ? " +
					"   AND ContractDate = ? " +
					"   AND StrikePrice IS NULL " +
					"   AND PutCall IS NULL " +
					"   AND `Timestamp` > ? " +
					"   AND `Timestamp` < ? " +
					"LIMIT 1");
			
			ppqOptions = cx.prepareStatement(
					"SELECT Price " +
					"FROM Quote " +
					"where InstrID = ? " +
					"   AND ContractDate = ? " +
					"   AND StrikePrice = ? " +
					"   AND PutCall = ? " +
					"   AND `Timestamp` > ? " +
					"   AND `Timestamp` < ? " +
					"LIMIT 1");
			
			int cnt = 0;

			// The size is read once. The loop does not change the array, and clearing happens only
			// after the loop.
			int max = ca.size();

			// Cancelling stops the loop, but rows already batched are still inserted and the
			// method returns true.
			for (int i = 0; i < max && !canceled; i++)
			{

				// instrument, price and timestamp are required. A missing one raises an exception
				// that the per-row catch does not handle, so it ends the operation.
				CAnyMap m = (CAnyMap) ca.get(i).getMap();
				String instrument = m.getAttribute("instrument").getString();
				String price = m.getAttribute("price").getString();
				Date ud = AnyConverter.convertToDate(m.getAttribute("timestamp"), "timestamp");

				String instrumentType = null;
				Any attr = m.getAttribute("instrumentType");
				if ((attr == null) || ((attr.getType() == 10)) || (attr.isNull())) {
					attr = m.getAttribute("tradeType");
					if ((attr == null) || ((attr.getType() == 10)) || (attr.isNull())) {
					} else {
						instrumentType = attr.getString();
					}
				} else {
					instrumentType = attr.getString();
				}
				
				// key attributes - contractDate/strike/putCall
				
				attr = m.getAttribute("contractDate");
				Timestamp contractDate;
				// An empty string counts as absent, the same as a missing key, so the column is
				// stored as NULL and matched with IS NULL during merge.
				if ((attr == null) || ((attr.getType() == 10)) || attr.isNull() || (attr.getString().isEmpty())) {
					contractDate = null;
				} else {
					contractDate = new Timestamp(AnyConverter.convertToDate(attr, "contractDate").getTime());
				}

				attr = m.getAttribute("strike");
				BigDecimal strikePrice;
				if ((attr == null) || ((attr.getType() == 10)) || attr.isNull() || (attr.getString().isEmpty())) {
					strikePrice = null;
				} else {
					strikePrice = new BigDecimal(attr.getString());
				}

				attr = m.getAttribute("putCall");
				String putCall;
				if ((attr == null) || ((attr.getType() == 10)) || attr.isNull() || (attr.getString().isEmpty())) {
					putCall = null;
				} else {
					putCall = attr.getString();
				}

				try
				{
					// An unknown instrument makes this lookup throw WorkflowException, and the
					// catch at the end of the row turns that into a skipped row with a warning.
					int instrID = dm.getInstrIDForExchangeAndName(exchID, instrument, instrumentType);
					printStream.println("Quote: exchID = " + exchID + ", timestamp = " + ud.getTime() + ", instrument = " + instrument +
							", InstrID = " + instrID + ", price = " + price + ", contractDate = " + contractDate + ", Strike = " + strikePrice + ", putCall = " + putCall);

					// When merging, skip the quote if one already exists within 60 seconds of its timestamp

					boolean	found = false;
					
					// In merge mode a quote is skipped when a row with the same key already exists
					// strictly within 60 seconds of it. A quote at 12:00:30 checks 11:59:30 to
					// 12:01:30. Only rows already in the table are checked, not quotes still
					// waiting in the batch.
					if (merge) {

						Timestamp t1 = new Timestamp(ud.getTime() - 60000);
						Timestamp t2 = new Timestamp(ud.getTime() + 60000);
						
						// The query matches the key shape: a strike selects the option form, a
						// contract date alone the futures form, and neither the plain form.
						if (strikePrice != null) {
							ppqOptions.setInt(1, instrID);
							ppqOptions.setTimestamp(2, contractDate);
							ppqOptions.setBigDecimal(3, strikePrice);
							ppqOptions.setString(4, putCall);
							ppqOptions.setTimestamp(5, t1);
							ppqOptions.setTimestamp(6, t2);
							rs = ppqOptions.executeQuery();
							
							if (rs.next()) {
								found = true;
							}
							rs.close();
						} else if (contractDate != null) {
							ppqFutures.setInt(1, instrID);
							ppqFutures.setTimestamp(2, contractDate);
							ppqFutures.setTimestamp(3, t1);
							ppqFutures.setTimestamp(4, t2);
							rs = ppqFutures.executeQuery();
							
							if (rs.next()) {
								found = true;
							}
							rs.close();
						} else {
							ppqOther.setInt(1, instrID);
							ppqOther.setTimestamp(2, t1);
							ppqOther.setTimestamp(3, t2);
							rs = ppqOther.executeQuery();
							
							if (rs.next()) {
								found = true;
							}
							rs.close();
						}
						
					} 
					
					if (found) {
						printStream.println("    Quote in range found -- skipping");
					} else {
						if (merge) printStream.println("    Quote in range not found. Adding");
						try {
							pps.setInt(1, exchID);
							// The row stores the exact quote time. The window of 60 seconds either
							// side is used only by the merge lookup.
							pps.setTimestamp(2, new Timestamp(ud.getTime()));
							pps.setInt(3, instrID);
							// Applies one onboard map: instruments, then per account its action,
							// cash, positions, trades, transactions, ledger entries and prices. A
							// null or empty map writes nothing and returns true. Every check that
							// fails publishes status 6 and returns false. An SQLException is
							// handled here, and other exceptions propagate to the caller.
							pps.setTimestamp(4, contractDate);
							pps.setBigDecimal(5, strikePrice);
							pps.setString(6, putCall);
							// price is parsed from its string form, so the stored value keeps the
							// digits of the input.
							pps.setBigDecimal(7, new BigDecimal(price));
							pps.addBatch();
							cnt++;
		
							// The batch runs when cnt reaches 999 and cnt then restarts at 0, so
							// every batch holds 999 rows. For 2,500 quotes that is 999, 999 and
							// the remaining 502 after the loop.
							if (cnt % 1000 == 999) {
								dm.getLog().info("Quote: Inserting 1000 quotes");
								pps.executeBatch();
								dm.getLog().info("Quote: Inserted 1000 quotes - Complete.");
								cnt = 0;
							}
						} catch (SQLIntegrityConstraintViolationException ex) {
							// duplicate quote, ignored
						}
					}
					
				} catch (WorkflowException ex) {
					// An instrument that cannot be resolved only skips its own row; the other
					// quotes are still inserted.
					printStream.println("Quote: WARNING Unable to add because data model is missing information such as the instrument, exchangeID = " + exchID + ", instrument = '" + instrument + "'");
					ex.printStackTrace(printStream);
					dm.getLog().info("Quote: WARNING Unable to add because data model is missing information such as the instrument");
				}

			}

			// cnt counts rows added since the last flush, so zero means nothing is pending and no
			// empty batch is executed.
			if (cnt > 0) {
				dm.getLog().info("Quote: Inserting remaining " + cnt + " quotes");
				pps.executeBatch();
				dm.getLog().info("Quote: Inserted remaining " + cnt + " quotes");
			}

			printStream.println(" -- End Process JSON Quotes -- ");
		} catch (DataConversionException | TypeException e) {
			printStream.println("Data conversion or type conversion exception");
			e.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(e);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e1) { }
			ca.clear();
			return false;
		} catch (SQLException ex) {
			printStream.println("SQL Exception");
			ex.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("databaseQuery", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			ca.clear();
			return false;
		} finally
		{
			closeTaskLog();
			if (pps != null) try { pps.close(); } catch (SQLException ex) { }
			if (ppqOptions != null) try { ppqOptions.close(); } catch (SQLException ex) { }
			if (ppqFutures != null) try { ppqFutures.close(); } catch (SQLException ex) { }
			if (ppqOther != null) try { ppqOther.close(); } catch (SQLException ex) { }
			if (rs != null) try { rs.close(); } catch (SQLException ex) { }
			// The connection goes back to the quote connector it came from, not to the main
			// connector.
			if (cx != null) c.returnConnection(cx);
		}
		ca.clear();
		return true;
	}

	/**
	 * Replaces the quote for one exchange, instant and instrument, then updates the in-memory
	 * quote cache. The delete ignores contract date, strike and putCall, so every quote for the
	 * instrument at that instant is removed. On an SQLException it publishes status 6 and returns
	 * false, and the cache is left unchanged.
	 */
	public boolean insertQuote(int exchID, Timestamp time, int instrID,
			Timestamp contractDate, BigDecimal strikePrice, String putCall,
			BigDecimal price) {
		
		Connection			cx = null;
		
		PreparedStatement 	pps = null;

		DatabaseConnector	c = dm.getQuoteConnector();

		try
		{
			cx = c.getPoolConnection();
			
			// Deleting first makes the insert replace any existing quote at that exchange, instant
			// and instrument, whatever its contract key.
			pps = cx.prepareStatement("DELETE FROM Quote WHERE ExchID = ? AND Timestamp = ? AND InstrID = ?");
			pps.setInt(1, exchID);
			pps.setTimestamp(2, time);
			pps.setInt(3, instrID);
			pps.execute();
			pps.close();
			
			pps = cx.prepareStatement("INSERT INTO Quote "
					+ "(ExchID, Timestamp, InstrID, ContractDate, StrikePrice, PutCall, Price) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?)");
			
			pps.setInt(1, exchID);
			pps.setTimestamp(2, time);
			pps.setInt(3, instrID);
			pps.setTimestamp(4, contractDate);
			pps.setBigDecimal(5, strikePrice);
			pps.setString(6, putCall);
			pps.setBigDecimal(7, price);
			pps.execute();
			// The cache is updated only after both statements succeeded, so a failed insert leaves
			// the cached price unchanged.
			dm.replaceQuoteCache(instrID, time, price);

		} catch (SQLException ex) {
			printStream.println("SQL Exception");
			ex.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("databaseQuery", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			if (pps != null) try { pps.close(); } catch (SQLException ex) { }
			if (cx != null) c.returnConnection(cx);
		}

		return true;
	}
	
	/**
	 * Writes one ReconcileTrade row for each reported position or balance at curProcessTime for
	 * the entity, plus settle prices and settle-instrument quotes. The account comes from
	 * account.AccountID, and futures rows of mapped accounts go to their paired account. Unknown
	 * instruments become audit entries instead of failures.
	 */
	@SuppressWarnings("resource")
	public boolean processJSONPositions(String kind)
	{
		// Futures positions of these accounts are recorded against a paired account
		Map acctMap = new HashMap();
		acctMap.put(1331,1367);
		acctMap.put(1328,1366);
		acctMap.put(1334,1368);
		acctMap.put(1337,1369);
		acctMap.put(1340,1370);
		acctMap.put(1343,1371);
		acctMap.put(1346,1372);
		acctMap.put(1349,1373);
		acctMap.put(1352,1374);
		acctMap.put(1358,1376);
		acctMap.put(1355,1375);
		
		Connection			cx = null;
		PreparedStatement 	pps = null;
		DatabaseConnector	c = dm.getConnector();
		ImportSession		iss = null;

		CAnyArray			ca;
		int					traderID;
		int					accountID;
		Date				curProcessTime;
		int					exchID;
		int					entityID;

		if (!createTaskLog()) return false;
		printStream.println("------------------------------------------------------------------------------------------");

		printStream.println("Process JSON Positions:");

		dm.getLog().info("processJSONPositions");
		try
		{

			// This first read fails with snxBadInputs when the configured variable is undefined.
			// ca is assigned again below from the chosen source.
			ca = (CAnyArray)execModel.getWiVs().getVariable(config.getInputVariable());
			
			traderID = execModel.evaluateInt32("TraderID","account.TraderID");
			accountID = execModel.evaluateInt32("TraderID","account.AccountID");
			curProcessTime = (Date) execModel.getWiVs().getVariable("curProcessTime");
			exchID = execModel.evaluateInt32("exchID","exchange.ExchID");
			entityID = execModel.evaluateInt32("EntityID","entity.ID");

			boolean use_files = execModel.getWorkflowInstance().getManager().getSituateProperties().getBooleanProperty("x-snx_use_files",false);
			if (use_files) {
				printStream.println("Using files method");
				
				String exchName = execModel.evaluate("exchangeName", "exchange.ExchName").getString().toLowerCase();
				// Only curProcessTime is passed, so read scans a single UTC day folder. With
				// curProcessTime at 17:00 UTC on day D, only the folder for D-1 is read.
				ca = read(kind, exchName,accountID,curProcessTime, null);

			} else {
				ca = (CAnyArray) execModel.getWiVs().getVariable(config.getInputVariable());
			}
			
		} catch (UndefinedVariableException|WorkflowException|TypeException ex) {
			dm.getLog().error("Failed to decode inputs",ex);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}

		new Timestamp(curProcessTime.getTime());

		try
		{
			// The session has no lastProcessTime. It carries audits and settle prices, while the
			// ReconcileTrade rows go through a separate pool connection.
			iss = dm.startImport(printStream, null, curProcessTime, entityID);

			cx = c.getPoolConnection();
			
			pps = cx.prepareStatement("INSERT INTO ReconcileTrade "
					+ "(EODTime, EntityID, InstrID, ContractDate, StrikePrice, PutCall, Quantity, TradeAcctNumID) "
					+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
			
			boolean				addedCache = false;
			// accountID is reset from this base at the start of every row, so a futures redirect
			// applies only to the row that triggered it.
			int					baseAccountID = accountID;
			
			for (int i = 0; ca != null && !canceled && (i < ca.size()); i++)
			{
				boolean isInstr = true;
				accountID = baseAccountID;
				CAnyMap m = (CAnyMap) ca.get(i).getMap();
				
				String market = "";
				Any attr = m.getAttribute("market");
				if ((attr != null) && !attr.isNull() && (attr.getType() != 10)) {
					market = attr.getString();
				}
				printStream.println("Market: " + market + " accountID: " + accountID);
				// Positions in the "futures" market for the accounts in acctMap are recorded under
				// the mapped account.
				if (market.equals("futures") && acctMap.containsKey(accountID)) {
					int id = accountID;
					accountID = (Integer) acctMap.get(accountID);
					printStream.println("Change accountID: " + id + " to accountID: " + accountID);
				}
				
				
				
				attr = m.getAttribute("instrument");
				// Fallback field names are instrument/name, quantity/amount and
				// instrumentType/type. The instrument name is upper-cased and the type defaults to
				// "currency".
				if ((attr == null) || (attr.getType() == 10)) attr = m.getAttribute("name");
				// The name is upper-cased before lookup, so abc and ABC resolve to the same
				// instrument.
				String instrument = attr.getString().toUpperCase();

				attr = m.getAttribute("quantity");
				if ((attr == null) || (attr.getType() == 10))  attr = m.getAttribute("amount");
				// quantity stays a string until the insert, where it becomes a BigDecimal. A value
				// that is not a number throws NumberFormatException, which this method does not
				// catch.
				String quantity = attr.getString();

				// key attributes - contractDate/strike/putCall
				
				attr = m.getAttribute("contractDate");
				Timestamp contractDate;
				if ((attr == null) || ((attr.getType() == 10)) || attr.isNull() || (attr.getString().isEmpty())) {
					contractDate = null;
				} else {
					contractDate = new Timestamp(AnyConverter.convertToDate(attr, "contractDate").getTime());
				}

				attr = m.getAttribute("strike");
				BigDecimal strikePrice;
				if ((attr == null) || ((attr.getType() == 10)) || attr.isNull() || (attr.getString().isEmpty())) {
					strikePrice = null;
				} else {
					strikePrice = new BigDecimal(attr.getString());
				}

				attr = m.getAttribute("putCall");
				String putCall;
				if ((attr == null) || ((attr.getType() == 10)) || attr.isNull() || (attr.getString().isEmpty())) {
					putCall = null;
				} else {
					putCall = attr.getString();
				}
				
				
				String instrType;
				attr = m.getAttribute("instrumentType");
				if ((attr == null) || ((attr.getType() == 10)) || (attr.isNull()) || (attr.getString().isEmpty())) {
					attr = m.getAttribute("type");
					if ((attr == null) || ((attr.getType() == 10)) || (attr.isNull()) || (attr.getString().isEmpty())) {
						instrType = "currency";
					} else {
						instrType = attr.getString();
						
					}
				} else {
					instrType = attr.getString();
				}
				
				InstrMaster im = null;
				try {
					// Lookup is by exchange, upper-cased name and type. Only the currency type has
					// a fallback, the RecDesc lookup in the catch below.
					im = dm.getInstrForExchangeAndName(exchID, instrument, instrType);
				} catch (WorkflowException ex) {
					// For the currency type the instrument is tried again by RecDesc, for example
					// "ABC" becomes "ABC-CURRENCY".
					if (instrType.equals("currency")) {
						printStream.println("Position: was not in ExchInstr, trying currency");
						InstrMaster im2 = dm.getInstrLookup().lookupByRecDesc(instrument + "-CURRENCY");
						if (im2 != null) {
							im = dm.getInstrument(im2.getID());
						} else {
							isInstr = false;
							printStream.println("Position: The combination of exchID = " + exchID + ", instrument = " + instrument + ", instrType = " + instrType
								+ " could not be converted into an instrument type");
							ex.printStackTrace(printStream);	
							dm.getLog().info("Position: WARNING Unable to add because data model is missing information such as the instrument", ex);
						}
					} else {
						isInstr = false;
						printStream.println("Position: The combination of exchID = " + exchID + ", instrument = " + instrument + ", instrType = " + instrType
							+ " could not be converted into an instrument type");
					}
				}
				
				// A position whose instrument is unknown is written as an audit entry and skipped;
				// the remaining rows go on.
				if (!isInstr) {
					printStream.println("Instrument " + instrument + " was not found");	
					AuditEntry e = AuditEntry.create(iss, AuditEntry.TYPE_EOD, AuditEntry.SV_ERROR, 0, accountID, AuditEntry.C_SNX_POS_NOINSTRUMENT,
							"A position for a missing instrument " + instrument + " was found. The position cannot be added.");
					dm.addAudit(e);
				} else {

					printStream.println("Position: exchID = " + exchID + ", EODTime = " + dm.format(curProcessTime) + ", accountId = " + accountID
							+ ", instrument = " + instrument + ", InstrType = " + instrType + ", quantity = " + quantity);

					attr = m.getAttribute("settlementPrice");
					BigDecimal settlePrice;
					
					if ((attr == null) || (attr.getType() == 10) || attr.isNull() || (attr.getString().isEmpty())) {
						settlePrice = null;
					} else {
						settlePrice = new BigDecimal(attr.getString());
					}
					

					// Each row is executed at once, with no batching, and EODTime is
					// curProcessTime for every row.
					pps.setTimestamp(1, new Timestamp(curProcessTime.getTime()));
					pps.setInt(2, entityID);
					pps.setInt(3, im.getID());
					pps.setTimestamp(4, contractDate);
					pps.setBigDecimal(5, strikePrice);
					pps.setString(6, putCall);
					pps.setBigDecimal(7, new BigDecimal(quantity));
					pps.setInt(8, accountID);
					pps.execute();

					// settle prices
					if ((settlePrice != null) && (settlePrice.compareTo(DataModel.zero) != 0)) {
						// A zero settlement price is not recorded as a required settle price, but
						// it is still written as a quote below when the instrument has a settle
						// instrument.
						dm.addRequiredSettlePrice(iss, entityID, accountID, im.getID(), contractDate, strikePrice, putCall, curProcessTime, settlePrice);
					}

					// and quote table
					if ((settlePrice != null) && (im.getSettleInstrID() != 0)) {
						// The quote is written for the settle instrument, not for the position's
						// instrument, and carries no contract date, strike or putCall.
						insertQuote(exchID, new Timestamp(curProcessTime.getTime()), im.getSettleInstrID(), null, null, null, settlePrice);
					}
				}
				
			}
			printStream.println(" -- End Process JSON Positions -- ");
		} catch (WorkflowException|TypeException|DataConversionException e) {
			printStream.println("Data conversion or type conversion exception");
			e.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(e);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e1) { }
			return false;
		} catch (SQLException ex) {
			printStream.println("SQL Exception");
			ex.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("databaseQuery", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			closeTaskLog();
			if (pps != null) try { pps.close(); } catch (SQLException ex) { }
			if (cx != null) c.returnConnection(cx);
			// The session is committed even after a failure, so audits and settle prices added
			// before the failure are kept. Errors during that commit are ignored.
			if (iss != null) {
				try {
					iss.commit();
				} catch (WorkflowException e) {
				}
				iss.close();
			}
		}

		return true;
	}

	
	/**
	 * Builds the EODTimes list for the entity, one map per EOD to process up to sysProcessTime. A
	 * sysProcessTime variable holding null means "now". An undefined sysProcessTime fails with
	 * snxBadInputs. When no lastProcessTime can be determined, it returns false without publishing
	 * a status.
	 */
	public boolean processUnmatch() {

		@SuppressWarnings("resource")
		ImportSession		ssn = null;
		
		PreparedStatement 	ps3 = null;
		ResultSet			rs = null;
		Connection c = null;

		if (!createTaskLog()) return false;

		printStream.println("------------------------------------------------------------------------------------------");
		printStream.println("Process Unmatch");
		dm.getLog().info("Unmatch:");
		
		int								entityID;
		Date							sysProcessTime;
		Date							sysLastProcessTime;

		try
		{
			entityID = execModel.evaluateInt32("EntityID","entity.ID");
			
			sysProcessTime = (Date)execModel.getWiVs().getVariable("sysProcessTime");

			if (sysProcessTime == null) {
				sysProcessTime = new Date();
			}

			// Optional override of the entity's last process time to start this unmatch from
			
			try {
				sysLastProcessTime = (Date)execModel.getWiVs().getVariable("sysLastProcessTime");
				if (sysLastProcessTime != null) {
					printStream.println("\n    A sysLastProcessTime of " + dm.format(sysLastProcessTime) + " was provided\n");
				}
			} catch (UndefinedVariableException x) {
				sysLastProcessTime = null;
			}
		} catch (UndefinedVariableException|WorkflowException ex) {
			dm.getLog().error("Failed to decode inputs",ex);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}
		

		try
		{
			// The session is used only for its task log and the final commit. The EOD times are
			// read through a pool connection.
			ssn = dm.startImport(printStream, null, null, entityID);
			
			printStream.println("\n    Looking up entity");
			// The filter is built by string concatenation from the integer entity ID. Zero rows,
			// or more than one, fail with "The entity was not found".
			ArrayList<EntityMaster> em = EntityMasterFactory.instance().queryAll(dm.getConnector(), "ID = " + entityID);
			if (em.size() != 1) {
				dm.getLog().info(getUniqueName() + ": The entity was not found");
				status.setStatus(TaskStatus.FAILED);
				status.setDescription("snxGeneric", new Attribute[] { new Attribute("The entity was not found"), });
				try {
					publisher.update((SNXTaskStatus)status.clone());
				} catch (CloneNotSupportedException e) { }
				return false;
			}

			EntityMaster mt = em.get(0);

			printStream.println("        Entity's lastProcessTime: " + dm.format(mt.getLastProcessTime()) + "\n");
			
			// Build the list of EOD times from the EODRun table, latest first
			
			ArrayList<Timestamp>			eodTimes = new ArrayList<Timestamp>();
			
			printStream.println("\n    Building EODDates array");
			
			long t;
			
			if (sysLastProcessTime != null) {
				t = sysLastProcessTime.getTime();
			} else {
				// Without an override, the scan starts from resetProcessTime when it is set and is
				// earlier than lastProcessTime, or lastProcessTime is null. Otherwise it starts
				// from lastProcessTime, or from the epoch when neither exists.
				if ((mt.getResetProcessTime() != null) && ((mt.getLastProcessTime() == null) || (mt.getResetProcessTime().getTime() < mt.getLastProcessTime().getTime()))) {
					t = mt.getResetProcessTime().getTime();
				} else {
					t = (mt.getLastProcessTime() == null) ? 0L : mt.getLastProcessTime().getTime();
				}
			}
			// The EODRun query starts 1,778,065,408 ms (about 20.6 days) before t. Recorded EOD
			// times earlier than lastProcessTime can then be found for the reset and beforeLast
			// searches below.
			t = t - 1778065408L;
			c = dm.getConnector().getPoolConnection();
			ps3 = c.prepareStatement(
					"SELECT     ProcDate FROM      EODRun WHERE     ProcDate >= ?     AND EntityID = ? " +
					"ORDER BY ProcDate DESC");
			ps3.setTimestamp(1, new Timestamp(t));
			ps3.setInt(2, entityID);
			rs = ps3.executeQuery();
			
			while (rs.next())
			{
				Timestamp tx = rs.getTimestamp(1);
				eodTimes.add(tx);
			}
			
			Date lastProcessTime;
			
			if (sysLastProcessTime != null) {
				lastProcessTime = sysLastProcessTime;
			} else {
				lastProcessTime = mt.getLastProcessTime();
			}

			Date actualReset = null;
			Date beforeLast = null;
			
			// With a reset time, the latest recorded EOD at or before it becomes both
			// lastProcessTime and the rollback target. eodTimes is in descending order, so the
			// first match is the latest. If none matches, the rollback goes to the reset time
			// itself and lastProcessTime is left as it was. This also overrides a supplied
			// sysLastProcessTime.
			if (mt.getResetProcessTime() != null) {
				
				// start from the latest EOD time at or before the reset process time
				
				ssn.taskLog().println("\n    Computing lastProcessTime from resetProcessTime");
				
				boolean found = false;

				for (int i = 0; (i < eodTimes.size()) && !found; i++) {
					 Timestamp tx = eodTimes.get(i);
					 ssn.taskLog().println("        trying: " + dm.format(tx));
					 if (tx.getTime() <= mt.getResetProcessTime().getTime()) {
						found = true;
						lastProcessTime = tx;
						actualReset = tx;
					 }
				}

				if (!found) actualReset = mt.getResetProcessTime();
					
			}

			ssn.taskLog().println("        lastProcessTime computed as: " + dm.format(lastProcessTime));

			ArrayList<Timestamp> procTimes = new ArrayList<Timestamp>();
			
			if (lastProcessTime != null) {
			
				String tz = mt.getEODTimezone();
				String eod = mt.getEODTime();

				// EODTime has the form HH:mm, and only hour and minute are read. The calendar uses
				// EODTimezone, and an unknown zone id makes TimeZone.getTimeZone fall back to GMT.
				StringTokenizer tk = new StringTokenizer(eod, ":");
				int h = Integer.parseInt(tk.nextToken());
				int m = Integer.parseInt(tk.nextToken());

				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz));

				Date d = lastProcessTime;
				Date nd;

				// daily EOD times after lastProcessTime up to sysProcessTime
				
				while (d.getTime() <= sysProcessTime.getTime())
				{
					// Each step moves to the entity's EOD clock time on the day after d, in the
					// entity's timezone. With EOD 17:00, lastProcessTime on day 1 at 17:00 and
					// sysProcessTime on day 3 at 18:00, this yields day 2 and day 3 at 17:00. A
					// lastProcessTime at 09:00 also skips its own day's 17:00.
					cal.setTime(d);
					cal.set(Calendar.HOUR_OF_DAY, h);
					cal.set(Calendar.MINUTE, m);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					cal.add(Calendar.DATE, 1);

					nd = cal.getTime();
					
					// The last step produces a time past sysProcessTime. That time is not added,
					// but assigning it to d ends the loop.
					if (nd.getTime() <= sysProcessTime.getTime()) {	
					
						Timestamp tx = new Timestamp(nd.getTime());
						
						procTimes.add(tx);
						
						// Generated times are taken out of eodTimes so the recorded-time pass
						// below cannot add them twice. The match is on the exact millisecond.
						if (eodTimes.contains(tx)) eodTimes.remove(tx);
	
					}
					d = nd;
					
				}

				// add recorded EOD times between lastProcessTime and sysProcessTime
				
				for (Timestamp e : eodTimes) {
					
					// Recorded times count only when strictly after lastProcessTime and strictly
					// before sysProcessTime.
					if ((e.getTime() > lastProcessTime.getTime()) && (e.getTime() < sysProcessTime.getTime())) {
						// A recorded time equal to sysProcessTime is excluded here, while a
						// generated time equal to it is kept, because the generation loop uses <=.
						procTimes.add(e);
					}

					
				}

				// sort computed and recorded times together
				
				Collections.sort(procTimes, new Comparator<Timestamp>() {
		            // Ascending order by epoch milliseconds, so EODTimes runs oldest first and the
		            // chaining below moves forward in time.
		            @Override
		            public int compare(Timestamp t1, Timestamp t2)
		            {
		            	long tx1 = t1.getTime();
		            	long tx2 = t2.getTime();
		            	
		            	if (tx1 < tx2) return -1;
		            	if (tx1 > tx2) return 1;
		            	return 0;
		            }
		        });
								
				CAnyArray ca = new CAnyArray();
				
				// beforeLast is the latest recorded EOD time before lastProcessTime
				ssn.taskLog().println("\n    Computing beforeLastProcessTime");
				
				boolean found = false;
				
				// eodTimes is newest first, so the first time below lastProcessTime is the latest
				// one before it. When none exists, the epoch (0 ms) is used.
				for (int i = 0; (i < eodTimes.size()) && !found; i++) {
					 Timestamp tx = eodTimes.get(i);
					 ssn.taskLog().println("        trying: " + dm.format(tx));
					 if (tx.getTime() < lastProcessTime.getTime()) {
						found = true;
						beforeLast = tx;
					 }
				}
				
				if (found) {
					ssn.taskLog().println("        Before last computed as: " + dm.format(beforeLast));
				} else {
					ssn.taskLog().println("        No beforeLast time could be found");
					beforeLast = new Date(0L);
				}
				
				Date last = new Date(lastProcessTime.getTime());
				
				// sysLastProcessTime is redefined below as the resolved starting point, which may
				// come from the reset search rather than from the entity or the input.
				sysLastProcessTime = new Date(last.getTime());
								
				printStream.println("\n    Computing next runtimes: ");
				
				// Each entry chains from the previous one. With beforeLast X, last L and run times
				// A < B < C, the entries are {X,L,A}, {L,A,B} and {A,B,C}.
				for (Timestamp tx : procTimes) {

					CAnyMap mx = new CAnyMap();

					printStream.println("        beforeLastProcessTime: " + dm.format(beforeLast) + " -> lastProcessTime: " + dm.format(last) +
							" -> curProcessTime: " + dm.format(tx));
					Attribute v;

					// Times are stored as epoch milliseconds with MTS type 13, which
					// setEntityTiming reads back with getInt64.
					v = new Attribute(last.getTime()); v.setMtsType(13); 
					mx.setAttribute("lastProcessTime", v);
	
					v = new Attribute(tx.getTime()); v.setMtsType(13); 
					mx.setAttribute("curProcessTime", v);

					v = new Attribute(beforeLast.getTime()); v.setMtsType(13); 
					mx.setAttribute("beforeLastProcessTime", v);

					ca.add(mx);
					beforeLast = last;
					last = tx;
				}
				
				if (actualReset != null) {
					printStream.println("\n    Rollback will be to: " + dm.format(actualReset));
				} else {
					printStream.println("\n    No Rollback this run");
					
				}

				
				try {
					// firstDay stays true until recordEntityTiming sets it to false. A read-only
					// variable set silently leaves these values undefined.
					execModel.getWiVs().defineVariable("EODTimes", ca);
					
					execModel.getWiVs().defineVariable("firstDay", true);

					// rollbackTime is defined even when no reset applies, holding null in that
					// case.
					execModel.getWiVs().defineVariable("rollbackTime", (actualReset == null) ? null : new Date(actualReset.getTime()));

					execModel.getWiVs().defineVariable("sysLastProcessTime", sysLastProcessTime);

				} catch (ReadOnlyVariableSetException x) {
					 
				}
				
				ssn.commit();
				return true;
			}
			
			// no last process time available
			
			return false;
			
		} catch (SQLException|DAOException ex) {
			// DAOException comes from the entity query. Both it and SQLException roll back the
			// session before FAILED is published.
			if (ssn != null) ssn.rollback();
			dm.getLog().info(getUniqueName() + ": Unexpected SQL exception in unmatch");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("Unexpected SQL Exception"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} catch (WorkflowException ex) {
			if (ssn != null) ssn.rollback();
			dm.getLog().info(getUniqueName() + ": The realized trade engine failed");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("The realized trade process failed"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			if (ssn != null) ssn.close();
			closeTaskLog();
			if (ps3 != null) try { ps3.close(); } catch (SQLException e) { }
			if (rs != null) try { rs.close(); } catch (SQLException e) { }
			if (c != null) dm.getConnector().returnConnection(c);
		}

	}

	/**
	 * Floors sysProcessTime (or the current time, when the variable is undefined) to the start of
	 * the UTC hour: 14:37:12.345 becomes 14:00:00.000. In timezones with a non-whole-hour offset
	 * the local time is not on the hour.
	 */
	public boolean establishSysProcessTime() {
		Date							sysProcessTime;

		if (!createTaskLog()) return false;
		
		dm.getLog().info(getUniqueName() + ": Executing test EOD");
		printStream.println("\n------------------------------------------------------------------------------------------");
		printStream.println("establishSysProcessTime");

		try {
			sysProcessTime = (Date)execModel.getWiVs().getVariable("sysProcessTime");

			// A defined sysProcessTime that holds null is treated like an undefined one: the
			// calendar keeps the current time.
			printStream.println("     Sys Processing time: " + dm.format(sysProcessTime));
		} catch (UndefinedVariableException ex) {
			sysProcessTime = null;
		}
		
		try {


			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			if (sysProcessTime != null) c.setTime(sysProcessTime);
			
			// floor the sysProcessTime to the hour
			
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			sysProcessTime = c.getTime();
			
			AbstractVariableSet v = execModel.getCurrentFrame().getWiVs();
			
			try {
				// The floored time is written to the current frame's variables. A read-only set
				// silently keeps the old value, and the method still returns true.
				v.defineVariable("sysProcessTime", sysProcessTime);
			} catch (ReadOnlyVariableSetException ex) {
									
			}			
			printStream.println("           SysProcessTime: " + dm.format(sysProcessTime));
		} finally {
			closeTaskLog();
		}
		
		return true;
	}
	
	/**
	 * Succeeds only when the check time is at or after the entity's EOD clock time on that same
	 * day, and less than one hour after it. With EOD 17:00, 17:59:59.999 passes, while 16:59 and
	 * 18:00 fail.
	 */
	public boolean testEOD() {

		int								entityID = 0;
		Date							sysProcessTime;

		if (!createTaskLog()) return false;
		
		dm.getLog().info(getUniqueName() + ": Executing test EOD");

		try {
			// Only a missing EntityID fails here. An undefined sysProcessTime means the current
			// time is checked, against today's EOD in the entity's zone.
			entityID = execModel.evaluateInt32("EntityID","entity.ID");			
			sysProcessTime = (Date)execModel.getWiVs().getVariable("sysProcessTime");
			printStream.println("\n------------------------------------------------------------------------------------------");
			printStream.println("testEOD");
			printStream.println("     Sys Processing time: " + dm.format(sysProcessTime));
			printStream.println("                entityID: " + entityID);
			dm.getLog().info("           entityID: " + entityID);
		} catch (WorkflowException ex) {
			dm.getLog().info(getUniqueName() + ": testEOD failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} catch (UndefinedVariableException ex) {
			sysProcessTime = null;
		}

		try {
			
			ArrayList<EntityMaster> em;
			try
			{

				em = EntityMasterFactory.instance().queryAll(dm.getConnector(), "ID = " + entityID);
				if (em.size() != 1) {
					dm.getLog().info(getUniqueName() + ": The entity was not found");
					status.setStatus(TaskStatus.FAILED);
					status.setDescription("snxGeneric", new Attribute[] { new Attribute("The entity was not found"), });
					try {
						publisher.update((SNXTaskStatus)status.clone());
					} catch (CloneNotSupportedException e) { }
					return false;
				}

				EntityMaster mt = em.get(0);

				// EOD time on the day of sysProcessTime in the entity's timezone
				
				String tz = mt.getEODTimezone();
				String eod = mt.getEODTime();

				StringTokenizer t = new StringTokenizer(eod, ":");
				int h = Integer.parseInt(t.nextToken());
				int m = Integer.parseInt(t.nextToken());

				Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tz));

				// Without a sysProcessTime, the calendar holds now, so the EOD is computed for
				// today's date in the entity's timezone.
				if (sysProcessTime != null) c.setTime(sysProcessTime);

				c.set(Calendar.HOUR_OF_DAY, h);
				c.set(Calendar.MINUTE, m);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);

				long l = c.getTime().getTime();
				
				long n;
				
				if (sysProcessTime != null) {
					n = sysProcessTime.getTime();
				} else {
					n = new Date().getTime();
				}

				printStream.println("                   Time: " + dm.format(new Date(n)));
				printStream.println("           Computed EOD: " + dm.format(new Date(l)));

				// succeeds only within the hour following the EOD time
				
				if ((n < l) ||
					((n - l) >= (60*60*1000))) {
					
					// On failure the checked time is written into the current frame's
					// sysProcessTime.
					AbstractVariableSet v = execModel.getCurrentFrame().getWiVs();
					
					try {
						v.defineVariable("sysProcessTime", new Date(n));
					} catch (ReadOnlyVariableSetException ex) {
											
					}
					
					printStream.println("           Will fail!");
					status.setStatus(TaskStatus.FAILED);
					status.setDescription("snxGeneric", new Attribute[] { new Attribute("Not EOD"), });
					try {
						publisher.update((SNXTaskStatus)status.clone());
					} catch (CloneNotSupportedException e) { }
					return false;
				}				
				printStream.println("           Will succeed!");
			} catch (SQLException|DAOException ex) {
				dm.getLog().info(getUniqueName() + ": Unable to load the entity");
				status.setStatus(TaskStatus.FAILED);
				status.setDescription("snxGeneric", new Attribute[] { new Attribute("Unable to load the entity"), });
				status.setException(ex);
				try {
					publisher.update((SNXTaskStatus)status.clone());
				} catch (CloneNotSupportedException e) { }
				return false;
			}
		} finally {
			closeTaskLog();
		}
		
		return true;
		
	}

	/**
	 * Marks curProcessTime as processed for the entity in two databases, the working one and then
	 * the master. Each gets lastProcessTime set, resetProcessTime cleared and an EODRun row
	 * created or versioned. The commits are separate, so a master failure leaves the working
	 * database already updated.
	 */
	@SuppressWarnings("resource")
	public boolean recordEntityTiming() {

		Session								ssn = null;
		
		if (!createTaskLog()) return false;

		dm.getLog().info(getUniqueName() + ": Executing recordEntityTiming");

		int								entityID;
		Date							curProcessTime;

		try {
			
			entityID = execModel.evaluateInt32("EntityID","entity.ID");
			curProcessTime = (Date)execModel.getWiVs().getVariable("curProcessTime");
			printStream.println("\n------------------------------------------------------------------------------------------");
			printStream.println("Record Entity Timing:");
			printStream.println("     Cur Processing time: " + dm.format(curProcessTime));
			printStream.println("               EntityID: " + entityID);
			dm.getLog().info("          entityID: " + entityID);
		} catch (UndefinedVariableException|WorkflowException ex) {
			dm.getLog().info(getUniqueName() + ": RunRealizedTrades failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}

		try {
			// The session supplies the transaction for the update and insert. The entity itself is
			// read through the connector directly.
			ssn = dm.startImport(printStream, null, null, entityID);
			ArrayList<EntityMaster> al = EntityMasterFactory.instance().queryAll(dm.getConnector(), "ID = " + entityID);
			if (al.size() != 1) {
				dm.getLog().info(getUniqueName() + ": The entity was not found");
				status.setStatus(TaskStatus.FAILED);
				status.setDescription("snxGeneric", new Attribute[] { new Attribute("The entity was not found"), });
				try {
					publisher.update((SNXTaskStatus)status.clone());
				} catch (CloneNotSupportedException e) { }
				return false;
			}

			EntityMaster em = al.get(0);
			
			em.setLastProcessTime(new Timestamp(curProcessTime.getTime()));
			em.setResetProcessTime(null);
			ssn.getTransaction().update(em);
			printStream.println("updated last process time and cleared reset process time");
			
			// EODRun is keyed by entity and procDate. A new row starts at version 1, and an
			// existing one is marked valid and has its version raised by one.
			EODRun e = (EODRun)EODRunFactory.instance().loadFromKeys(dm.getConnector(), new Object [] { entityID, new Timestamp(curProcessTime.getTime()) } );
			
			if (e == null) {
				e = EODRunFactory.instance().create();
				e.setEntityID(entityID);
				e.setProcDate(new Timestamp(curProcessTime.getTime()));
				e.setValid(true);
				e.setVersion(1);
				e.setLastUpdated(new Timestamp(curProcessTime.getTime()));
				ssn.getTransaction().insert(e);
			} else {
				e.setValid(true);
				e.setVersion(e.getVersion() + 1);
				e.setLastUpdated(new Timestamp(curProcessTime.getTime()));
				ssn.getTransaction().update(e);
			}

			printStream.println("Created EOD record");

			ssn.commit();

			// Record the same data in the master database
			
			ssn.close();
			
			printStream.println("\nOpening master import session to record data in master");

			// The master pass reloads the entity and EODRun through the master connector instead
			// of reusing the working copies, so each database keeps its own version count.
			ssn = dm.startMasterImport(printStream, null, null, entityID);
			al = EntityMasterFactory.instance().queryAll(dm.getMasterConnector(), "ID = " + entityID);
			if (al.size() != 1) {
				dm.getLog().info(getUniqueName() + ": The entity was not found");
				status.setStatus(TaskStatus.FAILED);
				status.setDescription("snxGeneric", new Attribute[] { new Attribute("The entity was not found"), });
				try {
					publisher.update((SNXTaskStatus)status.clone());
				} catch (CloneNotSupportedException ex) { }
				return false;
			}

			em = al.get(0);
			
			em.setLastProcessTime(new Timestamp(curProcessTime.getTime()));
			em.setResetProcessTime(null);
			printStream.println("updated last process time and cleared reset process time");
			
			ssn.getTransaction().update(em);			

			e = (EODRun)EODRunFactory.instance().loadFromKeys(dm.getMasterConnector(), new Object [] { entityID, new Timestamp(curProcessTime.getTime()) } );
			
			if (e == null) {
				e = EODRunFactory.instance().create();
				e.setEntityID(entityID);
				e.setProcDate(new Timestamp(curProcessTime.getTime()));
				e.setValid(true);
				e.setVersion(1);
				e.setLastUpdated(new Timestamp(curProcessTime.getTime()));
				ssn.getTransaction().insert(e);
			} else {
				e.setValid(true);
				e.setVersion(e.getVersion() + 1);
				e.setLastUpdated(new Timestamp(curProcessTime.getTime()));
				ssn.getTransaction().update(e);
			}

			printStream.println("Created EOD record");

			// The first day flag is turned off here
			
			try {
				// firstDay is cleared before the master commit, so it stays false even if that
				// commit fails.
				execModel.getWiVs().setVariable("firstDay", false);
			} catch (ReadOnlyVariableSetException ex) {
			} catch(UndefinedVariableException x) { }

			ssn.commit();
			
		} catch (SQLException|DAOException|WorkflowException ex) {
			// Once the working commit has run, this rollback reaches only the master session.
			if (ssn != null) ssn.rollback();
			dm.getLog().info(getUniqueName() + ": Failed to record entity timing");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("Failed to record entity timing"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			if (ssn != null) ssn.close();
			closeTaskLog();
		}

		return true;
	}
	
	
	/**
	 * setTime still changes the value, but first logs the caller's stack trace at info level.
	 */
	class ImmutableDate extends Date
	{
		public ImmutableDate()
		{
			super();
		}

		public ImmutableDate(long t)
		{
			super(t);
		}
		
		@Override 
		public void setDate(int i)
		{
			super.setDate(i);
		}
		
		@Override
		public void setTime(long l)
		{
			log.info("ZZZ Date changed here", new Exception());
			super.setTime(l);
		}
	}

	/**
	 * Sets the timing variables for one EOD step. With an EODTime map (one entry of
	 * processUnmatch's EODTimes), all three times come from the map, and the price cache and
	 * suppressList are reset. Without one, lastProcessTime comes from the entity and
	 * curProcessTime is the entity's EOD clock time on the day of sysProcessTime.
	 */
	public boolean setEntityTiming() {
		@SuppressWarnings("resource")
		Session							ssn = null;

		int													entityID = 0;
		CAnyMap												eodTime = null;
		Object 			noPriceCache = null;
		
		if (!createTaskLog()) return false;
		
		dm.getLog().info(getUniqueName() + ": Executing getAccountTiming");
		
		// Alt prices are reset before any inputs are read, so this happens even when the inputs
		// turn out to be bad.
		dm.resetAltPrices();
		
		Date												sysProcessTime;

		try {
			entityID = execModel.evaluateInt32("EntityID","entity.ID");
			
			// An undefined sysProcessTime becomes null, so the branch without a map uses the
			// current time in the entity's timezone.
			sysProcessTime = (Date)execModel.getWiVs().getVariable("sysProcessTime");

			try {
				// EODTime is optional. When defined it must hold a map, or the cast throws
				// ClassCastException, which reaches run().
				eodTime = (CAnyMap)execModel.getWiVs().getVariable("EODTime");
			} catch (UndefinedVariableException x) {
			}

			try {
				// Only whether noPriceCache holds a value matters. Its content is never read, and
				// a defined variable holding null still lets the cache reload.
				noPriceCache = execModel.getWiVs().getVariable("noPriceCache");
			} catch (UndefinedVariableException x) {
			}
			
			printStream.println("\n------------------------------------------------------------------------------------------");
			printStream.println("setEntityTiming:");
			printStream.println("     Sys Processing time: " + dm.format(sysProcessTime));
			printStream.println("                EntityID: " + entityID);
		} catch (WorkflowException ex) {
			dm.getLog().info(getUniqueName() + ": RunRealizedTrades failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			return false;
		} catch (UndefinedVariableException ex) {
			sysProcessTime = null;
		}

		try {
			ssn = dm.startImport(printStream, null, null, entityID);

			// All variables below go into the current frame's variable set.
			AbstractVariableSet v = execModel.getCurrentFrame().getWiVs();

			// if eodTime is set, then we force all of the time variables from that anyMap
			if (eodTime != null) {
				
				long bl = 0, l = 0, c = 0;
				
				try
				{
					bl = eodTime.getAttribute("beforeLastProcessTime").getInt64();
					l = eodTime.getAttribute("lastProcessTime").getInt64();
					// If decoding fails, the affected times stay 0 and become the epoch.
					c = eodTime.getAttribute("curProcessTime").getInt64();
				} catch (TypeException ex) {
					log.error("Unable to decode inputs", ex);
				}
				
				Date cp = new Date(c);
				Date lp = new Date(l);
				Date blp = new Date(bl);
				
				
			    // Here a ReadOnlyVariableSetException is not swallowed: it reaches the catch at
			    // the end, rolls back and fails the step.
			    v.defineVariable("curProcessTime", cp);
			    v.defineVariable("lastProcessTime", lp);
			    v.defineVariable("beforeLastProcessTime", blp);
			    

			    dm.getLog().info("LastProcessTime set to " + dm.format(lp));
			    
			    printStream.println("          curProcessTime: " + dm.format(cp));
			    printStream.println("         lastProcessTime: " + dm.format(lp));
			    printStream.println("   beforeLastProcessTime: " + dm.format(blp));
			    
			    // curTime and tradeDate use the JVM default timezone. statementDate, statementTime
			    // and curProcessTimeDB use UTC.
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			    // curTime uses the pattern yyyy-MM-dd-HH-mm-ss and tradeDate uses dd/MM/yyyy with
			    // the day first, both in the JVM default zone.
			    v.defineVariable("curTime", sdf.format(cp));
			    
			    sdf = new SimpleDateFormat("dd/MM/yyyy");
			    v.defineVariable("tradeDate", sdf.format(cp));
			    
			    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			    sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
			    v.defineVariable("statementDate", sdf2.format(lp));
			    
			    SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm:ss");
			    sdf4.setTimeZone(TimeZone.getTimeZone("UTC"));
			    // statementTime has the form yyyy-MM-ddTHH:mm:ssZ in UTC, taken from
			    // lastProcessTime.
			    String t = sdf2.format(lp) + "T" + sdf4.format(lp) + "Z";
			    v.defineVariable("statementTime", t);
			    
			    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    sdf3.setTimeZone(TimeZone.getTimeZone("UTC"));
			    v.defineVariable("curProcessTimeDB", sdf3.format(cp));
			    
			    // Build the price cache
			    
			    if (noPriceCache == null) {
			    
				    printStream.println("\n    Reloading price cache");
				    // The price cache is rebuilt for the window from lastProcessTime to
				    // curProcessTime, using the decoded millisecond values.
				    dm.notifyTiming(new Date(l), new Date(c));
			    } else {
					printStream.println("\n    WARNING: no price cache engaged due to 'noPriceCache' variable being defined");
			    }
			    
			    // The suppress actions from onboard apply only until the next EOD step that uses
			    // an EODTime map.
			    synchronized (suppressList) {
					suppressList.clear();
				}
			    
			} else {
			    				
				ArrayList<EntityMaster> el = EntityMasterFactory.instance().queryAll(dm.getConnector(), "ID = " + entityID);
				if (el.size() != 1) {
					dm.getLog().info(getUniqueName() + ": The entity was not found");
					status.setStatus(TaskStatus.FAILED);
					status.setDescription("snxGeneric", new Attribute[] { new Attribute("The entity was not found"), });
					try {
						publisher.update((SNXTaskStatus)status.clone());
					} catch (CloneNotSupportedException er) { }
					return false;
				}
	
				EntityMaster mt = el.get(0);
	
				long ll;
				
				// The entity is loaded only in this branch, and a missing entity fails before any
				// variable is written.
				Timestamp tm = mt.getLastProcessTime();
				
				if (tm == null) {
					// An entity with no lastProcessTime starts from the epoch.
					ll = 0;
				} else {
					ll = tm.getTime();
				}
				
				Date last = new Date(ll);
				// This branch defines only lastProcessTime and curProcessTime.
				// beforeLastProcessTime and the formatted date strings are left as they were.
				v.defineVariable("lastProcessTime", last);
				
				// EOD time on the day of sysProcessTime in the entity's timezone
				
				String tz = mt.getEODTimezone();
				String eod = mt.getEODTime();
	
				StringTokenizer t = new StringTokenizer(eod, ":");
				int h = Integer.parseInt(t.nextToken());
				int m = Integer.parseInt(t.nextToken());
	
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tz));
				if (sysProcessTime != null) c.setTime(sysProcessTime);
				c.set(Calendar.HOUR_OF_DAY, h);
				c.set(Calendar.MINUTE, m);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
	
				long l = c.getTime().getTime();
				
				Date cur = new Date(l);
				v.defineVariable("curProcessTime", cur);
				// Unlike the map branch, the price cache is reloaded whenever this branch runs,
				// and suppressList is left untouched.
				dm.notifyTiming(last, cur);
				
				// Only this branch commits the session. The map branch opens it but writes nothing
				// through it, and finally closes it.
				ssn.commit();
			}
			
		} catch (SQLException|DAOException|ReadOnlyVariableSetException|WorkflowException ex) {
			if (ssn != null) ssn.rollback();
			dm.getLog().info(getUniqueName() + ": The realized trade engine failed");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("The realized trade process failed"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			if (ssn != null) ssn.close();
			closeTaskLog();
		}

		return true;
		
	}

	/**
	 * realizeTrades is committed inside doRealizedTrades before StaticOpen is updated. The
	 * rollback here can therefore only undo the StaticOpen work.
	 */
	public boolean runRealizedTrades()
	{

		Date									curProcessTime;
		Date									lastProcessTime;
		int										entityID;
		RealizedTradesSession					ssn = null;
		
		if (!createTaskLog()) return false;
		
		dm.getLog().info(getUniqueName() + ": Executing realized trades");

		try {
			entityID = execModel.evaluateInt32("EntityID","entity.ID");
			curProcessTime = (Date)execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date)execModel.getWiVs().getVariable("lastProcessTime");
			dm.getLog().info("           entityID: " + entityID);
			dm.getLog().info("     curProcessTime: " + dm.format(curProcessTime));
			dm.getLog().info("    lastProcessTime: " + dm.format(lastProcessTime));
		} catch (UndefinedVariableException|WorkflowException ex) {
			dm.getLog().info(getUniqueName() + ": RunRealizedTrades failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			return false;
		}

		try {
			// The session carries the entity and the time window, and doRealizedTrades and
			// doUpdateStaticOpen read them back from it.
			ssn = dm.startRealizedTrades(printStream, entityID, lastProcessTime, curProcessTime);
			
			boolean rv = doRealizedTrades(ssn);
			if (rv) {
				ssn.commit();
			} else {
				ssn.rollback();
			}
			// A false result returns without a further status here; doUpdateStaticOpen has already
			// published FAILED in that case.
			return rv;
		} catch (WorkflowException ex) {
			if (ssn != null) ssn.rollback();
			dm.getLog().info(getUniqueName() + ": The realized trade engine failed");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("The realized trade process failed"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			if (ssn != null) ssn.close();
			closeTaskLog();
		}
	}
	
	/**
	 * Realizes trades, commits, then refreshes StaticOpen for every account of the session's
	 * entity. It returns false only when the account query fails, and other failures throw.
	 */
	public boolean doRealizedTrades(RealizedTradesSession ssn) 
			throws WorkflowException
	{

		dm.realizeTrades(ssn);
		ssn.commit();
		
		if (!doUpdateStaticOpen(ssn)) return false;
		
		return true;
	}
	
	/**
	 * Account ids are collected first and the connection is returned before updateStaticOpen runs
	 * for each account.
	 */
	public boolean doUpdateStaticOpen(RealizedTradesSession ssn) 
			throws WorkflowException
	{

		PreparedStatement 	ps = null;
		ResultSet			rs = null;
		Connection c = null;
		ArrayList<Integer> accounts = new ArrayList<Integer>();

		try {
			
			c = dm.getConnector().getPoolConnection();
			
			ps = c.prepareStatement(
				"SELECT " +
				"    ID " +
				"FROM " +
				"    AccountMaster " +
				"WHERE " +
				"    EntityID = ? "
			);
			
			ps.setInt(1, ssn.getEntityID());
			
			rs = ps.executeQuery();
			while (rs.next())
			{
				accounts.add(rs.getInt(1));
			}
			
		} catch (SQLException ex) {
			dm.getLog().info(getUniqueName() + ": Unable to query database for update to StaticOpen");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}
		finally
		{
			if (ps != null) try { ps.close(); } catch (SQLException ex) { }
			if (rs != null) try { rs.close(); } catch (SQLException ex) { }
			dm.getConnector().returnConnection(c);
		}
		
		for (Integer acct : accounts) {
			// Each account is updated for the session's window. A WorkflowException stops the
			// loop, and runRealizedTrades then rolls back the StaticOpen updates.
			dm.updateStaticOpen(ssn, 0, acct, ssn.getLastProcessTime(), ssn.getCurProcessTime());
		}

		return true;
	}

	/**
	 * Marks one account to market for [lastProcessTime, curProcessTime]. It commits when
	 * doMarkToMarket returns true and rolls back on false or a WorkflowException.
	 */
	@SuppressWarnings("resource")
	public boolean runMarkToMarket()
	{

		int								entityID;
		int								accountID;
		Date							lastProcessTime;
		Date							curProcessTime;
		Session							ssn = null;

		if (!createTaskLog()) return false;
		
		dm.getLog().info(getUniqueName() + ": Executing mark to market");

		try {
			accountID = execModel.evaluateInt32("AccountID","account.AccountID");
			// The entity only selects the session, while the account drives the computation.
			entityID = execModel.evaluateInt32("entityID","entity.ID");
	
			curProcessTime = (Date)execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date)execModel.getWiVs().getVariable("lastProcessTime");
			dm.getLog().info("          accountID: " + accountID);
			dm.getLog().info("     curProcessTime: " + dm.format(curProcessTime));
			dm.getLog().info("    lastProcessTime: " + dm.format(lastProcessTime));
		} catch (UndefinedVariableException|WorkflowException ex) {
			dm.getLog().info(getUniqueName() + ": M2M failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			return false;
		}

		try {
			ssn = dm.startImport(printStream, lastProcessTime, curProcessTime, entityID);
			boolean rv = doMarkToMarket(ssn, accountID, lastProcessTime, curProcessTime);
			if (rv) {
				ssn.commit();
			} else {
				ssn.rollback();
			}

			return rv;
		} catch (WorkflowException ex) {
			if (ssn != null) ssn.rollback();
			dm.getLog().info(getUniqueName() + ": The M2M engine failed");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("The M2M process failed"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			if (ssn != null) ssn.close();
			closeTaskLog();
		}
		
	}

	/**
	 * Returns true whenever markToMarket returns normally. A failure surfaces only as a
	 * WorkflowException.
	 */
	public boolean doMarkToMarket(Session ssn, int accountID, Date lastProcessTime, Date curProcessTime) 
			throws WorkflowException
	{

		dm.markToMarket(ssn, accountID, lastProcessTime, curProcessTime);
		
		return true;
	}
	

	/**
	 * Same session pattern as runMarkToMarket, for settle value.
	 */
	@SuppressWarnings("resource")
	public boolean runSettleValue()
	{

		Session							ssn = null;
		
		if (!createTaskLog()) return false;

		int								entityID;
		int								accountID;
		Date							lastProcessTime;
		Date							curProcessTime;

		dm.getLog().info(getUniqueName() + ": Executing settle value");

		try {
			accountID = execModel.evaluateInt32("AccountID","account.AccountID");
			entityID = execModel.evaluateInt32("entityID","entity.ID");
	
			curProcessTime = (Date)execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date)execModel.getWiVs().getVariable("lastProcessTime");
			dm.getLog().info("          accountID: " + accountID);
			dm.getLog().info("     curProcessTime: " + dm.format(curProcessTime));
			dm.getLog().info("    lastProcessTime: " + dm.format(lastProcessTime));
		} catch (UndefinedVariableException|WorkflowException ex) {
			dm.getLog().info(getUniqueName() + ": SV failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			return false;
		}

		try {
			ssn = dm.startImport(printStream, lastProcessTime, curProcessTime, entityID);
			boolean rv = doSettleValue(ssn, accountID, lastProcessTime, curProcessTime);
			if (rv) {
				ssn.commit();
			} else {
				ssn.rollback();
			}

			return rv;
		} catch (WorkflowException ex) {
			if (ssn != null) ssn.rollback();
			dm.getLog().info(getUniqueName() + ": The SV engine failed");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("The SV process failed"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			if (ssn != null) ssn.close();
			closeTaskLog();
		}

	}

	public boolean doSettleValue(Session ssn, int accountID, Date lastProcessTime, Date curProcessTime) 
			throws WorkflowException
	{

		// Returns true whenever settleValue returns normally. A failure surfaces only as a
		// WorkflowException, which runSettleValue rolls back.
		dm.settleValue(ssn, accountID, lastProcessTime, curProcessTime);
		
		return true;
	}
	
	/**
	 * Same session pattern as runMarkToMarket, for exchange gain/loss.
	 */
	@SuppressWarnings("resource")
	public boolean runExchangeGainLoss()
	{

		Session							ssn = null;
		
		if (!createTaskLog()) return false;

		int								entityID;
		int								accountID;
		Date							lastProcessTime;
		Date							curProcessTime;

		dm.getLog().info(getUniqueName() + ": Executing exchange gain/loss");

		try {
			accountID = execModel.evaluateInt32("AccountID","account.AccountID");
			entityID = execModel.evaluateInt32("entityID","entity.ID");
	
			curProcessTime = (Date)execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date)execModel.getWiVs().getVariable("lastProcessTime");
			dm.getLog().info("          accountID: " + accountID);
			dm.getLog().info("     curProcessTime: " + dm.format(curProcessTime));
			dm.getLog().info("    lastProcessTime: " + dm.format(lastProcessTime));
		} catch (UndefinedVariableException|WorkflowException ex) {
			dm.getLog().info(getUniqueName() + ": EGL failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			return false;
		}

		try {
			ssn = dm.startImport(printStream, lastProcessTime, curProcessTime, entityID);
			boolean rv = doExchangeGL(ssn, accountID, lastProcessTime, curProcessTime);
			if (rv) {
				ssn.commit();
			} else {
				ssn.rollback();
			}

			return rv;
		} catch (WorkflowException ex) {
			if (ssn != null) ssn.rollback();
			dm.getLog().info(getUniqueName() + ": The EGL engine failed");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("The EGL process failed"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			if (ssn != null) ssn.close();
			closeTaskLog();
		}

	}

	public boolean doExchangeGL(Session ssn, int accountID, Date lastProcessTime, Date curProcessTime) 
			throws WorkflowException
	{

		// Returns true whenever exchangeGainLoss returns normally. A failure surfaces only as a
		// WorkflowException, which runExchangeGainLoss rolls back.
		dm.exchangeGainLoss(ssn, accountID, lastProcessTime, curProcessTime);
		
		return true;
	}
	
	
	

	/**
	 * A thin wrapper; it returns true unless addBasisInformation throws.
	 */
	public boolean doAddBasisInformation(Session ssn, String trade, long tradeDate, BigDecimal price)
			throws WorkflowException
	{

		dm.addBasisInformation(ssn, trade, tradeDate, price);
		
		return true;
	}

	/**
	 * Imports one account's transactions for the current window, either from the configured input
	 * variable or from dated files. A suppressed account returns true with nothing imported.
	 */
	@SuppressWarnings("resource")
	public boolean processJSONTransactions()
	{

		int								traderID;
		int								accountID;
		int								exchID;
		CAnyArray						ca;
		Date									curProcessTime;
		Date									lastProcessTime;
		ImportSession					is = null;
		int								entityID;

		if (!createTaskLog()) return false;

		dm.getLog().info("processJSONTransactions");

		try {

			traderID = execModel.evaluateInt32("TraderID","account.TraderID");
			accountID = execModel.evaluateInt32("AccountID","account.AccountID");
			exchID = execModel.evaluateInt32("exchID","exchange.ExchID");
			entityID = execModel.evaluateInt32("entityID","entity.ID");
			
			curProcessTime = (Date)execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date)execModel.getWiVs().getVariable("lastProcessTime");
	
			dm.getLog().info("    traderID: " + traderID);
			dm.getLog().info("    accountID: " + accountID);
			dm.getLog().info("    exchangeID: " + exchID);
			dm.getLog().info("    curProcessTime: " + dm.format(curProcessTime));
			dm.getLog().info("    lastProcessTime: " + dm.format(lastProcessTime));
			

			// In files mode, read scans the UTC day folders from lastProcessTime up to
			// curProcessTime under the lower-cased exchange name.
			boolean use_files = execModel.getWorkflowInstance().getManager().getSituateProperties().getBooleanProperty("x-snx_use_files",false);
			if (use_files) {
				printStream.println("Using files method");
				
				String exchName = execModel.evaluate("exchangeName", "exchange.ExchName").getString().toLowerCase();
				ca = read("transactions", exchName,accountID,curProcessTime,lastProcessTime);

			} else {
				ca = (CAnyArray) execModel.getWiVs().getVariable(config.getInputVariable());
			}

			
		} catch (ClassCastException|UndefinedVariableException|WorkflowException|TypeException ex) {
			dm.getLog().info("processJSONTransactions, failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			closeTaskLog();
			return false;
		}
		
		// The suppress check runs after inputs are read and before any session is opened. A
		// suppressed account returns true with nothing imported.
		synchronized (suppressList) {
			if (suppressList.contains(accountID)) {
				printStream.println();
				printStream.println("Processing suppressed by onboard action");
				printStream.println();
				closeTaskLog();
				return true;
			}
		}
					
		try {
			
			is = dm.startImport(printStream, lastProcessTime, curProcessTime, entityID);
			
			// A null input array still commits an empty session.
			if (ca != null) {
				doImportTransactions(is, ca, entityID, traderID, accountID, exchID,
					lastProcessTime, curProcessTime);
			}
			is.commit();
			
		} catch (DataConversionException|TypeException e) {

			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(e);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e1) { }
			return false;
		} catch (WorkflowException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally {
			closeTaskLog();
			if (is != null) is.close();
		}

		return true;
    }

	/**
	 * Imports transactions timed in [lastProcessTime, curProcessTime); the others are only logged.
	 */
	public void doImportTransactions(ImportSession is, CAnyArray ca, int entityID, int traderID, int accountID, int exchID,
			Date lastProcessTime, Date curProcessTime) 
					throws DataConversionException, TypeException, WorkflowException
	{
		
	    printStream.println("--------------------------------------------------------------------------------");
	    printStream.println("Import Transactions Started");
	    printStream.println("           TraderID: " + traderID);
	    printStream.println("          AccountID: " + accountID);
	    printStream.println("             ExchID: " + exchID);
	    printStream.println("           EntityID: " + entityID);
	    printStream.println("    LastProcessTime: " + dm.format(lastProcessTime));
	    printStream.println("     CurProcessTime: " + dm.format(curProcessTime));
	    printStream.println();
	    for (int i = 0; i < ca.size(); i++)
	    {
	    	CAnyMap m = (CAnyMap)ca.get(i).getMap();
	    	Transaction transaction = modelParser.parseTransaction(m, false);
	    	// Ids of 39 or more characters are cut to their first 38: a 45-character id keeps 38.
	    	if (transaction.getId().length() >= 39) {
	    		transaction.setId(transaction.getId().substring(0,38));
	    	}
	    	// With a window from 00:00 to 24:00, a transaction at 00:00 is imported and one at
	    	// exactly 24:00 is left for the next window.
	    	if (transaction.getTime().compareTo(lastProcessTime) < 0) {
	    		printStream.println("Transaction " + transaction.getId() + " before lastProcessTime -- rejected");
	    	} else if (transaction.getTime().compareTo(curProcessTime) >= 0) {
	    		printStream.println("Transaction " + transaction.getId() + " after curProcessTime -- rejected");
	    	} else {
	    		dm.importTransaction(is, exchID, traderID, accountID, transaction);
	    	}
	    }
	    printStream.println("-- Import Transactions Complete --");
	}

	/**
	 * Publishes the task log path, then opens the file, replacing earlier contents and any stream
	 * set through setDebugTaskLog. Every operation calls this before printing. On failure it
	 * publishes status 6 and returns false.
	 */
	private boolean createTaskLog()
	{
		String taskLog = execModel.getWorkflowInstance().getTaskLog(taskRef);
		// The log path is published before the file is opened, so a failure to open still reports
		// where the log was expected.
		status.setTaskLog(taskLog);

		try {
		    publisher.update((TaskStatus)status.clone());
		} catch (CloneNotSupportedException ex) { }
		
		try {
			fileOutputStream = new FileOutputStream(taskLog);
		    printStream = new PrintStream(fileOutputStream);
		    return true;
		} catch (FileNotFoundException ex) {
			dm.getLog().info("processJSONTransactions: Unable to create task log", ex);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			return false;
		}
	}
	
	/**
	 * Closing the PrintStream also closes the file stream, and a second call has no effect.
	 */
	private void closeTaskLog()
	{
		printStream.close();
		try {
			fileOutputStream.close();
		} catch (IOException ex) { }
	}

	/**
	 * Imports one account's trades for the current window, either from the input variable or from
	 * dated files, and joins partial fills of the same order. A suppressed account returns true
	 * with nothing imported.
	 */
	@SuppressWarnings("resource")
	public boolean processJSONTrades()
	{
		ImportSession							is = null;
		int										entityID;
		int										traderID;
		int										accountID;
		int										exchID;
		CAnyArray								ca;
		Date									curProcessTime;
		Date									lastProcessTime;

		dm.getLog().info("processJSONTrades:");

		if (!createTaskLog()) return false;
		
		try {
			entityID = execModel.evaluateInt32("EntityID","entity.ID");

			traderID = execModel.evaluateInt32("TraderID","account.TraderID");
			accountID = execModel.evaluateInt32("TraderID","account.AccountID");
			exchID = execModel.evaluateInt32("exchID","exchange.ExchID");

			curProcessTime = (Date)execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date)execModel.getWiVs().getVariable("lastProcessTime");

			// In files mode the folders scanned run from lastProcessTime's UTC day up to
			// curProcessTime under the lower-cased exchange name.
			boolean use_files = execModel.getWorkflowInstance().getManager().getSituateProperties().getBooleanProperty("x-snx_use_files",false);
			if (use_files) {
				printStream.println("Using files method");

				String exchName = execModel.evaluate("exchangeName", "exchange.ExchName").getString().toLowerCase();
				ca = read("trades",exchName,accountID,curProcessTime,lastProcessTime);

			} else {
				ca = (CAnyArray) execModel.getWiVs().getVariable(config.getInputVariable());
			}
			dm.getLog().info("    traderID: " + traderID);
			dm.getLog().info("    accountID: " + accountID);
			dm.getLog().info("    exchangeID: " + exchID);
			dm.getLog().info("    curProcessTime: " + dm.format(curProcessTime));
			dm.getLog().info("    lastProcessTime: " + dm.format(lastProcessTime));

		} catch (UndefinedVariableException|WorkflowException|TypeException ex) {
			dm.getLog().info("processJSONTrades: failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			return false;
		}
			
		synchronized (suppressList) {
			if (suppressList.contains(accountID)) {
				printStream.println();
				printStream.println("Processing suppressed by onboard action");
				printStream.println();
				closeTaskLog();
				return true;
			}
		}
		
		try
		{
			is = dm.startImport(printStream, lastProcessTime, curProcessTime, entityID);
			if (ca != null) {
				doImportTrades(is, ca, traderID, accountID, exchID);
			}
			// The session is committed even when the input is null, as an empty import.
			is.commit();			
		} catch (DataConversionException|TypeException e) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(e);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e1) { }
			return false;
		} catch (ModelParserException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("Could not parse input data"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} catch (WorkflowException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("Unexpected exception"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally {
			if (is != null) 
				is.close();
			closeTaskLog();
		}
		dm.getLog().info(" -- importJSONTrades Complete --");
		return true;
    }
	
	/**
	 * Imports exchange instruments and publishes newInstruments as {id, RecDesc, instrument}. It
	 * then maps each referenced currency, with the exchange's extensionForPurchaseWithFiat suffix,
	 * to that currency's crypto instrument as type 13. Each instrument row is committed
	 * separately.
	 */
	@SuppressWarnings("resource")
	public boolean processExchangeInfo()
	{
		ImportSession							is = null;
		CAnyArray								ca;
		int										exchID;

		dm.getLog().info("processExchangeInfo:");

		if (!createTaskLog()) return false;
		
		try {

			is = dm.startImport(printStream, null, null, 0);

			// collectResult is read by this fixed name, as in processJSONQuotes, and the exchange
			// comes from exchange.ExchID.
			ca = (CAnyArray)execModel.getWiVs().getVariable("collectResult");
			exchID = execModel.evaluateInt32("exchID","exchange.ExchID");

			dm.getLog().info("    exchangeID: " + exchID);

		} catch (UndefinedVariableException|WorkflowException ex) {
			dm.getLog().info("processExchangeInfo: failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			return false;
		}
		
		try
		{

			CAnyArray cax = new CAnyArray();

			// The set gathers each distinct trade and income currency across all instruments. It
			// is used only after the loop, to map fiat purchase names.
			HashSet<String> allCurrencies = new HashSet<String>();
			
			for (int i = 0; i < ca.size(); i++)
			{

				CAnyMap m = (CAnyMap) ca.get(i).getMap();

				String instrument = m.getAttribute("instrument").getString();

				Any attr = m.getAttribute("instrumentType");
				int type;

				// instrumentType falls back to type 11 when missing or type 10, otherwise
				// typeFromName converts it, the same rule as for onboard instruments.
				if ((attr == null) || (attr.getType() == 10)) {
					type = 11;
				} else {
					String tn = attr.getString();
					type = dm.typeFromName(tn);
				}


				// Fall back to alternate field names
				
				String tradeCurrency = null;
				
				if (((attr = m.getAttribute("tradeCurrency")) == null ) || attr.isNull() || (attr.getType() == 10)) {
					if (((attr = m.getAttribute("baseAsset")) == null ) || attr.isNull() || (attr.getType() == 10)) {
					} else {
						tradeCurrency = attr.getString();
					}
				} else {
					tradeCurrency = attr.getString();
				}

				if (!allCurrencies.contains(tradeCurrency)) {
					allCurrencies.add(tradeCurrency);
				}

				
				String incomeCurrency = null;

				if (((attr = m.getAttribute("incomeCurrency")) == null ) || attr.isNull() || (attr.getType() == 10)) {
					if (((attr = m.getAttribute("quoteAsset")) == null ) || attr.isNull() || (attr.getType() == 10)) {
					} else {
						incomeCurrency = attr.getString();
					}
				} else {
					incomeCurrency = attr.getString();
				}

				
				if (!allCurrencies.contains(incomeCurrency)) {
					allCurrencies.add(incomeCurrency);
				}
								
				int lotDecimal = 0;
				
				if (((attr = m.getAttribute("lotDecimal")) == null ) || attr.isNull() || (attr.getType() == 10)) {
					if (((attr = m.getAttribute("baseAssetPrecision")) == null ) || attr.isNull() || (attr.getType() == 10)) {
					} else {
						lotDecimal = attr.getInt32();
					}
				} else {
					// Here lotDecimal and pairDecimal may also arrive as strings (type 7).
					if (attr.getType() == 7) {
						
						lotDecimal = Integer.parseInt(attr.getString());
						
					} else {
						lotDecimal = attr.getInt32();
					}
				}

				int pairDecimal = 0;
				
				if (((attr = m.getAttribute("pairDecimal")) == null ) || attr.isNull() || (attr.getType() == 10)) {
					if (((attr = m.getAttribute("quotePrecision")) == null ) || attr.isNull() || (attr.getType() == 10)) {
					} else {
						pairDecimal = attr.getInt32();
					}
				} else {
					if (attr.getType() == 7) {
						
						pairDecimal = Integer.parseInt(attr.getString());
						
					} else {
						pairDecimal = attr.getInt32();
					}
				}
				
				
				if (tradeCurrency == null) {
					status.setStatus(TaskStatus.FAILED);
					status.setDescription("snxGeneric", new Attribute[] { new Attribute("One or more fields failed to parse"), });
					try {
						publisher.update((SNXTaskStatus)status.clone());
					} catch (CloneNotSupportedException e1) { }
					is.close();
					closeTaskLog();
					return false;
				}

				if (lotDecimal == 0) lotDecimal = 20;
				if (pairDecimal == 0) pairDecimal = 20;
				
				// A null result adds no exchange mapping and no newInstruments entry, but the
				// session is still committed for this row.
				InstrMaster im = dm.importInstrument(is, exchID, instrument, type, tradeCurrency, incomeCurrency, lotDecimal, pairDecimal);
				if (im != null) {
					dm.setDefaultExchangeMap(is, exchID, instrument, im.getID(), type);
					
					CAnyMap mm = new CAnyMap();
					mm.setAttribute("id", im.getID());
					mm.setAttribute("RecDesc", im.getRecDesc());
					mm.setAttribute("instrument", instrument);
					cax.add(mm);
				}
				
				is.commit();
			}
			

			// Map each referenced crypto currency with the fiat purchase extension from the exchange config
			
			is.taskLog().println("\n\nCreating all currencies for fiat transactions");

			CAnyMap exch = dm.getExchangeConfig(exchID);
			Any attr = exch.getAttribute("types");
			CAnyMap cm;
			CAnyMap tm;

			// Missing or non-object sections of the exchange config raise a WorkflowException,
			// which is published as status 6 below.
			if ((attr == null) || attr.isNull() || (attr.getType() == 10)) {
				WorkflowException ex = new WorkflowException("senexException", new Attribute[] { 
						new Attribute("Unable to find types section for exchange " + exchID), });
				is.taskLog().println("'types' missing in exchange config");
				ex.printStackTrace(is.taskLog());
				throw ex;
			}

			try {
				cm = (CAnyMap)attr.getMap();
			} catch (TypeException ex) {
				WorkflowException ex2 = new WorkflowException("senexException", new Attribute[] { 
						new Attribute("Unable to find types section for exchange " + exchID), }, ex);
				is.taskLog().println("'types' is expected to be an object");
				ex2.printStackTrace(is.taskLog());
				throw ex2;
			}
			
			attr = cm.getAttribute("currency");
			if ((attr == null) || attr.isNull() || (attr.getType() == 10)) {
				WorkflowException ex = new WorkflowException("senexException", new Attribute[] { 
						new Attribute("Unable to find type/currency section for exchange " + exchID), });
				is.taskLog().println("'types.cash is missing in exchange config");
				ex.printStackTrace(is.taskLog());
				throw ex;
			}

			try {
				tm = (CAnyMap)attr.getMap();
			} catch (TypeException ex) {
				WorkflowException ex2 = new WorkflowException("senexException", new Attribute[] { 
						new Attribute("Unable to find types.currency section for exchange " + exchID), }, ex);
				is.taskLog().println("'types.cash' is expected to be an object");
				ex2.printStackTrace(is.taskLog());
				throw ex2;
			}
			
			attr = tm.getAttribute("extensionForPurchaseWithFiat");
			if ((attr == null) || attr.isNull() || (attr.getType() == 10)) {
				WorkflowException ex = new WorkflowException("senexException", new Attribute[] { 
						new Attribute("Unable to find type/currency/extensionForPurchaseWithFiat for exchange " + exchID), });
				is.taskLog().println("'types.cash.extensionForPurchaseWithFiat is missing in exchange config");
				ex.printStackTrace(is.taskLog());
				throw ex;
			}
			
			// ex holds the suffix string from the exchange config, not an exception.
			String ex = attr.getString();
			
			// With suffix "X", currency "ABC" is mapped as "ABCX". Only crypto currencies with a
			// non-zero InstrID are mapped.
			for (String cur : allCurrencies) {
				// Currencies are looked up by RecDesc as the currency name followed by -CRYPTO, so
				// only currencies registered under that form can be mapped.
				CurrencyMaster c = dm.getCurrencyLookup().lookupByRecDesc(cur + "-CRYPTO");
				if ((c != null) && c.isIsCrypto() && (c.getInstrID() != 0)) {
					dm.setDefaultExchangeMap(is, exchID, cur + ex, c.getInstrID(), 13);
				}
			}

			is.commit();			
			
			try {
				// newInstruments is defined only after the final commit. It lists the instruments
				// whose import returned a record, in input order.
				execModel.getWiVs().defineVariable("newInstruments", cax);
			} catch (ReadOnlyVariableSetException ex2) {
				
			}

		} catch (TypeException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} catch (WorkflowException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally {
			is.close();
			closeTaskLog();
		}
		
		dm.getLog().info(" -- processExchangeInfo Complete --");
		closeTaskLog();
		return true;
		
    }

	
	/**
	 * Imports trades timestamped in [lastProcessTime, curProcessTime) and skips those with status
	 * "canceled". A "filled" trade is merged with its buffered partials of the same order and
	 * imported at once. Any other status is buffered in partials and imported after all input has
	 * been read. A null status throws.
	 */
	public boolean doImportTrades(ImportSession is, CAnyArray ca,
			int traderID, int accountID, int exchID)
					throws DataConversionException, TypeException, WorkflowException
	{

	    printStream.println("--------------------------------------------------------------------------------");
	    printStream.println("Import Trades Started");

	    printStream.println("           TraderID: " + traderID);
	    printStream.println("          AccountID: " + accountID);
	    printStream.println("             ExchID: " + exchID);
	    printStream.println("     CurProcessTime: " + dm.format(is.getCurProcessTime()));
	    printStream.println("    LastProcessTime: " + dm.format(is.getLastProcessTime()));
	    
		int importID = 0;
	    
	    printStream.println("    Total array size is: " + ca.size());
		
	    int npartial = 0;
	    int nfill = 0;
	    int trades = 0;

	    // The window comes from the session's times rather than from workflow variables, so
	    // callers must open the session with both times set.
	    long lt = is.getLastProcessTime().getTime();
	    long ct = is.getCurProcessTime().getTime();
	    
	    for (int i = 0; i < ca.size(); i++)
	    {
	    	CAnyMap m = (CAnyMap)ca.get(i).getMap();

	    	Trade trade = modelParser.parseTrade(m, false);
	    	
	    	String orderID;
	    	
	    	long td = trade.getTimestamp().getTime();
	    	
	    	// The window is closed at the start and open at the end, so a trade exactly at
	    	// curProcessTime belongs to the next run.
	    	if ((td < lt) || (td >= ct)) continue;

	    	printStream.println("\nRECORD: " + trade.toString());
			
			String status = trade.getStatus();
			
			// skip cancel transactions
			
			if (status.equals("canceled")) {
				dm.getLog().info("Skipping Cancel");
				continue;
			}
			
			// filled trades are imported immediately, together with earlier partials of the same order
			
			if (status.equals("filled")) {
				
				++nfill;
				
				// partials is an instance field, so a partial buffered earlier in this call joins
				// a later fill of the same order id.
				Iterator<Trade> it = partials.iterator();
				ArrayList<Trade> ts = new ArrayList<Trade>();
				while (it.hasNext()) {
					Trade t = it.next();
					if (t.getOrderId().equals(trade.getOrderId())) {
						printStream.println("    Aggregating other partials with same order. order = " + t.getOrderId());
						it.remove();
						ts.add(t);
					}
				}
				// Partials of this order are removed from the buffer and passed to aggregate on
				// the fill, which is then imported as a single trade.
				if (ts.size() > 0) {
					trade.aggregate(ts);
				}
				
				// Every import gets a fresh "imt-" id prefix, so rerunning an input produces new
				// trade numbers rather than overwriting.
				orderID = "imt-" + SituateFactory.getInstance().makeMiniGUID() + "-" + trade.getOrderId();
				dm.importCryptoTrade(is, exchID, traderID, accountID, orderID, trade, trade.getTimestamp());
				++trades;
	    	
			} else {		
				++npartial;
				partials.add(trade);
			}
			
	    }
	    
	    printStream.println("\n** End of trade input -- processing partial fills **\n");
	    
	    // Each pass takes the first remaining partial, pulls every other partial with the same
	    // order id, and imports them as one trade. Three partials of order A and one of order B
	    // give two imported trades.
	    while (partials.size() > 0) {
	    	
			Trade trade = partials.remove(0);
			printStream.println("Processing partial: order = " + trade.getOrderId());
			
			Iterator<Trade> it = partials.iterator();
			ArrayList<Trade> al = new ArrayList<Trade>();
			while (it.hasNext()) {
				Trade t = it.next();
				if (t.getOrderId().equals(trade.getOrderId())) {
					it.remove();
					al.add(t);
				}
			}
			if (al.size() > 0) {
				trade.aggregate(al);
			}

			String orderID = "imt-" + SituateFactory.getInstance().makeMiniGUID() + "-" + trade.getOrderId();
			dm.importCryptoTrade(is, exchID, traderID, accountID, orderID, trade, trade.getTimestamp());
			++trades;
	    }

	    
	    printStream.println("-- Import Trades Complete --");
	    printStream.println("\n              partials: " + npartial);
	    printStream.println("                 fills: " + nfill);
	    printStream.println("  total trades created: " + trades);
		return true;

    }
	
	/** {@inheritDoc} */
	@Override
	public void set(ExecutionModel em, Workflow.TaskRef taskRef, TaskStatusPublisher publisher)
	{
		// config must be an SNXConfig, or the cast throws ClassCastException before run() can be
		// called.
		this.taskRef = taskRef;
		this.publisher = publisher;
		this.execModel = em;
		this.config = (SNXConfig)taskRef.getTaskConfig();
	}

	/** {@inheritDoc} */
	@Override
	public boolean restart(ExecutionModel e, int referencedEventState)
	{
		// Returns false for every event state, so this task is never resumed after a restart.
		return false;
	}
	
	
	/**
	 * Lets each of doPerf's threads call runPerfThread on this task instance, sharing its fields.
	 */
	public class PerfRunnable implements Runnable {
	
		@Override
		public void run()
		{
			runPerfThread();
		}
	}

	/**
	 * Starts 20 threads running runPerfThread and waits for all of them. The threads share
	 * printStream and status, and an interrupt only stops waiting on that thread.
	 */
	public boolean doPerf() {

		if (!createTaskLog()) return false;

		int n = 20;
		Thread [] t = new Thread[n];
		
		for (int i = 0; i < n; i++) {
			t[i] = new Thread(new PerfRunnable());
			t[i].start();
		}
		
		for (int i = 0; i < n; i++) {
			try {
				t[i].join();
			} catch (InterruptedException e) {
			}
		}
		
		closeTaskLog();

		dm.getLog().info(" -- doPerf Complete --");

		return true;

	}

	/**
	 * Writes test rows whose trade numbers start with tst-. A MainTrade row is written for every
	 * i; when mix is 1, a SubTrade with entity 0 and an OpenTrade are added. mix and limit come
	 * from workflow variables, and failures publish FAILED.
	 */
	@SuppressWarnings("resource")
	public void runPerfThread() {

		ImportSession				is = null;
		int							limit;
		int							mix;

		try {
			mix = execModel.evaluateInt32("mix","mix");
			limit = execModel.evaluateInt32("limit","limit");

			printStream.println("      mix: " + mix);
			printStream.println("    limit: " + limit);

		} catch (WorkflowException ex) {
			dm.getLog().info("doPerf: failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return;
		}
			
		try {
			
			printStream.println("Starting run...");
			
			Timestamp noise2 = new Timestamp(new Date().getTime());
			BigDecimal noise = new BigDecimal("1000.000");

			// Each thread inserts limit MainTrade rows, with SubTrade and OpenTrade rows when mix
			// is 1. It commits and reopens the session after i = 100, 200 and so on. limit 250
			// commits rows 0–100, 101–200 and then 201–249 after the loop.
			for (int i = 0; i < limit; i++) {
				
				if (is == null) {
					is = dm.startImport(printStream, null, null, 0);
				}
				
				// A progress line is printed every 5000 rows, starting with row 0.
				if ((i % 5000) == 0) {
					printStream.println("" + i);
				}

				String id = "tst-" + SituateFactory.getInstance().makeMiniGUID();

				MainTrade mt = MainTradeFactory.instance().create();
				
				mt.setTradeNum(id);
				mt.setDecimalPrice(noise);
				mt.setFilledQty(noise);
				mt.setEffectDate(noise2);
				mt.setEntryDate(noise2);
				
				is.getTransaction().insert(mt);
				
				if (mix == 1) {
					
					SubTrade st = SubTradeFactory.instance().create();
					
					st.setTradeNum(id);
					st.setEntityID(0);
					
					is.getTransaction().insert(st);
					
					OpenTrade ot = OpenTradeFactory.instance().create();
					ot.setTradeNum(id);
					
					is.getTransaction().insert(ot);

				}
				
				if ((i != 0) && ((i % 100) == 0)) {
					is.commit();
					is.close();
					is = null;
				}
			}
			if (is != null) is.commit();
			
		} catch (WorkflowException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return;
		} finally {
			// A session left open by an exception is closed here without a commit.
			if (is != null) is.close();
		}
						
    }
	
	/**
	 * Simulates two instruments day by day in UTC, each starting from the same saved day with a
	 * value of 1,000,000 and sharing one import session. The session is committed in finally, even
	 * after an exception.
	 */
	@SuppressWarnings("resource")
	public boolean simFuturesTrades()
	{
	    Connection										cx = null;
		ImportSession									iss = null;
		
		if (!createTaskLog()) return false;

		printStream.println("------------------------------------------------------------------------------------------");
		printStream.println("simFuturesTrades:");
		
		// Both calendars are set to midnight UTC. cal is the simulation start and advances one day
		// per step, while cal2 ends the price window given to notifyTiming.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    cal.set(Calendar.HOUR_OF_DAY,0);
	    cal.set(Calendar.MINUTE,0);
	    cal.set(Calendar.SECOND,0);
	    cal.set(Calendar.MILLISECOND,0);
	    cal.set(Calendar.MONTH,11);
	    cal.set(Calendar.DATE,31);
	    cal.set(Calendar.YEAR,2020);

		Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    cal2.set(Calendar.HOUR_OF_DAY,0);
	    cal2.set(Calendar.MINUTE,0);
	    cal2.set(Calendar.SECOND,0);
	    cal2.set(Calendar.MILLISECOND,0);
	    cal2.set(Calendar.MONTH,11);
	    cal2.set(Calendar.DATE,1);
	    cal2.set(Calendar.YEAR,2021);
	    
		Date save = cal.getTime();
		Date lastProcessTime = new Date(cal.getTime().getTime());
		
		int										exchID = 266;

		int										entityID = 2;

		
		try {
			
			SimResults results = new SimResults();
			results.setAccountID(1364);
			results.setExchangeName("bigbit");
			
			boolean done = false;
			int i = 0;

			// BTC-PERPETUAL range
			
			dm.notifyTiming(lastProcessTime, cal2.getTime(), 3027);
			
			iss = dm.startImport(printStream, null, null, entityID);
			
			// Both simulations write through this single session, so their rows are committed
			// together in finally.
			FuturesTradeSim sim = new FuturesTradeSim(dm, iss, 3017, "BTC-PERPETUAL");
			
			BigDecimal curValue = new BigDecimal(1000000);
			
			while (!done) {

				cal.add(Calendar.DAY_OF_MONTH, 1);
				Date curProcessTime = new Date(cal.getTime().getTime());

				iss.taskLog().println("\nBTC: Simulating to EOD: " + dm.format(curProcessTime));

				// sim returns the value at the end of the day, which becomes the starting value
				// for the next day's call.
				curValue = sim.sim(results, lastProcessTime, curProcessTime, curValue);
				lastProcessTime = curProcessTime;

				// The check runs after a day is simulated, so at least one day runs. The loop ends
				// once cal reaches this month and day.
				if ((cal.get(Calendar.MONTH) == Calendar.DECEMBER) && (cal.get(Calendar.DAY_OF_MONTH) == 3)) done = true;
				i++;
			}

			// ETH-PERPETUAL range

			sim = new FuturesTradeSim(dm, iss, 3018, "ETH-PERPETUAL");

			// The second instrument restarts from the saved start day with a fresh value of
			// 1,000,000.
			lastProcessTime = save;
			cal.setTime(save);

			curValue = new BigDecimal(1000000);
			dm.notifyTiming(lastProcessTime, cal2.getTime(), 3033);
			
			done = false;
			i = 0;
			
			while (!done) {
				
				cal.add(Calendar.DAY_OF_MONTH, 1);
				Date curProcessTime = new Date(cal.getTime().getTime());

				iss.taskLog().println("\nETH: Simulating to EOD: " + dm.format(curProcessTime));
			    curValue = sim.sim(results, lastProcessTime, curProcessTime, curValue);
				lastProcessTime = curProcessTime;
				if ((cal.get(Calendar.MONTH) == Calendar.DECEMBER) && (cal.get(Calendar.DAY_OF_MONTH) == 1)) done = true;
				i++;
			}

			results.saveSimResults("/data/clarity/datarepo");
		
			printStream.println(" -- End Process JSON Positions -- ");
		} catch (WorkflowException|IOException ex) {
			printStream.println("Sim exception");
			ex.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			closeTaskLog();
			if (iss != null) {
				try {
					iss.commit();
				} catch (WorkflowException e) {
				}
				iss.close();
			}
		}

		return true;
	}
	
	
	/**
	 * pathFormat yields the nested year, month and day folder path used by read, and onboardFormat
	 * yields the date in onboard file names.
	 */
	SimpleDateFormat pathFormat = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat onboardFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * SimpleDateFormat is not thread-safe, so both formatters are used only inside synchronized
	 * methods.
	 */
	public synchronized String getPathFormat(Date d) {
		// The timezone is set on every call, so the folder always reflects the UTC date of d.
		TimeZone tz = TimeZone.getTimeZone("UTC");
		pathFormat.setTimeZone(tz);
		return pathFormat.format(d);
	}
	
	
	public synchronized String getOnboardFormat(Date d) {
		// No zone is set on this formatter here. readOnboard sets UTC on it before calling.
		return onboardFormat.format(d);
	}
	
	
	/**
	 * Scans one UTC day folder per step, starting at lastProcessTime (or one day before
	 * curProcessTime) and stopping once the next step reaches curProcessTime. At least one folder
	 * is always scanned: lastProcessTime at 00:00 on day D with curProcessTime at 00:00 on day D+2
	 * scans D and D+1.
	 */
	public CAnyArray read(String type, String exchange, int accountID, Date curProcessTime, Date lastProcessTime) {
		
		boolean done = false;
		TimeZone tz = TimeZone.getTimeZone("UTC");

		Calendar c = Calendar.getInstance(tz);
		
		if (lastProcessTime != null) {
			c.setTime(lastProcessTime);
		} else {
			c.setTime(curProcessTime);
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		String begin = exchange + "-" + accountID;
		
		ArrayList<String> toProcess = new ArrayList<>();
		
		do {
			
			File base = new File("/data/clarity/datarepo/" + getPathFormat(c.getTime()) + "/" + type) ;
		
			printStream.println("Trying base = " + base);
			
			// list() returns null for a missing folder, and the loop below treats that the same as
			// an empty folder.
			String [] files = base.list();
			
			for (int i = 0; files != null && i < files.length; ++i) {
				// Only files named "<exchange>-<accountID>…" and ending in .json are read.
				if (files[i].startsWith(begin) && files[i].endsWith(".json")) {
					printStream.println("found file = " + files[i]);
					toProcess.add(base.getAbsolutePath() + "/" + files[i]);
				}
			}

			c.add(Calendar.DAY_OF_MONTH, 1);
			
			if (c.getTime().compareTo(curProcessTime) >= 0) done = true;
			
		} while (!done);

		CAnyArray result = null;
		
		for (String f : toProcess) {
			
			printStream.println("Processing: " + f);
			
			try {
				
				byte[] b = Files.readAllBytes(Paths.get(f));
				String content = new String(b, "UTF-8");
				// Each file must hold a JSON array. An object makes the cast throw, which the
				// catch below logs, and the file is skipped.
				CAnyArray a = (CAnyArray) execModel.convertJSONObject(f,content);
				
				// Later files are appended to the array of the first readable file. Unreadable
				// files are logged and skipped, and with no readable files the result is null.
				if (result == null) {
					result = a;
				} else {
					for (int i = 0; i < a.size(); i++) {
						result.add(a.get(i));
					}
				}
				
			} catch (Throwable t) {
				printStream.println("Cannot read");
				t.printStackTrace(printStream);
			}
			
		}
		
		return result;
	}
	
	/**
	 * Reads the onboard file named after the entity and lastProcessTime's UTC date, under a folder
	 * named after the serving domain of the context class loader. That loader must be a
	 * ModuleClassLoader. A missing file returns null, which doOnboard treats as nothing to import.
	 */
	public CAnyMap readOnboard(int entityID, Date curProcessTime, Date lastProcessTime) {
		
		boolean done = false;
		TimeZone tz = TimeZone.getTimeZone("UTC");

		onboardFormat.setTimeZone(tz);
		
		Calendar c = Calendar.getInstance(tz);
		// The file name uses the UTC date of lastProcessTime in the form yyyy-MM-dd.
		c.setTime(lastProcessTime);
				
		CAnyMap result = null;
		
		// Any other kind of context loader makes this cast throw ClassCastException, which is not
		// caught in this method.
		ModuleClassLoader mcl = (ModuleClassLoader) Thread.currentThread().getContextClassLoader();
		
		File f = new File("/data/clarity/datarepo/onboard_" + mcl.getServesDomain() + "/onboard-" + entityID + "-" + getOnboardFormat(c.getTime()) + ".json");
		
		printStream.println("Looking for file: " + f.getAbsolutePath());
		
		if (!f.exists()) return null;
				
			try {
				
				byte[] b = Files.readAllBytes(Paths.get(f.getAbsolutePath()));
				String content = new String(b, "UTF-8");
				// A parse failure is logged and leaves result null, so doOnboard imports nothing
				// for this call.
				result = (CAnyMap) execModel.convertJSONObject(f.getName(),content);
				
			} catch (Throwable t) {
				printStream.println("Cannot read");
				t.printStackTrace(printStream);
			}
			
		return result;
	}
	
	/**
	 * Rebuilds PNL offsets for one account with ComputeEntityBalance and commits.
	 */
	public boolean rebuildPNLOffsets() {
		@SuppressWarnings("resource")
		ImportSession						iss = null;
		int									entityID;
		int									accountID;
		Date								curProcessTime;
		Date								lastProcessTime;

		dm.getLog().info("rebuildPNLOffsets:");

		if (!createTaskLog()) return false;
		
		ComputeEntityBalance b;
		
		try {
			entityID = execModel.evaluateInt32("EntityID","entity.ID");
			accountID = execModel.evaluateInt32("TraderID","account.AccountID");
			curProcessTime = (Date)execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date)execModel.getWiVs().getVariable("lastProcessTime");

			dm.getLog().info("         accountID: " + accountID);
			dm.getLog().info("    curProcessTime: " + dm.format(curProcessTime));
			dm.getLog().info("   lastProcessTime: " + dm.format(lastProcessTime));

			// The engine is built before the session opens. Its PNL reversal discovery follows the
			// static setting made at the start of run().
			b = new ComputeEntityBalance(dm);
			
		} catch (WorkflowException|UndefinedVariableException ex) {
			dm.getLog().info("rebuildPNLOffsets: failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}

		try {


			iss = dm.startImport(printStream, lastProcessTime, curProcessTime, entityID);
			b.run(iss, accountID);
			iss.commit();
			
			
		} catch (ModelParserException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("Could not parse input data"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} catch (WorkflowException ex) {
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxGeneric", new Attribute[] { new Attribute("Unexpected exception"), });
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally {
			if (iss != null) 
				iss.close();
			closeTaskLog();
		}
				
		dm.getLog().info(" -- rebuildPNLOffsets Complete --");
		return true;
		
	}

	/**
	 * Loads the domain's report config; any failure to read or parse it publishes snxBadInputs.
	 * beforeLastProcessTime is set on the session before the data is generated.
	 */
	@SuppressWarnings("resource")
	public boolean buildReportData() {
		
		ImportSession						iss = null;
		int									entityID;
		int									accountID;
		Date								curProcessTime;
		Date								lastProcessTime;
		Date								beforeLastProcessTime;

		dm.getLog().info("buildReportData:");

		if (!createTaskLog()) return false;
		
		ReportModel							config;
		
		try {
			
			entityID = execModel.evaluateInt32("EntityID","entity.ID");
			accountID = execModel.evaluateInt32("TraderID","account.AccountID");
			curProcessTime = (Date)execModel.getWiVs().getVariable("curProcessTime");
			lastProcessTime = (Date)execModel.getWiVs().getVariable("lastProcessTime");
			// beforeLastProcessTime is required here. setEntityTiming defines it only when it runs
			// from an EODTime map.
			beforeLastProcessTime = (Date)execModel.getWiVs().getVariable("beforeLastProcessTime");
			
			printStream.println("              entityID: " + entityID);
			printStream.println("             accountID: " + accountID);
			printStream.println("        curProcessTime: " + dm.format(curProcessTime));
			printStream.println("       lastProcessTime: " + dm.format(lastProcessTime));
			printStream.println(" beforeLastProcessTime: " + dm.format(beforeLastProcessTime));
			printStream.println();

		} catch (WorkflowException|UndefinedVariableException ex) {
			dm.getLog().info("buildReportData: failed to find required inputs");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		}
		
		// Load the report config for this domain
		
		try {

			// The config file name includes the manager's domain, so each domain reads its own
			// report layout.
			String f = "/data/clarity/config/report-config-" + execModel.getWorkflowInstance().getManager().getDomain() + ".json";
	
			byte[] b = Files.readAllBytes(Paths.get(f));
			String content = new String(b, "UTF-8");
			CAnyMap m = (CAnyMap) execModel.convertJSONObject(f,content);
	
			config = ReportModelParser.parseReportModel(m);
			
		} catch (Throwable t) {
			dm.getLog().info("buildReportData: Unable to load report config");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(t);
			t.printStackTrace(printStream);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			
			closeTaskLog();
			return false;
		}
		
		try {
			
			ReportDataGenerator g = ReportDataGenerator.getInstance(dm, config);
			
			iss = dm.startImport(printStream, lastProcessTime, curProcessTime, entityID);
			// The session spans lastProcessTime to curProcessTime, and beforeLastProcessTime is
			// added so the generator can reach the window before it.
			iss.setBeforeLastProcessTime(beforeLastProcessTime);
			g.generatePostEODData(iss, accountID);
			iss.commit();
						
		} catch (WorkflowException ex) {
			dm.getLog().info("buildReportData: generate report data");
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			
			closeTaskLog();
			
			return false;
		} finally {
			if (iss != null) 
				iss.close();
			closeTaskLog();
		}
								

		return true;
	}
	
	/**
	 * One Collection row. id is -1 until the row is inserted, and found left false means the row
	 * is deleted.
	 */
	class Cd {
		int			id;
		int			type;
		int			accountID;
		/**
		 * tradeAcctNum and exchange are filled only for rows created in this run. Rows read from
		 * the table leave them null.
		 */
		String		tradeAcctNum;
		int			traderID;
		String		exchange;
		
		boolean		found = false;
	}
	
	/**
	 * Synchronizes the Collection rows for sysProcessTime with the entity's role-102 trader
	 * accounts. An account with no row yet gets four rows, types 1–4. Rows of accounts no longer
	 * listed are deleted.
	 */
	public boolean buildCollection() {

		@SuppressWarnings("resource")
		ImportSession							ssn = null;

		PreparedStatement						ps = null;
		ResultSet								rs = null;
		Connection								c = null;
		int										entityID;
		Date									sysProcessTime;

		if (!createTaskLog()) return false;

		printStream.println("------------------------------------------------------------------------------------------");
		printStream.println("buildCollection:");

		try {
			entityID = execModel.evaluateInt32("EntityID","entity.ID");

			try {
				sysProcessTime = (Date)execModel.getWiVs().getVariable("sysProcessTime");

				if (sysProcessTime != null) {
					printStream.println("\n    A sysLastProcessTime of " + dm.format(sysProcessTime) + " was provided\n");
				}
			} catch (UndefinedVariableException x) {
				sysProcessTime = null;
			}

			// Without a sysProcessTime, the current UTC hour is used and defined on the root
			// variables. It is then read back through the current frame, and errors from either
			// step are ignored.
			if (sysProcessTime == null) {
				
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			    cal.set(Calendar.MINUTE,0);
			    cal.set(Calendar.SECOND,0);
			    cal.set(Calendar.MILLISECOND,0);				
				sysProcessTime = cal.getTime();
				
				try {
					execModel.getRootWiVs().defineVariable("sysProcessTime", sysProcessTime);
					sysProcessTime = (Date)execModel.getWiVs().getVariable("sysProcessTime");
				} catch (Throwable x) {
					
				}

			}

			printStream.println("xx sysProcessTime for this run will be: " + dm.format(sysProcessTime));			
			
			
		} catch (WorkflowException ex) {
			dm.getLog().error("Failed to decode inputs", ex);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("snxBadInputs", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException er) { }
			return false;
		}

		try {
			// The session provides only the final commit. All reads, inserts and deletes go
			// through the pool connection.
			ssn = dm.startImport(printStream, null, null, 0);
			c = dm.getConnector().getPoolConnection();
			
			// Get all the *existing* collection records for this entityID
			
			ArrayList<Cd> existing = new ArrayList<Cd>();
			
			ps = c.prepareStatement(
					"SELECT ID, Type, AccountMaster_ID, TraderMaster_ID " +
					"FROM Collection " +
					"WHERE ProcDate = ? AND EntityMaster_ID = ? ");
			
			// Rows match only on the exact ProcDate, so a sysProcessTime that is not on the hour
			// finds none of the rows written for the hour.
			ps.setTimestamp(1, new Timestamp(sysProcessTime.getTime()));
			ps.setInt(2, entityID);
			rs = ps.executeQuery();

			while (rs.next())
			{
				Cd cd = new Cd();
				cd.id = rs.getInt(1);
				cd.type = rs.getInt(2);
				cd.accountID = rs.getInt(3);
				cd.traderID = rs.getInt(4);                                 
				existing.add(cd);
			}
			rs.close();
			ps.close();
			
			// Enumerate the trader accounts of this entity, adding records for accounts not yet collected
			
			ps = c.prepareStatement(
					"SELECT AccountID, TraderID, TradeAcctNum " +
					"FROM " +
					"    TraderAccount, AccountMaster " +
					"WHERE " +
					"    RoleID = 102 " +
					"    AND AccountMaster.ID = TraderAccount.AccountID " +
					"    AND AccountMaster.EntityID = ? ");
			// Only accounts whose trader has role 102 and whose account belongs to the entity are
			// listed.
			ps.setInt(1, entityID);
			rs = ps.executeQuery();
			
			while (rs.next())
			{
				boolean found = false;
				for (Cd c1 : existing) {
					// An account with any existing row counts as collected, so missing types for
					// it are not recreated.
					if (c1.accountID == rs.getInt(1)) {
						c1.found = true;
						found = true;
					}
				}
				
				if (!found) {
					Cd cd = new Cd();
					cd.id = -1;
					cd.type = 1;
					cd.accountID = rs.getInt(1);
					cd.traderID = rs.getInt(2);                                 
					cd.tradeAcctNum = rs.getString(3); 
					cd.found = true;
					existing.add(cd);
										
					cd = new Cd();
					cd.id = -1;
					cd.type = 2;
					cd.accountID = rs.getInt(1);
					cd.traderID = rs.getInt(2);                                 
					cd.tradeAcctNum = rs.getString(3); 
					cd.found = true;
					existing.add(cd);

					cd = new Cd();
					cd.id = -1;
					cd.type = 3;
					cd.accountID = rs.getInt(1);
					cd.traderID = rs.getInt(2);                                 
					cd.tradeAcctNum = rs.getString(3); 
					cd.found = true;
					existing.add(cd);

					cd = new Cd();
					cd.id = -1;
					cd.type = 4;
					cd.accountID = rs.getInt(1);
					cd.traderID = rs.getInt(2);                                 
					cd.tradeAcctNum = rs.getString(3); 
					cd.found = true;
					existing.add(cd);

				}
			}
			rs.close();
			ps.close();
			
			// Lookup exchange names for the new records
			
			ps = c.prepareStatement(
					"SELECT ExchName " +
					"FROM ExchangeMaster, AccountExch " +
					"WHERE " +
					"    AccountExch.AccountID = ? " +
					"    AND ExchangeMaster.ID = AccountExch.ExchID ");
			
			for (Cd c1 : existing) {
				if (c1.id == -1) {
					// Exchange names are looked up only for new rows; rows already in the table
					// keep the exchange they were stored with.
					ps.setInt(1, c1.accountID);
					rs = ps.executeQuery();
					while (rs.next())
					{
						// With several exchanges, the last one returned wins. An account with none
						// is not inserted.
						c1.exchange = rs.getString(1);
					}
					
					// accounts without an exchange record are not collected
					
					if (c1.exchange == null) c1.found = false;
					
					rs.close();
				}
			}
			ps.close();
			
			// Insert the new records
			
			ps = c.prepareStatement(
					"INSERT INTO Collection (ProcDate, Type, EntityMaster_ID, AccountMaster_ID, AccountMaster_TradeAcctNum, TraderMaster_ID, Exchange, Retries, Complete) " +
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			for (Cd c2 : existing) {
				// A row is inserted only when it is new and still marked found after the exchange
				// lookup.
				if ((c2.id == -1) && c2.found) {
					ps.setTimestamp(1, new Timestamp(sysProcessTime.getTime()));
					ps.setInt(2, c2.type);
					ps.setInt(3, entityID);
					ps.setInt(4, c2.accountID);
					ps.setString(5, c2.tradeAcctNum);
					ps.setInt(6, c2.traderID);
					ps.setString(7, c2.exchange);
					ps.setInt(8, 0); // retries
					ps.setBoolean(9, false); // complete
					ps.execute();
				}
			}
			rs.close();
			ps.close();
			
			ps = c.prepareStatement(
					"DELETE FROM Collection WHERE ID = ?");
			
			for (Cd c2 : existing) {
				// A new row dropped for lacking an exchange still has id -1 and is passed to this
				// delete, which matches no row.
				if (!c2.found) {
					ps.setInt(1, c2.id);
					ps.execute();
				}
			}
			
			ssn.commit();
			
			printStream.println(" -- End -- ");
		} catch (SQLException | WorkflowException ex) {
			printStream.println("Data conversion or type conversion exception");
			ex.printStackTrace(printStream);
			status.setStatus(TaskStatus.FAILED);
			status.setDescription("dataConversion", null);
			status.setException(ex);
			try {
				publisher.update((SNXTaskStatus)status.clone());
			} catch (CloneNotSupportedException e) { }
			return false;
		} finally
		{
			if (ps != null) try { ps.close(); } catch (SQLException ex) { }
			dm.getConnector().returnConnection(c);
			closeTaskLog();
			if (ssn != null) ssn.close();
		}

		return true;

	}
	
	/**
	 * publisher, taskRef, config and execModel are assigned in set(); status is created anew by
	 * each run().
	 */
	private TaskStatusPublisher	publisher;
	/** The task reference */
	private Workflow.TaskRef		taskRef;
	/** The task configuration */
	private SNXConfig			config;
	/** The execution model this task runs in */
	private ExecutionModel		execModel;
	/** The task status. This is cloned as necessary */
	private SNXTaskStatus		status;


}
