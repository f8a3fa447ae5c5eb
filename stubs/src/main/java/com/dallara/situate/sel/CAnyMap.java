// Stand-in for the platform library's sel.CAnyMap (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import com.dallara.situate.Any;
import com.dallara.situate.AnyMap;
import com.dallara.situate.Attributes;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map value of the expression language (JSON object); keys keep their insertion order. */
public class CAnyMap implements AnyMap, Serializable
{
    private static final long serialVersionUID = 1L;

    private final Map<String, Any> values = new LinkedHashMap<>();
    private int line;

    public CAnyMap()
    {
    }

    CAnyMap(int line)
    {
        this.line = line;
    }

    /** Source line of the '{' when the map came from Parser.parseJSON; 0 otherwise. */
    public int getLine()
    {
        return line;
    }

    @Override
    public synchronized Any getAttribute(String name)
    {
        return values.get(name);
    }

    @Override
    public synchronized void setAttribute(String name, Any value)
    {
        values.put(name, value == null ? CAny.NULL : value);
    }

    public void setAttribute(String name, String value)
    {
        setAttribute(name, CAny.createString(value));
    }

    public void setAttribute(String name, Date value)
    {
        setAttribute(name, CAny.object(value));
    }

    public void setAttribute(String name, CAnyMap value)
    {
        setAttribute(name, value == null ? CAny.NULL : CAny.create(value));
    }

    public void setAttribute(String name, CAnyArray value)
    {
        setAttribute(name, value == null ? CAny.NULL : CAny.create(value));
    }

    public void setAttribute(String name, boolean value)
    {
        setAttribute(name, CAny.bool(value));
    }

    public void setAttribute(String name, int value)
    {
        setAttribute(name, CAny.int32(value));
    }

    public void setAttribute(String name, long value)
    {
        setAttribute(name, CAny.int64(value));
    }

    /** Stores an alert object (alert.Alert) as a Java object value. */
    public void setAlertAttribute(String name, Object alert)
    {
        setAttribute(name, CAny.object(alert));
    }

    /** Sets the value, adding the key when it is new; flags are not used by this implementation. */
    public void addOrSetAttribute(String name, Any value, int flags)
    {
        setAttribute(name, value);
    }

    @Override
    public synchronized String[] getAttributeNames()
    {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized int size()
    {
        return values.size();
    }

    @Override
    public synchronized Attributes convertPersistable()
    {
        Attributes a = new Attributes();
        for (Map.Entry<String, Any> e : values.entrySet())
            a.setAttribute(e.getKey(), e.getValue().convertPersistable());
        return a;
    }

    @Override
    public synchronized String toJSON() throws NoJSONMappingException
    {
        return Values.json(CAny.create(this));
    }

    /** JSON text as seen by the given parser (its flags do not change the text here). */
    public String toJSON(Parser parser) throws NoJSONMappingException
    {
        return toJSON();
    }

    @Override
    public String toString()
    {
        return Values.json(CAny.create(this));
    }
}
