/*
 * Holds the settings of a delay step in a workflow: a mode chosen by one of three int constants,
 * plus one value field per mode. getDifferences compares only the field that belongs to the
 * current mode. encodeJSON and decodeJSON write and read the same four keys on top of what the
 * superclass handles. equals and hashCode cover all four fields, whatever mode is selected.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;
import java.util.Objects;

public class DelayTaskConfig
    extends WorkflowConfigObject
{
    /**
     * Values for type; they also index TYPE_NAMES, so their order must match that array.
     */
    public final static int DELAY_TYPE_SECONDS    = 0;
    public final static int DELAY_TYPE_EXPRESSION = 1;
    public final static int DELAY_TYPE_TIME       = 2;

    /**
     * Display names read only by getDifferences, indexed by type, so type must stay between 0 and
     * 2 for the lookup to work.
     */
    private static String[] TYPE_NAMES = { "Seconds", "Expression", "Time" };

    public DelayTaskConfig()
    {
    }

    public String getDelay()
    {
        return delay;
    }

    public void setDelay(String s)
    {
        delay = s;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int t)
    {
        type = t;
    }

    public String getDelayTime()
    {
        return delayTime;
    }

    public void setDelayTime(String delayTime)
    {
        this.delayTime = delayTime;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    /**
     * A delay config counts as configured in every state, including a new one left at the defaults
     * of 60 in seconds mode.
     */
    @Override
    public boolean isConfigured()
    {
        return true;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // super.clone already copies each field; the four fields are Strings or an int, so the
        // copy shares nothing that can change with this object.
        DelayTaskConfig obj = (DelayTaskConfig)super.clone();

        obj.delay   = this.delay;
        obj.delayTime   = this.delayTime;
        obj.type    = this.type;
        obj.expression   = this.expression;

        return obj;
    }
    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs)
    {
        // rhs must be a DelayTaskConfig, or the cast throws ClassCastException.
        DelayTaskConfig r = (DelayTaskConfig)rhs;
        
        // A mode change is reported alone, with both mode names, and no values are compared; for
        // example, Seconds against Time yields one entry and nothing about delay.
        if (type != r.type)
        {
            diffs.add(new Difference(Difference.DF_MODIFIED,"Variable name was changed",TYPE_NAMES[type],TYPE_NAMES[r.type]));
            return;
        }
        
        // Within one mode only that mode's field is compared, so a leftover expression in seconds
        // mode never shows as a change; equals is called on this object's field, so that field
        // must be non-null.
        switch (type)
        {
            case DELAY_TYPE_SECONDS:
                if (!delay.equals(r.delay))
                    diffs.add(new Difference(Difference.DF_MODIFIED,"Delay was changed",delay,r.delay));
                break;
            case DELAY_TYPE_EXPRESSION:
                if (!expression.equals(r.expression))
                    diffs.add(new Difference(Difference.DF_MODIFIED,"Delay was changed",expression,r.expression));
                break;
            case DELAY_TYPE_TIME:
                if (!delayTime.equals(r.delayTime))
                    diffs.add(new Difference(Difference.DF_MODIFIED,"Delay was changed",delayTime,r.delayTime));
                break;
      }
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
            throws NoJSONMappingException
    {
        // The superclass is called between startObject and endObject, so its keys land in the same
        // object as delay, delayTime, expression and type.
        b.startObject();
        super.encodeJSON(b);

        return b.append("delay",delay).append("delayTime",delayTime).
                 append("expression",expression).append("type",type).
                 endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
        throws JSONException
    {
        // The superclass reads first, as it writes first in encodeJSON; the four key names must
        // match the ones written there.
        super.decodeJSON(jb);
        delay = jb.readString("delay");
        delayTime = jb.readString("delayTime");
        expression = jb.readString("expression");
        type = jb.readInt("type");
        return jb;
    }

    @Override
    public int hashCode() {
        // Only this class's fields are hashed; equals also requires super.equals, so equal objects
        // still hash alike.
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.delay);
        hash = 79 * hash + this.type;
        hash = 79 * hash + Objects.hashCode(this.delayTime);
        hash = 79 * hash + Objects.hashCode(this.expression);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        if (!super.equals(obj))
            return false;

        final DelayTaskConfig other = (DelayTaskConfig) obj;

        if (this.type != other.type)
            return false;

        if (!Objects.equals(this.delay, other.delay))
            return false;

        if (!Objects.equals(this.delayTime, other.delayTime))
            return false;

        if (!Objects.equals(this.expression, other.expression))
            return false;

        return true;
    }

    
    // Instance variables
    private String delay = "60";
    /**
     * With delay defaulting to "60", a new config starts as a 60 in seconds mode; delayTime and
     * expression stay null until set or decoded.
     */
    private int type = DELAY_TYPE_SECONDS;
    private String delayTime;
    private String expression;

    static final long serialVersionUID = -1883174142288434807L;
}
