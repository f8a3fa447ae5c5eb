/*
 * Describes one file operation chosen by an action code from 0 to 7 (make a directory, remove,
 * rename, link, change permissions, owner or group, or list), together with the path, asset and
 * per-action settings it needs. Which fields count depends on the action. equals and hashCode look
 * only at the fields the current action uses, and queryDependencies reports the target for that
 * action along with the asset and the path. The String path is the working location. The older
 * SitFile path is still cloned, compared, checked in findDependencies and rewritten by replace,
 * but it is never written to or read from JSON.
 */
package com.dallara.wf.config;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.AnnotatedStringException;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.SitFile;
import com.dallara.wf.ApprovalRequirement;
import com.dallara.wf.ApprovalRequirementFactory;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowMgr;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;
import com.dallara.wf.dependency.ReplaceSession;

import java.util.List;

/**
 * Schema for file operations, like creating symlinks, deleting/renaming files,
 * etc.
 *
 */
public class FileOperationTaskConfig extends WorkflowConfigObject {

    static final long serialVersionUID = -7344764323782134842L;
    /**
     * Indicates that a directory is being created at {@link #getPath }
     */
    public static final int ACTION_CREATEDIR = 0;
    /**
     * Indicates that a file/directory is being removed at {@link #getPath }. If the
     * path is a directory and a recursive removal is not performed, the task
     * will fail.
     */
    public static final int ACTION_REMOVE = 1;
    /**
     * Indicates that a file/directory is being renamed from
     * {@link #getPath } to {@link #getRenameTo }.
     */
    public static final int ACTION_RENAME = 2;
    /**
     * A symlink is being created.
     */
    public static final int ACTION_CREATELINK = 3;
    /**
     * The permissions are being set at the indicated path, optionally
     * recursively.
     */
    public static final int ACTION_CHANGE_ACL = 4;
    /**
     * The owner of the path is being changed to the value of
     * {@link #getPrincipalName } and optionally recursively.
     *
     */
    public static final int ACTION_CHANGE_OWNER = 5;
    /**
     * The group of the path is being changed to the value of
     * {@link #getPrincipalName } and optionally recursively.
     */
    public static final int ACTION_CHANGE_GROUPOWNER = 6;
    
    /**
     * Listing action: apart from the action itself, equals and hashCode consider only variable.
     */
    public static final int ACTION_LISTING = 7;

    /**
     * Returns the action mode. This defaults to {@link #ACTION_CREATEDIR }.
     *
     * @return the action mode.
     */
    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    /**
     * Counted in equals only for CREATEDIR, CHANGE_ACL, CHANGE_OWNER and CHANGE_GROUPOWNER.
     */
    public boolean isFollowlinks() {
        return followlinks;
    }

