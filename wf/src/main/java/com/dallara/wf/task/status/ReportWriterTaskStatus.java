/*
 * Task status for a report writer task that collects one TransactionStatus per transaction, each
 * itself a TaskStatus with timing, path, expanded text and its ReportWriterConfig.Transaction.
 * Callers add entries through addTransactionStatus; clone copies the list and every entry, and
 * encodeJSON writes the list and a json string. The nested status can be written to JSON, but its
 * decodeJSON always throws.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.config.ReportWriterConfig;

import java.util.ArrayList;
import java.util.List;

public class ReportWriterTaskStatus extends TaskStatus
{
   public static class TransactionStatus extends TaskStatus
   {
      public TransactionStatus(ReportWriterConfig.Transaction t, int status)
      {
         super(status);
         this.transaction = t;
      }

      @Override
      public Object clone() throws CloneNotSupportedException
      {
         Object obj = super.clone();
         TransactionStatus o = (TransactionStatus) obj;
         // Clones the transaction too, so editing the clone's transaction leaves the original's
         // untouched; a null transaction stays null.
         if (transaction != null)
            o.transaction = (ReportWriterConfig.Transaction) transaction.clone();
         else
            o.transaction = null;
         // obj and o refer to the same object, so returning obj returns the updated clone.
         return obj;
      }

      public long getStartMsec()
      {
         return startMsec;
      }

      public void setStartMsec(long startMsec)
      {
         this.startMsec = startMsec;
      }

      public long getEndMsec()
      {
         return endMsec;
      }

      public void setEndMsec(long endMsec)
      {
         this.endMsec = endMsec;
      }

      public int getResultCount()
      {
         return resultCount;
      }

      public void setResultCount(int resultCount)
      {
         this.resultCount = resultCount;
      }

      public ReportWriterConfig.Transaction getTransaction()
      {
         return transaction;
      }

      public String getPath()
      {
         return path;
      }

      public void setPath(String path)
      {
         this.path = path;
      }

      @Override
      public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
      {
         b.startObject();
         super.encodeJSON(b);
         return b.append("startMsec", startMsec)
               .append("endMsec", endMsec)
               .append("transaction", transaction)
               .append("path", path)
               .append("expanded", expanded)
               .endObject();
      }

      @Override
      public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
      {
         // Decoding is refused for every input, so a TransactionStatus can only be written to
         // JSON, never read back.
         throw new JSONException("Cannot currently deserialize");
      }

      public String getExpanded()
      {
         return expanded;
      }

      public void setExpanded(String expanded)
      {
         this.expanded = expanded;
      }

      /**
       * resultCount starts at -1 until setResultCount is called and is not written by encodeJSON;
       * startMsec and endMsec default to 0.
       */
      private int resultCount = -1;
      private ReportWriterConfig.Transaction transaction;
      private String expanded, path;
      static final long serialVersionUID = -6196513585789573308L;
      private long startMsec;
      private long endMsec;
   }

   public ReportWriterTaskStatus(int status)
   {
      super(status);
   }

   /**
    * Appends without checks, so a null entry or the same entry twice are both kept.
    */
   public void addTransactionStatus(TransactionStatus ts)
   {
      transactions.add(ts);
   }

   public String getJson()
   {
      return json;
   }

   public void setJson(String json)
   {
      this.json = json;
   }

   /**
    * Returns the live list, not a copy.
    */
   public List<TransactionStatus> getTransactions()
   {
      return transactions;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      Object o = super.clone();
      ReportWriterTaskStatus obj = (ReportWriterTaskStatus) o;
      // A new list holds a clone of each entry, so adding to or changing transactions on the clone
      // does not affect the original.
      obj.transactions = new ArrayList<>();
      for (TransactionStatus t : transactions)
      {
         obj.transactions.add((TransactionStatus) t.clone());
      }
      return o;
   }

   @Override
   public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
   {
      b.startObject();
      super.encodeJSON(b);
      return b.append("transactions", transactions)
            .append("json", json)
            .endObject();
   }

   private ArrayList<TransactionStatus> transactions = new ArrayList<>();
   private String json;

   private static final long serialVersionUID = -7772573948435183485L;
}
