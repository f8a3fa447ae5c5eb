/*
 * Wraps a workflow group, its access-control list and a link into one response that encodes as a
 * single JSON object with "group", "acl" and "link" keys. The constructor or setters fill the
 * fields, encodeJSON writes them in that fixed order, and toString reuses encodeJSON, with a plain
 * field listing when encoding throws. decodeJSON reads nothing and returns the reader untouched,
 * so decoding fills no fields.
 */
package com.dallara.web.model;

import com.dallara.situate.Acl;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.model.Group;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WorkflowGroupResponse implements JSONSupport {

    private Group group;
    private Acl acl;
    private Link link;

    public WorkflowGroupResponse(Group group, Acl acl, Link link) {
        this.group = group;
        this.acl = acl;
        this.link = link;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public Acl getAcl() {
        return acl;
    }

    public void setAcl(Acl acl) {
        this.acl = acl;
    }

    public Link getLink() {
        return link;
    }

    public void setLink(Link link) {
        this.link = link;
    }

    /**
     * Nothing to decode.
     *
     * @param jReader expected to be a JSON object.
     * @return jReader
     * @throws JSONException if there is an underlying problem.
     */
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jReader) throws JSONException {
        // nothing to see here
        return jReader;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jBuilder) throws NoJSONMappingException {
        jBuilder.startObject();
        // Each absent member is written as an explicit null entry, so every encoded response
        // carries all three keys.
        if (group != null) {
            jBuilder.append("group", this.getGroup());
        } else {
            jBuilder.append("group", null);
        }
        if (acl != null) {
            // Unlike group and link, which are handed to the builder as objects, the ACL is first
            // converted with its own toJSON() and that result is appended.
            jBuilder.append("acl", this.getAcl().toJSON());
        } else {
            jBuilder.append("acl", null);
        }
        if (link != null) {
            jBuilder.append("link", this.getLink());
        } else {
            jBuilder.append("link", null);
        }
        jBuilder.endObject();

        return jBuilder;
    }

    @Override
    public String toString() {
        try {
            JSONUtils.JBuilder jBuilder = JSONUtils.create(2, null);
            return encodeJSON(jBuilder).toString();
        } catch (NoJSONMappingException jem) {
            System.out.println(jem);
        }
        return "WorkflowGroupResponse{"
                + "group=" + group
                + ", acl=" + acl
                + ", link=" + link
                + '}';
    }
}
