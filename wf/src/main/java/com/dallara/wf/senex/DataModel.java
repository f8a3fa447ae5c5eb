package com.dallara.wf.senex;

import com.senex.tableObj.AccountMaster;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.EntityMaster;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.dallara.situate.log.Log;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.senex.model.Fees;
import com.dallara.wf.senex.model.Trade;
import com.dallara.wf.senex.model.Transaction;
import com.dallara.wf.senex.rt.Algorithm;
import com.dallara.wf.senex.rt.RealizedTradesEngine;
import com.dallara.wf.senex.rt.RealizedTradesSession;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Workflow-facing data layer covering imports, realized trades, mark to market, settlement, quotes
 * and the cached lookups.
 */
public interface DataModel {
	/**
	 * BigDecimal is immutable, so these constants are shared. Compare against them with compareTo,
	 * not equals: equals also compares scale, so zero.equals(new BigDecimal("0.00")) is false
	 * while compareTo returns 0.
	 */
	public static final BigDecimal negativeOne = new BigDecimal(-1);
	public static final BigDecimal zero = new BigDecimal(0);
	public static final BigDecimal two = new BigDecimal(2);
	public static final BigDecimal one = new BigDecimal(1);

	/**
	 * Fixed string names used across the model. CASH is the only one whose value differs from its
	 * field name.
	 */
	public static final String RlzCrypto = "RlzCrypto";
	public static final String RlzCryptoFut = "RlzCryptoFut";
	public static final String RlzCryptoOpt = "RlzCryptoOpt";
	public static final String CryptoLongCost = "CryptoLongCost";
	public static final String CryptoOptionLongCost = "CryptoOptionLongCost";
	public static final String UnrCrypto = "UnrCrypto";
	public static final String UnrCrFut = "UnrCrFut";
	public static final String UnrCrOpt = "UnrCrOpt";
	public static final String EqXferUnk = "EqXferUnk";
	public static final String EqXferOptUnk = "EqXferOptUnk";
	public static final String InitialEquity = "InitialEquity";
	public static final String EquityTransfers = "EquityTransfers";
	public static final String EquityXferMain = "EquityXferMain";
	public static final String TransferDust = "TransferDust";
	public static final String CASH = "DefAsset";

	/**
	 * SimpleDateFormat keeps mutable state. This single shared instance must not be used by
	 * several threads at once without synchronization.
	 */
	public static final SimpleDateFormat TimestampFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * These values are distinct bits, so they can be combined with |. For example,
	 * PRICE_DISPOSITION_EXPIRED | PRICE_DISPOSITION_EXPIRED_IN_MONEY is 3.
	 */
	public static final int PRICE_DISPOSITION_EXPIRED = 1;
	public static final int PRICE_DISPOSITION_EXPIRED_IN_MONEY = 2;
	public static final int PRICE_DISPOSITION_EXPIRED_OUT_MONEY = 4;

	/**
	 * @param mgr
	 * @param model
	 * @param task
	 * @throws WorkflowException
	 */
	public abstract void completeInit(WorkflowMgr mgr, ExecutionModel model, Workflow.TaskRef task) throws WorkflowException;

	/**
	 * @param date
	 * @return
	 */
	public abstract String format(Date date);

	/**
	 * @param taskLog
	 * @param lastProcessTime
	 * @param curProcessTime
	 * @param entityID
	 * @return
	 * @throws WorkflowException
	 */
	public abstract ImportSession startImport(PrintStream taskLog, Date lastProcessTime, Date curProcessTime,int entityID) throws WorkflowException;

	/**
	 * @param taskLog
	 * @param lastProcessTime
	 * @param curProcessTime
	 * @param entityID
	 * @return
	 * @throws WorkflowException
	 */
	public abstract ImportSession startMasterImport(PrintStream taskLog, Date lastProcessTime, Date curProcessTime,int entityID) throws WorkflowException;

	/**
	 * @param ssn
	 * @param entityID
	 * @param exchID
	 * @param accountID
	 * @param exchange
	 * @param trade
	 * @param transactionDate
	 * @throws WorkflowException
	 */
	public abstract void importCryptoTrade(ImportSession ssn, int entityID, int exchID, int accountID,
			String exchange, Trade trade, Date transactionDate)
			throws WorkflowException;

	/**
	 * Overload that takes the trade's fields one by one, plus firm, trader, leg, reference and
	 * per-trade fee details, instead of a Trade object.
	 */
	void importCryptoTrade(ImportSession ssn, int entityID, int exchID, int firmID, int accountID, int traderID,
			String exchange, String instrument, BigDecimal quantity, String side, long tradeID, long legID, String currency,
			String settleCurrency, String reference, String memo, Date transactionDate, BigDecimal price, BigDecimal fee,
			TradingFees fees) throws WorkflowException;

