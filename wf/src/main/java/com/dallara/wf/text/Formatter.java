/*
 * Base formatter that paints a cause's sub-entities as label and value pairs and can look one up
 * by class. FormatWriter sets the entities first, then calls paintCustomParts and
 * paintInstanceParts from paintStatus.
 */
package com.dallara.wf.text;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.rootcause.Entity;

import java.util.List;

/**
 * Paints the label/value parts of a task status onto a FormatWriter.
 */
public class Formatter
{

    void setEntities(List<Entity> e)
    {
        this.entities = e;
    }



    public void paintCustomParts(
        FormatWriter formatWriter, TaskStatus taskStatus, Object obj
        )
    {
        if (entities != null)
        {
            for (Entity e : entities)
            {
                formatWriter.addLabel(e.getLabel() + ":");
                formatWriter.addValue(e.getDisplayValue(), null, null, 0);
            }
        }
    }


    /**
     * Empty hook that subclasses can override to add parts after the debug action.
     */
    public void paintInstanceParts(
        FormatWriter formatWriter, TaskStatus taskStatus, Object obj
        )
    {
    }



    public <T> T findEntity(Class<T> cls)
    {
        if (entities == null) return null;

        for (Entity e: entities)
        {
            // Matches the exact class only, so subclasses of cls are not found. The first match
            // wins, and null comes back when nothing matches or no entities are set.
            if (e.getClass().equals(cls))
                return (T) e;
        }
        return null;
    }


    // -------------------------------------------------------- Private Data

    protected List<Entity> entities;
}
