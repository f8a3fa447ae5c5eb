package com.dallara.wf;

import com.dallara.situate.SitEvent;

/**
 * Receives the "rule" events whose guid it names (see WorkflowMgr.addRuleEventMonitor).
 */
public interface RuleEventMonitor {

    String getGuid();

    void handleEvent(SitEvent event);
}
