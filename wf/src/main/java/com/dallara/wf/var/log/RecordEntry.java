/*
 * Base for the serializable entries of a debug record: holds the source and variable shared by
 * every kind, and encodes them with the numeric kind each subclass reports through getType.
 */
package com.dallara.wf.var.log;

import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;

public abstract class RecordEntry implements Serializable, JSONSupport {
  public RecordEntry() {
  }

  public abstract int getType();

  /**
   * Kind codes written as the "type" field, so a ResultRecordEntry encodes "type" as 1 and a
   * ParamRecordEntry as 3.
   */
  static final int RESULT = 1, ASSIGN = 2, PARAM = 3;

  public String getSource() {
    return source;
  }

  public String getVariable() {
    return variable;
  }

  public void setVariable(String variable) {
    this.variable = variable;
  }

  private static final long serialVersionUID = -5925087193266916848L;
  protected String source, variable;

  @Override
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    return b
      .startObject()
        .append("type",getType())
        .append("source",source)
        .append("variable",variable)
      .endObject()
      ;
  }

}
