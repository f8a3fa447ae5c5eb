// Stand-in for the platform's AssetData, a managed host and its agent (com.dallara.situate is not
// in the repository). Assets are listed in <install>/assets (see agent.LocalHost).
package com.dallara.situate;

import java.io.Serializable;

public class AssetData implements Cloneable, Serializable, JSONSupport
{
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private int situateVersion;
    private int ftPort;
    private String hostname;
    private String sysname;
    private String ipAddress;
    private String machine;
    private String release;
    private String version;
    private String archTag;
    private String agentVersion;

    public AssetData()
    {
    }

    public AssetData(String id, String name, int situateVersion, int ftPort, String hostname, String sysname)
    {
        this.id = id;
        this.name = name;
        this.situateVersion = situateVersion;
        this.ftPort = ftPort;
        this.hostname = hostname;
        this.sysname = sysname;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getSituateVersion()
    {
        return situateVersion;
    }

    public int getFtPort()
    {
        return ftPort;
    }

    public String getHostname()
    {
        return hostname;
    }

    public String getSysname()
    {
        return sysname;
    }

    public boolean isMasq()
    {
        return false;
    }

    public boolean isAlias()
    {
        return false;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public String getMachine()
    {
        return machine;
    }

    public String getRelease()
    {
        return release;
    }

    public String getVersion()
    {
        return version;
    }

    public String getArchTag()
    {
        return archTag;
    }

    public String getAgentVersion()
    {
        return agentVersion;
    }

    public String getAgentBuild()
    {
        return agentVersion;
    }

    public String getAgentId()
    {
        return id;
    }

    public String getAgentUpdate()
    {
        return null;
    }

    public String getAuth()
    {
        return null;
    }

    public String getDistro()
    {
        return null;
    }

    public String getPubkey()
    {
        return null;
    }

    /** Fills the machine details reported by the local agent stand-in. */
    public void setSystem(String ipAddress, String machine, String release, String version, String archTag,
            String agentVersion)
    {
        this.ipAddress = ipAddress;
        this.machine = machine;
        this.release = release;
        this.version = version;
        this.archTag = archTag;
        this.agentVersion = agentVersion;
    }

    public AssetData clone()
    {
        try
        {
            return (AssetData) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        return b.startObject().append("id", id).append("name", name).append("situateVersion", situateVersion)
                .append("ftPort", ftPort).append("hostname", hostname).append("sysname", sysname)
                .append("ipAddress", ipAddress).append("machine", machine).append("release", release)
                .append("version", version).append("archTag", archTag).append("agentVersion", agentVersion)
                .endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        id = r.readString("id");
        name = r.readString("name");
        if (r.hasMember("situateVersion"))
            situateVersion = r.readInt("situateVersion");
        if (r.hasMember("ftPort"))
            ftPort = r.readInt("ftPort");
        if (r.hasMember("hostname"))
            hostname = r.readString("hostname");
        if (r.hasMember("sysname"))
            sysname = r.readString("sysname");
        return r;
    }
}
