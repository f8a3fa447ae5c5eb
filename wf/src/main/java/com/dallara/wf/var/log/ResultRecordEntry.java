/*
 * Snapshots the outcome of evaluating one input, read from a Result at construction: success flag,
 * first error, the value as JSON text with its class name, and the captured stdout and trace
 * output. Every field except convertError is set in the constructor; convertError stays null until
 * setConvertError is called.
 */
package com.dallara.wf.var.log;

import com.dallara.situate.Any;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.sel.Result;

public class ResultRecordEntry extends RecordEntry {
  public int getType() {
    return RESULT;
  }

  /**
   * r must not be null, since every field is read from it straight away.
   */
  public ResultRecordEntry(String source, String input, Result r) {
    this.source = source;
    this.input = input;
    success = r.isSuccessful();
    error = r.getFirstError();
    Any a = r.getExpressionResult();
    // With no expression result, or one whose toJSON throws, jsonResult and resultType both stay
    // null; resultType is assigned only after toJSON returns.
    if (a != null) {
      try {
        jsonResult = a.toJSON();
        resultType = a.getClassName();
      } catch (NoJSONMappingException ex) {
        jsonResult = null;
      }
    } else
      jsonResult = null;
    stdout = r.getStdout();
    traceout = r.getTraceout();
  }

  public String getInput() {
    return input;
  }

  public boolean isSuccess() {
    return success;
  }

  public com.dallara.situate.sel.Error getError() {
    return error;
  }

  public String getJSONResult() {
    return jsonResult;
  }

  public String getStdout() {
    return stdout;
  }

  public String getTraceout() {
    return traceout;
  }

  public String getResultType() {
    return resultType;
  }

  public String getConvertError() {
    return convertError;
  }

  public void setConvertError(String convertError) {
    this.convertError = convertError;
  }

  public static final long serialVersionUID = 2985167614272791242L;
  private final String input, stdout, traceout;
  private String jsonResult, resultType, convertError;
  private final boolean success;
  private final com.dallara.situate.sel.Error error;

  @Override
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    // Opens this entry's object before the shared RecordEntry fields are written, then appends the
    // result fields and closes it; the error is reachable only through getError, not in this
    // output.
    b.startObject();
    super.encodeJSON(b)
      .append("input",input)
      .append("success",success)
      .append("jsonResult",jsonResult)
      .append("resultType",resultType)
      .append("stdout",stdout)
      .append("traceout",traceout)
      .append("convertError",convertError)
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
