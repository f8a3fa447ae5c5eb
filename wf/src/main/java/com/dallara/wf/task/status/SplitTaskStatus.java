/*
 * Holds the state of a split task on top of the base TaskStatus: an int type, a list of iteration
 * strings, a first index that starts at 1, a toRun count and a list of Any values. The constructor
 * stores the given lists as passed. clone gives the copy a list of its own for the iteration
 * strings. encodeJSON writes the base fields and the split fields into one JSON object.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.Any;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

import java.util.ArrayList;

public class SplitTaskStatus extends TaskStatus implements Cloneable
{

    // ---------------------------------------------------------- Public Methods

    public SplitTaskStatus(
        int status, int type, ArrayList<String> iterList, int toRun,
        ArrayList<Any> persist
        )
    {
        super(status);
        this.type = type;
        this.iterList = iterList;
        this.toRun = toRun;
        this.persistableAny = persist;
    }


    public Object clone() throws CloneNotSupportedException
    {
        SplitTaskStatus c;
        c = (SplitTaskStatus) super.clone();
        c.type = type;
        // Building a new list means that adding to or removing from the copy's iteration list
        // leaves the original untouched; a null iterList makes this loop throw
        // NullPointerException.
        c.iterList = new ArrayList<String>();
        for (String s : iterList)
            c.iterList.add(s);
        c.firstIndex = this.firstIndex;
        return c;
    }


    public int getType()
    {
        return type;
    }


    public void setType(int type)
    {
        this.type = type;
    }


    public ArrayList<String> getIterList()
    {
        return iterList;
    }


    public void setIterList(ArrayList<String> iterList)
    {
        this.iterList = iterList;
    }


    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        // The base fields go inside the object opened just above, so parent and split fields share
        // one JSON object; persistableAny is not written.
        super.encodeJSON(b);
        b.append("type", type);
        b.append("iterList", iterList);
        b.append("firstIndex", firstIndex);
        b.append("toRun", toRun);
        b.endObject();
        return b;
    }


    public int getFirstIndex()
    {
        return firstIndex;
    }


    public void setFirstIndex(int i)
    {
        this.firstIndex = i;
    }


    public int getToRun()
    {
        return toRun;
    }


    public ArrayList<Any> getPersistableAny()
    {
        return this.persistableAny;
    }


    // ---------------------------------------------------------- Private Data

    private int                         type;
    private ArrayList<String>           iterList;
    private int                         firstIndex = 1;
    private int                         toRun;
    private ArrayList<Any>              persistableAny;
    private static final long serialVersionUID = 2849456489843360388L;
}
