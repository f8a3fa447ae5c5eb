package com.dallara.wf.config;

import com.dallara.situate.FileTransfer;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.ApprovalRequirementFactory;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.RuntimeResource;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/*** 
 * Holds the necessary configuration to perform a fileTransferTask.
 **/
public class FileTransferConfig extends WorkflowConfigObject {

	/*** 
	 * Returns the {@link com.dallara.situate.FileTransfer} object for this task.
	 * @return the fileTransfer object
	 **/
	public FileTransfer getFileTransfer() {
		return fileTransfer;
	}

	/***
	 * Sets the {@link com.dallara.situate.FileTransfer} object
	 * for this task.
	 * @param _fileTransfer the fileTransfer object to use.
	 **/
	public void setFileTransfer(FileTransfer _fileTransfer) {
		fileTransfer = _fileTransfer;
	}

	/*** 
	 * Returns an ArrayList of Strings, which contain endpoints, or
	 * names of endpoints.
	 * @return the hostList of the file transfer task.	 
	 **/
	public ArrayList<String> getHostList() {
		return hostList;
	}

	/***
	 * Sets the hostList for this task
	 * @param hostList an ArrayList holding the hosts to send
	 * the file to.
	 **/
	public void setHostList(ArrayList<String> hostList) {
		this.hostList = hostList;
	}

	/**
	 * The level of concurrency to use with this file transfer.
	 * @return the concurrency value.
	 */
	public int getConcurrency() {
		return concurrency;
	}

	/**
	 * Sets the level of concurrency to use.
	 * @param concurrency the degree of concurrency to use.
	 */
	public void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	/*** 
	 * Performs a deep-copy clone of this object.
	 * @return cloned object.
	 **/
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies every field by reference. The lines below replace the mutable ones so
		// the copy shares no host list and no FileTransfer with this object.
		FileTransferConfig c = (FileTransferConfig) super.clone();
		c.hostList = new ArrayList<String>();
		for (String h : this.hostList) {
			c.hostList.add(h);
		}
		// This dereferences fileTransfer, so it must be non-null before clone is called.
		c.fileTransfer = (FileTransfer) this.fileTransfer.clone();
		c.concurrency = this.concurrency;
		c.sourceHost = this.sourceHost;
		
		return c;
	}

	/***
	 * The source host of the fileTransfer.
	 * @return the host name, endpoint
	 */
	public String getSourceHost() {
		return sourceHost;
	}

	/**
	 * sets the sourceHost.
	 * @param sourceHost the source host to send files from
	 */
	public void setSourceHost(String sourceHost) {
		this.sourceHost = sourceHost;
	}

	@Override
	public void findRuntimeResources(List<RuntimeResource> resources) {
		// The source host and every target host are each added with the value 1. A host listed
		// twice in hostList yields two resources.
		resources.add(new RuntimeResource(1, sourceHost));
		for (String a : hostList) {
			resources.add(new RuntimeResource(1, a));			
		}
	}

	@Override
	public void queryDependencies(DependencyQueryEngine e) {

		super.queryDependencies(e);
		// Hosts are tested under code 4, the same code that replace and findDependencies use, so
		// all three see the same host references.
		e.testMatch(DependencyQuery2.OBJ_ASSET, sourceHost);
		for (String h : hostList) {
			e.testMatch(DependencyQuery2.OBJ_ASSET, h);
		}
		// Both the source file and the destination directory of every file entry are tested under
		// code 17. fileTransfer must be set here.
		for (FileTransfer.FileListEntry fe : fileTransfer.getFileList()) {
			e.testMatch(DependencyQuery2.OBJ_FILE_OR_DIRECTORY, fe.getSourceFile());
			e.testMatch(DependencyQuery2.OBJ_FILE_OR_DIRECTORY, fe.getDestDir());
		}

	}

	@Override
	public void replace(ReplaceSession e) {
		super.replace(e);
		// Only the hosts are rewritten. The file paths tested under code 17 are left unchanged.
		this.sourceHost = e.replaceString(DependencyQuery2.OBJ_ASSET, sourceHost);
		this.hostList = e.replaceList(DependencyQuery2.OBJ_ASSET, hostList);
	}

	@Override
	public Dependency[] findDependencies(String workflowName, String workflowId, String otherName, DependencyQuery query) {

		// A match as source or as target yields the same single dependency, so a host that appears
		// in both places is reported once.
		if (query.getType() == DependencyQuery2.OBJ_ASSET && sourceHost != null && sourceHost.equals(query.getId())) {
			return new Dependency[] { new Dependency(2, workflowName, workflowId, otherName) };
		}

		if (query.getType() == DependencyQuery2.OBJ_ASSET && hostList.contains(query.getId())) {
			return new Dependency[] { new Dependency(2, workflowName, workflowId, otherName) };
		}

		// Returns null, not an empty array, when this config does not reference the queried id.
		return null;
	}

	@Override
	public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
		ArrayList<ApprovalRequirement> ar = new ArrayList<ApprovalRequirement>();

		// One requirement is built for the source host, then buildForAssetList appends the ones
		// for the target hosts into the same list.
		ar.add(ApprovalRequirementFactory.buildForAsset(sourceHost));
		ApprovalRequirementFactory.buildForAssetList(ar, hostList);

		return ar.toArray(new ApprovalRequirement[0]);
	}

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // startObject must come before super.encodeJSON so the base fields land inside this
        // object, and endObject must come last.
        b.startObject();
        super.encodeJSON(b);
        return b.append("hostList", hostList).
                append("fileTransfer", fileTransfer).
                append("sourceHost", sourceHost).
                append("concurrency", concurrency).
                endObject();
    }
    
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        // These keys must match the ones written in encodeJSON.
        hostList = jb.readArrayList(String.class, "hostList");
        fileTransfer = (FileTransfer) jb.readObject(FileTransfer.class, "fileTransfer" );
        sourceHost = jb.readString("sourceHost");
        concurrency = jb.readInt("concurrency");
        return jb;
    }

    @Override
    public int hashCode() {
        // Example: an empty hostList (hash 1), null fileTransfer and sourceHost, and concurrency 3
        // give 7, 554, 43766, 3457514, 273143609. Larger values wrap silently in int.
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.hostList);
        hash = 79 * hash + Objects.hashCode(this.fileTransfer);
        hash = 79 * hash + Objects.hashCode(this.sourceHost);
        hash = 79 * hash + this.concurrency;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        final FileTransferConfig other = (FileTransferConfig) obj;
        if (this.concurrency != other.concurrency) {
            return false;
        }
        if (!Objects.equals(this.sourceHost, other.sourceHost)) {
            return false;
        }
        if (!Objects.equals(this.hostList, other.hostList)) {
            return false;
        }
        if (!Objects.equals(this.fileTransfer, other.fileTransfer)) {
            return false;
        }
        return true;
    }
    
    private ArrayList<String> hostList;
    private FileTransfer fileTransfer;
    private String sourceHost; //host to send files from

    private int concurrency;
    static final long serialVersionUID = -3468628123100367950L;

	/**
	 * hostList starts empty so the methods that iterate it need no null check on a new object.
	 */
	public FileTransferConfig() {
		hostList = new ArrayList<String>();
	}

	
}
