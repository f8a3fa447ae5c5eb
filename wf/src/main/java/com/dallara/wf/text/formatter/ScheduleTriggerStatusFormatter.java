/*
 * Extends the trigger status view for scheduled triggers. After the inherited trigger lines, it
 * either warns that an automatic run started late or names the user who ran it manually.
 */
package com.dallara.wf.text.formatter;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.text.FormatWriter;
import com.dallara.wf.trigger.status.ScheduleTriggerStatus;

public class ScheduleTriggerStatusFormatter extends TriggerStatusFormatter {

  @Override
  public void paintCustomParts(FormatWriter formatWriter, TaskStatus tsx,
      Object obj) {
    super.paintCustomParts(formatWriter, tsx, obj);
    // This cast is unchecked, so any status passed in must be a ScheduleTriggerStatus, or a
    // ClassCastException is thrown.
    ScheduleTriggerStatus ss = (ScheduleTriggerStatus) tsx;
    if (!ss.isExecutedManually()) {
      if (ss.isStartedLate()) {
        formatWriter.addValue("Warning: executed late [concurrency]", null, null, 0);
      }
    } else {
      formatWriter.addLabel("Executed manually by:");
      formatWriter.addValue(ss.getExecutedBy(), null, null, 0);
    }
  }

  @Override
  public void paintInstanceParts(FormatWriter formatWriter, TaskStatus tsx,
      Object obj) {
    super.paintInstanceParts(formatWriter, tsx, obj);
  }
  
}
