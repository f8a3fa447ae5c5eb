/*
 * Adds no fields or behavior beyond WorkflowConfigObject besides a serialization id.
 */
package com.dallara.wf.config;

import com.dallara.wf.WorkflowConfigObject;

public class DailyPNLConfig extends WorkflowConfigObject {

    static final long serialVersionUID = 7231214690806451302L;

}
