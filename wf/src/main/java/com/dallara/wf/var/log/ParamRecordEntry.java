/*
 * Captures one parameter value bound to a variable as JSON text plus the value's class name, so it
 * can be logged after the value itself is gone. Encoding appends these two fields after the type,
 * source and variable output shared through RecordEntry.
 */
package com.dallara.wf.var.log;

import com.dallara.situate.Any;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class ParamRecordEntry extends RecordEntry {
  public int getType() {
    return PARAM;
  }

  public ParamRecordEntry(String source, String toVariable, Any value) {
    this.source = source;
    variable = toVariable;
    // A null value, or one whose toJSON throws NoJSONMappingException, leaves both jsonResult and
    // resultType null, because resultType is assigned only after toJSON returns.
    if (value != null)
      try {
        jsonResult = value.toJSON();
        resultType = value.getClassName();
      } catch (NoJSONMappingException ex) {
        jsonResult = null;
      } else
      jsonResult = null;
  }

  public String getJSONResult() {
    return jsonResult;
  }

  public String getResultType() {
    return resultType;
  }

  public static final long serialVersionUID = -6689542503215953270L;

  public String jsonResult;
  public String resultType;

  @Override
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    b.startObject();
    super.encodeJSON(b)
      .append("jsonResult",jsonResult)
      .append("resultType",resultType)
      .endObject()
      ;

    return b;
  }

  // decoding is not supported; the reader is returned unchanged
  @Override
  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    return jb;
  }
}
