/*
 * Holds one hit of a dependency query: the workflow and the object in it (a task, trigger, edge
 * and so on, chosen by entity) that refers to an object id and name of a given objType. The
 * constructor sets the nine fields that identify the hit, and equals and hashCode compare only
 * those nine. rawValue, unexpandedValue and showWorkflow are set later through setters; they
 * change only the JSON output, not equality. toString returns the same JSON that encodeJSON
 * builds.
 */
package com.dallara.wf.dependency;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents a dependency found by a dependency query.
 */
public class Dependency2 implements Serializable, JSONSupport {

  private static final long serialVersionUID = 4097638423192486612L;

  /**
   * Current Workflow Name.
   */
  private String workflowName;

  /**
   * Current Workflow ID.
   */
  private String workflowId;

  /**
   * Current object class in workflow.
   */
  private String workflowObjectClass;

  /**
   * Current object name in workflow.
   */
  private String workflowObjectName;
  /**
   * Submitted workflow?
   */
  private boolean submitted;
  /**
   * The id of the dependency (user name, etc).
   */
  private String objectId;
  /**
   * The display name of the dependency.
   */
  private String objectName;
  /**
   * What type of object is this.
   */
  private int objType;
  /**
   * What kind of workflow entity holds the dependency.
   */
  private int entity;
  /**
   * Should we show the workflow name, id and submitted flag in the JSON?
   *
   */
  private boolean showWorkflow;
  /**
   * The entire unexpanded value before the match, see
   * {@link DependencyQuery2#REPLACE_COMPLETELY}.
   *
   */
  private String unexpandedValue;
  /**
   * The current value for the field.
   *
   */
  private String rawValue;

  /**
   * The parameter order differs from the field order: submitted comes first, entity comes before
   * the object class, and objType comes before objectId. Callers must pass the arguments in this
   * order. rawValue and unexpandedValue start as null and showWorkflow starts as false, so the
   * workflow fields stay out of the JSON until setShowWorkflow(true) is called.
   */
  public Dependency2(boolean submitted, String workflowName, String workflowId,
          int entity,
          String workflowObjectClass,
          String workflowObjectName,
          int objType,
          String objectId,
          String objectName) {
    this.objType = objType;
    this.entity = entity;
    this.workflowName = workflowName;
    this.workflowId = workflowId;
    this.workflowObjectClass = workflowObjectClass;
    this.workflowObjectName = workflowObjectName;
    this.objectId = objectId;
    this.objectName = objectName;
    this.workflowId = workflowId;
    this.submitted = submitted;
  }

  public int getObjType() {
    return objType;
  }

  public int getEntity() {
    return entity;
  }

  public String getWorkflowName() {
    return workflowName;
  }

  public String getWorkflowId() {
    return workflowId;
  }

  public String getWorkflowObjectClass() {
    return workflowObjectClass;
  }

  public String getWorkflowObjectName() {
    return workflowObjectName;
  }

  public String getObjectId() {
    return objectId;
  }

  public String getObjectName() {
    return objectName;
  }

  public boolean isSubmitted() {
    return submitted;
  }

  /**
   * Mixes in the same nine fields that equals compares, so equal hits always get equal hashes. Int
   * overflow just wraps, which still keeps that rule.
   */
  @Override
  public int hashCode() {
    int hash = 5;
    hash = 67 * hash + this.objType;
    hash = 67 * hash + this.entity;
    hash = 67 * hash + Objects.hashCode(this.workflowName);
    hash = 67 * hash + Objects.hashCode(this.workflowId);
    hash = 67 * hash + Objects.hashCode(this.workflowObjectClass);
    hash = 67 * hash + Objects.hashCode(this.workflowObjectName);
    hash = 67 * hash + Objects.hashCode(this.objectId);
    hash = 67 * hash + Objects.hashCode(this.objectName);
    hash = 67 * hash + (this.submitted ? 1 : 0);
    return hash;
  }

  /**
   * Compares the cheap primitive fields first, then the strings with null-safe Objects.equals.
   * Because of the getClass check, a subclass instance never equals a plain Dependency2. Two hits
   * that differ only in rawValue, unexpandedValue or showWorkflow count as equal.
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
    final Dependency2 other = (Dependency2) obj;
    if (this.objType != other.objType) {
      return false;
    }
    if (this.entity != other.entity) {
      return false;
    }
    if (this.submitted != other.submitted) {
      return false;
    }
    if (!Objects.equals(this.workflowName, other.workflowName)) {
      return false;
    }
    if (!Objects.equals(this.workflowId, other.workflowId)) {
      return false;
    }
    if (!Objects.equals(this.workflowObjectClass, other.workflowObjectClass)) {
      return false;
    }
    if (!Objects.equals(this.workflowObjectName, other.workflowObjectName)) {
      return false;
    }
    if (!Objects.equals(this.objectId, other.objectId)) {
      return false;
    }
    if (!Objects.equals(this.objectName, other.objectName)) {
      return false;
    }
    return true;
  }

  /**
   * This is protected, so a subclass can override it and change whether the workflow name, id and
   * submitted flag are written by encodeJSON.
   */
  protected boolean showWorkflow() {
    return showWorkflow;
  }

  public String getRawValue() {
    return rawValue;
  }

  public void setRawValue(String rawValue) {
    this.rawValue = rawValue;
  }

  /**
   * objType, entity, rawValue and objectId are always appended. The workflow name, id and
   * submitted flag are appended only when showWorkflow() is true. The object class, object name,
   * workflow object name and unexpandedValue are skipped when they are null.
   */
  @Override
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    b.startObject()
            .append("objType", objType)
            .append("entity", entity)
            .append("rawValue", rawValue);
    if (showWorkflow()) {
      b.append("workflowName", workflowName)
              .append("workflowId", workflowId)
              .append("submitted", submitted);
    }
    if (workflowObjectClass != null) {
      b.append("workflowObjectClass", workflowObjectClass);
    }
    if (workflowObjectName != null) {
      b.append("workflowObjectName", workflowObjectName);
    }
    if (unexpandedValue != null) {
      b.append("unexpandedValue", unexpandedValue);
    }
    b.append("objectId", objectId);
    if (objectName != null) {
      b.append("objectName", objectName);
    }
    return b.endObject();
  }

  /**
   * Reads back the nine identifying fields, including the workflow ones. rawValue, unexpandedValue
   * and showWorkflow are not read, so they keep whatever values this instance already had.
   */
  @Override
  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    objType = jb.readInt("objType");
    entity = jb.readInt("entity");
    workflowName = jb.readString("workflowName");
    workflowId = jb.readString("workflowId");
    workflowObjectClass = jb.readString("workflowObjectClass");
    workflowObjectName = jb.readString("workflowObjectName");
    objectId = jb.readString("objectId");
    objectName = jb.readString("objectName");
    submitted = jb.readBoolean("submitted");
    return jb;
  }

  /**
   * Catches the mapping failure and returns fixed text instead, so toString never throws
   * NoJSONMappingException.
   */
  @Override
  public String toString() {
    try {
      return JSONUtils.convertToJSON(0, null, this);
    } catch (NoJSONMappingException ex) {
      return "json mapping failure";
    }
  }

  /**
   * Call this before encoding if the JSON should include workflowName, workflowId and submitted.
   */
  public void setShowWorkflow(boolean showWorkflow) {
    this.showWorkflow = showWorkflow;
  }

  public void setUnexpandedValue(String unexpandedValue) {
    this.unexpandedValue = unexpandedValue;
  }

  public String getUnexpandedValue() {
    return unexpandedValue;
  }
}
