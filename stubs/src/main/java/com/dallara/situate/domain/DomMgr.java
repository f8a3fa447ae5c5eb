// Stand-in for the platform's domain manager (com.dallara.situate is not in the repository): the
// assets, endpoints, users and asset groups of the host install folder (see agent.LocalHost).
package com.dallara.situate.domain;

import java.util.ArrayList;
import java.util.List;

import com.dallara.situate.AssetData;
import com.dallara.situate.EndpointData;
import com.dallara.situate.agent.LocalHost;

public class DomMgr
{
    private final AssetManager assets = new AssetManager();
    private final EndpointManager endpoints = new EndpointManager();
    private final UserDataProvider users = new LocalUserDataProvider();
    private final GroupMgr groups = new LocalGroupMgr();

    public AssetManager getAssetManager()
    {
        return assets;
    }

    public EndpointManager getEndpointManager()
    {
        return endpoints;
    }

    public UserDataProvider getUserDataProvider()
    {
        return users;
    }

    public GroupMgr getGroupMgr()
    {
        return groups;
    }

    public static class AssetManager
    {
        public AssetData getAssetById(String id)
        {
            for (AssetData a : LocalHost.getAssets())
                if (a.getId().equals(id))
                    return a;
            return null;
        }

        public AssetData[] getAssetByName(String name)
        {
            List<AssetData> r = new ArrayList<AssetData>();
            for (AssetData a : LocalHost.getAssets())
                if (a.getName().equals(name))
                    r.add(a);
            return r.toArray(new AssetData[0]);
        }

        public String[] getAllAssetIds()
        {
            List<String> r = new ArrayList<String>();
            for (AssetData a : LocalHost.getAssets())
                r.add(a.getId());
            return r.toArray(new String[0]);
        }
    }

    public static class EndpointManager
    {
        public EndpointData[] getEndpointByName(String name)
        {
            List<EndpointData> r = new ArrayList<EndpointData>();
            for (EndpointData e : LocalHost.getEndpoints())
                if (e.getName().equals(name))
                    r.add(e);
            return r.toArray(new EndpointData[0]);
        }
    }
}
