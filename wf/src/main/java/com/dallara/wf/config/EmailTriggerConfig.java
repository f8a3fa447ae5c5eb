/*
 * Holds the settings of an email-driven trigger on top of TriggerConfigObject: an Attributes
 * filter set, a list of attachment rules, an endpoint and a variable name. Each attachment rule
 * pairs a matches string with a refiner reference and serialises itself, so the outer JSON methods
 * hand the whole list to the builder and reader. clone gives the copy its own filters and its own
 * list of cloned attachments. queryDependencies passes the endpoint to the engine after the
 * superclass's checks.
 */
package com.dallara.wf.config;

import com.dallara.situate.Attributes;
import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Workflow;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class EmailTriggerConfig
    extends TriggerConfigObject
{
    /**
     * One attachment rule; it implements JSONSupport directly rather than extending a workflow
     * config type, so its JSON holds only matches and refiner.
     */
    public static class Attachment
        implements JSONSupport, Serializable, Cloneable
    {
        public Attachment()
        {
        }

        public String getMatches()
        {
            return matches;
        }
        public void setMatches(String matches)
        {
            this.matches = matches;
        }

        public Workflow.RefinerRef getRefinerRef()
        {
            return refiner;
        }
        public void setRefinerRef(Workflow.RefinerRef r)
        {
            this.refiner = r;
        }
        
        
        /**
         * Hashes the same two fields that equals compares, so equal attachments hash alike.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 89 * hash + Objects.hashCode(this.matches);
            hash = 89 * hash + Objects.hashCode(this.refiner);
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
            final Attachment other = (Attachment) obj;
            if (!Objects.equals(this.refiner, other.refiner)) {
                return false;
            }
            if (!Objects.equals(this.matches, other.matches)) {
                return false;
            }
            return true;
        }
        
        
        @Override
        public Object clone()
            throws CloneNotSupportedException
        {
            // super.clone copies both fields as references; matches is an immutable String, so
            // only refiner gets a separate copy below.
            Attachment a = (Attachment)super.clone();

            a.matches = this.matches;
            // refiner may be null. The copy gets its own RefinerRef, so changes to it do
            // not reach the original.
            a.refiner = (this.refiner == null) ? null : (Workflow.RefinerRef)this.refiner.clone();

            return a;
        }

        @Override
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
                throws NoJSONMappingException
        {
            // No superclass is called here, so the object holds just the two keys read back by
            // decodeJSON.
            b.startObject();

            return b.append("matches",matches).
                     append("refiner",refiner).
                     endObject();
        }

        @Override
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
            throws JSONException
        {
            matches = jb.readString("matches");
            // readObject is given the RefinerRef class to rebuild the value, and its result is
            // cast back to that type.
            refiner = (Workflow.RefinerRef)jb.readObject(Workflow.RefinerRef.class,"refiner");

            return jb;
        }
        private String matches;
        private Workflow.RefinerRef refiner;
        static final long serialVersionUID = -3911199245766450417L;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        EmailTriggerConfig c = (EmailTriggerConfig)super.clone();

        // The copy gets its own Attributes from Attributes.clone, so this line needs filters to be
        // non-null.
        c.filters = (Attributes)this.filters.clone();
        c.endpoint = endpoint;
        c.variable = variable;

        // A new list replaces the one super.clone shared with this object; an attachment whose
        // clone throws is skipped and is missing from the copy.
        c.attachments = new ArrayList<Attachment>();
        for (Attachment a : attachments)
        {
            try
            {
                c.attachments.add((Attachment)a.clone());
            }
            catch (CloneNotSupportedException ex)
            {}
        }

        return c;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
            throws NoJSONMappingException
    {
        // The superclass writes between startObject and endObject, so its keys share one object
        // with filters, attachments, endpoint and variable.
        b.startObject();
        super.encodeJSON(b);

        return b.append("filters",filters).append("attachments",attachments). 
                 append("endpoint",endpoint).append("variable",variable).
                 endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
        throws JSONException
    {
        super.decodeJSON(jb);
        // Keys match encodeJSON; readArrayList is given Attachment.class so it can rebuild each
        // element of the list.
        filters = (Attributes)jb.readObject(Attributes.class,"filters");
        attachments = jb.readArrayList(Attachment.class,"attachments");
        endpoint = jb.readString("endpoint");
        variable = jb.readString("variable");
        return jb;
    }

    public Attributes getFilters()
    {
        return filters;
    }

    public void setFilters(Attributes filters)
    {
        this.filters = filters;
    }

    public ArrayList<Attachment> getAttachments()
    {
        return attachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments)
    {
        this.attachments = attachments;
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public void setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
    }

    public String getVariable() 
    {
        return variable;
    }
    
    public void setVariable(String variable)
    {
        this.variable = variable;
    }
    
    @Override
    public void queryDependencies(DependencyQueryEngine e)
    {
        // The superclass's own tests run first; then the endpoint string is offered to the engine
        // under OBJ_ENDPOINT.
        super.queryDependencies(e);
        e.testMatch(DependencyQuery2.OBJ_ENDPOINT,endpoint);
    }

    @Override
    public int hashCode() {
        // Only this class's four fields are hashed, and equals also needs super.equals, so equal
        // configs still hash alike; attachments hashes by List rules, element by element in order.
        int hash = 5;
        hash = 79 * hash + Objects.hashCode(this.endpoint);
        hash = 79 * hash + Objects.hashCode(this.filters);
        hash = 79 * hash + Objects.hashCode(this.attachments);
        hash = 79 * hash + Objects.hashCode(this.variable);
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
        if (!super.equals(obj)) {
            return false;
        }
        final EmailTriggerConfig other = (EmailTriggerConfig) obj;
        if (!Objects.equals(this.endpoint, other.endpoint)) {
            return false;
        }
        if (!Objects.equals(this.variable, other.variable)) {
            return false;
        }        
        if (!Objects.equals(this.filters, other.filters)) {
            return false;
        }
        // List equality needs the same size and pairwise equal attachments in the same order, so
        // reordering the rules makes two configs unequal.
        if (!Objects.equals(this.attachments, other.attachments)) {
            return false;
        }
        return true;
    }
    
    
   // Instance variables
    Attributes filters = new Attributes();
    /**
     * Both collections start empty rather than null, so clone can copy a freshly constructed
     * config.
     */
    ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    private String endpoint;
    private String variable;

    // static values
    static final long serialVersionUID = -3311199245766450404L;
}
