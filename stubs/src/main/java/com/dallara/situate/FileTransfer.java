// Stand-in for the platform's FileTransfer, the description of a host-to-host file copy
// (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileTransfer implements Cloneable, Serializable, JSONSupport
{
    private static final long serialVersionUID = 1L;

    private ArrayList<FileListEntry> fileList = new ArrayList<FileListEntry>();
    private int daysToKeep;

    public List<FileListEntry> getFileList()
    {
        return fileList;
    }

    public void setFileList(ArrayList<FileListEntry> fileList)
    {
        this.fileList = fileList;
    }

    public int getDaysToKeep()
    {
        return daysToKeep;
    }

    public void setDaysToKeep(int daysToKeep)
    {
        this.daysToKeep = daysToKeep;
    }

    @SuppressWarnings("unchecked")
    public Object clone()
    {
        try
        {
            FileTransfer t = (FileTransfer) super.clone();
            t.fileList = new ArrayList<FileListEntry>();
            for (FileListEntry e : fileList)
                t.fileList.add((FileListEntry) e.clone());
            return t;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("fileList", fileList).append("daysToKeep", daysToKeep).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        fileList = r.hasMember("fileList") ? r.readArrayList(FileListEntry.class, "fileList") : new ArrayList<FileListEntry>();
        daysToKeep = r.hasMember("daysToKeep") ? r.readInt("daysToKeep") : 0;
        return r;
    }

    /** One copy rule: a source file or folder copied into a destination folder. */
    public static class FileListEntry implements Cloneable, Serializable, JSONSupport
    {
        private static final long serialVersionUID = 1L;

        private String sourceFile;
        private String destDir;
        private String renameTo;
        private String useIndex;
        private ArrayList<FilterEntry> filters = new ArrayList<FilterEntry>();
        private boolean omitSrcDir;
        private boolean createDestinationPath;
        private boolean expandTemplate;
        private boolean onlyModified;
        private boolean deleteIfNoSrc;
        private boolean ignoreErrors;
        private boolean postMd5;
        private boolean move;
        private boolean noKeepBackup;
        private boolean copyLinks;
        private boolean ignoreLinksOutFs;
        private boolean ignoreLinksOutTree;
        private boolean indexMd5;
        private boolean preserveAcl;
        private int fileCopyAlg;
        private int bwLimit;
        private int bwSelection;
        private int defaultCompressionLevel;

        public FileListEntry()
        {
        }

        public FileListEntry(String sourceFile, String destDir, int compressionLevel, boolean preserveAcl, String renameTo)
        {
            this.sourceFile = sourceFile;
            this.destDir = destDir;
            this.defaultCompressionLevel = compressionLevel;
            this.preserveAcl = preserveAcl;
            this.renameTo = renameTo;
        }

        public String getSourceFile()
        {
            return sourceFile;
        }

        public String getDestDir()
        {
            return destDir;
        }

        public String getRenameTo()
        {
            return renameTo;
        }

        public String getUseIndex()
        {
            return useIndex;
        }

        public void setUseIndex(String useIndex)
        {
            this.useIndex = useIndex;
        }

        public ArrayList<FilterEntry> getFilters()
        {
            return filters;
        }

        public void setFilters(ArrayList<FilterEntry> filters)
        {
            this.filters = filters;
        }

        public boolean isOmitSrcDir()
        {
            return omitSrcDir;
        }

        public void setOmitSrcDir(boolean v)
        {
            omitSrcDir = v;
        }

        public boolean isCreateDestinationPath()
        {
            return createDestinationPath;
        }

        public void setCreateDestinationPath(boolean v)
        {
            createDestinationPath = v;
        }

        public boolean isExpandTemplate()
        {
            return expandTemplate;
        }

        public void setExpandTemplate(boolean v)
        {
            expandTemplate = v;
        }

        public boolean isOnlyModified()
        {
            return onlyModified;
        }

        public void setOnlyModified(boolean v)
        {
            onlyModified = v;
        }

        public boolean isDeleteIfNoSrc()
        {
            return deleteIfNoSrc;
        }

        public void setDeleteIfNoSrc(boolean v)
        {
            deleteIfNoSrc = v;
        }

        public boolean isIgnoreErrors()
        {
            return ignoreErrors;
        }

        public void setIgnoreErrors(boolean v)
        {
            ignoreErrors = v;
        }

        public boolean isPostMd5()
        {
            return postMd5;
        }

        public void setPostMd5(boolean v)
        {
            postMd5 = v;
        }

        public boolean isMove()
        {
            return move;
        }

        public void setMove(boolean v)
        {
            move = v;
        }

        public boolean isNoKeepBackup()
        {
            return noKeepBackup;
        }

        public void setNoKeepBackup(boolean v)
        {
            noKeepBackup = v;
        }

        public boolean isCopyLinks()
        {
            return copyLinks;
        }

        public void setCopyLinks(boolean v)
        {
            copyLinks = v;
        }

        public boolean isIgnoreLinksOutFs()
        {
            return ignoreLinksOutFs;
        }

        public void setIgnoreLinksOutFs(boolean v)
        {
            ignoreLinksOutFs = v;
        }

        public boolean isIgnoreLinksOutTree()
        {
            return ignoreLinksOutTree;
        }

        public void setIgnoreLinksOutTree(boolean v)
        {
            ignoreLinksOutTree = v;
        }

        public boolean isIndexMd5()
        {
            return indexMd5;
        }

        public void setIndexMd5(boolean v)
        {
            indexMd5 = v;
        }

        public boolean isPreserveAcl()
        {
            return preserveAcl;
        }

        public void setPreserveAcl(boolean v)
        {
            preserveAcl = v;
        }

        public int getFileCopyAlg()
        {
            return fileCopyAlg;
        }

        public void setFileCopyAlg(int v)
        {
            fileCopyAlg = v;
        }

        public int getBwLimit()
        {
            return bwLimit;
        }

        public void setBwLimit(int v)
        {
            bwLimit = v;
        }

        public int getBwSelection()
        {
            return bwSelection;
        }

        public void setBwSelection(int v)
        {
            bwSelection = v;
        }

        public int getDefaultCompressionLevel()
        {
            return defaultCompressionLevel;
        }

        public void setDefaultCompressionLevel(int v)
        {
            defaultCompressionLevel = v;
        }

        @SuppressWarnings("unchecked")
        public Object clone() throws CloneNotSupportedException
        {
            FileListEntry e = (FileListEntry) super.clone();
            e.filters = filters == null ? null : (ArrayList<FilterEntry>) filters.clone();
            return e;
        }

        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
        {
            return b.startObject().append("sourceFile", sourceFile).append("destDir", destDir)
                    .append("renameTo", renameTo).append("useIndex", useIndex).append("filters", filters)
                    .append("omitSrcDir", omitSrcDir)
                    .append("createDestinationPath", createDestinationPath)
                    .append("expandTemplate", expandTemplate)
                    .append("onlyModified", onlyModified)
                    .append("deleteIfNoSrc", deleteIfNoSrc)
                    .append("ignoreErrors", ignoreErrors)
                    .append("postMd5", postMd5)
                    .append("move", move)
                    .append("noKeepBackup", noKeepBackup)
                    .append("copyLinks", copyLinks)
                    .append("ignoreLinksOutFs", ignoreLinksOutFs)
                    .append("ignoreLinksOutTree", ignoreLinksOutTree)
                    .append("indexMd5", indexMd5)
                    .append("preserveAcl", preserveAcl)
                    .append("fileCopyAlg", fileCopyAlg)
                    .append("bwLimit", bwLimit)
                    .append("bwSelection", bwSelection)
                    .append("defaultCompressionLevel", defaultCompressionLevel).endObject();
        }

        public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
        {
            sourceFile = r.readString("sourceFile");
            destDir = r.readString("destDir");
            renameTo = r.hasMember("renameTo") ? r.readString("renameTo") : null;
            useIndex = r.hasMember("useIndex") ? r.readString("useIndex") : null;
            filters = r.hasMember("filters") ? r.readArrayList(FilterEntry.class, "filters") : new ArrayList<FilterEntry>();
            if (r.hasMember("omitSrcDir"))
                omitSrcDir = r.readBoolean("omitSrcDir");
            if (r.hasMember("createDestinationPath"))
                createDestinationPath = r.readBoolean("createDestinationPath");
            if (r.hasMember("expandTemplate"))
                expandTemplate = r.readBoolean("expandTemplate");
            if (r.hasMember("onlyModified"))
                onlyModified = r.readBoolean("onlyModified");
            if (r.hasMember("deleteIfNoSrc"))
                deleteIfNoSrc = r.readBoolean("deleteIfNoSrc");
            if (r.hasMember("ignoreErrors"))
                ignoreErrors = r.readBoolean("ignoreErrors");
            if (r.hasMember("postMd5"))
                postMd5 = r.readBoolean("postMd5");
            if (r.hasMember("move"))
                move = r.readBoolean("move");
            if (r.hasMember("noKeepBackup"))
                noKeepBackup = r.readBoolean("noKeepBackup");
            if (r.hasMember("copyLinks"))
                copyLinks = r.readBoolean("copyLinks");
            if (r.hasMember("ignoreLinksOutFs"))
                ignoreLinksOutFs = r.readBoolean("ignoreLinksOutFs");
            if (r.hasMember("ignoreLinksOutTree"))
                ignoreLinksOutTree = r.readBoolean("ignoreLinksOutTree");
            if (r.hasMember("indexMd5"))
                indexMd5 = r.readBoolean("indexMd5");
            if (r.hasMember("preserveAcl"))
                preserveAcl = r.readBoolean("preserveAcl");
            if (r.hasMember("fileCopyAlg"))
                fileCopyAlg = r.readInt("fileCopyAlg");
            if (r.hasMember("bwLimit"))
                bwLimit = r.readInt("bwLimit");
            if (r.hasMember("bwSelection"))
                bwSelection = r.readInt("bwSelection");
            if (r.hasMember("defaultCompressionLevel"))
                defaultCompressionLevel = r.readInt("defaultCompressionLevel");
            return r;
        }
    }

    /** An include (type 0) or exclude (type 1) pattern. */
    public static class FilterEntry implements Serializable, JSONSupport
    {
        private static final long serialVersionUID = 1L;

        private int type;
        private String pattern;

        public FilterEntry()
        {
        }

        public FilterEntry(int type, String pattern)
        {
            this.type = type;
            this.pattern = pattern;
        }

        public int getType()
        {
            return type;
        }

        public String getPattern()
        {
            return pattern;
        }

        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
        {
            return b.startObject().append("type", type).append("pattern", pattern).endObject();
        }

        public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
        {
            type = r.readInt("type");
            pattern = r.readString("pattern");
            return r;
        }
    }
}
