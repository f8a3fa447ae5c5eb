// Stand-in for the platform's CMDB (com.dallara.situate is not in the repository). CIs and
// relationships are kept in memory and saved, one JSON object a line, in
// <install>/data/cmdb/cis.json of the given install folder. The classes are listed in
// <install>/data/cmdb/classes, one a line: name[:relationship]. Queries take the form
//     select * from <class> [where <field> = :<param>|'<text>' [and ...]]
// where the field "out" is a relationship's from, "in" its to, "id" the id, and any other field a
// property. Each CI written (create, save, batchUpdate) is announced on the ThreadPool as a SitEvent
// of class CMDBITEMCHANGE through agent.SitEventHelper: operation "create" or "update", the CI's id
// as the workflow name and its class as the trigger name.
package com.dallara.situate.cmdb2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attribute;
import com.dallara.situate.AttributeArray;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.situate.SitEvent;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.situate.model.meta.MetaObject;

public class CMDB
{
    private static final Pattern QUERY = Pattern.compile(
            "\\s*select\\s+\\*\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*?))?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern COND = Pattern.compile(
            "\\s*([@\\w]+)\\s*=\\s*(?::(\\w+)|'([^']*)'|\"([^\"]*)\")\\s*");

    private final File dir;
    private final LinkedHashMap<String, CI> cis = new LinkedHashMap<String, CI>();

    public CMDB(String installPath) throws CMDBException
    {
        dir = new File(installPath, "data/cmdb");
        File f = new File(dir, "cis.json");
        if (!f.isFile())
            return;
        try
        {
            JSONParser parser = new JSONParser();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            {
                if (line.trim().isEmpty())
                    continue;
                JSONObject o = (JSONObject) parser.parse(line);
                String id = (String) o.get("id");
                String type = (String) o.get("type");
                Attributes props = toAttributes((Map<?, ?>) o.get("properties"));
                if (o.get("from") != null)
                    cis.put(id, new Relationship(id, type, props, (String) o.get("from"), (String) o.get("to"), null));
                else
                    cis.put(id, new CI(id, type, props, null));
            }
        }
        catch (IOException | ParseException | ClassCastException e)
        {
            throw new CMDBException("Unable to read " + f + ": " + e, e);
        }
    }

    // ---- objects ----

    /** The CI, or null when there is none with this id. */
    public synchronized CI load(Principal caller, String id) throws CMDBException, PermissionDeniedException
    {
        return cis.get(id);
    }

    /** The first CI of the class whose properties hold all the given values, or null. */
    public synchronized CI load(Principal caller, String clazz, AnyMap properties)
            throws CMDBException, PermissionDeniedException
    {
        for (CI ci : cis.values())
            if (ci.getTypeName().equals(clazz) && matches(ci, properties))
                return ci;
        return null;
    }

    public synchronized String create(Principal caller, CI ci) throws CMDBException, PermissionDeniedException
    {
        String id = ci.getId() != null && !ci.getId().isEmpty() ? ci.getId() : UUID.randomUUID().toString();
        if (cis.containsKey(id))
            throw new CMDBException("CI exists: " + id);
        cis.put(id, withId(ci, id));
        store();
        changed("create", id, ci.getTypeName());
        return id;
    }

    public synchronized void save(Principal caller, CI ci) throws CMDBException, PermissionDeniedException
    {
        if (ci.getId() == null || !cis.containsKey(ci.getId()))
            throw new CMDBException("No such CI: " + ci.getId());
        cis.put(ci.getId(), ci);
        store();
        changed("update", ci.getId(), ci.getTypeName());
    }

    public synchronized String saveOrCreate(Principal caller, CI ci) throws CMDBException, PermissionDeniedException
    {
        if (ci.getId() != null && cis.containsKey(ci.getId()))
        {
            save(caller, ci);
            return ci.getId();
        }
        return create(caller, ci);
    }

    public synchronized void delete(Principal caller, String id) throws CMDBException, PermissionDeniedException
    {
        if (cis.remove(id) == null)
            throw new CMDBException("No such CI: " + id);
        store();
    }

    /** Deletes every CI of the class whose properties hold all the given values. */
    public synchronized void delete(Principal caller, String clazz, AnyMap properties)
            throws CMDBException, PermissionDeniedException
    {
        cis.values().removeIf(ci -> ci.getTypeName().equals(clazz) && matches(ci, properties));
        store();
    }

    /** Sets the given attributes on the properties of each CI. */
    public synchronized void batchUpdate(Principal caller, String[] ids, Attributes values, Object options,
            boolean ignoreMissing) throws CMDBException, PermissionDeniedException
    {
        for (String id : ids)
        {
            CI ci = cis.get(id);
            if (ci == null)
            {
                if (ignoreMissing)
                    continue;
                throw new CMDBException("No such CI: " + id);
            }
            for (String k : values.getAttributeNames())
                ci.getProperties().setAttribute(k, values.getAttribute(k));
            changed("update", id, ci.getTypeName());
        }
        store();
    }

