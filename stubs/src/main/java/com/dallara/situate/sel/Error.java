// Stand-in for the platform library's sel.Error (com.dallara.situate is not in the repository).
package com.dallara.situate.sel;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;

/**
 * An error reported by the expression language (syntax, reference, type or host failure). It is a
 * value, not a Throwable: it travels inside Result, WorkflowException and task statuses.
 */
public class Error implements Serializable, Cloneable, JSONSupport
{
    private static final long serialVersionUID = 1L;

    static final int SYNTAX_ERROR = 1;
    static final int REFERENCE_ERROR = 2;
    static final int TYPE_ERROR = 3;
    static final int SCRIPT_ERROR = 4;
    static final int HOST_ERROR = 5;

    private String type;
    private int errorCode;
    private String message;
    private Location[] traceback;

    /** An error at one place (used by the csv readers of this library). */
    public Error(String type, int errorCode, String message, String source, int line)
    {
        this(type, errorCode, message, new Location[] { new Location(source, line) });
    }

    Error(String type, int errorCode, String message, Location[] traceback)
    {
        this.type = type;
        this.errorCode = errorCode;
        this.message = message;
        this.traceback = traceback;
    }

    public String getTypeAsString()
    {
        return type;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    public Location[] getTraceback()
    {
        return traceback;
    }

    @Override
    public Object clone()
    {
        try {
            Error e = (Error) super.clone();
            e.traceback = traceback.clone();
            return e;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder(type).append(": ").append(message);
        for (Location l : traceback)
            b.append(" at ").append(l);
        return b.toString();
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        String[] where = new String[traceback.length];
        for (int i = 0; i < where.length; i++)
            where[i] = traceback[i].toString();
        return b.startObject().append("type", type).append("errorCode", errorCode).append("message", message)
                .append("traceback", where).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader r) throws JSONException
    {
        type = r.readString("type");
        errorCode = r.readInt("errorCode");
        message = r.readString("message");
        String[] where = r.hasMember("traceback") ? r.readObjectArray(String.class, "traceback") : new String[0];
        traceback = new Location[where.length];
        for (int i = 0; i < where.length; i++)
        {
            int c = where[i].lastIndexOf(':');
            int line = 0;
            try {
                line = Integer.parseInt(where[i].substring(c + 1));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                // keep 0
            }
            traceback[i] = new Location(c < 0 ? where[i] : where[i].substring(0, c), line);
        }
        return r;
    }
}
