/*
 * Keeps a static, process-wide list of queues and looks them up by name. Lookups scan in insertion
 * order and the first queue with an equal name is returned, so a second queue with the same name
 * cannot be reached by name. getQueue maps a null name to Master, while isReadOnly treats a null
 * or unknown name as not read-only.
 */
package com.dallara.wf.io;

import com.dallara.situate.log.LogFactory;
import com.dallara.wf.Queue;

import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class WorkflowQueueList
{
    
    private final static Log       log = LogFactory.getLog(Queue.class);

    public static Queue getQueue(String queueName)
    {
        if (queueName == null)
            queueName = "Master";

        for (Queue q : list)
        {
            if (queueName.equals(q.getQueueName()))
                return q;
        }
        // An unknown name is logged at fatal level and yields null.
        log.fatal("Queue " + queueName + " was not found");
        return null;
    }

    public static boolean isReadOnly(String queueName)
    {
        if (queueName == null)
            return false;
        for (Queue q : list)
        {
            if (queueName.equals(q.getQueueName()))
                return q.isReadOnly();
        }
        return false;
    }

    /**
     * Adds a queue to the list of known queues.
     */
    public static void addQueue(Queue e)
    {
        log.info("Added queue: " + e.getQueueName());
        list.add(e);
    }

    public static ArrayList<Queue> getQueues()
    {
        // Returns the live list itself, so a caller's changes affect every later lookup.
        return list;
    }

    public static ArrayList<String> getQueueNames()
    {
        ArrayList<String> l = new ArrayList<String>();
        for (Queue e : list)
        {
            l.add(e.getQueueName());
        }
        return l;
    }

    private static ArrayList<Queue> list = new ArrayList<Queue>();
}
