package com.dallara.wf.config;

public class ActivateReleaseTaskConfig extends AbstractConcurrentTaskConfig {
    public static final long serialVersionUID = 3964164884601976198L;

    public void setReleaseDirectory(final String releaseDirectory) {
        this.releaseDirectory = releaseDirectory;
    }
    public String getReleaseDirectory() {
        return releaseDirectory;
    }

    public void setContainerName(final String name) {
        containerName = name;
    }
    public String getContainerName() {
        return containerName;
    }
    public String getReleaseContainerPath() {
        // For example, "/opt/rel" and "c1" give "/opt/rel/c1". A null part appears as the text
        // "null".
        String path = releaseDirectory + "/" + containerName;
        return path;
    }

    public void setActiveContainerPath(final String path){
        activeContainerDirectory = path;
    }
    public String getActiveContainerPath(){
        return activeContainerDirectory;
    }

    /*
     * TODO:  Need to implement proper clone implementation
     */
    @Override
    public Object clone() {
        // This builds a fresh instance instead of calling super.clone. Only the three fields below
        // carry over, and the inherited host list and concurrency start at their defaults.
        final ActivateReleaseTaskConfig c = new ActivateReleaseTaskConfig();
        if(releaseDirectory != null) {
            // Each non-null string is copied into a distinct String, and null stays null.
            c.releaseDirectory = new String(releaseDirectory);
        }
        else {
            c.releaseDirectory = null;
        }
        if(containerName != null) {
            c.containerName = new String(containerName);
        }
        else {
            c.containerName = null;
        }
        if(activeContainerDirectory != null) {
            c.activeContainerDirectory = new String(activeContainerDirectory);
        }
        else {
            c.activeContainerDirectory = null;
        }
        return c;
    }

    private String releaseDirectory;
    private String containerName;
    private String activeContainerDirectory;

}
