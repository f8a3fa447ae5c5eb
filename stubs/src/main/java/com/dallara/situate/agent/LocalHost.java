// Part of the stand-in for the platform's host (com.dallara.situate is not in the repository).
// It holds the host's install folder (that of the first ModuleClassLoader, else the system property
// situate.install, else the working directory) and its plain configuration files:
//   <install>/situate.properties   domain=<name> (default "local")
//   <install>/assets               one asset a line: id,name,hostname,sysname
//                                  (the server's own agent XonaServer is always there)
//   <install>/endpoints/<id>.properties   name=, type=mail|jdbc|ssh|websvc|rest, and the endpoint's
//                                  attributes (url, uri, login, host, port, ...)
//   <install>/roles                one role a line: name:workflowOwner
// It also serves the names that no module provider federates: /asset:, /role:, /rule:, /script:,
// /email: here, /user: through LocalUsers, and //host:... and //endpoint:... through LocalAgent and
// LocalEndpoints.
package com.dallara.situate.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.dallara.situate.Acl;
import com.dallara.situate.AssetData;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirNameEntry;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.Attribute;
import com.dallara.situate.Principal;
import com.dallara.situate.alert.RuleSet;
import com.dallara.situate.dommgr.scripts.ScriptEntry;

public class LocalHost
{
    public static final String SERVER_ASSET = "XonaServer";

    private static volatile ModuleClassLoader host;

    static synchronized void setHost(ModuleClassLoader mcl)
    {
        if (host == null)
            host = mcl;
    }

    static synchronized void clearHost(ModuleClassLoader mcl)
    {
        if (host == mcl)
            host = null;
    }

    public static String getInstallPath()
    {
        ModuleClassLoader h = host;
        if (h != null)
            return h.getInstallPath();
        return new File(System.getProperty("situate.install", System.getProperty("user.dir"))).getAbsolutePath();
    }

    public static String getDomain()
    {
        ModuleClassLoader h = host;
        String d = h == null ? null : h.getSituateProperty("domain");
        return d == null ? "local" : d;
    }

    public static String getPassword(String key)
    {
        ModuleClassLoader h = host;
        return h == null ? null : h.getPassword(key);
    }

    // ---- assets and endpoints ----

    public static List<AssetData> getAssets()
    {
        List<AssetData> r = new ArrayList<AssetData>();
        boolean server = false;
        for (String line : lines(new File(getInstallPath(), "assets")))
        {
            String[] p = line.split("\\s*,\\s*");
            if (p.length < 2)
                continue;
            r.add(new AssetData(p[0], p[1], LocalAgent.AGENT_VERSION, 0, p.length > 2 ? p[2] : "localhost",
                    p.length > 3 ? p[3] : System.getProperty("os.name")));
            server |= p[0].equals(SERVER_ASSET);
        }
        if (!server)
            r.add(0, new AssetData(SERVER_ASSET, SERVER_ASSET, LocalAgent.AGENT_VERSION, 0, "localhost",
                    System.getProperty("os.name")));
        for (AssetData a : r)
            LocalAgent.describe(a);
        return r;
    }

    public static AssetData findAsset(String nameOrId)
    {
        if (nameOrId == null)
            return null;
        for (AssetData a : getAssets())
            if (nameOrId.equals(a.getId()))
                return a;
        for (AssetData a : getAssets())
            if (nameOrId.equals(a.getName()))
                return a;
        return null;
    }

