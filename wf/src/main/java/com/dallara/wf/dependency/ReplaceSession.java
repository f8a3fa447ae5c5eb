/*
 * Gathers Replacement rules, each mapping an objType and an old value to a new value. It applies
 * them to single strings, string lists and asset-based SitFile paths. Each lookup scans the rules
 * in the order they were added and takes the first rule whose type matches and whose old value
 * equals the input exactly, with case counting.
 */
package com.dallara.wf.dependency;

import com.dallara.situate.Acl;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.SitFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReplaceSession implements Serializable, JSONSupport {

  private static final long serialVersionUID = 4097631876192486612L;
  private ArrayList<Replacement> replacements;

  public ReplaceSession() {
    replacements = new ArrayList<>();
  }

  /**
   * Null and empty input are returned unchanged, and so is input that no rule matches. For
   * example, with the rule (OBJ_ASSET, "a1", "a2"), the call replaceString(OBJ_ASSET, "a1") gives
   * "a2", but replaceString(OBJ_USER, "a1") gives "a1".
   */
  public String replaceString(int objType, String input) {
    if (input == null) {
      return null;
    }
    if (input.isEmpty()) {
      return input;
    }
    Replacement r = findReplacement(objType, input);
    if (r == null) {
      return input;
    }
    return r.getNewValue();
  }

  /**
   * A null or empty list comes back as the same instance. Otherwise a new list of the same size is
   * built, element by element.
   */
  public ArrayList<String> replaceList(int objType, ArrayList<String> list) {
    if (list == null) {
      return null;
    }
    if (list.isEmpty()) {
      return list;
    }
    ArrayList<String> nl = new ArrayList<>(list.size());
    for (String s : list) {
      nl.add(replaceString(objType, s));
    }
    return nl;
  }

  public SitFile replaceSitFile(SitFile path) {
    if (path == null) {
      return null;
    }

    // Only asset based files are replaced; other files are returned unchanged.
    if ("asset".equals(path.getSourceType()) && path.getAsset() != null) {
      String asset = path.getAsset();
      asset = replaceString(DependencyQuery2.OBJ_ASSET, asset);
      // Rebuilds the path from the replaced asset. For example, asset "a1" with asset part "dir/x"
      // becomes "//a2/dir/x".
      SitFile f = new SitFile(null, path.getSourceType(), "//" + asset + "/" + path.getAssetPart());
      return f;
    }
    return path;
  }

  public Acl replaceAcl(Acl acl) {
    return acl;
  }

  private Replacement findReplacement(int objType, String input) {
    for (Replacement r : replacements) {
      if (r.getObjType() == objType && r.getOldValue().equals(input)) {
        return r;
      }
    }
    return null;
  }

  /**
   * contains relies on Replacement.equals, so two rules with the same old value but different new
   * values are both kept. findReplacement then always uses the one added first.
   */
  public void addReplacement(Replacement r) {
    // Skip duplicate replacements.
    if (!replacements.contains(r)) {
      replacements.add(r);
    }
  }

  /**
   * Returns the live internal list, not a copy, so changes the caller makes affect later lookups.
   */
  public List<Replacement> getReplacements() {
    return replacements;
  }

  @Override
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    return b.startObject()
            .append("replacements", replacements)
            .endObject();
  }

  @Override
  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    return jb;
  }
}
