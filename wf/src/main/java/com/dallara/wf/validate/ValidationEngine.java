/*
 * Single-method contract that validates a ValidationSession for a Principal.
 */
package com.dallara.wf.validate;

import com.dallara.situate.Principal;

public interface ValidationEngine
{
    public void validate(Principal from, ValidationSession session, boolean im);
}
