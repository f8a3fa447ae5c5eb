/*
 * A trigger configuration type whose clone casts the copy from the superclass to this type, and
 * whose difference check passes both arguments straight to the superclass.
 */
package com.dallara.wf.config;

import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;

/**
 * Adds no fields. Cloning and comparison are left entirely to TriggerConfigObject.
 */
public class ActionTriggerConfig extends TriggerConfigObject {

  static final long serialVersionUID = -7111043889043632830L;

  @Override
  public Object clone() throws CloneNotSupportedException {
    ActionTriggerConfig c = (ActionTriggerConfig) super.clone();
    return c;
  }

  @Override
  public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs) {
    super.getDifferences(diffs, rhs);
  }
}