	/**
	 * Imports a single leg and returns the resulting MainTrade. legIndex and legCount place the
	 * leg within its trade. The boolean flags select how the leg is treated.
	 */
	public abstract MainTrade importCryptoLeg(ImportSession ssn, int entityID, int exchID, int firmID, int brokerID,
			int accountID, String exchange, String instrument, BigDecimal quantity, String side, Date tradeDate,
			Date settleDate, int legIndex, int legCount, String currency, String memo, Date transactionDate,
			BigDecimal price, BigDecimal fee, boolean reverse, boolean isNew, boolean isAdjustment, boolean isTransfer,
			boolean isOption, boolean isFuture, boolean isFee, boolean isBase, String settleCurrency) throws WorkflowException;

	/**
	 * This overload takes TradingFees plus broker and trader IDs. The next overload takes Fees and
	 * has neither.
	 */
	void importFees(ImportSession ssn, int entityID, int exchID, int brokerId, int aid, int traderID, String brokerFeeAcct,
			String exchFeeAcct, Date effectDate, Date tradingDate, TradingFees fees, String settleCurrency, String book)
			throws WorkflowException;

	/**
	 * Fees-based overload. It has no broker or trader arguments.
	 */
	void importFees(ImportSession ssn, int entityID, int exchID, int aid, String brokerFeeAcct,
			String exchFeeAcct, Date effectDate, Date tradingDate, Fees fees, String settleCurrency, String book) throws WorkflowException;

	public abstract void rebuildCaches();

	/**
	 * @param exchID
	 * @param instrument
	 * @param currency
	 * @return
	 * @throws WorkflowException 
	 */
	public abstract int getInstrIDForExchangeAndName(int exchID, String instrument, String currency)
			throws WorkflowException;

	/**
	 * @param exchID
	 * @param instrument
	 * @param currency
	 * @return
	 * @throws WorkflowException 
	 */
	public abstract InstrMaster getInstrForExchangeAndName(int exchID, String instrument, String currency)
			throws WorkflowException;

	/**
	 * @return
	 */
	public abstract Log getLog();

	/**
	 * @param value
	 * @param scale
	 * @param negativeAsParens
	 * @return
	 */
	public abstract String formatForReport(String value, int scale, boolean negativeAsParens);

	/**
	 * @param instrID
	 * @param qtyScale
	 * @return
	 */
	public abstract int getScaleForInstrument(int instrID, boolean qtyScale);

	/**
	 * @param quotingCurrency
	 * @return
	 */
	public abstract int getScaleForCurrency(int quotingCurrency, boolean qtyScale);

	/**
	 * @param ssn
	 * @param instrument
	 * @param uniqueID
	 * @param basis
	 * @throws WorkflowException 
	 */
	public abstract void addBasisInformation(Session ssn, String instrument, long uniqueID, BigDecimal basis) throws WorkflowException;

	/** get the database connector
	 */
	public abstract DatabaseConnector getConnector();

	/**
	 * Separate accessor from getConnector and getMasterConnector. Quote reads go through this one.
	 */
	public abstract DatabaseConnector getQuoteConnector();

	/**
	 * @return
	 */
	public abstract DatabaseConnector getMasterConnector();

	/**
	 * @param entityID
	 * @param acctID
	 * @param startDate
	 * @param endDate
	 * @throws WorkflowException
	 */
	public abstract void updateStaticOpen(Session xsn, int entityID, int acctID, Date startDate, Date endDate) throws WorkflowException;

	/**
	 * @param taskLog
	 * @param entityID
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws WorkflowException
	 */
	public abstract RealizedTradesSession startRealizedTrades(PrintStream taskLog, int entityID, Date startDate, Date endDate) throws WorkflowException;

	/**
	 * @param arts
	 * @return
	 * @throws WorkflowException 
	 */
	public abstract boolean realizeTrades(RealizedTradesSession arts) throws WorkflowException;

	/**
	 * @param ssn
	 * @param entityID
	 * @param startDate
	 * @param endDate
	 * @throws WorkflowException
	 */
	public abstract void markToMarket(Session ssn, int entityID, Date startDate, Date endDate) throws WorkflowException;

	/**
	 * @param session
	 * @param entityID
	 * @param startDate
	 * @param endDate
	 * @throws WorkflowException
	 */
	public abstract void settleValue(Session session, int entityID, Date startDate, Date endDate) throws WorkflowException;

	/**
	 * @param session
	 * @param entityID
	 * @param uniqueID
	 * @param startDate
	 * @param endDate
	 * @throws WorkflowException
	 */
	public abstract void settleValueForTrade(Session session, int entityID, String uniqueID, Date startDate, Date endDate)
			throws WorkflowException;

	/**
	 * @param ssn
	 * @param entityID
	 * @param tradeDate
	 * @param tradeDate2
	 * @throws WorkflowException 
	 */
	public abstract void exchangeGainLoss(Session ssn, int entityID, Date tradeDate, Date tradeDate2) throws WorkflowException;

	/**
	 * @param session
	 * @param entityID
	 * @param adjTimestamp
	 * @param m
	 * @return
	 * @throws WorkflowException 
	 */
	public abstract BigDecimal getInstrumentQuote(Session session, int entityID, long adjTimestamp, Instrument m)
			throws WorkflowException;