    public static List<EndpointData> getEndpoints()
    {
        List<EndpointData> r = new ArrayList<EndpointData>();
        File[] files = new File(getInstallPath(), "endpoints").listFiles();
        if (files == null)
            return r;
        for (File f : files)
        {
            if (!f.getName().endsWith(".properties"))
                continue;
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f))
            {
                p.load(in);
            }
            catch (IOException e)
            {
                continue;
            }
            String id = f.getName().substring(0, f.getName().length() - ".properties".length());
            Attributes a = new Attributes();
            for (String k : p.stringPropertyNames())
                a.setAttribute(k, p.getProperty(k));
            r.add(new EndpointData(id, p.getProperty("name", id), 0, p.getProperty("type"), a, null));
        }
        return r;
    }

    public static EndpointData findEndpoint(String nameOrId)
    {
        if (nameOrId == null)
            return null;
        for (EndpointData e : getEndpoints())
            if (nameOrId.equals(e.getId()))
                return e;
        for (EndpointData e : getEndpoints())
            if (nameOrId.equals(e.getName()))
                return e;
        return null;
    }

    static List<String> lines(File f)
    {
        List<String> r = new ArrayList<String>();
        if (!f.isFile())
            return r;
        try
        {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#"))
                    r.add(line);
            }
        }
        catch (IOException e)
        {
            // an unreadable file lists nothing
        }
        return r;
    }

    // ---- directory calls on names that no provider federates ----

    public static Object execute(Principal caller, boolean remote, List<DirNameEntry> entries, String op,
            Object[] args, String guid) throws Exception
    {
        if (entries.isEmpty())
            throw new NotFoundException("object", new Attribute[] { new Attribute("/") });
        String cls = entries.get(0).getClassname();
        if (remote && cls.equals("host"))
            return LocalAgent.execute(caller, asset(entries.get(0)), entries.subList(1, entries.size()), op, args, guid);
        if (remote && cls.equals("endpoint"))
            return LocalEndpoints.execute(caller, endpoint(entries.get(0)), op, args, guid);
        if (remote)
            throw notFound(entries);
        DirNameEntry e = entries.get(0);
        if (cls.equals("asset") && op.equals("queueAssetUpdate"))
        {
            String n = e.getStringAttribute("name");
            if (findAsset(n != null ? n : e.getStringAttribute("id")) == null)
                throw notFound(entries);
            return null;
        }
        if (cls.equals("rule") && op.equals("setRuleSet"))
        {
            LocalAgent.watchRuleSet(args[0] + "/" + args[1], (RuleSet) args[2]);
            return null;
        }
        if (cls.equals("rule") && op.equals("removeRuleSet"))
        {
            if (!LocalAgent.unwatchRuleSet(args[0] + "/" + args[1]))
                throw new NotFoundException("ruleSet", new Attribute[] { new Attribute(args[0] + "/" + args[1]) });
            return null;
        }
        if (cls.equals("script"))
            return script(e, op, args);
        if (cls.equals("email") && op.equals("set"))
            return null; // mail goes to the outbox of the mail endpoints; no mail server is used

        if (cls.equals("user") && (op.equals("getUser") || op.equals("setUser")))
            return LocalUsers.execute(e.getStringAttribute("id"), op, args);
        throw notFound(entries);
    }

    /**
     * Scripts are the files <install>/data/scripts/<id>.txt; the script's guid (the name of its
     * file there, as RemoteExec reads it) is its id. A file <id>.expand there marks it expanded.
     */
    private static Object script(DirNameEntry e, String op, Object[] args) throws DirectoryException
    {
        String id = e.getStringAttribute("id");
        if (op.equals("setupScript"))
            id = (String) args[0];
        File f = new File(getInstallPath(), "data/scripts/" + id + ".txt");
        if (id == null || !f.isFile())
            throw new NotFoundException("script", new Attribute[] { new Attribute(String.valueOf(id)) });
        if (op.equals("getScript") || op.equals("setupScript"))
            return new ScriptEntry(id, id, id, new File(f.getParentFile(), id + ".expand").exists());
        throw new NotImplementedException();
    }

    public static void search(Principal caller, boolean remote, List<DirNameEntry> entries,
            DirectoryEnumeration results) throws DirectoryException
    {
        if (!remote && entries.size() == 1 && entries.get(0).getClassname().equals("role"))
        {
            for (String line : lines(new File(getInstallPath(), "roles")))
            {
                String[] p = line.split(":", 2);
                Attributes a = new Attributes();
                a.setAttribute("name", p[0]);
                a.setAttribute("workflowOwner", p.length > 1 ? p[1] : "");
                results.append(DirNameEntry.createFromString("role:name=\"" + p[0] + "\""), a, null);
            }
            return;
        }
        if (remote && entries.get(0).getClassname().equals("host"))
        {
            LocalAgent.search(caller, asset(entries.get(0)), entries.subList(1, entries.size()), results);
            return;
        }
        throw notFound(entries);
    }

    public static Attributes getAttributes(Principal caller, boolean remote, List<DirNameEntry> entries)
            throws DirectoryException
    {
        if (remote && !entries.isEmpty() && entries.get(0).getClassname().equals("host"))
            return LocalAgent.getAttributes(caller, asset(entries.get(0)), entries.subList(1, entries.size()));
        throw notFound(entries);
    }

    /** Users and assets belong to their owner and to the Administrators group. */
    public static Acl getAcl(Principal caller, boolean remote, List<DirNameEntry> entries) throws DirectoryException
    {
        if (!remote && entries.size() == 1)
        {
            DirNameEntry e = entries.get(0);
            String id = e.getStringAttribute("id");
            String d = "@sit-" + getDomain();
            if (e.getClassname().equals("user") && LocalUsers.find(id) != null)
                return new Acl("`" + id + d + "/u`Administrators" + d + "/g``A,owner@BUILTIN,Read`A,groupowner@BUILTIN/g,Read");
            if (e.getClassname().equals("asset") && findAsset(id) != null)
                return new Acl("`Administrator" + d + "/u`Administrators" + d + "/g``A,groupowner@BUILTIN/g,Read`A,everyone@BUILTIN,Read");
        }
        throw notFound(entries);
    }

    static AssetData asset(DirNameEntry e) throws DirectoryException
    {
        String id = e.getStringAttribute("id");
        AssetData a = findAsset(id);
        if (a == null)
            throw new NotFoundException("asset", new Attribute[] { new Attribute(String.valueOf(id)) });
        return a;
    }

    static EndpointData endpoint(DirNameEntry e) throws DirectoryException
    {
        String id = e.getStringAttribute("id");
        EndpointData d = findEndpoint(id);
        if (d == null)
            throw new NotFoundException("endpoint", new Attribute[] { new Attribute(String.valueOf(id)) });
        return d;
    }

    static NotFoundException notFound(List<DirNameEntry> entries)
    {
        StringBuilder b = new StringBuilder();
        for (DirNameEntry e : entries)
            b.append('/').append(e);
        return new NotFoundException("object", new Attribute[] { new Attribute(b.toString()) });
    }
}
