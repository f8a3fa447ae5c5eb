/*
 * An asset in root-cause results, with an id and name fixed at construction. It reports
 * ENTITY_ASSET with label "Asset" and shows the name. encodeJSON runs the base encoding between
 * its own startObject and endObject, then adds assetId and assetName.
 */
package com.dallara.wf.rootcause;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class AssetEntity extends Entity
{
    private static final long serialVersionUID = -5161113627826709168L;
    private final String id;
    private final String name;

    public AssetEntity(String id, String name)
    {
        super();
        this.id = id;
        this.name = name;
    }

    public int getType() {
        return Entity.ENTITY_ASSET;
    }

    public String getLabel()
    {
        return "Asset";
    }

    public String getDisplayValue()
    {
        return name;
    }

    public String getId()
    {
        return id;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        super.encodeJSON(b);
        return b.append("assetId", id)
                .append("assetName", name)
                .endObject();
    }
}
