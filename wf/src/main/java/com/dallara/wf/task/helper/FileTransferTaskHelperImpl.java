package com.dallara.wf.task.helper;

import com.dallara.situate.DirectoryException;
import com.dallara.situate.FileTransfer;
import com.dallara.situate.FileTransfer.FileListEntry;
import com.dallara.situate.FileTransfer.FilterEntry;
import com.dallara.wf.ExecutionModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a copy of a FileTransfer in which every path, rename target, index and filter pattern has
 * been expanded for one task.
 */
public class FileTransferTaskHelperImpl implements FileTransferTaskHelper
{
   /**
    * Returns a clone of fileTransfer with a newly built file list. The list of the given
    * fileTransfer is not changed here. Entries keep their order, and a null filter list becomes an
    * empty list.
    */
   @Override
   public FileTransfer evaluate(String taskName, ExecutionModel execModel, FileTransfer fileTransfer)
         throws DirectoryException
   {
      FileTransfer evalFileTransfer = (FileTransfer) fileTransfer.clone();

      ArrayList<FileListEntry> evalFiles = new ArrayList<>();
      List<FileListEntry> files = fileTransfer.getFileList();

      for (FileListEntry entry : files)
      {
         String destDir, sourceFile;

         // A ${HOME} path gets no Windows fixing at all. It is expanded only when workflow option
         // bit 2 is set, and is otherwise kept literally.
         if (entry.getDestDir().startsWith("${HOME}")) // It's an agent default
         {
            if ((execModel.getWorkflowOptions() & 2) != 0)
               destDir = execModel.expandString(taskName, "destinationDirectory", entry.getDestDir(),
                     true);
            else
               destDir = entry.getDestDir();
         }
         else
         {
            /*
             * Handle any continuation character and / or remove
             * trailing slash ( *.* )if the string is for a Windows
             * Server
             */
            destDir = FileTransferTaskHelperImpl.fixWindowsFilePath(entry.getDestDir());

            // Order matters: the backslash escaping is applied to the raw path before expandString
            // substitutes symbols.
            destDir = execModel.expandString(taskName, "destinationDirectory", destDir, true);

            // Option bit 1 trims a trailing \*.* or \ after expansion, so a suffix that an
            // expanded symbol produces is trimmed as well.
            if ((execModel.getWorkflowOptions() & 1) != 0)
            {
               destDir = this.fixWindowsFilePath2(destDir);
            }
         }

         if (entry.getSourceFile().startsWith("${HOME}")) // It's an agent default
         {
            if ((execModel.getWorkflowOptions() & 2) != 0)
               sourceFile = execModel.expandString(taskName, "sourceFileOrDirectory",
                     entry.getSourceFile(), true);
            else
               sourceFile = entry.getSourceFile();
         }
         else
         {
            /*
             * Handle any continuation character and / or remove
             * trailing slash ( *.* )if the string is for a Windows
             * Server
             */
            sourceFile = fixWindowsFilePath(entry.getSourceFile());

            sourceFile = execModel.expandString(taskName, "sourceFileOrDirectory", sourceFile, true);

            if ((execModel.getWorkflowOptions() & 1) != 0)
            {
               sourceFile = this.fixWindowsFilePath2(sourceFile);
            }
         }

         String renameTo = execModel.expandString(taskName, "renameTo", entry.getRenameTo(), true);

         // Expanded for every entry, but only delta (only-modified) entries use it.
         String localIndex = execModel.expandString(taskName, "localIndex", entry.getUseIndex(), true);

         FileTransfer.FileListEntry flEntry = new FileTransfer.FileListEntry(sourceFile, destDir,
               entry.getDefaultCompressionLevel(), entry.isPreserveAcl(), renameTo);
         flEntry.setOnlyModified(entry.isOnlyModified());
         // Delta mode copies the delta settings and forces off the options it cannot honour. The
         // full-copy branch does the reverse and resets the delta settings to defaults.
         if (entry.isOnlyModified())
         {
            flEntry.setFileCopyAlg(entry.getFileCopyAlg());
            flEntry.setDeleteIfNoSrc(entry.isDeleteIfNoSrc());
            flEntry.setUseIndex(localIndex);
            flEntry.setIgnoreErrors(entry.isIgnoreErrors());
            flEntry.setPostMd5(entry.isPostMd5());

            // These are not supported in delta mode so ensure off
            flEntry.setOmitSrcDir(false);
            flEntry.setExpandTemplate(false);
            flEntry.setMove(false);
            flEntry.setNoKeepBackup(true);
         }
         else
         {
            flEntry.setFileCopyAlg(0);
            flEntry.setDeleteIfNoSrc(false);
            flEntry.setUseIndex(null);
            flEntry.setIgnoreErrors(false);
            flEntry.setPostMd5(false);
            flEntry.setOmitSrcDir(entry.isOmitSrcDir());
            flEntry.setExpandTemplate(entry.isExpandTemplate());
            flEntry.setMove(entry.isMove());
            flEntry.setNoKeepBackup(entry.isNoKeepBackup());
         }
         flEntry.setCreateDestinationPath(entry.isCreateDestinationPath());
         flEntry.setBwLimit(entry.getBwLimit());
         flEntry.setBwSelection(entry.getBwSelection());
         flEntry.setCopyLinks(entry.isCopyLinks());
         flEntry.setIgnoreLinksOutFs(entry.isIgnoreLinksOutFs());
         flEntry.setIgnoreLinksOutTree(entry.isIgnoreLinksOutTree());
         flEntry.setIndexMd5(entry.isIndexMd5());

         ArrayList<FilterEntry> fl = new ArrayList<FilterEntry>();

         // Filters are expanded under the names "filter 1", "filter 2", ... in list order.
         int n = 1;
         if (entry.getFilters() != null)
         {
            for (FilterEntry fe : entry.getFilters())
            {
               String pp = "filter " + (n++);
               String pattern = execModel.expandString(taskName, pp, fe.getPattern(), true);
               FilterEntry nfe = new FilterEntry(fe.getType(), pattern);
               fl.add(nfe);
            }
         }
         flEntry.setFilters(fl);

         evalFiles.add(flEntry);
      }
      evalFileTransfer.setFileList(evalFiles);
      return evalFileTransfer;
   }

