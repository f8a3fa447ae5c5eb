/*
 * Rolls up the realizable trades of one instrument and account into a single aggregate trade per
 * direction. Trades are collected with rollup, then completeRollup(m, ssn) aggregates each
 * non-empty direction. For each direction it inserts one MainTrade, one SubTrade and, if anything
 * stays open, one OpenTrade, then deletes the MainTrade, SubTrade and OpenTrade rows of every
 * source trade. All inserts and deletes go through the session's transaction. Equality uses only
 * the instrument and account, so a record can serve as a map key for that pair.
 */
package com.dallara.wf.senex.rt;

import com.senex.tableObj.Instrument;
import com.senex.tableObj.MainTrade;
import com.senex.tableObj.MainTradeFactory;
import com.senex.tableObj.OpenTrade;
import com.senex.tableObj.OpenTradeFactory;
import com.senex.tableObj.SubTrade;
import com.senex.tableObj.SubTradeFactory;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.senex.DataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Objects;

public class RollupRecord
{
   private Instrument instr;
   private int accountID;
   
   /**
    * Filled only by rollup: a trade whose buySell is "B" goes to buys, and any other value goes to
    * sells.
    */
   private final ArrayList<RealizableTrade> buys =   new ArrayList<RealizableTrade>();
   private final ArrayList<RealizableTrade> sells =  new ArrayList<RealizableTrade>();

   public RollupRecord(Instrument instr, int accountID)
   {
      this.instr = instr;
      this.accountID = accountID;
   }

   public Instrument getInstr()
   {
      return instr;
   }

   public void setInstr(Instrument instr)
   {
      this.instr = instr;
   }

   public int getAccountID()
   {
      return accountID;
   }

   public void setAccountID(int accountID)
   {
      this.accountID = accountID;
   }

   /**
    * Built from instr and accountID only, matching equals; the trade lists play no part in
    * identity.
    */
   @Override
   public int hashCode()
   {
      int hash = 3;
      hash = 37 * hash + Objects.hashCode(instr);
      hash = 37 * hash + accountID;
      return hash;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      final RollupRecord other = (RollupRecord) obj;
      if (this.accountID != other.accountID)
         return false;
      
      if (!Objects.equals(this.instr, other.instr))
         return false;
      return true;
   }

   /**
    * Only this method takes the lock; completeRollup reads the lists without it.
    */
   synchronized void rollup(RealizableTrade r)
   {
      if (r.buySell.equals("B"))
         buys.add(r);
      else
         sells.add(r);
   }

