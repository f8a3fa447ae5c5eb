/*
 * Holds one workflow group's identity, parent link, name, description, access list, tags and
 * trigger variable map as plain properties. Java serialization and the JSONSupport methods carry
 * it between processes: encodeJSON writes the seven properties as one JSON object, and decodeJSON
 * reads the same member names back into this instance. Setters and decodeJSON both overwrite
 * fields in place, so no call order is needed.
 */
package com.dallara.wf.model;

import com.dallara.situate.Acl;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.TriggerVarMap;

import java.io.Serializable;

/**
 * A workflow group (folder) of a queue. The top group has id "1" and no parent; the others name
 * their parent by parentId. Saved with XStream in the queue's groups.xml.
 */
public class Group implements Serializable, JSONSupport {

    /**
     * Changing this value makes previously serialized Groups fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String parentId;
    private String name;
    private String description;
    private Acl acl;
    private Workflow.Tag[] tags;
    private TriggerVarMap varMap;

    public Group() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Acl getAcl() {
        return acl;
    }

    public void setAcl(Acl acl) {
        this.acl = acl;
    }

    public Workflow.Tag[] getTags() {
        return tags;
    }

    public void setTags(Workflow.Tag[] tags) {
        this.tags = tags;
    }

    public TriggerVarMap getVarMap() {
        return varMap;
    }

    public void setVarMap(TriggerVarMap varMap) {
        this.varMap = varMap;
    }

    /**
     * Members are written in field order with the same keys decodeJSON reads, so renaming a key
     * here needs the same change there.
     */
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        return b.startObject().append("id", id).append("parentId", parentId)
                .append("name", name).append("description", description)
                .append("acl", acl).append("tags", tags).append("varMap", varMap)
                .endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        id = jb.readString("id");
        parentId = jb.readString("parentId");
        name = jb.readString("name");
        description = jb.readString("description");
        acl = (Acl) jb.readObject(Acl.class, "acl");
        // Only tags is guarded by hasMember: when the member is absent the field keeps its prior
        // value, null on a freshly built Group, instead of being overwritten.
        if (jb.hasMember("tags")) {
            tags = (Workflow.Tag[]) jb.readObjectArray(Workflow.Tag.class, "tags");
        }
        varMap = (TriggerVarMap) jb.readObject(TriggerVarMap.class, "varMap");
        // Returns the reader it was given so calls can chain.
        return jb;
    }
}
