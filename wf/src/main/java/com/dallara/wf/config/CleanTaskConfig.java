/*
 * Holds the settings for a directory clean-up task: a directory, a name pattern, link-following
 * and recursion flags, and how many files and logs to keep. equals and hashCode compare all six
 * values. clone makes an independent copy of them. JSON encoding writes the superclass fields and
 * then these six into one object, and decoding reads them back in the same order. The task reports
 * no dependencies.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.SitFile;
import com.dallara.wf.Dependency;
import com.dallara.wf.DependencyQuery;
import com.dallara.wf.WorkflowConfigObject;

import java.util.Objects;

public class CleanTaskConfig extends WorkflowConfigObject {

  /**
   * Leaves every field at its Java default: null dir and pattern, false flags and zero counts.
   */
  public CleanTaskConfig() {}

  public CleanTaskConfig(
      SitFile dir,
      String pattern,
      boolean followLinks,
      boolean recursive,
      int filesToKeep,
      int logsToKeep) {
    this.dir = dir;
    this.pattern = pattern;
    this.followLinks = followLinks;
    this.recursive = recursive;
    this.filesToKeep = filesToKeep;
    this.logsToKeep = logsToKeep;
  }

  /**
   * Uses the same six fields as equals, so equal configs always hash alike.
   */
  @Override
  public int hashCode() {
    // Each step multiplies the running hash by 89 and adds one field's hash, with booleans
    // counting as 1 or 0, and int overflow simply wraps. For example, a null dir gives 7 * 89 + 0
    // = 623 after the first step.
    int hash = 7;
    hash = 89 * hash + Objects.hashCode(this.dir);
    hash = 89 * hash + Objects.hashCode(this.pattern);
    hash = 89 * hash + (this.followLinks ? 1 : 0);
    hash = 89 * hash + (this.recursive ? 1 : 0);
    hash = 89 * hash + this.filesToKeep;
    hash = 89 * hash + this.logsToKeep;
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Requires the exact same class, so a subclass instance never equals a CleanTaskConfig.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final CleanTaskConfig other = (CleanTaskConfig) obj;
    // Objects.equals treats two null dirs or two null patterns as equal, which matches how
    // Objects.hashCode maps null to 0 in hashCode.
    if (!Objects.equals(this.dir, other.dir)) {
      return false;
    }
    if (!Objects.equals(this.pattern, other.pattern)) {
      return false;
    }
    if (this.followLinks != other.followLinks) {
      return false;
    }
    if (this.recursive != other.recursive) {
      return false;
    }
    if (this.filesToKeep != other.filesToKeep) {
      return false;
    }
    if (this.logsToKeep != other.logsToKeep) {
      return false;
    }
    return true;
  }

  /*------------------------------------------------------------------*/
  /* GET/SET */
  /*------------------------------------------------------------------*/
  public SitFile getDir() {
    return dir;
  }

  public void setDir(SitFile dir) {
    this.dir = dir;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public boolean isFollowLinks() {
    return followLinks;
  }

  public void setFollowLinks(boolean followLinks) {
    this.followLinks = followLinks;
  }

  public boolean isRecursive() {
    return recursive;
  }

  public void setRecursive(boolean recursive) {
    this.recursive = recursive;
  }

  public int getFilesToKeep() {
    return filesToKeep;
  }

  public void setFilesToKeep(int filesToKeep) {
    this.filesToKeep = filesToKeep;
  }

  public int getLogsToKeep() {
    return logsToKeep;
  }

  public void setLogsToKeep(int logsToKeep) {
    this.logsToKeep = logsToKeep;
  }

  // ------------------------------------------------------------------
  // Cloneable
  // ------------------------------------------------------------------

  @Override
  public CleanTaskConfig clone() {
    // Builds the copy with the no-arg constructor instead of super.clone, so only the six fields
    // set below are carried over from this instance.
    CleanTaskConfig rc = new CleanTaskConfig();
    // dir may be null here. Otherwise the copy gets its own SitFile built from the directory, asset
    // and path.
    if (dir != null) {
      rc.dir = new SitFile(dir.getDirectory(), dir.getAsset(), dir.getPath());
    }
    // A non-null pattern is copied into a new String, and a null pattern stays null in the copy.
    if (pattern != null) {
      rc.pattern = new String(pattern);
    } else {
      rc.pattern = null;
    }
    // The primitive fields are copied by value.
    rc.filesToKeep = filesToKeep;
    rc.followLinks = followLinks;
    rc.recursive = recursive;
    rc.logsToKeep = logsToKeep;
    return rc;
  }

  @Override
  public Dependency[] findDependencies(
      String workflowName, String workflowId, String otherName, DependencyQuery query) {
    // Returns null rather than an empty array.
    return null;
  }

  @Override
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    // The object opened here is closed by the endObject at the end of the append chain, and that
    // call's builder is returned.
    b.startObject();
    super.encodeJSON(b);
    // The superclass fields go into the same object first, then the six fields declared here.
    return b.append("dir", dir)
        .append("pattern", pattern)
        .append("followLinks", followLinks)
        .append("recursive", recursive)
        .append("filesToKeep", filesToKeep)
        .append("logsToKeep", logsToKeep)
        .endObject();
  }

  @Override
  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    // Reads the superclass fields first, matching the order encodeJSON writes them, then reads
    // each of the six fields by the key encodeJSON gives it.
    super.decodeJSON(jb);
    dir = jb.readObject(SitFile.class, "dir");
    pattern = jb.readString("pattern");
    followLinks = jb.readBoolean("followLinks");
    recursive = jb.readBoolean("recursive");
    filesToKeep = jb.readInt("filesToKeep");
    logsToKeep = jb.readInt("logsToKeep");
    return jb;
  }
  /**
   * May be null. clone, equals and hashCode all handle that case.
   */
  private SitFile dir;
  private String pattern;
  private boolean followLinks;
  private boolean recursive;
  /**
   * The setters take any int here, including zero or negative values, without checking.
   */
  private int filesToKeep;
  private int logsToKeep;
  /**
   * Keeps this class's serialized form tied to this identifier, separate from the superclass's
   * own.
   */
  static final long serialVersionUID = -7343477772896739146L;
}
