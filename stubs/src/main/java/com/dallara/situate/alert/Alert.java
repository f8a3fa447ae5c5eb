// Stand-in for the platform's alert.Alert, a raised alert as the listeners see it
// (com.dallara.situate is not in the repository).
package com.dallara.situate.alert;

import java.io.Serializable;

public class Alert implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String guid;
    private final String id;
    private final int severity;
    private final String source;
    private final Object[] args;
    private transient AlertModelInterface model;

    public Alert(String guid, String id, int severity, String source, Object[] args)
    {
        this.guid = guid;
        this.id = id;
        this.severity = severity;
        this.source = source;
        this.args = args == null ? new Object[0] : args;
    }

    public String getGuid()
    {
        return guid;
    }

    /** The alert definition id, e.g. "1.21.2.1". */
    public String getId()
    {
        return id;
    }

    public int getSeverity()
    {
        return severity;
    }

    /** The name of the object that raised the alert. */
    public String getSource()
    {
        return source;
    }

    public Object[] getArgs()
    {
        return args;
    }

    public void setAlertModel(AlertModelInterface model)
    {
        this.model = model;
    }

    public String getShortMessage()
    {
        return model == null ? id : model.generateShortMessage(this);
    }

    public String getLongMessage()
    {
        return model == null ? id : model.generateLongMessage(this);
    }

    public String toString()
    {
        return "Alert[" + id + ", severity " + severity + ", " + source + ", " + guid + "]";
    }
}
