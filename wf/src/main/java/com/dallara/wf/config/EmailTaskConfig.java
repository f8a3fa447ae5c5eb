/*
 * Holds the settings of an email workflow step: sender, recipient and copy address strings,
 * subject, body, extra headers, plain and HTML parts, an endpoint name and a list of nested
 * EmailAttachment records. Values come in through setters or decodeJSON and go out through
 * getters, encodeJSON or Java serialization; in both JSON methods the superclass fields come
 * first, then this class's keys. clone gives a copy whose attachment list holds cloned elements,
 * so copies can be edited on their own. getDifferences builds readable change entries against
 * another config, while equals and hashCode also cover body, addheaders and version, which
 * getDifferences does not compare.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The version field starts at 2 and is reported through getObjectVersion; the superclass's own
 * state is included in equals and JSON but not in hashCode.
 */
public class EmailTaskConfig
    extends WorkflowConfigObject
{
    /**
     * One attachment entry, built from two ints and four strings, with no superclass state of its
     * own to encode or compare.
     */
    public static class EmailAttachment
        implements Serializable, JSONSupport, Cloneable
    {
        /**
         * All fields stay null or 0 until setters or decodeJSON fill them.
         */
        public EmailAttachment()
        {
        }

        /**
         * This form stores the path in what and leaves asset and path null.
         */
        public EmailAttachment(int kind, String path)
        {
            // type and cid are left at 0 and null here.
            this.kind = kind;
            this.what = path;
        }

        /**
         * This form sets what to null, so getWhat() returns null for attachments built this way.
         */
        public EmailAttachment(int kind, String asset, String path)
        {
            this.kind = kind;
            this.asset = asset;
            this.path  = path;
            this.what  = null;
        }

        // Property: kind
        public int getKind()
        {
            return kind;
        }

        public void setKind(int k)
        {
            kind = k;
        }

        // Property: what
        public String getWhat()
        {
            return what;
        }

        public void setWhat(String w)
        {
            what = w;
        }

        public String getAsset()
        {
            return asset;
        }

        public void setAsset(String a)
        {
            asset = a;
        }

        public String getPath()
        {
            return path;
        }

        public void setPath(String s)
        {
            path = s;
        }

        @Override
        public Object clone()
        throws CloneNotSupportedException
        {
            // Object.clone already gives a field-by-field copy, and since every field is a String
            // or an int, the copy shares nothing that can be changed through the original.
            EmailAttachment a = (EmailAttachment)super.clone();

            a.kind = this.kind;
            a.what = this.what;
            a.asset = this.asset;
            a.path = this.path;
            a.cid = this.cid;
            a.type = this.type;


            return a;
        }
        
        /**
         * Hashes only kind, what, asset and path, while equals also checks type and cid. Equal
         * objects still hash alike. Any field added here must also be checked in equals.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 11 * hash + this.kind;
            hash = 11 * hash + Objects.hashCode(this.what);
            hash = 11 * hash + Objects.hashCode(this.asset);
            hash = 11 * hash + Objects.hashCode(this.path);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final EmailAttachment other = (EmailAttachment) obj;
            if (this.kind != other.kind) {
                return false;
            }
            if (this.type != other.type) {
                return false;
            }
            if (!Objects.equals(this.what, other.what)) {
                return false;
            }
            if (!Objects.equals(this.asset, other.asset)) {
                return false;
            }
            if (!Objects.equals(this.path, other.path)) {
                return false;
            }
            if (!Objects.equals(this.cid, other.cid)) {
                return false;
            }
            return true;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
         
        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }
        
        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
                throws NoJSONMappingException
        {
            // A flat JSON object of the six fields with no superclass part; decodeJSON reads the
            // same six keys.
            return b.startObject().append("kind",kind).append("what",what).
                     append("asset",asset).append("path",path).
                     append("type",type).append("cid",cid).
                     endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
                throws JSONException
        {
            kind = jb.readInt("kind");
            what = jb.readString("what");
            asset = jb.readString("asset");
            path = jb.readString("path");
            type = jb.readInt("type");
            cid  = jb.readString("cid");
            return jb;
        }

        // Instance Variables
        private int kind;
        private String what;
        private String asset;
        private String path;
        private String cid;
        private int type;

       // Static values
        static final long serialVersionUID = 3869863334793831L;
    }

    /**
     * A new config has null strings, hasHtml false, a null attachment list and version 2.
     */
    public EmailTaskConfig()
    {
    }

    // Property: from
    public String getFrom()
    {
        return from;
    }

    public void setFrom(String updateTo)
    {
        from = updateTo;
    }

    // Property: to
    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public String getCc()
    {
        return cc;
    }

    public void setCc(String cc)
    {
        this.cc = cc;
    }

    // Property: subject
    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getBody()
    {
        return body;
    }

    public void setBody(String b)
    {
        body = b;
    }
    
    public String getAddheaders()
    {
        return addheaders;
    }

    public void setAddheaders(String b)
    {
        addheaders = b;
    }

    // Property: text part
    public String getTextPart()
    {
        return textPart;
    }

    public void setTextPart(String textPart)
    {
        this.textPart = textPart;
    }

    // Property: html part
    public String getHtmlPart()
    {
        return htmlPart;
    }

    public void setHtmlPart(String htmlPart)
    {
        this.htmlPart = htmlPart;
    }

    /**
     * Returns the stored list itself, so a caller's adds or removes change this config directly.
     */
    public ArrayList<EmailAttachment> getAttachments()
    {
        return attachments;
    }

    public void setAttachments(ArrayList<EmailAttachment> attachments)
    {
        // Stores the caller's list by reference; later edits to that list show up in this config
        // and in its JSON.
        this.attachments = attachments;
    }

    // Property: hasHtml
    public boolean hasHtml()
    {
        return hasHtml;
    }

    public void setHasHtml(boolean h)
    {
        hasHtml = h;
    }

    @Override
    public int getObjectVersion()
    {
        // Returns 2 for objects built in code and whatever stored value decodeJSON read for loaded
        // ones.
        return version;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // super.clone copies the inherited state, and the assignments below cover this class's
        // fields; only the attachment list needs more than a reference copy.
        EmailTaskConfig obj = (EmailTaskConfig)super.clone();

        obj.from      = from;
        obj.to        = to;
        obj.cc        = cc;
        obj.bcc       = bcc;
        obj.subject   = subject;
        obj.body      = body;
        obj.addheaders = addheaders;
        obj.textPart  = textPart;
        obj.htmlPart  = htmlPart;
        obj.hasHtml   = hasHtml;
        obj.version   = version;
        // The list is rebuilt with cloned elements so that edits to the copy's attachments leave
        // the original's untouched. A null list stays null.
        if (attachments != null)
        {
            obj.attachments = new ArrayList<EmailAttachment>();
            for (EmailAttachment a : attachments)
            {
                obj.attachments.add((EmailAttachment)a.clone());
            }
        }
        else
        {
            obj.attachments = null;
        }
        // The raw field is copied, so a null endpoint stays null in the copy and getEndpoint on
        // either object still returns the fallback.
        obj.endpoint = endpoint;

        return obj;
    }
    
    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    /**
     * Only this getter replaces null with "DefaultEmail". The field stays null, and encodeJSON,
     * equals, getDifferences and queryDependencies all use the raw value.
     */
    public String getEndpoint() {
        if (endpoint == null) {
            return "DefaultEmail";
        }
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
   
    public static final int TYPE_ATTACHMENT = 0;
    public static final int TYPE_INLINE = 1;

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs)
    {
        EmailTaskConfig r = (EmailTaskConfig)rhs;

        // Compared fields and attachment lists may be null on either object; a null attachment
        // list is treated as empty. endpoint is compared raw, without the "DefaultEmail" fallback.
        if (!Objects.equals(from, r.from))
            diffs.add(new Difference(Difference.DF_MODIFIED,"From address was changed",from,r.from));
        if (!Objects.equals(to, r.to))
            diffs.add(new Difference(Difference.DF_MODIFIED,"From to was changed",to,r.to));
        if (!Objects.equals(cc, r.cc))
            diffs.add(new Difference(Difference.DF_MODIFIED,"Cc address was changed",cc,r.cc));
        if (!Objects.equals(bcc, r.bcc))
            diffs.add(new Difference(Difference.DF_MODIFIED,"Bcc address was changed",bcc,r.bcc));
        if (!Objects.equals(subject, r.subject))
            diffs.add(new Difference(Difference.DF_MODIFIED,"From address was changed",subject,r.subject));
        if (!Objects.equals(textPart, r.textPart))
            diffs.add(new Difference(Difference.DF_MODIFIED,"Plain text message was changed",textPart,r.textPart));
        if (!Objects.equals(htmlPart, r.htmlPart))
            diffs.add(new Difference(Difference.DF_MODIFIED,"HTML mail message was changed",htmlPart,r.htmlPart));
        // The two booleans are turned into values Difference can hold through
        // Difference.fromBoolean before being recorded.
        if (hasHtml != r.hasHtml)
            diffs.add(new Difference(Difference.DF_MODIFIED,"Has HTML flag changed",
                Difference.fromBoolean(hasHtml),Difference.fromBoolean(r.hasHtml)));
        if (!Objects.equals(endpoint, r.endpoint))
            diffs.add(new Difference(Difference.DF_MODIFIED,"Endpoint change",endpoint,r.endpoint));
        
        // Deal with attachments
        if (attachments != null)
        for(EmailAttachment a : attachments)
        {
            // contains uses EmailAttachment.equals, which covers all six fields, cid and type
            // included. A change to any of them shows as one entry here and one in the loop below.
            // List order is ignored here. When getWhat() is null the path is reported instead.
            if (r.attachments == null || !r.attachments.contains(a))
                diffs.add(new Difference(Difference.DF_ADDED,"Attachment has been added",a.getWhat() != null ? a.getWhat() : a.getPath(),null));
        }
        // Mirror of the loop above: each of r's attachments missing from this list gives a
        // DF_DELETED entry with null in the first value slot. Because contains only tests
        // presence, counts are ignored; with this list [x, x] and r's list [x], neither loop adds
        // an entry.
        if (r.attachments != null)
        for(EmailAttachment b : r.attachments)
        {
            if (attachments == null || !attachments.contains(b))
                diffs.add(new Difference(Difference.DF_DELETED,"Attachment has been added",null,b.getWhat() != null ? b.getWhat() : b.getPath()));
        }
    }

    @Override
    public void queryDependencies(DependencyQueryEngine e)
    {
        super.queryDependencies(e);
        // The raw field is passed rather than getEndpoint(), so the "DefaultEmail" fallback has no
        // effect here.
        e.testMatch(DependencyQuery2.OBJ_ENDPOINT,endpoint);
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
            throws NoJSONMappingException
    {
        // The object is opened before the superclass call so that inherited fields are written
        // into this same JSON object.
        b.startObject();
        // Writes the inherited fields into the object just opened, before the keys below.
        super.encodeJSON(b);

        // attachments is written as an array whose elements use EmailAttachment.encodeJSON;
        // decodeJSON reads it back with readArrayList under the same key.
        return b.append("from",from).append("to",to).
                 append("cc",cc).append("bcc",bcc).
                 append("subject",subject).append("body",body).append("addheaders",addheaders).
                 append("textPart",textPart).append("htmlPart",htmlPart).
                 append("hasHtml",hasHtml).append("attachments",attachments).
                 append("version", version).append("endpoint",endpoint).
                 endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
        throws JSONException
    {
        // The superclass is read first, matching the order encodeJSON writes it.
        super.decodeJSON(jb);
        from = jb.readString("from");
        to = jb.readString("to");
        cc = jb.readString("cc");
        bcc = jb.readString("bcc");
        subject = jb.readString("subject");
        body = jb.readString("body");
        addheaders = jb.readString("addheaders");
        textPart = jb.readString("textPart");
        htmlPart = jb.readString("htmlPart");
        // The flag is read separately from the text and HTML parts, so a config can carry htmlPart
        // text with hasHtml false.
        hasHtml = jb.readBoolean("hasHtml");
        // Each element is decoded as an EmailAttachment through its own decodeJSON.
        attachments = jb.readArrayList(EmailAttachment.class,"attachments");
        // The stored value overwrites the field default of 2. Objects created in code keep 2, and
        // getObjectVersion reports it.
        version = jb.readInt("version");
        endpoint = jb.readString("endpoint");
        return jb;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 83 and adds the next field's hash; null fields add 0 through
        // Objects.hashCode. The attachment list hashes through ArrayList.hashCode, which walks the
        // elements in order, so it agrees with the order-sensitive equals below.
        int hash = 5;
        hash = 83 * hash + Objects.hashCode(this.from);
        hash = 83 * hash + Objects.hashCode(this.to);
        hash = 83 * hash + Objects.hashCode(this.cc);
        hash = 83 * hash + Objects.hashCode(this.bcc);
        hash = 83 * hash + Objects.hashCode(this.subject);
        hash = 83 * hash + Objects.hashCode(this.body);
        hash = 83 * hash + Objects.hashCode(this.addheaders);
        hash = 83 * hash + Objects.hashCode(this.textPart);
        hash = 83 * hash + Objects.hashCode(this.htmlPart);
        hash = 83 * hash + (this.hasHtml ? 1 : 0);
        hash = 83 * hash + Objects.hashCode(this.attachments);
        hash = 83 * hash + Objects.hashCode(this.endpoint);
        hash = 83 * hash + this.version;
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        // The getClass test means an instance of a subclass never equals an EmailTaskConfig, and
        // super.equals must pass before any field here is checked.
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        if (!super.equals(obj))
            return false;

        final EmailTaskConfig other = (EmailTaskConfig) obj;

        // The primitive fields are compared first because they are cheapest; the order does not
        // change the result.
        if (this.hasHtml != other.hasHtml)
            return false;

        if (this.version != other.version)
            return false;

        if (!Objects.equals(this.from, other.from))
            return false;

        if (!Objects.equals(this.to, other.to))
            return false;

        if (!Objects.equals(this.cc, other.cc))
            return false;

        if (!Objects.equals(this.bcc, other.bcc))
            return false;

        if (!Objects.equals(this.subject, other.subject))
            return false;

        if (!Objects.equals(this.body, other.body))
            return false;

        if (!Objects.equals(this.addheaders, other.addheaders))
            return false;

        if (!Objects.equals(this.textPart, other.textPart))
            return false;

        if (!Objects.equals(this.htmlPart, other.htmlPart))
            return false;

        if (!Objects.equals(this.endpoint, other.endpoint))
            return false;

        // ArrayList.equals compares in order, so the same attachments in a different order make
        // two configs unequal, even though getDifferences reports nothing.
        if (!Objects.equals(this.attachments, other.attachments))
            return false;

        return true;
    }
    /**
     * The address fields are stored and compared as whole strings; nothing here splits or checks
     * them.
     */
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String body;
    private String addheaders;
    private String textPart;
    private String htmlPart;
    private boolean hasHtml;
    /**
     * Null by default. clone, getDifferences and equals each accept a null list, and
     * getDifferences treats it as empty while equals does not.
     */
    private ArrayList<EmailAttachment> attachments;
    private String endpoint;
    /**
     * Written and read as the "version" key, so a loaded config takes the stored number in place
     * of this default.
     */
    private int version = 2;

    // static values
    static final long serialVersionUID = 3865063334793833L;
}
