/*
 * Root-cause entity for a transfer between a source and a destination, both fixed at construction.
 * It reports ENTITY_FILEXACT, labels itself "Transfer" and displays, for example, "/in/a.dat ->
 * /out/a.dat". encodeJSON wraps the base encoding and then adds source and dest fields.
 */
package com.dallara.wf.rootcause;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class FileTransferEntity extends Entity
{
    private static final long serialVersionUID = 6971490715954476921L;
    private final String source;
    private final String dest;

    public FileTransferEntity(String source, String dest)
    {
        super();
        this.source = source;
        this.dest = dest;
    }

    public int getType()
    {
        return ENTITY_FILEXACT;
    }

    public String getLabel()
    {
        return "Transfer";
    }

    public String getDisplayValue()
    {
        return source + " -> " + dest;
    }

    public String getSource()
    {
        return source;
    }

    public String getDest()
    {
        return dest;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        super.encodeJSON(b);
        return b.append("source", source)
            .append("dest", dest)
            .endObject();
    }
}
