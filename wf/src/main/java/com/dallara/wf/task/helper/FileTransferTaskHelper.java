package com.dallara.wf.task.helper;

/**
 * Implementations return a runnable FileTransfer; the shown one builds it on a clone and leaves
 * the passed object's file list in place.
 */
public interface FileTransferTaskHelper {
	/**
	 * Evaluates a parameterized FileTransfer object and returns a fully
	 * initialized version that can be run.
	 * 
	 * @param taskName
	 * @param execModel
	 * @param fileTransfer
	 * @throws DirectoryException
	 * @return FileTransfer
	 */
	public com.dallara.situate.FileTransfer evaluate(String taskName,
			com.dallara.wf.ExecutionModel execModel,
			com.dallara.situate.FileTransfer fileTransfer)
			throws com.dallara.situate.DirectoryException;
}
