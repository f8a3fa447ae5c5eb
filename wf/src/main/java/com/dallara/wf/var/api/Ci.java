/*
 * Wraps one configuration item for workflow scripts, exposing its id, its type name, single
 * property values and its JSON form. The Principal arguments are not read.
 */
package com.dallara.wf.var.api;

import com.dallara.situate.Any;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.Principal;
import com.dallara.situate.cmdb2.CI;
import com.dallara.situate.log.LogFactory;

import org.apache.commons.logging.Log;

public class Ci {
    @SuppressWarnings("hiding")
    private static final Log log = LogFactory.getLog(CMDB.class);

    public static final int objectID = 20014;

    private final CI ci;

    public Ci(CI ci) {
        this.ci = ci;
    }

    public String getId(Principal principal) {
        return ci.getId();
    }

    public Any getField(Principal principal, String fieldName) throws NotImplementedException {
        log.fatal("getField " + fieldName + " called in CI", new Exception());
        // When getAttribute gives null, NotImplementedException is thrown instead of null being
        // returned.
        Any v = ci.getProperties().getAttribute(fieldName);
        if (v == null) {
            throw new NotImplementedException();
        }
        return v;
    }

    public String getTypeName(Principal principal) {
        return ci.getTypeName();
    }

    public String toJSON(Principal principal) {
        JSONUtils.JBuilder builder = JSONUtils.create(2, null);
        try {
            // A mapping failure is rethrown as an unchecked IllegalStateException.
            ci.encodeJSON(builder);
        } catch (NoJSONMappingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

}
