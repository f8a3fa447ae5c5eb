package com.dallara.wf.senex;

import com.senex.dbManager.DAOException;
import com.senex.tableObj.AccountMaster;
import com.senex.tableObj.AccountMasterFactory;
import com.senex.tableObj.Audit;
import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.EntityMaster;
import com.senex.tableObj.EntityMasterFactory;
import com.senex.tableObj.InstrMaster;
import com.senex.tableObj.Instrument;
import com.dallara.situate.Attribute;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.rt.Algorithm;
import com.dallara.wf.senex.rt.RealizedTradesEngine;
import com.dallara.wf.senex.rt.RealizedTradesSession;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.NoSuchElementException;

import net.fortuna.ical4j.model.TimeZone;

/**
 * Data access for the workflow, backed by two connectors: connector for lookups and most writes,
 * masterConnector only as a second target for new wallet accounts. The lookup tables and acctCache
 * hold nothing until rebuildCaches runs.
 */
public class DataModelImpl implements DataModel {
  public static Log log = LogFactory.getLog(DataModelImpl.class);  
  
  private final CurrencyLookup currencyLookup = new CurrencyLookup();
  private final ExchInstrLookup exchInstrLookup = new ExchInstrLookup();
  private final InstrLookup instrLookup = new InstrLookup();
  private final ExchFeeGLAcctLookup exchFeeGLAcctLookup = new ExchFeeGLAcctLookup();
  private final GLAcctMasterLookup glAcctMasterLookup = new GLAcctMasterLookup();
  private final ExchangeMasterLookup exchangeMasterLookup = new ExchangeMasterLookup();
  private final GLKeyMapLookup keyMapLookup = new GLKeyMapLookup();
  private final QuoteEngine quoteEngine;
  private DatabaseConnector masterConnector;
  private DatabaseConnector connector;
  private final RealizedTradesEngine rt;

  /**
   * Reads LastProcessingTime from TraderMaster when trader is true, otherwise from AccountMaster.
   * Returns epoch milliseconds, or 0 when there is no row or the column is null, so callers cannot
   * tell an unknown ID from one that was never processed.
   */
  public long getLastProcessingTime(Session ssn, int traderOrAccountID, boolean trader) throws WorkflowException {
    PreparedStatement p = null;
    ResultSet rs = null;
    Timestamp lastProcessingTime = null;
    Connection c = null;
    try {
      if (trader)  {
        c = connector.getPoolConnection();
        p = c.prepareStatement("SELECT LastProcessingTime FROM TraderMaster WHERE ID = ?");
        p.setInt(1, traderOrAccountID);
        rs = p.executeQuery();
        if (rs.next()) {
          lastProcessingTime = rs.getTimestamp(1);
        }        
      } else {
        c = connector.getPoolConnection();
        p = c.prepareStatement("SELECT LastProcessingTime FROM AccountMaster WHERE ID = ?");
        p.setInt(1, traderOrAccountID);
        rs = p.executeQuery();
        if (rs.next()) {
          lastProcessingTime = rs.getTimestamp(1);
        }        
      }
    } catch (SQLException ex) {
      WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to query last processing time")}, ex);
      log.info("Unable to query last processing time", w);
      ssn.taskLog().println("Unable to last processing time");
      w.printStackTrace(ssn.taskLog());
      throw w;
    } finally {
      if (p != null) {
        try {p.close();} catch (SQLException sqe) {}
      }
      if (rs != null) {
        try {rs.close();} catch (SQLException sqe) {}
      }
      connector.returnConnection(c);
    }
    // Covers both a missing row and a null column.
    if (lastProcessingTime == null) {
      return 0L;
    }
    return lastProcessingTime.getTime();
  }
  
  @Override
  public GLKeyMapLookup getKeyMapLookup() {
    return keyMapLookup;
  }

  @Override
  public int getDefaultCurrency() {
    // Valid only after rebuildCaches has loaded currencyLookup.
    return currencyLookup.getBaseCCY().getID();
  }

  @Override
  public RealizedTradesSession startRealizedTrades(PrintStream taskLog, int entityID, Date lastProcessTime, Date curProcessTime) throws WorkflowException {
    return rt.createSession(connector, taskLog, entityID, lastProcessTime, curProcessTime);
  }

  @Override
  public boolean realizeTrades(RealizedTradesSession ssn) throws WorkflowException {
    // Always returns true; failures reach the caller only as a WorkflowException from rt.run.
    rt.run(ssn);
    return true;
  }  