   /**
    * A direction of "B" aggregates buys and any other value aggregates sells. An empty list would
    * still insert an aggregate with zero quantity, zero price and exchange code 0; the
    * two-argument completeRollup skips empty lists.
    */
   void completeRollup(DataModel m, RealizedTradesSession ssn, String direction)
      throws WorkflowException
   {
      BigDecimal runningPrice = DataModel.zero;
      BigDecimal runningQty = DataModel.zero;
      BigDecimal totalQty = DataModel.zero;
      BigDecimal origQty = DataModel.zero;
      int exchID = 0;

      ArrayList<RealizableTrade> l =  direction.equals("B") ? buys : sells;
      ssn.taskLog().println("Aggregating direction: " + direction);
      
      for (RealizableTrade r : l)
      {
         ssn.taskLog().print("    aggregating: ");
         r.print(m, ssn.taskLog());
         ssn.taskLog().println();
         
         // totalQty sums what is still open after realization, origQty sums the signed original
         // open quantities, and runningQty sums their absolute values to weight the price.
         totalQty =     totalQty.add(r.newOpenQty);
         origQty =      origQty.add(r.openQty);
         runningQty =   runningQty.add(r.openQty.abs());
         runningPrice = runningPrice.add(r.openQty.abs().multiply(r.decimalPrice).
                                    setScale(22, RoundingMode.HALF_EVEN));
         // The exchange code of the last trade in the list is the one kept.
         exchID = r.exchCodeID;
      }
      
      //--- Calc avgPrice & quantity
      BigDecimal avgPrice = DataModel.zero;
      // Quantity-weighted average that stays zero when there is no quantity. For example, open
      // quantities 10 at price 5 and 30 at price 9 give runningPrice 50 + 270 = 320 and runningQty
      // 40, so avgPrice is 8.
      if (runningQty.compareTo(DataModel.zero) != 0)
         avgPrice = runningPrice.divide(runningQty, 20, RoundingMode.HALF_EVEN);
      
      ssn.taskLog().println("    avgPrice = " + avgPrice.toPlainString() +
                            ", totalQty = " + totalQty.toPlainString());
      
      //--- Create MainTrade, SubTrade, OpenTrade     
      Timestamp d = new Timestamp(ssn.getCurProcessTime().getTime() - 1);
      MainTrade mt = MainTradeFactory.instance().create();
      mt.setTradeNum("rrt-" + SituateFactory.getInstance().makeMiniGUID());
      mt.setEntryDate(d);
      mt.setEffectDate(d);
      mt.setTradeDate(d);
      mt.setInstrumentID(instr.getInstrID());
      mt.setInstrTypeCodeID(13);
      mt.setTraderTrade(false);
      mt.setContractDate(instr.getContractDateAsTimestamp());
      mt.setPutCall(instr.getPutCall());
      mt.setStrikePrice(instr.getStrikePrice());
      mt.setDecimalPrice(avgPrice);
      mt.setDisplayPrice(avgPrice.toPlainString());
      // The sign of the summed original quantity sets the direction, so a net of zero is recorded
      // as "S".
      mt.setBuySell(origQty.compareTo(DataModel.zero) > 0 ? "B" : "S");
      mt.setFilledQty(origQty);
      mt.setEntityID(ssn.getEntityID());
      mt.setSource("RT");
      mt.setExchCodeID(exchID);
      ssn.getTransaction().insert(mt);

      ssn.taskLog().print("    MT: ");
      mt.print(ssn.taskLog());
      ssn.taskLog().println();

      SubTrade st = SubTradeFactory.instance().create();
      st.setTradeNum(mt.getTradeNum());
      st.setQuantity(origQty);
      st.setTradeAcctNumID(accountID);
      st.setSource("RT");
      st.setEntityID(ssn.getEntityID());
      ssn.getTransaction().insert(st);
      
      ssn.taskLog().print("    SU: ");
      st.print(ssn.taskLog());
      ssn.taskLog().println();

      // When every source trade realized down to zero open quantity, no OpenTrade is written, but
      // the MainTrade and SubTrade still are.
      if (totalQty.compareTo(DataModel.zero) != 0)
      {
         OpenTrade ot = OpenTradeFactory.instance().create();
         ot.setOpenQty(totalQty);
         ot.setTradeAcctNumID(accountID);
         ot.setTradeNum(mt.getTradeNum());
         ot.setSource("RT");
         ot.setEntityID(ssn.getEntityID());
         ssn.getTransaction().insert(ot);
         
         ssn.taskLog().print("    OT: ");
         ot.print(ssn.taskLog());
         ssn.taskLog().println();
      }
      else
         ssn.taskLog().println("    All trades went to zero. Removing");
      
      // Counted once per aggregated direction, whether or not an OpenTrade was created.
      ssn.rollupTradesCreated++;
      
      //--- delete from source trade tables
      for (RealizableTrade r : l)
      {
         ssn.tradesRolledUp++;
         mt = (MainTrade) MainTradeFactory.instance().openForUpdate(new Object[] { r.mainTradeID });
         ssn.getTransaction().delete(mt);

         st = (SubTrade) SubTradeFactory.instance().openForUpdate(new Object[] { r.subTradeID });
         ssn.getTransaction().delete(st);

         OpenTrade ot = (OpenTrade) OpenTradeFactory.instance().openForUpdate(new Object[] { r.openTradeID });
         ssn.getTransaction().delete(ot);
         
         ssn.taskLog().println("    Trade rolled up: " + r.tradeNum);
      }
   }

   /**
    * Buys are aggregated before sells. Each direction that holds trades gets its own aggregate
    * trade; a direction with an empty list is skipped.
    */
   void completeRollup(DataModel m, RealizedTradesSession ssn)
      throws WorkflowException
   {
      ssn.taskLog().println("\nComplete rollup: AccountID = " + accountID +
                            ", Instrument = " + instr.toString());
      if (!buys.isEmpty())
         completeRollup(m, ssn, "B");
      if (!sells.isEmpty())
         completeRollup(m, ssn, "S");
   }
}
