/*
 * Posts settle-value general-ledger entries for one account over the window from the last to the
 * current processing time. Two queries, each on its own pooled connection that the finally block
 * hands back, gather static-open rows and realized-trade rows into one list of Rec. Each row then
 * gets a pair of GeneralLedger inserts with opposite native amounts on the two accounts of its key
 * mapping, joined by a shared journal ID. settleValue is the same as settleValueForTrade with no
 * trade filter.
 */
package com.dallara.wf.senex.settlevalue;

import com.senex.tableObj.GLKeyMap;
import com.senex.tableObj.GeneralLedger;
import com.senex.tableObj.GeneralLedgerFactory;
import com.senex.tableObj.InstrMaster;
import com.dallara.situate.Attribute;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.log.Log;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;
import com.dallara.wf.senex.GLKeyMapLookup;
import com.dallara.wf.senex.Session;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class SettleValueEngineImpl
   implements SettleValueEngine
{
   public static Log log = LogFactory.getLog(DataModel.class);

   private final DataModel dm;

   /**
    * One row from either query; nativeAmount is filled in during posting, and staticOpen records
    * which query produced the row.
    */
   static class Rec
   {
      Timestamp tradeDate;
      String tradeNum;
      int instrumentID;
      int instrTypeCodeID;
      BigDecimal qty;
      BigDecimal price;
      boolean isTransferIn;
      BigDecimal nativeAmount;
      boolean staticOpen;
   }

   public SettleValueEngineImpl(DataModel dm)
   {
      this.dm = dm;
   }

   @Override
   public void settleValue(Session ssn, int accountID, 
                           Date lastProcessTime, Date curProcessTime)
      throws WorkflowException
   {
      settleValueForTrade(ssn, accountID, null,
                          lastProcessTime, curProcessTime);
   }

   @Override
   public void settleValueForTrade(Session ssn, int accountID, 
                                   String trade,
                                   Date lastProcessTime, Date curProcessTime)
      throws WorkflowException
   {
      ssn.taskLog().println("\n------------------------------------------------------------------------------------------");
      ssn.taskLog().println("Settle Value started");
      ssn.taskLog().println("     Cur Processing time: " + DataModel.TimestampFormatter.format(curProcessTime));
      ssn.taskLog().println("    Last processing time: " + DataModel.TimestampFormatter.format(lastProcessTime));
      ssn.taskLog().println("                 account: " + accountID);
      
      // Whole seconds of the current processing time, shared as the import ID by every entry of
      // this run; for example 5,250 ms becomes 5.
      int importID = (int) (curProcessTime.getTime() / 1000);

      PreparedStatement ps = null;
      ResultSet rs = null;
      ArrayList<Rec> recList = new ArrayList<Rec>();

      //---------------------------------------
      // Static opening positions
      //---------------------------------------
      // Qty, Price, is_transferin
      ssn.taskLog().println("\nStarting StaticOpen part");

      Connection c = null;

      try
      {
         c = dm.getConnector().getPoolConnection();
         
         // Selects static-open rows recorded at the current processing time for the account,
         // excluding transfer-outs. Ordinary trades are windowed by trade date and transfer-ins by
         // entry date, each from the last time inclusive to the current time exclusive.
         ps = c.prepareStatement(" SELECT "+
                                 "    MainTrade.TradeDate, MainTrade.TradeNum, "+
                                 "StaticOpen.OpenQty, "+
                                 "DecimalPrice, "+
                                 "IsTransferIn, MainTrade.InstrumentID, MainTrade.InstrTypeCodeID "+
                                 "FROM "+
                                 "    StaticOpen, MainTrade "+
                                 "WHERE "+
                                 "    MainTrade.TradeNum = StaticOpen.TradeNum "+
                                 "    AND MainTrade.IsTransferOut = false "+
                                 "    AND StaticOpen.ProcDate = ? "+
                                 "    AND StaticOpen.TradeAcctNumID = ? "+
                                 "    AND ((MainTrade.TradeDate >= ? AND MainTrade.TradeDate < ? AND IsTransferIn = false) "+
                                 "OR (MainTrade.EntryDate >= ? AND MainTrade.EntryDate < ? AND IsTransferIn = true))");

         Timestamp tl = new Timestamp(lastProcessTime.getTime());
         Timestamp tc = new Timestamp(curProcessTime.getTime());

         // ProcDate takes the current time, and the two date windows reuse the last and current
         // times in placeholder order.
         ps.setTimestamp(1, tc);
         ps.setInt(2, accountID);
         ps.setTimestamp(3, tl);
         ps.setTimestamp(4, tc);
         ps.setTimestamp(5, tl);
         ps.setTimestamp(6, tc);

         rs = ps.executeQuery();

         while (rs.next())
         {
            Rec r = new Rec();
            r.tradeDate = rs.getTimestamp(1);
            r.tradeNum = rs.getString(2);
            r.qty = rs.getBigDecimal(3);
            r.price = rs.getBigDecimal(4);
            r.isTransferIn = rs.getBoolean(5);
            r.instrumentID = rs.getInt(6);
            r.instrTypeCodeID = rs.getInt(7);
            // Static-open quantities keep their stored sign.
            r.staticOpen = true;
            recList.add(r);
         }

      }
      catch (SQLException ex)
      {
         // Both queries run before any entry is posted, so a failure here or in the second query
         // rethrows before any GeneralLedger insert.
         WorkflowException w =
            new WorkflowException("senexException",
                                  new Attribute[] {
                                     new Attribute("Unable to query data for Settle Value") },
                                  ex);
         log.info("Unable to query data for Settle Value", w);
         ssn.taskLog().println("Unable to query data for Settle Value");
         w.printStackTrace(ssn.taskLog());
         throw w;
      }
      finally
      {
         if (ps != null)
            try { ps.close(); } catch (SQLException ex) {}

         if (rs != null)
            try { rs.close(); } catch (SQLException ex) {}

         // The connection is handed back even when the query fails.
         dm.getConnector().returnConnection(c);
      }

      //---------------------------------------
      // Realized Trades
      //---------------------------------------
      ssn.taskLog().println("\nStarting Realized trade part");
      c = null;

      try
      {
         c = dm.getConnector().getPoolConnection();

         // Realized trades are joined to the MainTrade of their buy side and also exclude fee
         // trades; the window rules match the static-open query.
         ps = c.prepareStatement(" SELECT "+
                                 "    MainTrade.TradeDate, MainTrade.TradeNum, "+
                                 "RealizedTrade.Quantity, "+
                                 "DecimalPrice, "+
                                 "IsTransferIn, MainTrade.InstrumentID, MainTrade.InstrTypeCodeID "+
                                 "FROM "+
                                 "    RealizedTrade, MainTrade "+
                                 "WHERE "+
                                 "    MainTrade.TradeNum = RealizedTrade.BuyTradeNum "+
                                 "    AND MainTrade.IsTransferOut = false "+
                                 "    AND MainTrade.IsFee = false "+
                                 "    AND RealizedTrade.TradeAcctNumID = ? "+
                                 "    AND ((MainTrade.TradeDate >= ? AND MainTrade.TradeDate < ? AND IsTransferIn = false) "+
                                 "OR (MainTrade.EntryDate >= ? AND MainTrade.EntryDate < ? AND IsTransferIn = true))");

         Timestamp tl = new Timestamp(lastProcessTime.getTime());
         Timestamp tc = new Timestamp(curProcessTime.getTime());

         ps.setInt(1, accountID);
         ps.setTimestamp(2, tl);
         ps.setTimestamp(3, tc);
         ps.setTimestamp(4, tl);
         ps.setTimestamp(5, tc);

         rs = ps.executeQuery();

         while (rs.next())
         {
            Rec r = new Rec();
            r.tradeDate = rs.getTimestamp(1);
            r.tradeNum = rs.getString(2);
            // Realized quantity is negated, so a realized quantity of 5 at price 12 later yields a
            // nativeAmount of -60.
            r.qty = rs.getBigDecimal(3).multiply(DataModel.negativeOne);
            r.price = rs.getBigDecimal(4);
            r.isTransferIn = rs.getBoolean(5);
            r.instrumentID = rs.getInt(6);
            r.instrTypeCodeID = rs.getInt(7);
            r.staticOpen = false;
            recList.add(r);
         }
         
      }
      catch (SQLException ex)
      {
         WorkflowException w =
            new WorkflowException("senexException",
                                  new Attribute[] {
                                     new Attribute("Unable to query data for Settle Value") },
                                  ex);
         log.info("Unable to query data for Settle Value", w);
         ssn.taskLog().println("Unable to query data for Settle Value");
         w.printStackTrace(ssn.taskLog());
         throw w;
      }
      finally
      {
         if (ps != null)
            try { ps.close(); } catch (SQLException ex) {}

         if (rs != null)
            try { rs.close(); } catch (SQLException ex) {}

         dm.getConnector().returnConnection(c);
      }
            
      //---------------------------------------
      // Create the JournalLedger Entries
      //---------------------------------------
      ssn.taskLog().println("\n    will process " + recList.size() + 
                            " rows\n");
      
      Timestamp now = new Timestamp(curProcessTime.getTime());

      ssn.taskLog().println("\nCreating JL entries...");

      GeneralLedger.printHeading(ssn.taskLog());

      // The single-trade filter is applied here, after both queries have fetched every row of the
      // account.
      for (Rec r : recList)
      {
         // A given trade limits the entries to rows of that trade.
         if (trade != null && !trade.equals(r.tradeNum))
            continue;

         // Quantity times price, kept to 20 decimal places with HALF_UP rounding.
         r.nativeAmount = r.qty.multiply(r.price).setScale(20, RoundingMode.HALF_UP);

         // A row whose instrument type or key yields no GL mapping is skipped without any entry.
         GLKeyMap gk = getGLAcct(r);
         if (gk == null)
            continue;

         GeneralLedger gl1 = GeneralLedgerFactory.instance().create();
         GeneralLedger gl2 = GeneralLedgerFactory.instance().create();

         // Both legs share this journal ID, prefixed "sto-" for static-open rows and "str-" for
         // realized rows.
         String mg = SituateFactory.getInstance().makeMiniGUID();
         mg = "st" +
            (r.staticOpen ? "o-" : "r-") +
            mg;

         InstrMaster m = dm.getInstrLookup().lookup(r.instrumentID);
         // Every entry uses the data model's default currency, whatever the instrument.
         int curCodeID = dm.getDefaultCurrency();

         // The first leg books the negated amount to the mapping's second account. With a
         // nativeAmount of 60, gl1 gets -60 here and gl2 gets 60 on the first account, so each
         // pair nets to zero.
         gl1.setGLAcctNumID(gk.getGLAcct2ID());
         gl1.setBaseAmount(DataModel.zero);
         gl1.setNativeAmount(r.nativeAmount.multiply(DataModel.negativeOne));
         gl1.setLinkedTrade(r.tradeNum);
         gl1.setSource("SA");
         gl1.setCurrCodeID(curCodeID);
         gl1.setEffectDate(now);
         gl1.setEntryDate(now);
         gl1.setTradeAcctNumID(accountID);
         gl1.setImportID(importID);
         gl1.setJeNumId(mg);

         gl1.print(ssn.taskLog());
         ssn.taskLog().println();
         ssn.getTransaction().insert(gl1);

         gl2.setGLAcctNumID(gk.getGLAcct1ID());
         gl2.setBaseAmount(DataModel.zero);
         gl2.setNativeAmount(r.nativeAmount);
         gl2.setLinkedTrade(r.tradeNum);
         gl2.setSource("SA");
         gl2.setCurrCodeID(curCodeID);
         gl2.setEffectDate(now);
         gl2.setEntryDate(now);
         gl2.setTradeAcctNumID(accountID);
         gl2.setImportID(importID);
         gl2.setJeNumId(mg);

         gl2.print(ssn.taskLog());
         ssn.taskLog().println();
         ssn.getTransaction().insert(gl2);
      }

      ssn.taskLog().println(" -- End Settle Value --");
   }

   /**
    * Chooses the GL key from the instrument type code. Type codes 11 and 13 check the "obt"
    * trade-number prefix before transfer-in. Type code 14 only checks the prefix. Type code 12 and
    * any unlisted code return null.
    */
   private GLKeyMap getGLAcct(Rec rec)
   {
      GLKeyMap glAcct = null;
      GLKeyMapLookup al = dm.getKeyMapLookup();

      switch (rec.instrTypeCodeID)
      {
         case 11:
         case 13:
            if (rec.tradeNum.startsWith("obt"))
               glAcct = al.getKeyBySysValue("SvcCryptoCurOnboard");
            else if (rec.isTransferIn)
               glAcct = al.getKeyBySysValue("SvCryptoXferIn");
            else
               glAcct = al.getKeyBySysValue("SvCryptoCur");
            break;

         case 12:
            return null;

         case 14:
            if (rec.tradeNum.startsWith("obt"))
               glAcct = al.getKeyBySysValue("SvCryptoOptionOnboard");
            else
               glAcct = al.getKeyBySysValue("SvCryptoOption");
            break;
      }

      return glAcct;
   }

}
