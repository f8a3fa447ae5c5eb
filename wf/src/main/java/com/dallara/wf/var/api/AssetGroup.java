/*
 * Wraps a grouping Group of kind "asset" and resolves its member ids to Asset objects for the
 * calling principal. The constructor is private, so instances come only from findByPath and
 * findById, and both return null when the group manager finds no group.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Principal;
import com.dallara.situate.domain.DomMgrFactory;
import com.dallara.situate.regex.XonaPattern;

import java.util.ArrayList;

public class AssetGroup extends Group {

    public final static int objectID = 20007;

    private AssetGroup(com.dallara.situate.grouping.Group ag) {
        super(ag);
    }

    /**
     * Members that Asset.getAsset cannot resolve are dropped, so the array can be shorter than the
     * member list; a null member list gives an empty array, not null.
     */
    public Asset[] getAssets(Principal p) {
        String []members = getMembers(p);
        ArrayList<Asset> assets = new ArrayList<Asset>();
        if (members != null) {
            for (int i = 0; i < members.length; i++) {
                Asset asset = Asset.getAsset(p, members[i]);
                if (asset != null)
                    assets.add(asset);
            }

            return assets.toArray(new Asset[0]);

        } else {
            return new Asset[0];
        }
    }

    /**
     * The pattern is tested against each resolved asset's name as seen by p. Example: if members
     * a, b and c exist, b does not resolve and c's name does not match, the result is [a].
     */
    public Asset[] getAssets(Principal p, XonaPattern pt) {
        String []members = getMembers(p);
        ArrayList<Asset> assets = new ArrayList<Asset>();
        if (members != null) {
            for (int i = 0; i < members.length; i++) {
                Asset asset = Asset.getAsset(p, members[i]);
                if (asset != null && pt.matches(asset.getName(p)))
                    assets.add(asset);
            }

            return assets.toArray(new Asset[0]);

        } else {
            return new Asset[0];
        }
    }

    public static Group findByPath(Principal p, String path) {
        com.dallara.situate.grouping.Group group = DomMgrFactory.get().getGroupMgr().findGroupByPath("asset", path);
        if (group == null)
            return null;

        return new AssetGroup(group);
    }

    /**
     * The parameter is named path, but it is passed to findGroupById as the group id.
     */
    public static Group findById(Principal p, String path) {
        com.dallara.situate.grouping.Group group = DomMgrFactory.get().getGroupMgr().findGroupById("asset", path);
        if (group == null)
            return null;

        return new AssetGroup(group);
    }
}
