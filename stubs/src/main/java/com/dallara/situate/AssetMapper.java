// Stand-in for the platform's AssetMapper (com.dallara.situate is not in the repository): looks up
// the assets and endpoints configured in the host install folder (see agent.LocalHost).
package com.dallara.situate;

import com.dallara.situate.agent.LocalHost;

public class AssetMapper
{
    /** The asset with this id or name, or null. */
    public AssetData getAsset(String nameOrId)
    {
        return LocalHost.findAsset(nameOrId);
    }

    /** The endpoint with this id or name, or null. */
    public EndpointData getEndpoint(String nameOrId) throws LicenseViolationException
    {
        return LocalHost.findEndpoint(nameOrId);
    }
}
