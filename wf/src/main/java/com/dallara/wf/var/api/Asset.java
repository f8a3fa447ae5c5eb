/*
 * Wraps an AssetData record for workflow scripts and passes each getter straight through to it.
 * The static lookups find assets by id or by name through the domain manager's asset manager.
 * Every method takes a Principal argument, but none of them reads it. getAuth turns the stored
 * comma-separated string into an array, and toJSON renders the whole record as a JSON string.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.AssetData;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.Principal;
import com.dallara.situate.domain.DomMgrFactory;

import java.util.StringTokenizer;

public class Asset {
    public final static int objectID = 20006;

    private AssetData ad;

    public Asset(AssetData ad) {
        this.ad = ad;
    }

    public String getPubkey(Principal p) { return ad.getPubkey(); }
    public String getName(Principal p) { return ad.getName(); }
    public String getHostname(Principal p) { return ad.getHostname(); }
    public String getSysname(Principal p) { return ad.getSysname(); }
    public String getRelease(Principal p) { return ad.getRelease(); }
    public String getVersion(Principal p) { return ad.getVersion(); }
    public String getMachine(Principal p) { return ad.getMachine(); }
    public String getDistro(Principal p) { return ad.getDistro(); }
    public String getAgentVersion(Principal p) { return ad.getAgentVersion(); }

    public String[] getAuth(Principal p)
    {
        String []auths;

        // StringTokenizer skips empty tokens, so "a,,b" yields {"a","b"} and "" yields an empty
        // array. Spaces are kept, so "a, b" yields {"a"," b"}.
        StringTokenizer tokenizer = new StringTokenizer(ad.getAuth(), ",");
        int count = tokenizer.countTokens();
        auths = new String[count];

        for (int i = 0; i < count; i++) {
            auths[i] = tokenizer.nextToken();
        }

        return auths;
    }

    public String getArchTag(Principal p) { return ad.getArchTag(); }
    public String getIpAddress(Principal p) { return ad.getIpAddress(); }
    public boolean isMasq(Principal p) { return ad.isMasq(); }
    public String getId(Principal p) { return ad.getId(); }

    public String getAgentUpdate(Principal p) { return ad.getAgentUpdate(); }
    public String getAgentBuild(Principal p) { return ad.getAgentBuild(); }
    public String getAgentId(Principal p) { return ad.getAgentId(); }
    public boolean isAlias(Principal p) { return ad.isAlias(); }

    public static Asset getAsset(Principal p, String id) {
        // Returns null when no asset has this id, rather than throwing.
        AssetData data = DomMgrFactory.get().getAssetManager().getAssetById(id);
        if (data == null)
            return null;

        return new Asset(data);
    }

    public static Asset[] getAssetByName(Principal p, String id) {
        AssetData[] data = DomMgrFactory.get().getAssetManager().getAssetByName(id);

        // Makes one wrapper per record, in the order the asset manager returns them.
        Asset []assets = new Asset[data.length];
        for (int i = 0; i < data.length; i++) {
            assets[i] = new Asset(data[i]);
        }

        return assets;
    }

    public String toJSON(Principal p) {
        JSONUtils.JBuilder builder = JSONUtils.create(2, null);
        try {
            // The checked mapping exception is rethrown as an unchecked IllegalStateException, so
            // callers need not declare it.
            ad.encodeJSON(builder);
        } catch (NoJSONMappingException e) {
            throw new IllegalStateException(e);
        }

        return builder.toString();
    }

    public static String[] getAllAssetIds(Principal p) {
        return DomMgrFactory.get().getAssetManager().getAllAssetIds();
    }
}