  @Override
  public int getOrCreateWalletAccount(int accountID, String wallet) throws WorkflowException {
    // Null or empty wallet means no wallet account, reported as 0.
    if ((wallet == null) || (wallet.isEmpty())) {
      return 0;
    }
    int entityID = 0, walletID = 0;
    log.info("getOrCreateWalletAccount for account "  + accountID + ", wallet = " + wallet );
    // Lookup and create run under one lock, so two calls on this instance cannot both miss the
    // wallet and insert it twice.
    synchronized (this) {
      {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
          c = connector.getPoolConnection();
          ps = c.prepareStatement("SELECT EntityID FROM AccountMaster WHERE ID = ?");
          ps.setInt(1, accountID);
          rs = ps.executeQuery();
          if (!rs.next()) {
            WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to find processing account")});
            log.info("Unable to find processing account", w);
            throw w;
          }
          // The wallet account belongs to the same entity as the account passed in.
          entityID = rs.getInt(1);
        } catch (NoSuchElementException | SQLException ex) {
          WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to lookup processing account")}, ex);
          log.info("Unable to lookup processing account", w);
          throw w;      
        } finally {
          if (c != null) {
            connector.returnConnection(c);
          }
          if (ps != null) {
            try {ps.close();} catch (SQLException sqe) {};
          }
          if (rs != null) {
            try {rs.close();} catch (SQLException sqe) {};
          }
        }
      }

      // Look up the wallet account; if it is missing, create it and look again
      for (int i=0; i<2; i++) {
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
          c = connector.getPoolConnection();
          ps = c.prepareStatement("SELECT ID FROM AccountMaster WHERE EntityID = ? AND Wallet = ?");
          ps.setInt(1, entityID);
          ps.setString(2, wallet);
          rs = ps.executeQuery();
          if (rs.next()) {
            walletID = rs.getInt(1);
            log.info("Returning wallet account "  + walletID );
            return walletID;
          } 
        } catch (NoSuchElementException | SQLException ex) {
          WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to get lookup entity for this acccount")}, ex);
          log.info("Unable to lookup entity for this account", w);
          throw w;      
        } finally {
          if (c != null) {
            connector.returnConnection(c);
          }
          if (ps != null) {
            try {ps.close();} catch (SQLException sqe) {};
          }
          if (rs != null) {
            try {rs.close();} catch (SQLException sqe) {};
          }      
        }
        Session s = null;
        try {
          s = new Session(connector, null, null, null, 0);
          EntityMaster em = (EntityMaster) EntityMasterFactory.instance().loadFromKeys(s.getTransaction(), new Object[] {entityID});
          // The display name, an underscore and the wallet, with spaces turned into underscores.
          // For example "North Desk" and wallet "cold 2" give "North_Desk_cold_2". This one value
          // fills RecDesc, TradeAcctName and TradeAcctCode.
          String rd = em.getDisplayName() + "_" + wallet;
          rd = rd.replace(" ", "_");
          AccountMaster am = AccountMasterFactory.instance().create();
          am.setEntityID(entityID);
          am.setWallet(wallet);
          am.setRecDesc(rd);
          am.setTradeAcctName(rd);
          am.setTradeAcctCode(rd);
          // Committed on connector first; the re-lookup on the next pass reads only from
          // connector.
          s.getTransaction().insert(am);
          s.commit();
          s.close();
          // The same account is written again through masterConnector, in a separate commit.
          s = new Session(masterConnector, null, null, null, 0);
          am = AccountMasterFactory.instance().create();
          am.setEntityID(entityID);
          am.setWallet(wallet);
          am.setRecDesc(rd);
          am.setTradeAcctName(rd);
          am.setTradeAcctCode(rd);
          s.getTransaction().insert(am);
          s.commit();
          s.close();
        } catch (SQLException | DAOException ex) {
          WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to create wallet account")}, ex);
          log.info("Unable to create wallet account", w);
          throw w;
        } finally {
          if (s != null) {
            s.close();
          }
        }
      }
      WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to create wallet account")});
      log.info("Unable to create wallet account", w);
      throw w;
    }
  }
  
  HashMap<Integer, CAnyMap> exchangeConfig = new HashMap<Integer, CAnyMap>();
  
  /**
   * Keyed by account ID. Failed loads are not stored, so they are tried again on the next call.
   * Cleared by rebuildCaches.
   */
  HashMap<Integer, AccountMaster> acctCache = new HashMap<Integer, AccountMaster>();

  @Override
  public AccountMaster getAccount(int id) {
    AccountMaster m = acctCache.get(id);
    if (m != null) {
      return m;
    }
    try {
      m = (AccountMaster) AccountMasterFactory.instance().loadFromKeys(connector, new Object[] {id});
      acctCache.put(id, m);
      return m;
    } catch (SQLException | DAOException ex) {
      log.error("Unable to lookup account ID = " + id, ex);
      return null;
    }
  }

  @Override
  public EntityMaster getEntity(int id) {
    try {
      return (EntityMaster) EntityMasterFactory.instance().loadFromKeys(connector, new Object[] {id});
    } catch (SQLException | DAOException ex) {
      log.error("Unable to lookup entity ID = " + id, ex);
      return null;
    }
  }

  @Override
  public boolean isMasterIsolated(int id) {
    AccountMaster am = getAccount(id);
    if (am == null) {
      return false;
    }
    return (am.isMaster() && am.useIsolatedMargin());
  }

  @Override
  public Algorithm getRealizedTradeAlgorithm(int accountID) throws WorkflowException {
    Connection c = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      c = connector.getPoolConnection();
      ps = c.prepareStatement("SELECT RealizedTradesAlg FROM AccountMaster WHERE ID = ?");
      ps.setInt(1, accountID);
      rs = ps.executeQuery();
      // No account row gives null. A code that Algorithm.valueOf does not map empties the
      // Optional, and the resulting NoSuchElementException is turned into a WorkflowException
      // below.
      if (rs.next()) {
        int i = rs.getInt(1);
        return Algorithm.valueOf(i).get();
      } 
      return null;
    } catch (NoSuchElementException | SQLException ex) {
      WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to get realized trades algorithm for account")}, ex);
      log.info("Unable to get realized trades algorithm for account", w);
      throw w;      
    } finally {
       if (c!=null) {
          try {c.close();} catch (SQLException sqe) {}
      }
       if (ps!=null) {
          try {ps.close();} catch (SQLException sqe) {}
      }
       if (rs!=null) {
          try {rs.close();} catch (SQLException sqe) {}
      }
    }
  }
  
  @Override
  public void addAudit(AuditEntry ae) {
    ImportSession is = null;
    try {
      Audit a = ae.build();
      is = startImport(null, null, null, 0);
      is.getTransaction().insert(a);
      is.commit();
    } catch (WorkflowException ex) {
      log.error("Exception adding audit entry", ex);
    } finally {
      if (is != null) {
        is.close();
      }
    }
  }

  @Override
  public final void rebuildCaches() {
    // Account and exchange caches are emptied before reloading, so entries are reloaded on their
    // next use.
    exchangeConfig.clear();
    acctCache.clear();
    // Loads run in this order. The first failure skips the rest and is only logged, so later
    // lookups can keep their earlier contents.
    try {
      currencyLookup.load(connector);
      exchInstrLookup.load(connector);
      instrLookup.load(connector);
      exchFeeGLAcctLookup.load(connector);
      glAcctMasterLookup.load(connector);
      exchangeMasterLookup.load(connector);
      keyMapLookup.load(connector);
    } catch (WorkflowException ex) {
      log.fatal("Exception loading cached objects", ex);
    }
  }
  
  Calendar formatCalendar = null;
  
  
  /**
   * Synchronized because one Calendar instance is shared across calls. Always renders in UTC as
   * yyyy-MM-ddTHH:mm:ss.SSSZ with zero padding.
   */
  @Override
  public synchronized String format(Date d) {
    if (formatCalendar == null) {
      formatCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
    if (d == null) {
      // This null placeholder uses a space and no trailing Z, so it differs from the normal
      // format.
      return "0000-00-00 00:00:00.000";
    }
    formatCalendar.setTime(d);
    StringBuilder b = new StringBuilder();
    int x = formatCalendar.get(Calendar.YEAR);
    b.append("").append(x).append("-");
    // Calendar months are zero-based; January is 0.
    x = formatCalendar.get(Calendar.MONTH) + 1;
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append("-");
    x = formatCalendar.get(Calendar.DAY_OF_MONTH);
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append("T");
    x = formatCalendar.get(Calendar.HOUR_OF_DAY);
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append(":");
    x = formatCalendar.get(Calendar.MINUTE);
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append(":");
    x = formatCalendar.get(Calendar.SECOND);
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append(".");
    // Padded to three digits: 7 becomes "007", 45 becomes "045".
    x = formatCalendar.get(Calendar.MILLISECOND);
    if (x < 100) {
      b.append("0");
    }
    if (x < 10) {
      b.append("0");
    }
    b.append("").append(x).append("Z");
    return b.toString();
  }

  @Override
  public void notifyTiming(Date last, Date cur) {
    quoteEngine.notifyTiming(last, cur);
  }

  @Override
  public void notifyTiming(Date last, Date cur, int instr) {
    quoteEngine.notifyTiming(last, cur, instr);
  }
  
  PriceEngine priceEngine = null;

  @Override
  public Price getPrice(Session ssn, int accountID, InstrMaster instr, Date contractDate, BigDecimal strikePrice, String putCall, Date closeOrMarketTime, BigDecimal openingPrice, BigDecimal closingPriceOrMarketPrice, BigDecimal quantity, int disposition) throws WorkflowException {
    // Created on first use with this model as its data source.
    if (priceEngine == null) {
      priceEngine = new PriceEngine(this);
    }
    return priceEngine.getPrice(ssn, accountID, instr, contractDate, strikePrice, putCall, closeOrMarketTime, openingPrice, closingPriceOrMarketPrice, quantity, disposition);
  }

  @Override
  public String instrumentToString(Instrument instrument) throws WorkflowException {
    InstrMaster m = instrLookup.lookup(instrument.getInstrID());
    if (m == null) {
      // Fails when the instrument ID is not in instrLookup, for example before rebuildCaches has
      // run.
      WorkflowException w = new WorkflowException("senexException", new Attribute[] { new Attribute("Unable to map instrument (class) to Instrument (InstrMaster). Id = " + instrument.getInstrID())});
      log.info("Unable to map instrument to Instrument. Id = " + instrument.getInstrID(), w);
      throw w;
    }
    return instrumentToString(m, instrument.getContractDate(), instrument.getStrikePrice(), instrument.getPutCall());
  }

  /**
   * Builds a string such as "name (12), contractDate = ..., strikePrice = ..., putCall = ...".
   * putCall is printed only together with a strike price.
   */
  public String instrumentToString(InstrMaster instr, Date contractDate, BigDecimal strikePrice, String putCall)  {
    StringBuilder b = new StringBuilder();    
    b.append(instr.getRecDesc().trim()).append(" (").append(instr.getID()).append(")");
    if (contractDate != null) {
      b.append(", contractDate = ").append(format(contractDate));
    }
    if (strikePrice != null) {
      b.append(", strikePrice = ").append(strikePrice).
        append(", putCall = ").append(putCall);
    }
    return b.toString();
  }

  @Override
  public boolean isEnabledForAccount(int accountID, int roleID) {
    PreparedStatement ps = null;
    Connection c = null;
    ResultSet rs = null;
    boolean result = false;
    try {
      c = connector.getPoolConnection();
      ps = c.prepareStatement("SELECT     count(*) " +
            "FROM     TraderAccount " +
            "WHERE    AccountID = ? " +
            "    AND RoleID = ? ");
      ps.setInt(1, accountID);
      ps.setInt(2, roleID);
      rs = ps.executeQuery();
      while (rs.next()) {
        // count(*) yields a single row; any positive count means the role is assigned to the
        // account.
        int rv = rs.getInt(1);
        if (rv > 0) {
          result = true;
        }
      }
    } catch (SQLException ex) {
      // A query failure is only logged and the method reports false; the exception is never
      // thrown.
      WorkflowException w = new WorkflowException("senexXactError", new Attribute[] {new Attribute("Unable to test for role on account")}, ex);
      log.info("Unable to test for role on account", w);
    } finally {
      if (ps != null) {
        try {ps.close();} catch (SQLException sqe) {}
      }
      if (rs != null) {
        try {rs.close();} catch (SQLException sqe) {}
      }
      connector.returnConnection(c);
    }
    return result;
  }

  @Override
  public void pokeQuoteCache(Instrument i, Timestamp t, BigDecimal p) {
    quoteEngine.pokeCache(i, t, p);
  }

  @Override
  public void replaceQuoteCache(int instrID, Timestamp time, BigDecimal price) {
    quoteEngine.replaceQuoteCache(instrID, time, price);
  }
  
}
