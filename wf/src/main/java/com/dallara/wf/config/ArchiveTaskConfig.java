package com.dallara.wf.config;

import com.dallara.wf.WorkflowConfigObject;

import java.io.File;

/**
 * ArchiveTaskConfig configuration options.
 * <p>
 * ActionName - the name of the action
 * StagingDirectory - the staging directory
 *
 */
public class ArchiveTaskConfig extends WorkflowConfigObject {

    /**
     * @return the action name
     */
    public String getActionName() {
        return actionName;
    }

    /**
     * @param actionName the action name to set
     */
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * @return the stagingDirectory
     */
    public File getStagingDirectory() {
        return stagingDirectory;
    }

    /**
     * @param stagingDirectory the stagingDirectory to set
     */
    public void setStagingDirectory(File stagingDirectory) {
        this.stagingDirectory = stagingDirectory;
    }

    @Override
    public Object clone() {
        // This builds a new instance rather than calling super.clone, so inherited state starts at
        // defaults. Both fields are shared by reference, and java.io.File is immutable.
        ArchiveTaskConfig c = new ArchiveTaskConfig();
        c.actionName = this.actionName;
        c.stagingDirectory = this.stagingDirectory;
        return c;
    }

    private String actionName;
    private File stagingDirectory;
    
    public static final long serialVersionUID = 4324992440692937130L;

}
