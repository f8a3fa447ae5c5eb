package com.dallara.wf;

import java.io.Serializable;

/**
 * A "where is this object used" query sent by a client. The type codes are those of
 * DependencyQuery2 (1 workflow, 2 user, 3 calendar, 4 asset, 5 script, 7 endpoint).
 */
public class DependencyQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final String id;
    private final String name;

    public DependencyQuery(int type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
