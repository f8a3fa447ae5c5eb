/*
 * Adds a release directory, a container name and an active container path to the concurrent task
 * settings, and carries them through cloning and JSON. getReleaseContainerPath joins the first two
 * with a slash. The active path is stored on its own and is not derived from them. The JSON
 * methods write and read the three strings after the inherited members, inside one object.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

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
        // This is plain concatenation: "/rel" and "c1" give "/rel/c1". A null part appears as the
        // text "null", and no slash is removed if the directory already ends with one.
        String path = releaseDirectory + "/" + containerName;
        return path;
    }

    /**
     * Independent of getReleaseContainerPath, so setting the release directory or container name
     * leaves this value unchanged.
     */
    public void setActiveContainerPath(final String path){
        activeContainerDirectory = path;
    }
    public String getActiveContainerPath(){
        return activeContainerDirectory;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Starts from super.clone, so inherited state carries over (the host list as a copy of its
        // own, and the concurrency); the three fields below are then copied.
        final ActivateReleaseTaskConfig c = (ActivateReleaseTaskConfig) super.clone();
        // new String gives a distinct object with equal content, and a null field stays null in
        // the copy.
        if(releaseDirectory != null) {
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

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        // The JSON key "activeContainerDirectory" differs from the accessor name, so it must stay
        // matched with the key read in decodeJSON.
        return b.append("releaseDirectory", releaseDirectory).append("containerName", containerName)
                .append("activeContainerDirectory", activeContainerDirectory).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        // Each member is read by name after the superclass has read its own members from the same
        // reader.
        releaseDirectory = jb.readString("releaseDirectory");
        containerName = jb.readString("containerName");
        activeContainerDirectory = jb.readString("activeContainerDirectory");
        return jb;
    }

    private String releaseDirectory;
    private String containerName;
    private String activeContainerDirectory;

}