    public synchronized ArrayList<CI> query(Principal caller, String query, AnyMap params)
            throws CMDBException, PermissionDeniedException
    {
        Matcher m = QUERY.matcher(query);
        if (!m.matches())
            throw new CMDBException("Unsupported query: " + query);
        String clazz = m.group(1);
        List<String[]> conds = new ArrayList<String[]>();
        if (m.group(2) != null)
        {
            for (String c : m.group(2).split("(?i)\\s+and\\s+"))
            {
                Matcher cm = COND.matcher(c);
                if (!cm.matches())
                    throw new CMDBException("Unsupported condition: " + c);
                String value;
                if (cm.group(2) != null)
                {
                    Any v = params == null ? null : params.getAttribute(cm.group(2));
                    value = v == null ? null : text(v);
                }
                else
                    value = cm.group(3) != null ? cm.group(3) : cm.group(4);
                conds.add(new String[] { cm.group(1), value });
            }
        }
        ArrayList<CI> r = new ArrayList<CI>();
        for (CI ci : cis.values())
        {
            if (!ci.getTypeName().equalsIgnoreCase(clazz))
                continue;
            boolean ok = true;
            for (String[] c : conds)
                ok &= c[1] != null && c[1].equals(field(ci, c[0]));
            if (ok)
                r.add(ci);
        }
        return r;
    }

    public MetaObject loadClassByName(Principal caller, String name) throws DirectoryException
    {
        File f = new File(dir, "classes");
        try
        {
            if (f.isFile())
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
                {
                    String[] p = line.trim().split(":");
                    if (p[0].equals(name))
                        return new MetaObject(name, p.length > 1 && p[1].equals("relationship"));
                }
        }
        catch (IOException e)
        {
            // unreadable: not found
        }
        throw new NotFoundException("class", new Attribute[] { new Attribute(name) });
    }

    /** Renamed property values to apply to loaded workflows; none here. */
    public HashMap<String, String> getUpgradeMap()
    {
        return null;
    }

    /** Writes all CIs, one JSON object a line. */
    public synchronized void exportData(Principal caller, OutputStream os, Object options)
            throws CMDBException, IOException
    {
        try (PrintWriter w = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)))
        {
            for (CI ci : cis.values())
                w.println(toJSON(ci));
        }
    }

    // ---- helpers ----

    private static void changed(String op, String id, String clazz)
    {
        SitEvent e = new SitEvent("", null, "CMDBITEMCHANGE", op, id, clazz, null, null);
        ThreadPool.queueWork(() -> SitEventHelper.broadcastEvent(e));
    }

    private static String field(CI ci, String name)
    {
        if (name.equals("id") || name.equals("@rid"))
            return ci.getId();
        if (ci instanceof Relationship && name.equals("out"))
            return ((Relationship) ci).getFrom();
        if (ci instanceof Relationship && name.equals("in"))
            return ((Relationship) ci).getTo();
        Any v = ci.getProperties() == null ? null : ci.getProperties().getAttribute(name);
        return v == null ? null : text(v);
    }

    private static boolean matches(CI ci, AnyMap properties)
    {
        if (properties == null)
            return true;
        for (String k : properties.getAttributeNames())
        {
            String v = field(ci, k);
            if (v == null || !v.equals(text(properties.getAttribute(k))))
                return false;
        }
        return true;
    }

    private static String text(Any v)
    {
        try
        {
            return v.getType() == 7 ? v.getString() : v.toString();
        }
        catch (Exception e)
        {
            return v.toString();
        }
    }

    private static CI withId(CI ci, String id)
    {
        if (id.equals(ci.getId()))
            return ci;
        if (ci instanceof Relationship)
        {
            Relationship r = (Relationship) ci;
            return new Relationship(id, r.getTypeName(), r.getProperties(), r.getFrom(), r.getTo(), r.getAcl());
        }
        return new CI(id, ci.getTypeName(), ci.getProperties(), ci.getAcl());
    }

    @SuppressWarnings("unchecked")
    private static String toJSON(CI ci) throws CMDBException
    {
        JSONObject o = new JSONObject();
        o.put("id", ci.getId());
        o.put("type", ci.getTypeName());
        if (ci instanceof Relationship)
        {
            o.put("from", ((Relationship) ci).getFrom());
            o.put("to", ((Relationship) ci).getTo());
        }
        String props;
        try
        {
            props = ci.getProperties() == null ? "{}" : ci.getProperties().toJSON();
        }
        catch (NoJSONMappingException e)
        {
            throw new CMDBException("CI " + ci.getId() + " has a property that is not JSON", e);
        }
        String s = o.toJSONString();
        return s.substring(0, s.length() - 1) + (o.isEmpty() ? "" : ",") + "\"properties\":" + props + "}";
    }

    private void store() throws CMDBException
    {
        dir.mkdirs();
        File f = new File(dir, "cis.json");
        File tmp = new File(dir, "cis.json.tmp");
        StringBuilder b = new StringBuilder();
        for (CI ci : cis.values())
            b.append(toJSON(ci)).append('\n');
        try
        {
            Files.write(tmp.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new CMDBException("Unable to write " + f + ": " + e, e);
        }
    }

    private static Attributes toAttributes(Map<?, ?> m) throws IOException
    {
        Attributes a = new Attributes();
        if (m != null)
            for (Map.Entry<?, ?> e : m.entrySet())
                a.setAttribute(String.valueOf(e.getKey()), toAttribute(e.getValue()));
        return a;
    }

    private static Attribute toAttribute(Object v) throws IOException
    {
        if (v instanceof Map)
            return new Attribute(toAttributes((Map<?, ?>) v));
        if (v instanceof List)
        {
            AttributeArray arr = new AttributeArray();
            for (Object x : (List<?>) v)
                arr.add(toAttribute(x));
            return new Attribute(arr);
        }
        return Attribute.createFromObject(v);
    }
}
