/*
 * One rename rule: a value of type objType that equals oldValue is replaced by newValue. Optional
 * metadata (an object name plus its old and new ids) can be attached for reporting. Equality and
 * hashing use only objType, oldValue and newValue, and ReplaceSession relies on them to drop
 * duplicate rules.
 */
package com.dallara.wf.dependency;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.Objects;

public class Replacement implements Serializable, JSONSupport {

  private static final long serialVersionUID = 1921631876192486644L;
  private int objType;
  private String oldValue;
  private String newValue;
  private String objectName;
  private String objectOldId;
  private String objectNewId;

  /**
   * The metadata fields stay null until setMetaData is called.
   */
  public Replacement(int objType, String oldValue, String newValue) {
    this.objType = objType;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  /**
   * Sets all three metadata fields at once, overwriting any earlier values.
   */
  public void setMetaData(String objectName, String objectOldId, String objectNewId) {
    this.objectName = objectName;
    this.objectOldId = objectOldId;
    this.objectNewId = objectNewId;
  }

  public String getObjectName() {
    return objectName;
  }

  public String getObjectOldId() {
    return objectOldId;
  }

  public String getObjectNewId() {
    return objectNewId;
  }

  public int getObjType() {
    return objType;
  }

  /**
   * Changing objType, oldValue or newValue after the rule is added to a ReplaceSession changes
   * both its equality and which inputs it matches there.
   */
  public void setObjType(int objType) {
    this.objType = objType;
  }

  public String getOldValue() {
    return oldValue;
  }

  public void setOldValue(String oldValue) {
    this.oldValue = oldValue;
  }

  public String getNewValue() {
    return newValue;
  }

  public void setNewValue(String newValue) {
    this.newValue = newValue;
  }

  /**
   * Uses the same three fields as equals, so equal rules always hash alike. Two rules that differ
   * only in metadata count as duplicates.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 67 * hash + this.objType;
    hash = 67 * hash + Objects.hashCode(this.oldValue);
    hash = 67 * hash + Objects.hashCode(this.newValue);
    return hash;
  }

  /**
   * Because of the getClass check, a subclass instance never equals a plain Replacement.
   */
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
    final Replacement other = (Replacement) obj;
    if (this.objType != other.objType) {
      return false;
    }
    if (!Objects.equals(this.oldValue, other.oldValue)) {
      return false;
    }
    if (!Objects.equals(this.newValue, other.newValue)) {
      return false;
    }
    return true;
  }

  /**
   * Unlike equals, this writes all six fields, metadata included, in a fixed key order.
   */
  @Override
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    return b.startObject()
            .append("objType", objType)
            .append("oldValue", oldValue)
            .append("newValue", newValue)
            .append("objectNewId", objectNewId)
            .append("objectOldId", objectOldId)
            .append("objectName", objectName)
            .endObject();
  }

  @Override
  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    return jb;
  }
}