   /**
    * This method constructs a Situate path from a given a filename. It
    * necessarily must work for Windows and Linux File (and perhaps a few
    * other OS's) For example:
    * 
    * <pre>
    * <code>
    * C:\progra~1\java\bin\java.exe
    * /opt/java/bin/java
    * </code>
    * </pre>
    * 
    * Note: Windows filenames may contain spaces - it's up to the caller to
    * supply the filename in the correct format (e.g. put quotes around the
    * filename maybe)
    * 
    * @param filepath the file path to convert
    * @return String the Situate path of the file
    */
   public static String getDirNameFromFilename(String filepath) throws Exception
   {
      // Example: "/opt/java/bin/java" gives
      // /filesystem:name="/"/directory:name="opt"/directory:name="java"/directory:name="bin"/file:name="java".
      // A null filepath throws NullPointerException at matches().
      StringBuilder dirNameEntry = new StringBuilder("/filesystem:name=\"");

      String filesystem = "/";
      File path;

      /*
       * This regex tests if the filepath starts with a single alphabetic
       * character followed by a colon
       */
      if (filepath.matches("^([a-zA-Z]{1}:{1}).*"))
      {
         // "C:\x" becomes filesystem "C:", and the rest ("\x") is parsed as the path.
         filesystem = filepath.substring(0, 2);
         dirNameEntry.append(filesystem).append("\"");
         path = new File(filepath.substring(2).replace('\\', '/'));
      }
      else
      {
         dirNameEntry.append("/").append("\"");
         path = new File(filepath.substring(0));
      }

      String filename = path.getName();

      String pathname = path.getParent();

      if (pathname != null && !"".equals(pathname))
      {
         // Split on '/' only. The empty segments from a leading or doubled slash are skipped.
         String[] dirs = pathname.split("/");

         for (String d : dirs)
         {
            if (!"".equals(d))
               dirNameEntry.append("/").append("directory:name=\"").append(d).append("\"");
         }
      }

      // A path with no final name, such as "" or "/", throws.
      if (filename != null && !"".equals(filename))
         dirNameEntry.append("/").append("file:name=\"").append(filename).append("\"");
      else
         throw new Exception("No filename found!");

      return dirNameEntry.toString();
   }

   /**
    * Fix the path (in case it is a Windows file path that takes a
    * symbol). Each \${...} symbol that is not at the beginning of the
    * path and not already preceded by a backslash gets an extra backslash
    * inserted in front of it.
    *
    * @param path the filepath
    * @return String the fixed filepath
    */
   public static String fixWindowsFilePath(String path)
   {
      // Null, empty and blank paths are returned unchanged.
      if ((path == null) || (path.length() == 0) || (path.trim().length() == 0))
         return path;

      String result = new String(path); // string to make edits on
      // Non-greedy, so "\${}" with no name between the braces never matches.
      String regex = "\\\\\\$\\{.+?\\}"; // refers to \${...} (one slash for
                                         // Java, two slashes for the regex)
      Pattern p = Pattern.compile(regex); // pre-compiled regex pattern
      Matcher m = p.matcher(path); // perform the regex search
      int count = 0; // diagnostic
      // Backslashes inserted so far. Match positions index the original path, so in result each
      // position is shifted by this count.
      int updated = 0; // the updated location offset (we are mutating the same
                       // string)
      while (m.find()) // iterate over the matches
      {
         count++; // diagnostic
         if (m.start() > 0) // if not at the beginning of the string
         {
            // escape the match unless the char before it is already a backslash
            if (!path.substring(m.start() - 1, m.start()).equals("\\"))
            {
               result = result.substring(0, m.start() + updated) + "\\" + result.substring(m.start() + updated);
               updated++;
            }
         }
      }

      return result;
   }

   /**
    * Removes at most one suffix: "C:\d\*.*" and "C:\d\" both become "C:\d", while "C:\d\\" becomes
    * "C:\d\". A null path throws NullPointerException.
    */
   public String fixWindowsFilePath2(String path)
   {
      if (path.endsWith("\\*.*")) // NB - \ needs escaped in endsWith !
      {
         // Strip off '\*.*'
         return path.substring(0, path.length() - 4);
      }
      else if (path.endsWith("\\")) // NB - \ needs escaped in endsWith !
      {
         // Strip off '\'
         return path.substring(0, path.length() - 1);
      }

      // Unchanged
      return path;
   }
}
