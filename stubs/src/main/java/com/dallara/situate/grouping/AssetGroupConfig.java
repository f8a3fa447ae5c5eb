// Stand-in for the platform's AssetGroupConfig, the settings of an asset group sent by the web
// client (com.dallara.situate is not in the repository).
package com.dallara.situate.grouping;

public class AssetGroupConfig extends GroupConfigObject
{
}
