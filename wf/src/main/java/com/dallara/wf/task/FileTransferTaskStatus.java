/*
 * Tracks a file-transfer task's progress across hosts. The outer status holds one HostStatus per
 * host, plus the source asset name and data. Each HostStatus holds one FileTransferStatus entry
 * per configured file. A HostStatus is first filled with entries by makeTransferData from the
 * transfer configuration. Then update merges each incoming FileTransferStatus into the matching
 * entry and resets the host's byte totals and failure flag, setting success when a whole-transfer
 * completion arrives. Both classes offer a deep clone, a multi-line text summary and JSON encoding
 * of their fields.
 */
package com.dallara.wf.task;

import com.dallara.situate.AssetData;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.FileTransfer;
import com.dallara.situate.FileTransferStatus;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.log.LogFactory;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;

/**
 * The per-host list starts empty and is filled only through setHostStatus; the source asset fields
 * start null until their setters are called.
 */
public class FileTransferTaskStatus extends TaskStatus implements Serializable, Cloneable
{
   private static final long serialVersionUID = -7343212288831258329L;

   private static final Log log = LogFactory.getLog(FileTransferTaskStatus.class);

   /**
    * Progress of one host. Its byte totals mirror the transfer-wide totals carried by the latest
    * report that update applied, not a sum over its entries.
    */
   public static class HostStatus implements Serializable, Cloneable, JSONSupport
   {
      public HostStatus()
      {
         super();
      }

      /**
       * The three asset getters read assetData, so setAssetData must be called first or they throw
       * NullPointerException.
       */
      public String getHostname()
      {
         return assetData.getHostname();
      }

      public String getAssetName()
      {
         return assetData.getName();
      }

      public int getFtPort()
      {
         return assetData.getFtPort();
      }

      public void setAssetData(AssetData assetData)
      {
         this.assetData = assetData;
      }

      public AssetData getAssetData()
      {
         return assetData;
      }

      public boolean isSuccess()
      {
         return success;
      }

      /**
       * Returns the failure flag computed by the most recent update; unlike success, it can go
       * back to false.
       */
      public boolean isError()
      {
         return failure;
      }

      public long getTotalBytes()
      {
         return this.totalBytes;
      }

      public void setTotalBytes(long totalBytes)
      {
         this.totalBytes = totalBytes;
      }

      public long getTotalBytesToCopy()
      {
         return totalBytesToCopy;
      }

      public void setTotalBytesToCopy(long totalBytesToCopy)
      {
         this.totalBytesToCopy = totalBytesToCopy;
      }

