/*
 * Extends Ci with two endpoint objects, from and to, fixed at construction alongside the CI handed
 * to the superclass. Each getter wraps its endpoint in a fresh Ci on every call and returns null
 * when that endpoint is null, while toJSON defers to the superclass unchanged.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Principal;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.log.LogFactory;

import org.apache.commons.logging.Log;

public class Relationship extends Ci {
    @SuppressWarnings("hiding")
    private static final Log log = LogFactory.getLog(CMDB.class);

    public static final int objectID = 20015;

    private final CI from;
    private final CI to;

    public Relationship(CI ci,CI from, CI to) {
        super(ci);
        this.from = from;
        this.to = to;
    }

    public Ci getFrom( Principal principal) {
        if (from == null) {
            return null;
        }
        Ci c = new Ci(from);
        return c;
    }

    public Ci getTo(Principal principal) {
        if (to == null) {
            return null;
        }
        return new Ci(to);
    }

    @Override
    public String toJSON(Principal principal) {
        return super.toJSON(principal);
    }

}
