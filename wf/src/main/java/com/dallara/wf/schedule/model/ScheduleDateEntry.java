package com.dallara.wf.schedule.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A future run of a schedule: when, and the name of what runs (the trigger). Entries sort by
 * date.
 */
public class ScheduleDateEntry implements Comparable<ScheduleDateEntry>, Serializable
{
    public static final long serialVersionUID = 1L;

    protected final Date date;
    protected final String name;

    public ScheduleDateEntry(Date date, String name)
    {
        this.date = date;
        this.name = name;
    }

    public Date getDate()
    {
        return date;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int compareTo(ScheduleDateEntry o)
    {
        return date.compareTo(o.date);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
