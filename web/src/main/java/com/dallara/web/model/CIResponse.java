package com.dallara.web.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.cmdb2.CI;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model class for a configuration item response. Instances of this 
 * class are returned to the client.
 */
@XmlRootElement
public class CIResponse implements JSONSupport {

    /**
     * Either field may be null. encodeJSON still produces an object.
     */
    private CI ci;
    
    private Link link;

    public CIResponse(CI ci, Link link) {
        this.ci = ci;
        this.link = link;
    }

    public CI getCI() {
        return ci;
    }

    public void setCI(CI configurationItem) {
        this.ci = configurationItem;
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
        // A missing CI is written as the string "{}" under the key "ci" rather than being left
        // out.
        if (ci != null) {
            System.out.println("CI: " + ci.getClass().getName());
            jBuilder.append(this.getCI());
        } else {
            jBuilder.append("ci", "{}");
        }
        // The "link" key is always written, and holds null when no link is set.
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
        // If encoding fails, the exception is printed and the plain field summary below is
        // returned instead, so toString never throws NoJSONMappingException.
        try {
            JSONUtils.JBuilder jBuilder = JSONUtils.create(2, null);
            return encodeJSON(jBuilder).toString();
        } catch (NoJSONMappingException jem) {
            System.out.println(jem);
        }
        return "ConfigurationItemResponse{"
                + "configurationItem=" + ci
                + ", link=" + link
                + '}';
    }
}
