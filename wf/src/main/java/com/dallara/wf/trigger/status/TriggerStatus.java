/*
 * Extends TaskStatus with an effective user and a map of string variables for a named trigger. The
 * constructor stores the trigger name as the task name, sets the execution model path to {1} and
 * sets the initiating splits to a single empty string. encodeJSON starts an object, lets
 * TaskStatus write its part, then adds both extra fields. clone gives the copy its own variables
 * map, so later edits to one copy's variables do not reach the other.
 */
package com.dallara.wf.trigger.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

import java.util.HashMap;
import java.util.Map;

public class TriggerStatus extends TaskStatus
{
    private static final long serialVersionUID = 2842379489843360388L;

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        super.encodeJSON(b);
        b.append("effectiveUser", effectiveUser);
        b.append("variables", variables);
        return (b.endObject());
    }

    public TriggerStatus(String triggerName, int status)
    {
        super(status);
        super.setTaskName(triggerName);

        setExecutionModelPath(new int[] { 1 });
        setInitiatingSplits(new String[] { "" });
    }

    public boolean isTriggerStatus()
    {
        return (true);
    }

    public Object clone() throws CloneNotSupportedException
    {
        TriggerStatus obj = (TriggerStatus) super.clone();
        if (effectiveUser != null)
            obj.effectiveUser = effectiveUser;
        else
            obj.effectiveUser = null;

        obj.variables = new HashMap<String, String>();
        if (variables != null)
        {
            for (Map.Entry<String, String> e : variables.entrySet())
                obj.variables.put(e.getKey(), e.getValue());
        }
        return (obj);
    }

    public HashMap<String, String> getVariables()
    {
        return (variables);
    }

    /**
     * Merges into the existing map rather than replacing it: keys already present are overwritten
     * and others are kept. A null argument throws NullPointerException.
     */
    public void setVariables(final HashMap<String, String> newVariables)
    {
        for (Map.Entry<String, String> entry : newVariables.entrySet())
            variables.put(entry.getKey(), entry.getValue());
    }

    public String getEffectiveUser()
    {
        return (effectiveUser);
    }

    public void setEffectiveUser(String effectiveUser)
    {
        this.effectiveUser = effectiveUser;
    }

    private HashMap<String, String> variables = new HashMap<String, String>();
    private String effectiveUser;
}