    public void setFollowlinks(boolean followlinks) {
        this.followlinks = followlinks;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    /**
     * Sets the target of the link if the action is
     * {@link #ACTION_CREATELINK }
     *
     * @param linkTarget The target of the symlink.
     */
    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    /**
     * decodeJSON leaves this SitFile unchanged and encodeJSON does not write it, so it is set only
     * through setDeprecatedPath or cloning.
     */
    public SitFile getDeprecatedPath() {
        return path;
    }

    /**
     * The sitfile is no longer used. Instead, 
     * use {@link #getPath()}
     *
     *
     * @param path wrapper object for the location
     */
    @Deprecated
    public void setDeprecatedPath(SitFile path) {
        this.path = path;
    }

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    /**
     * This String is written to and read from JSON under the "path" key.
     */
    public String getPath() {
        return newPath;
    }

    public void setPath(String newPath) {
        this.newPath = newPath;
    }
    
    /**
     * Gets the name of a user/group
     *
     * @return the user or group name
     */
    public String getPrincipalName() {
        return principalName;
    }

    /**
     * Sets the name of a user or group
     *
     * @param principalName the user or group name
     */
    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    /**
     * Compared in equals for CREATEDIR, CHANGE_ACL, REMOVE and both owner actions; ignored for
     * RENAME, CREATELINK and LISTING.
     */
    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public String getRenameTo() {
        return renameTo;
    }

    public void setRenameTo(String renameTo) {
        this.renameTo = renameTo;
    }

    public String getVariable()
    {
        return variable;
    }

    public void setVariable(String variable)
    {
        this.variable = variable;
    }

    @Override
    public boolean equals(Object obj) {
        // The action is compared first, then only the fields that action uses, so two
        // configurations with the same action can be equal while they differ in fields the action
        // ignores, such as linkTarget on a rename.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FileOperationTaskConfig other = (FileOperationTaskConfig) obj;
        if (this.action != other.action) {
            return false;
        }
        if (this.action == FileOperationTaskConfig.ACTION_CREATEDIR || this.action == FileOperationTaskConfig.ACTION_CHANGE_ACL) {
            // Null-safe match: the identity test covers both-null and the same object; otherwise
            // newPath must be non-null and equal.
            if ((this.newPath != other.newPath) && (this.newPath == null || !this.newPath.equals(other.newPath))) {
                return false;
            }
            if ((this.asset != other.asset) && (this.asset == null || !this.asset.equals(other.asset))) {
                return false;
            }
            if ((this.path != other.path) && (this.path == null || !this.path.equals(other.path))) {
                return false;
            }
            if (this.mask != other.mask) {
                return false;
            }
            if (this.recursive != other.recursive) {
                return false;
            }
            if (this.followlinks != other.followlinks) {
                return false;
            }
            // Only the directory and permission actions also compare ignoreAlreadyExists and the
            // permissions flag after it.
            if (this.ignoreAlreadyExists != other.ignoreAlreadyExists) {
                return false;
            }
            if (this.fixPermissions != other.fixPermissions) {
                return false;
            }
            return true;
        } else if (this.action == FileOperationTaskConfig.ACTION_REMOVE) {
            if ((this.newPath != other.newPath) && (this.newPath == null || !this.newPath.equals(other.newPath))) {
                return false;
            }
            if ((this.asset != other.asset) && (this.asset == null || !this.asset.equals(other.asset))) {
                return false;
            }
            if ((this.path != other.path) && (this.path == null || !this.path.equals(other.path))) {
                return false;
            }
            if (this.recursive != other.recursive) {
                return false;
            }
            return true;
        } else if (this.action == FileOperationTaskConfig.ACTION_RENAME) {
            if ((this.newPath != other.newPath) && (this.newPath == null || !this.newPath.equals(other.newPath))) {
                return false;
            }
            if ((this.asset != other.asset) && (this.asset == null || !this.asset.equals(other.asset))) {
                return false;
            }
            if ((this.path != other.path) && (this.path == null || !this.path.equals(other.path))) {
                return false;
            }
            if (this.renameTo == null ? other.renameTo != null : !this.renameTo.equals(other.renameTo)) {
                return false;
            }
            return true;
        } else if (this.action == FileOperationTaskConfig.ACTION_CREATELINK) {
            if ((this.newPath != other.newPath) && (this.newPath == null || !this.newPath.equals(other.newPath))) {
                return false;
            }
            if ((this.asset != other.asset) && (this.asset == null || !this.asset.equals(other.asset))) {
                return false;
            }
            if ((this.path != other.path) && (this.path == null || !this.path.equals(other.path))) {
                return false;
            }
            if (this.linkTarget == null ? other.linkTarget != null : !this.linkTarget.equals(other.linkTarget)) {
                return false;
            }
            return true;
        } else if (this.action == FileOperationTaskConfig.ACTION_CHANGE_OWNER || this.action == FileOperationTaskConfig.ACTION_CHANGE_GROUPOWNER) {
            if ((this.newPath != other.newPath) && (this.newPath == null || !this.newPath.equals(other.newPath))) {
                return false;
            }
            if ((this.path != other.path) && (this.path == null || !this.path.equals(other.path))) {
                return false;
            }
            if (this.principalName == null ? other.principalName != null : !this.principalName.equals(other.principalName)) {
                return false;
            }
            if ((this.asset != other.asset) && (this.asset == null || !this.asset.equals(other.asset))) {
                return false;
            }
            if (this.recursive != other.recursive) {
                return false;
            }
            if (this.followlinks != other.followlinks) {
                return false;
            }
            return true;
        } else if (this.action == FileOperationTaskConfig.ACTION_LISTING) {
            // A listing compares only variable; path, asset and every other field are ignored.
            if (this.variable == null ? other.variable != null : !this.variable.equals(other.variable)) {
                return false;
            }
            return true;
        }

        // For action codes outside 0 to 7, only the action needs to match.
        return true;
    }

    @Override
    public int hashCode() {
        // Multiplier 73 over the action, then over the fields equals compares for that action
        // except the two extra flags the directory and ACL branch checks, so equal configurations
        // hash alike. For example, a listing starts at 73*5+7=372 and returns 73*372 plus the hash
        // of variable.
        int hash = 5;
        hash = 73 * hash + this.action;
        if (this.action == FileOperationTaskConfig.ACTION_LISTING) {
            return 73 * hash + (this.variable != null ? this.variable.hashCode() : 0);
        }
        // An unknown action such as 9 returns 73*5+9=374, in line with equals, which compares only
        // the action for such codes.
        if (this.action < FileOperationTaskConfig.ACTION_CREATEDIR || this.action > FileOperationTaskConfig.ACTION_CHANGE_GROUPOWNER) {
            return hash;
        }
        hash = 73 * hash + (this.newPath != null ? this.newPath.hashCode() : 0);
        hash = 73 * hash + (this.asset != null ? this.asset.hashCode() : 0);
        hash = 73 * hash + (this.path != null ? this.path.hashCode() : 0);
        if (this.action == FileOperationTaskConfig.ACTION_CREATELINK) {
            hash = 73 * hash + (this.linkTarget != null ? this.linkTarget.hashCode() : 0);
        }
        if (this.action == FileOperationTaskConfig.ACTION_CREATEDIR || this.action == FileOperationTaskConfig.ACTION_CHANGE_ACL) {
            hash = 73 * hash + this.mask;
        }
        if (this.action == FileOperationTaskConfig.ACTION_CHANGE_OWNER || this.action == FileOperationTaskConfig.ACTION_CHANGE_GROUPOWNER) {
            hash = 73 * hash + (this.principalName != null ? this.principalName.hashCode() : 0);
        }
        if (this.action == FileOperationTaskConfig.ACTION_RENAME) {
            hash = 73 * hash + (this.renameTo != null ? this.renameTo.hashCode() : 0);
        }
        // recursive is left out for RENAME and CREATELINK, whose equals branches ignore it.
        if (this.action != FileOperationTaskConfig.ACTION_RENAME && this.action != FileOperationTaskConfig.ACTION_CREATELINK) {
            hash = 73 * hash + (this.recursive ? 1 : 0);
        }
        // followlinks is also left out for REMOVE, matching what that equals branch compares.
        if (this.action != FileOperationTaskConfig.ACTION_RENAME && this.action != FileOperationTaskConfig.ACTION_CREATELINK
                && this.action != FileOperationTaskConfig.ACTION_REMOVE) {
            hash = 73 * hash + (this.followlinks ? 1 : 0);
        }
        return hash;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies every field; the SitFile is cloned as well so that the copy does not
        // share that object, while Strings and primitives need no copying.
        FileOperationTaskConfig c = (FileOperationTaskConfig) super.clone();
        c.action = action;
        c.newPath = this.newPath;
        c.asset = this.asset;
        if (this.path != null) {
            c.path = (SitFile) this.path.clone();
        }
        c.linkTarget = this.linkTarget;
        c.mask = this.mask;
        c.principalName = this.principalName;
        c.renameTo = this.renameTo;
        c.recursive = this.recursive;
        c.followlinks = this.followlinks;
        c.fixPermissions = this.fixPermissions;
        c.ignoreAlreadyExists = this.ignoreAlreadyExists;
        c.variable = this.variable;
        return c;
    }

    /**
     * Gets the mask for this task. By default, this is 0775.
     *
     * @return the mask for the task.
     *
     */
    public int getMask() {
        // 0775 is octal, 509 in decimal; equals and hashCode use the mask only for CREATEDIR and
        // CHANGE_ACL.
        return mask;
    }

    /**
     * Sets the mask of the task
     *
     * @param mask the mask of the task
     */
    public void setMask(int mask) {
        this.mask = mask;
    }

    @Override
    public ApprovalRequirement[] getApprovalRequirements(WorkflowMgr mgr) {
        // Always returns exactly one requirement, built from the asset string as it is, including
        // when it is null.
        ApprovalRequirement[] ar = new ApprovalRequirement[1];

        ar[0] = ApprovalRequirementFactory.buildForAsset(this.asset);

        return ar;
    }

    @Override
    public Dependency[] findDependencies(String workflowName, String workflowId, String otherName, DependencyQuery query) {
        // A match on the SitFile's asset is checked first. Otherwise the asset string is resolved
        // through AnnotatedString and its value is compared with the query id. Either match yields
        // a single Dependency, and every non-match returns null rather than an empty array.
        if (query.getType() == DependencyQuery2.OBJ_ASSET && path != null
                && path.getAsset() != null && path.getAsset().equals(query.getId())) {
            return new Dependency[]{new Dependency(2, workflowName, workflowId, otherName)};
        } else if (query.getType() == DependencyQuery2.OBJ_ASSET && asset != null) {
            AnnotatedString as = new AnnotatedString();
            try {
                as.setString(asset);
                // A string that resolves to null, or one that throws while being parsed, counts as
                // no match.
                String a = as.getValue();
                if (a == null) {
                    return null;
                }
                if (a.equals(query.getId())) {
                    return new Dependency[]{new Dependency(2, workflowName, workflowId, otherName)};
                }
            } catch (AnnotatedStringException e) {
                // always assume no match
                return null;
            }
        }

        return null;
    }

    @Override
    public void replace(ReplaceSession e) {
        // Inherited fields are replaced first. The SitFile goes to the session only when it
        // carries an asset, while the asset string is always passed with the asset type, even when
        // it is null.
        super.replace(e);
        if (this.path != null && this.path.getAsset() != null) {
            this.path = e.replaceSitFile(this.path);
        }
        this.asset = e.replaceString(DependencyQuery2.OBJ_ASSET, this.asset);
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {
        // Only a change in the String path is reported, and String.valueOf turns a null side into
        // the text "null". rhs must be a FileOperationTaskConfig.
        FileOperationTaskConfig r = (FileOperationTaskConfig) rhs;
        if (this.newPath == null ? r.newPath != null : !this.newPath.equals(r.newPath)) {
            diffs.add(new Difference(Difference.DF_MODIFIED, "Expression was changed", String.valueOf(newPath), String.valueOf(r.newPath)));
        }
    }

    public boolean isIgnoreAlreadyExists() {
        return ignoreAlreadyExists;
    }

    public void setIgnoreAlreadyExists(boolean ignoreAlreadyExists) {
        this.ignoreAlreadyExists = ignoreAlreadyExists;
    }

    public boolean isFixPermissions() {
        return fixPermissions;
    }

    public void setFixPermissions(boolean fixPermissions) {
        this.fixPermissions = fixPermissions;
    }
    
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        // Every field is written whatever the action, with the String location under "path"; the
        // SitFile field is not written.
        b.startObject();
        super.encodeJSON(b);
        return b.append("action", action).
                append("asset", asset).
                append("path", newPath).
                append("linkTarget", linkTarget).
                append("mask", mask).
                append("principalName", principalName).
                append("renameTo", renameTo).
                append("recursive", recursive).
                append("followlinks", followlinks).
                append("ignoreAlreadyExists", ignoreAlreadyExists).
                append("fixPermissions", fixPermissions).
                append("variable", variable).
                endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        super.decodeJSON(jb);
        // Reads the keys encodeJSON writes, in the same order, after the inherited fields.
        action = jb.readInt("action");
        asset = jb.readString("asset");
        newPath = jb.readString("path");
        linkTarget = jb.readString("linkTarget");
        mask = jb.readInt("mask");
        principalName = jb.readString("principalName");
        renameTo = jb.readString("renameTo");
        recursive = jb.readBoolean("recursive");
        followlinks = jb.readBoolean("followlinks");
        ignoreAlreadyExists = jb.readBoolean("ignoreAlreadyExists");
        fixPermissions = jb.readBoolean("fixPermissions");
        variable = jb.readString("variable");
        return jb;
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e) {
        super.queryDependencies(e);

        // Asset and String path are tested only when present, under the asset type and the
        // file-or-directory type.
        if (asset != null) {
            e.testMatch(DependencyQuery2.OBJ_ASSET, asset);
        }
        if (newPath != null) {
            e.testMatch(DependencyQuery2.OBJ_FILE_OR_DIRECTORY, newPath);
        }
        // Each action adds at most one more target: the rename destination, the link target, or
        // the principal for owner and group changes. These are passed even when null, and the
        // other actions add nothing here.
        switch (action) {
            case FileOperationTaskConfig.ACTION_RENAME:
                e.testMatch(DependencyQuery2.OBJ_OTHER_EXPAND, renameTo);
                break;
            case FileOperationTaskConfig.ACTION_CREATELINK:
                e.testMatch(DependencyQuery2.OBJ_OTHER_EXPAND, linkTarget);
                break;
            case FileOperationTaskConfig.ACTION_CHANGE_GROUPOWNER:
            case FileOperationTaskConfig.ACTION_CHANGE_OWNER:
                e.testMatch(DependencyQuery2.OBJ_USER, principalName);
                break;
        }
    }

    private int action;
    private SitFile path;
    private String newPath;
    private String asset;
    private String linkTarget;
    private int mask = 0775;
    private String principalName;
    private String renameTo;
    private boolean recursive;
    private boolean followlinks;
    /**
     * This flag and the one below are compared in equals only for CREATEDIR and CHANGE_ACL, and
     * hashCode does not use either of them.
     */
    private boolean ignoreAlreadyExists = false;
    private boolean fixPermissions = false;
    private String variable;
}