      /**
       * Applies one progress report to this host. An entry matches when its source ends with the
       * report's source and its destination directory is equal, so a report for "a/b.txt" matches
       * an entry "/data/a/b.txt". A match copies the report's flags, byte counts, error text and
       * file names into the entry and sets the host totals from the report.
       */
      public void update(FileTransferStatus status)
      {
         try
         {
            // Any exception below is caught and ignored, leaving fields changed so far as they are
            // and failure at its previous value; an empty entry list, for instance, makes
            // fts.get(0) throw on the fallback path.
            boolean bFailures = false;
            boolean bFound = false;

            // Every matching entry is updated, not only the first, and each entry's failed flag is
            // checked after its own update, so bFailures covers the whole list.
            if (status.getSrc() != null)
            {
               for (FileTransferStatus _fts : fts)
               {
                  if (_fts.getSrc().endsWith(status.getSrc())
                        && _fts.getDestDir().equals(status.getDestDir()))
                  {
                     _fts.setFailed(status.isFailed());
                     _fts.setSuccessful(status.isSuccessful());
                     _fts.setFileBytesCopied(status.getFileBytesCopied());
                     _fts.setFileBytesToCopy(status.getFileBytesToCopy());

                     totalBytes = status.getTotalBytesCopied();
                     totalBytesToCopy = status.getTotalBytesToCopy();

                     _fts.setTotalBytesCopied(status.getTotalBytesCopied());
                     _fts.setTotalBytesToCopy(status.getTotalBytesToCopy());

                     _fts.setErrorBuf(status.getErrorBuf());
                     _fts.setErrorStrerror(status.getErrorStrerror());

                     _fts.setFile(status.getFile());
                     _fts.setLogFile(status.getLogFile());
                     bFound = true;
                  }

                  if (_fts.isFailed())
                  {
                     bFailures = true;
                  }
               }
            }
            
            // retry the match with Windows path separators
            if (!bFound && status.getSrc() != null)
            {
               // Only reached when the first pass found nothing; both paths are converted, so a
               // report with source "x/y" and destination "d/e" is compared as "x\y" and "d\e".
               String src = status.getSrc();
               String destDir = status.getDestDir();
               src = src.replace('/', '\\');
               destDir = destDir.replace('/', '\\');

               for (FileTransferStatus _fts : fts)
               {
                  if (_fts.getSrc().endsWith(src) && _fts.getDestDir().equals(destDir))
                  {
                     _fts.setFailed(status.isFailed());
                     _fts.setSuccessful(status.isSuccessful());
                     _fts.setFileBytesCopied(status.getFileBytesCopied());
                     _fts.setFileBytesToCopy(status.getFileBytesToCopy());

                     totalBytes = status.getTotalBytesCopied();
                     totalBytesToCopy = status.getTotalBytesToCopy();

                     _fts.setTotalBytesCopied(status.getTotalBytesCopied());
                     _fts.setTotalBytesToCopy(status.getTotalBytesToCopy());

                     _fts.setErrorBuf(status.getErrorBuf());
                     _fts.setErrorStrerror(status.getErrorStrerror());

                     _fts.setFile(status.getFile());
                     _fts.setLogFile(status.getLogFile());
                     bFound = true;
                  }

                  if (_fts.isFailed())
                  {
                     bFailures = true;
                  }
               }
            }
            // a status without a source reports completion of the whole transfer
            if (!bFound && status.getSrc() == null && status.isSuccessful())
            {
                 totalBytes = status.getTotalBytesCopied();
                 totalBytesToCopy = status.getTotalBytesToCopy();
                // success is set only here and never cleared by update, so a host stays successful
                // once a completion report arrives; bFailures stays false on this path, which
                // clears failure.
                success = true;
                for (FileTransferStatus _fts : fts)
                {

                   // Per-file fields are zeroed because no single file is in progress after
                   // completion, while every entry receives the final totals and is marked
                   // successful.
                   _fts.setFile(null);
                   _fts.setFileBytesCopied(0L);
                   _fts.setFileBytesToCopy(0L);

                  
                   _fts.setTotalBytesCopied(status.getTotalBytesCopied());
                   _fts.setTotalBytesToCopy(status.getTotalBytesToCopy());                   
                   _fts.setLogFile(status.getLogFile());                   
                  _fts.setSuccessful(true);

                }
             }
            else
            {
               // Reached for a report with a source that matched nothing, or a sourceless report
               // that is not successful; it is applied to the first entry, so makeTransferData
               // must have filled the list before update is called.
               if (!bFound)
               {
                  FileTransferStatus _fts = fts.get(0);

                  _fts.setFailed(status.isFailed());
                  _fts.setSuccessful(status.isSuccessful());
                  _fts.setFileBytesCopied(status.getFileBytesCopied());
                  _fts.setFileBytesToCopy(status.getFileBytesToCopy());

                  totalBytes = status.getTotalBytesCopied();
                  totalBytesToCopy = status.getTotalBytesToCopy();

                  _fts.setTotalBytesCopied(status.getTotalBytesCopied());
                  _fts.setTotalBytesToCopy(status.getTotalBytesToCopy());

                  _fts.setErrorBuf(status.getErrorBuf());
                  _fts.setErrorStrerror(status.getErrorStrerror());

                  _fts.setFile(status.getFile());
                  _fts.setLogFile(status.getLogFile());
                  if (_fts.isFailed())
                  {
                     bFailures = true;
                  }

               }

            }
            // When neither loop ran, as for a sourceless unsuccessful report, failure reflects
            // only the first entry.
            this.failure = bFailures;

         }
         catch (Exception e)
         {

         }
      }

