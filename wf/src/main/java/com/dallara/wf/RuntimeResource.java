package com.dallara.wf;

import java.io.Serializable;
import java.util.Objects;

/**
 * Something a workflow needs when it runs: type 1 an asset (host), 2 a CMDB CI, 3 a group, 4 a
 * run-as user; objectId names it. Equal type and id mean the same resource.
 */
public class RuntimeResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final String objectId;

    public RuntimeResource(int type, String objectId) {
        this.type = type;
        this.objectId = objectId;
    }

    public int getType() {
        return type;
    }

    public String getObjectId() {
        return objectId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RuntimeResource)) {
            return false;
        }
        RuntimeResource o = (RuntimeResource) obj;
        return type == o.type && Objects.equals(objectId, o.objectId);
    }

    @Override
    public int hashCode() {
        return 31 * type + Objects.hashCode(objectId);
    }

    @Override
    public String toString() {
        return "RuntimeResource[type=" + type + ", id=" + objectId + "]";
    }
}
