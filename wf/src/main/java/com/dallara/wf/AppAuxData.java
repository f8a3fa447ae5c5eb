/*
 * Holds auxiliary run data for a workflow: log directory, asset id and name, parameters, the
 * trigger's name and a start count. It can be encoded to JSON but not decoded. Its dependency
 * query reports the asset and every parameter to the engine, on top of what the parent reports.
 * Two instances are equal when their logDir and assetId match, whatever the other fields hold, and
 * hashCode uses the same two fields so equal objects hash alike.
 */
package com.dallara.wf;

import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.util.Objects;

public class AppAuxData extends WorkflowAuxData {
  public static final long serialVersionUID = -2659818859479406386l;

  private String logDir;
  private String assetId;
  private String assetName;
  private Attributes parameters;
  private String triggerName;
  private int startCount;

  public String getLogDir() {
    return logDir;
  }

  public void setLogDir(String logDir) {
    this.logDir = logDir;
  }

  public String getAssetId() {
    return assetId;
  }

  public void setAssetId(String assetId) {
    this.assetId = assetId;
  }

  public String getAssetName() {
    return assetName;
  }

  public void setAssetName(String assetName) {
    this.assetName = assetName;
  }

  @Override
  public int hashCode() {
    // Mixes the two equality fields with multiplier 71; with both null, Objects.hashCode gives 0
    // for each, so the result is (7*71+0)*71+0 = 35287.
    int hash = 7;
    hash = 71 * hash + Objects.hashCode(this.logDir);
    hash = 71 * hash + Objects.hashCode(this.assetId);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    // The getClass check above means an instance of a subclass never equals a plain AppAuxData,
    // keeping equals symmetric.
    final AppAuxData other = (AppAuxData) obj;
    if (!Objects.equals(this.logDir, other.logDir)) {
      return false;
    }
    if (!Objects.equals(this.assetId, other.assetId)) {
      return false;
    }
    return true;
  }

  public Object clone() throws CloneNotSupportedException {
    AppAuxData auxData = (AppAuxData)super.clone();
    auxData.logDir = logDir;
    auxData.assetId = assetId;
    auxData.assetName = assetName;
    // Parameters are cloned so changing the copy's attributes leaves the original untouched; the
    // String fields are immutable and can be shared.
    if (parameters != null) {
      auxData.parameters = (Attributes)parameters.clone();
    } else {
      auxData.parameters = null;
    }
    auxData.startCount = startCount;
    return auxData;
  }

  public Attributes getParameters() {
    return parameters;
  }

  public void setParameters(Attributes parameters) {
    this.parameters = parameters;
  }
  
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException {
    return jb.startObject().
      append("logDir", logDir).
      append("assetId", assetId).
      append("assetName", assetName).
      append("parameters", parameters).
      append("triggerName", triggerName).
      append("startCount", startCount).
      endObject();
  }
  
  
  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    // Decoding always fails, so this object can be written to JSON but never rebuilt from it.
    throw new JSONException("Illogical to read AuxData");
  }

  @Override
  public void queryDependencies(DependencyQueryEngine e) {
    super.queryDependencies(e);
    if (assetId != null) {
      // Reports the asset id as an asset dependency of a workflow entity.
      e.testMatch(DependencyQuery2.OBJ_ASSET, assetId, DependencyQuery2.ENTITY_WORKFLOW);
    }
    if (parameters != null) {
      // Each parameter is offered as a trigger-variable match, using its name and the string form
      // of its value.
      for (String key : parameters.getAttributeNames()) {
        Any attribute = parameters.getAttribute(key);
        String value = attribute.toString();
        e.testMatch(DependencyQuery2.OBJ_JS_TRIGGERVAR, key, value);
      }
    }
  }

  /**
   * @return the triggerName
   */
  public String getTriggerName() {
    return triggerName;
  }

  /**
   * @param triggerName the triggerName to set
   */
  public void setTriggerName(String triggerName) {
    this.triggerName = triggerName;
  }

  /**
   * @return the startCount
   */
  public int getStartCount() {
    return startCount;
  }

  /**
   * @param startCount the startCount to set
   */
  public void setStartCount(int startCount) {
    this.startCount = startCount;
  }

}