      /**
       * Make a list of transfer data objects for this file transfer host status object.
       *  
       * @param em
       * @param taskName
       * @param conf
       * @throws DirectoryException
       */
      public void makeTransferData(ExecutionModel em, String taskName, FileTransfer conf)
         throws DirectoryException
      {
         // for each file in the config,
         for (FileTransfer.FileListEntry entry : conf.getFileList())
         {
            // create a transfer data object

            FileTransferStatus fileStatus = new FileTransferStatus();

            // Each entry's source file and destination directory are stored as given, including
            // any leading ${HOME} text.
            String destDir = null;
            String sourceFile = entry.getSourceFile();
            if (entry.getDestDir().startsWith("${HOME}"))
            {
               
               
               destDir = entry.getDestDir();
            }
            else
            {
               
               destDir = entry.getDestDir();
            }

            if (entry.getSourceFile().startsWith("${HOME}"))
            {
               sourceFile = entry.getSourceFile();
            }
            else
            {
               
               sourceFile = entry.getSourceFile();
            }
            
            
            // Entries are appended, so calling this twice lists each file twice, and update would
            // then write to both copies.
            fileStatus.setSrc(sourceFile);
            fileStatus.setDestDir(destDir);

            // add the transfer data object to the list of transfer data objects.
            fts.add(fileStatus);
         }
      }

      @Override
      public String toString()
      {
         // The status word prefers success over failure, else In Progress; with 40 of 100 bytes
         // and neither flag set it reads "host: In Progress: [40/100]". A null assetData throws
         // here.
         String result = assetData.getHostname() + ": ";
         if (success)
         {
            result += "Succeeded: [" + totalBytes + "/" + totalBytesToCopy + "]";
         }
         else if (failure)
         {
            result += "Failed: [" + totalBytes + "/" + totalBytesToCopy + "]";
         }
         else
         {
            result += "In Progress: [" + totalBytes + "/" + totalBytesToCopy + "]";
         }

         // append each of the transfer data objects
         for (FileTransferStatus fileStatus : fts)
         {
            result += "\n    " + fileStatus;
         }
         
         // The asset, unexpanded name and start date follow the last entry directly, with no
         // newline or separator between them.
         result += "Asset: "+assetData.toString();
      
         result+="Unexpanded name: "+ this.unexpandedAssetName;
         result += "Started: "+this.started;
         return result;
      }

      /**
       * This is a deep copy of the asset data, the entry list and the start date, so updates to
       * the copy never reach the original. unexpandedAssetName is copied as well.
       */
      @Override
      public Object clone()
      {
         HostStatus copy = new HostStatus();
         copy.totalBytes = this.totalBytes;
         copy.totalBytesToCopy = this.totalBytesToCopy;
         copy.success = success;
         // assetData is cloned unconditionally, so it must be set before a HostStatus is cloned.
         copy.assetData = (AssetData) this.assetData.clone();
         copy.unexpandedAssetName = this.unexpandedAssetName;

         copy.failure = this.failure;
         copy.fts = new ArrayList<FileTransferStatus>();
         for (FileTransferStatus fc : this.fts)
         {
            copy.fts.add((FileTransferStatus) fc.clone());
         }
         copy.started = null;
         if (this.started != null)
         {
            copy.started = (Date) this.started.clone();
         }
         return copy;
      }

      /**
       * Returns the live list, so callers that add or change entries alter this host's state
       * directly.
       */
      public ArrayList<FileTransferStatus> getTransferStatus()
      {
         return fts;
      }

      public Date getStarted()
      {
         return started;
      }

      public void setStarted(Date started)
      {
         this.started = started;
      }

      private long totalBytes = 0;
      private long totalBytesToCopy = 0;
      private boolean success = false;
      private boolean failure = false;
      private AssetData assetData;
      private ArrayList<FileTransferStatus> fts = new ArrayList<FileTransferStatus>();
      private Date started;
      static final long serialVersionUID = 7872105269009233592L;
      private String unexpandedAssetName;

