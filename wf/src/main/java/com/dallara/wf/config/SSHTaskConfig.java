/*
 * Holds the endpoint string of an SSH task and counts the task as configured once endpoint is
 * non-null; decodeJSON is the only method here that sets it.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.util.Objects;

/**
 * Config of the SSH tasks: the endpoint that names the host and its credentials.
 */
public class SSHTaskConfig extends WorkflowConfigObject {

    private static final long serialVersionUID = 1L;

    private String endpoint;

    public SSHTaskConfig() {
    }

    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public boolean isConfigured() {
        return endpoint != null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        // Writes no superclass keys, only "endpoint", the one key decodeJSON reads back.
        return b.startObject().append("endpoint", endpoint).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // super.decodeJSON is not called, so inherited fields keep their prior values.
        endpoint = jb.readString("endpoint");
        return jb;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(endpoint, ((SSHTaskConfig) obj).endpoint);
    }

    @Override
    public int hashCode() {
        // Equal objects have equal endpoints, so hashing endpoint alone agrees with equals.
        return Objects.hashCode(endpoint);
    }
}
