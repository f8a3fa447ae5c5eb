package com.dallara.wf;

/**
 * Kind of a runtime trigger, as returned by Trigger.type(). The ordinal is sent to clients as the
 * trigger's "type" attribute, so new kinds go at the end.
 */
public enum TriggerType {
    MANUAL,
    FILE,
    SCHEDULE,
    WORKFLOW,
    ACTION,
    EVENT,
    SYSD,
    ALERT,
    EMAIL,
    CI
}