      public String getUnexpandedAssetName()
      {
         return unexpandedAssetName;
      }

      public void setUnexpandedAssetName(String unexpandedAssetName)
      {
         this.unexpandedAssetName = unexpandedAssetName;
      }

      public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
      {
         // JSON keys differ from the getter names: entries go under fileTransferStatus and the
         // host's asset under asset.
         return b.startObject().append("totalBytes", totalBytes).append("totalBytesToCopy", totalBytesToCopy).append("success", success).append(
            "failure", failure).append("asset", assetData).append("fileTransferStatus", fts).append(
            "started", started).append("unexpandedAssetName", unexpandedAssetName).endObject();
      }

      public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
      {
         return r;
      }
   }

   /**
    * state is passed straight to TaskStatus; hostData starts as an empty list.
    */
   public FileTransferTaskStatus(int state)
   {
      super(state);
      return;
   }

   /**
    * The description is stored through the superclass setter after the state is set.
    */
   public FileTransferTaskStatus(int state, String description)
   {
      super(state);
      super.setDescription(description);
      return;
   }

   /**
    * index follows the order of the list given to setHostStatus; an index outside 0 to size minus
    * one throws IndexOutOfBoundsException.
    */
   public HostStatus getHostStatus(int index)
   {
      return hostData.get(index);
   }

   public int getHostStatusSize()
   {
      return hostData.size();
   }

   public void setHostStatus(ArrayList<HostStatus> list)
   {
      // The list is kept by reference, not copied, so later changes through the caller's list show
      // up here, and clone copies whatever it holds at that moment.
      hostData = list;
      return;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      // After the superclass copy, each reference field is replaced by its own copy, so updating a
      // host in the clone leaves this object's hosts unchanged.
      FileTransferTaskStatus copy = (FileTransferTaskStatus) super.clone();
      copy.sourceAsset = null;
      if (sourceAsset != null)
      {
         // new String yields a distinct string object with the same characters.
         copy.sourceAsset = new String(sourceAsset);
      }
      copy.sourceAssetData = null;
      if (sourceAssetData != null)
      {
         copy.sourceAssetData = (AssetData) sourceAssetData.clone();
      }
      // The list is presized to the current host count and filled with cloned hosts in the same
      // order, so indexes match the original.
      copy.hostData = new ArrayList<HostStatus>(this.hostData.size());
      for (int i = 0; i < this.hostData.size(); i++)
      {
         copy.hostData.add((FileTransferTaskStatus.HostStatus) this.hostData.get(i).clone());
      }
      return copy;
   }

   @Override
   public String toString()
   {
      String result = super.toString();
      result += "\n";
      // Host summaries follow the superclass text and one newline, joined by newlines with none
      // after the last host.
      for (int i = 0; i < hostData.size(); i++)
      {
         HostStatus hostStatus = hostData.get(i);
         result += hostStatus;
         if ((i + 1) < hostData.size())
         {
            result += "\n";
         }
      }
      return result;
   }

   public String getSourceAsset()
   {
      return sourceAsset;
   }

   public void setSourceAsset(String sourceAsset)
   {
      this.sourceAsset = sourceAsset;
   }

   public AssetData getSourceAssetData()
   {
      return sourceAssetData;
   }

   public void setSourceAssetData(AssetData sourceAssetData)
   {
      this.sourceAssetData = sourceAssetData;
   }

   @Override
   public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
   {
      // The object is opened before the superclass writes into the same builder, so its fields and
      // the three below end up in one JSON object; sourceAsset is written under the key
      // unexpandedAssetName.
      b.startObject();
      super.encodeJSON(b);
      return b.append("hostData", hostData).append("assetData", sourceAssetData).append(
         "unexpandedAssetName", sourceAsset).endObject();

   }

   /**
    * sourceAsset and sourceAssetData describe the transfer's source, while hostData holds one
    * entry per host, in the order the caller supplied.
    */
   private ArrayList<HostStatus> hostData = new ArrayList<HostStatus>();
   private String sourceAsset = null;
   private AssetData sourceAssetData = null;

}