	/**
	 * @param session
	 * @param entityID
	 * @param adjTimestamp
	 * @param curr
	 * @return
	 * @throws WorkflowException 
	 */
	public abstract BigDecimal getCurrencyQuote(Session session, int entityID, long adjTimestamp, int curr)
			throws WorkflowException;

	/**
	 * @return
	 */
	public abstract GLAcctMasterLookup getAcctMasterLookup();

	/**
	 * @return
	 */
	public abstract int getDefaultCurrency();

	public abstract GLKeyMapLookup getKeyMapLookup();

	public abstract InstrLookup getInstrLookup();

	/**
	 * The returned lookup reports a null base currency until its load has run.
	 */
	public abstract CurrencyLookup getCurrencyLookup();

	/**
	 * @return
	 */
	public abstract RealizedTradesEngine getRealizedTradesEngine();

	/**
	 * @param entityID
	 * @param name
	 * @return
	 * @throws WorkflowException
	 */
	public int getOrCreateWalletAccount(int entityID, String name) throws WorkflowException;

	/**
	 * @param type
	 * @return
	 * @throws WorkflowException 
	 */
	public abstract Algorithm getRealizedTradeAlgorithm(int type) throws WorkflowException;

	/**
	 * @param ssn
	 * @param exchID
	 * @param instrument
	 * @param instrTypeID
	 * @param priceCurrency
	 * @param description
	 * @param minPriceIncrement
	 * @param lotSize
	 * @return
	 * @throws WorkflowException
	 */
	InstrMaster importInstrument(ImportSession ssn, int exchID, String instrument, int instrTypeID, String priceCurrency,
			String description, int minPriceIncrement, int lotSize) throws WorkflowException;

	/**
	 * @param string
	 * @return
	 */
	public abstract int typeFromName(String string);

	/**
	 * @param ssn
	 * @param entityID
	 * @param sender
	 * @param exchID
	 * @param accountID
	 * @throws WorkflowException 
	 */
	public abstract void setDefaultExchangeMap(ImportSession ssn, int entityID, String sender, int exchID, int accountID)
			throws WorkflowException;

	/**
	 * @param ae
	 */
	public abstract void addAudit(AuditEntry ae);

	/**
	 * @param accountID
	 * @return
	 */
	public abstract AccountMaster getAccount(int accountID);

	/**
	 * @param entityID
	 * @return
	 */
	public abstract boolean isMasterIsolated(int entityID);

	/**
	 * @param entityID
	 * @return
	 */
	public abstract EntityMaster getEntity(int entityID);

	/**
	 * @param start
	 * @param date
	 */
	public abstract void notifyTiming(Date start, Date date);

	/**
	 * @param start
	 * @param date
	 * @param int    trades processed
	 */
	public abstract void notifyTiming(Date start, Date date, int items);

	/**
	 * @param session
	 * @param entityID
	 * @param instr - 
	 * @param quoteDate - the date of the price, or null if none 
	 * @param price - the price
	 * @param source - the source of the price
	 * @param optDate
	 * @param bid - the bid for the instrument, null if unavailable
	 * @param ask - the ask for the instrument, null if unavailable
	 * @param last - the last trade price, null if unavailable
	 * @param flags - flags (settle or mark to market) for the price
	 * @return - a Price object
	 * @throws WorkflowException 
	 */
	public abstract Price getPrice(Session session, int entityID, InstrMaster instr, Date quoteDate, BigDecimal price, String source, Date optDate, BigDecimal bid, BigDecimal ask, BigDecimal last, int flags) throws WorkflowException;
	
	/**
	 * @param pos
	 * @return a string representation of the instrument
	 * @throws WorkflowException 
	 */
	public String instrumentToString(Instrument pos) throws WorkflowException;

	/**
	 * @param exchID
	 * @return
	 */
	public CAnyMap getExchangeConfig(int exchID) throws WorkflowException;

	/**
	 * @param accountID
	 * @param feature
	 * @return
	 */
	public boolean isEnabledForAccount(int accountID, int feature);
	
	/**
	 * @param id
	 * @return
	 */
	public InstrMaster getInstrument(int id) throws WorkflowException;

	/**
	 * @param subsn
	 * @param entityID
	 * @param brokerID
	 * @param accountID
	 * @param txn
	 */
	public void importTransaction(ImportSession subsn, int entityID, int brokerID, int accountID, Transaction txn) throws WorkflowException;

	public void resetAltPrices();
	
	/**
	 * 
	 * @param ssn
	 * @param entityID
	 * @param exchID
	 * @param instrID
	 * @param priceDate
	 * @param qty
	 * @param source
	 * @param date
	 * @param price
	 */
	public void addRequiredSettlePrice(ImportSession ssn, int entityID, int exchID, int instrID, Date priceDate, BigDecimal qty, String source, Date date, BigDecimal price) throws WorkflowException;

	/**
	 * @param instr
	 * @param tran
	 * @param price
	 */
	public void pokeQuoteCache(Instrument instr, Timestamp tran, BigDecimal price);

	/**
	 * @param instrID
	 * @param timestamp
	 * @param rate
	 */
	public void replaceQuoteCache(int instrID, Timestamp timestamp, BigDecimal rate);
}
