/*
 * Base formatter for trigger statuses. After the Formatter base parts, it calls the
 * writeExecutedBy hook, then lists the effective user and the trigger's variables. Subclasses call
 * this method first and then add their own lines.
 */
package com.dallara.wf.text.formatter;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.text.Formatter;
import com.dallara.wf.trigger.status.TriggerStatus;

import java.util.HashMap;
import java.util.Map;

public class TriggerStatusFormatter extends Formatter {

  @Override
  public void paintCustomParts(FormatWriter formatWriter, TaskStatus tsx,
      Object obj) {
    super.paintCustomParts(formatWriter, tsx, obj);
    // This cast is unchecked, so any status reaching here must be a TriggerStatus.
    TriggerStatus ts = (TriggerStatus) tsx;
    writeExecutedBy(formatWriter, tsx);
    formatWriter.addLabel("Running As:");
    formatWriter.addValue(ts.getEffectiveUser(), null, null, 0);
    
    // Parameters
    formatWriter.addLabel("Variables:");
    StringBuilder b = new StringBuilder();
    boolean first = true;
    HashMap<String,String> v = ts.getVariables();
    if (v != null && v.size() > 0) {
      for (Map.Entry<String, String> e : v.entrySet()) {
        if (first) {
          first = false;
        } else {
          b.append("\n");
        }
        b.append(e.getKey());
        b.append(" = ");
        b.append(e.getValue());
      }
    }
    String s = b.toString();
    if (s == null || s.isEmpty()) {
      s = "<none>";
    }
    formatWriter.addValue(s, null, null, 0);  
  }

  /**
   * Hook called before the Running As line; it does nothing here, so subclasses can override it to
   * add their own lines at that point.
   */
  public void writeExecutedBy(FormatWriter fw, TaskStatus tsx) {
    /* No action; override */
  }
  
  @Override
  public void paintInstanceParts(FormatWriter formatWriter, TaskStatus tsx,
      Object obj) {
    super.paintInstanceParts(formatWriter, tsx, obj);
  }
  
}
