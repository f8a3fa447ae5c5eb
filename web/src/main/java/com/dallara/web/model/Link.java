/*
 * Holds a relation name and a target URI and writes them as a JSON object with "rel" and "href"
 * keys; the JAXB root annotation also allows XML output. encodeJSON reads the fields through the
 * getters, and toString reuses encodeJSON, falling back to a plain field listing if encoding
 * throws.
 */
package com.dallara.web.model;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.net.URI;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Helper class for the JAX-RS API.
 *
 * Objects of this class can be encoded in either XML (JAXB) or JSON.
 */
@XmlRootElement
public class Link implements JSONSupport {

    private String rel;
    private URI href;

    public String getRel() {
        return rel;
    }

    public void setRel(String aRel) {
        rel = aRel;
    }

    public URI getHref() {
        return href;
    }

    public void setHref(URI aHref) {
        href = aHref;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jBuilder) throws NoJSONMappingException {
        jBuilder.startObject();
        jBuilder.append("rel", this.getRel());
        // The URI is written as its string form; a null URI still yields an "href" key with a null
        // value, and rel is passed through even when null.
        if (this.getHref() != null) {
            jBuilder.append("href", this.getHref().toString());
        } else {
            jBuilder.append("href", null);
        }
        jBuilder.endObject();

        return jBuilder;
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jReader) throws JSONException {

        return jReader;
    }

    @Override
    public String toString() {
        try {
            JSONUtils.JBuilder jBuilder = JSONUtils.create(2, null);
            return encodeJSON(jBuilder).toString();
        } catch (NoJSONMappingException jem) {
            // do nothing
        }
        return "Link{"
                + "rel=" + rel
                + ", href=" + href
                + '}';
    }
}
