/*
 * Collects the debug entries gathered for one execution model path and source, and turns them into
 * JSON. Callers create it with the path and source and append entries through addRecord.
 * encodeJSON then writes both strings and the whole entry list in insertion order. After
 * construction, only the entry list changes.
 */
package com.dallara.wf.var.log;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DebugRecord implements Serializable, JSONSupport {
  private static final long serialVersionUID = 5416487980083973133L;

  public DebugRecord(String executionModelPath, String source) {
    this.executionModelPath = executionModelPath;
    this.source = source;
  }

  /**
   * Appends in call order without checks, so null or repeated entries are kept exactly as given.
   */
  public void addRecord(RecordEntry e) {
    entries.add(e);
  }

  /**
   * Returns the backing list itself, so changes the caller makes to it appear in later encodeJSON
   * output.
   */
  public List<RecordEntry> getRecords() {
    return entries;
  }


  public String getExecutionModelPath() {
    return executionModelPath;
  }


  public String getSource() {
    return source;
  }

  // instance data-----------------
  private final List<RecordEntry> entries = new ArrayList<>();
  private final String executionModelPath;
  private final String source;

  @Override
  public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
    return b
      .startObject()
        .append("executionModelPath",executionModelPath)
        .append("source",source)
        .append("records",entries)
      .endObject()
      ;
  }

  // decoding is not supported; the reader is returned unchanged
  @Override
  public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
    return jb;
  }

}
