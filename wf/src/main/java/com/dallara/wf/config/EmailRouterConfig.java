/*
 * Holds a list of attachment-routing rules and moves them to and from JSON. Each rule keeps
 * regexes for email subject, sender and attachment name, an int flag value for each of those, a
 * copy location, a rename target and a next-business-day start time. The outer config's JSON is
 * the superclass output plus an "attachmentConfig" array of these rules. clone copies the list
 * rule by rule, and equals and hashCode look only at that list.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings(
        {
            "PublicInnerClass", "ClassWithoutLogger", "CloneableImplementsClone","PublicField"
        })
public class EmailRouterConfig extends WorkflowConfigObject
{

    // One routing rule. Equality and hashing cover all nine fields, so two rules decoded from
    // identical JSON compare equal.
    public static class AttachmentConfig implements JSONSupport, Serializable, Cloneable
    {

        public String getEmailSubjectRegex()
        {
            return emailSubjectRegex;
        }


        public void setEmailSubjectRegex( String emailSubjectRegex )
        {
            this.emailSubjectRegex = emailSubjectRegex;
        }


        public String getEmailFromRegex()
        {
            return emailFromRegex;
        }


        public void setEmailFromRegex( String emailFromRegex )
        {
            this.emailFromRegex = emailFromRegex;
        }


        public void setCopyLocation( String copyLocation )
        {
            this.copyLocation = copyLocation;
        }


        public void setTimeNextBusinessDayStarts( String timeNextBusinessDayStarts )
        {
            this.timeNextBusinessDayStarts = timeNextBusinessDayStarts;
        }


        public void setRenameTo( String renameTo )
        {
            this.renameTo = renameTo;
        }


        public String getCopyLocation()
        {
            return copyLocation;
        }


        public String getTimeNextBusinessDayStarts()
        {
            return timeNextBusinessDayStarts;
        }


        public String getRenameTo()
        {
            return renameTo;
        }


        public String getAttachmentRegex()
        {
            return attachmentRegex;
        }


        /**
         * The parameter is named attachmentName, but its value is stored as the attachment regex.
         */
        public void setAttachmentRegex( String attachmentName )
        {
            this.attachmentRegex = attachmentName;
        }


        public int getEmailSubjectFlags()
        {
            return emailSubjectFlags;
        }


        public void setEmailSubjectFlags( int emailSubjectFlags )
        {
            this.emailSubjectFlags = emailSubjectFlags;
        }


        public int getEmailFromFlags()
        {
            return emailFromFlags;
        }


        public void setEmailFromFlags( int emailFromFlags )
        {
            this.emailFromFlags = emailFromFlags;
        }


        public int getEmailAttachmentFlags()
        {
            return emailAttachmentFlags;
        }


        public void setEmailAttachmentFlags( int emailAttachmentFlags )
        {
            this.emailAttachmentFlags = emailAttachmentFlags;
        }


        @Override
        public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder jb ) throws NoJSONMappingException
        {
            // The keys written here are the same strings decodeJSON reads back, so an encoded rule
            // decodes to an equal one. The order of the appends sets the key order in the output.
            jb.startObject();
            jb.append( "emailSubjectRegex", emailSubjectRegex );
            jb.append( "emailFromRegex", emailFromRegex );
            jb.append( "copyLocation", copyLocation );
            jb.append( "timeNextBusinessDayStarts", timeNextBusinessDayStarts );
            jb.append( "renameTo", renameTo );
            jb.append( "attachmentRegex", attachmentRegex );
            jb.append( "emailSubjectFlags", emailSubjectFlags );
            jb.append( "emailFromFlags", emailFromFlags );
            jb.append( "emailAttachmentFlags", emailAttachmentFlags );
            return jb.endObject();
        }


        /**
         * Reads the nine fields from keys spelled the same as the fields.
         */
        @Override
        public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb ) throws JSONException
        {
            emailSubjectRegex = jb.readString( "emailSubjectRegex" );
            emailFromRegex = jb.readString( "emailFromRegex" );
            copyLocation = jb.readString( "copyLocation" );
            timeNextBusinessDayStarts = jb.readString( "timeNextBusinessDayStarts" );
            renameTo = jb.readString( "renameTo" );
            attachmentRegex = jb.readString( "attachmentRegex" );
            emailSubjectFlags = jb.readInt( "emailSubjectFlags" );
            emailFromFlags = jb.readInt( "emailFromFlags" );
            emailAttachmentFlags = jb.readInt( "emailAttachmentFlags" );
            return jb;
        }


        @Override
        public int hashCode()
        {
            // The fields are mixed in a different order than equals checks them, but both use all
            // nine. Equal rules therefore still get equal hashes; a null string adds 0 at its
            // step.
            int hash = 7;
            hash = 37 * hash + Objects.hashCode( this.emailSubjectRegex );
            hash = 37 * hash + Objects.hashCode( this.emailFromRegex );
            hash = 37 * hash + Objects.hashCode( this.copyLocation );
            hash = 37 * hash + this.emailSubjectFlags;
            hash = 37 * hash + this.emailFromFlags;
            hash = 37 * hash + this.emailAttachmentFlags;
            hash = 37 * hash + Objects.hashCode( this.timeNextBusinessDayStarts );
            hash = 37 * hash + Objects.hashCode( this.renameTo );
            hash = 37 * hash + Objects.hashCode( this.attachmentRegex );
            return hash;
        }


        @Override
        public boolean equals( Object obj )
        {
            // Because of the getClass comparison, an instance of a subclass is never equal to a
            // plain AttachmentConfig. The int flags are compared before the strings.
            if ( this == obj )
            {
                return true;
            }
            if ( obj == null )
            {
                return false;
            }
            if ( getClass() != obj.getClass() )
            {
                return false;
            }
            final AttachmentConfig other = (AttachmentConfig) obj;
            if ( this.emailSubjectFlags != other.emailSubjectFlags )
            {
                return false;
            }
            if ( this.emailFromFlags != other.emailFromFlags )
            {
                return false;
            }
            if ( this.emailAttachmentFlags != other.emailAttachmentFlags )
            {
                return false;
            }
            if ( !Objects.equals( this.emailSubjectRegex, other.emailSubjectRegex ) )
            {
                return false;
            }
            if ( !Objects.equals( this.emailFromRegex, other.emailFromRegex ) )
            {
                return false;
            }
            if ( !Objects.equals( this.copyLocation, other.copyLocation ) )
            {
                return false;
            }
            if ( !Objects.equals( this.timeNextBusinessDayStarts, other.timeNextBusinessDayStarts ) )
            {
                return false;
            }
            if ( !Objects.equals( this.renameTo, other.renameTo ) )
            {
                return false;
            }
            if ( !Objects.equals( this.attachmentRegex, other.attachmentRegex ) )
            {
                return false;
            }
            return true;
        }


        @Override
        protected Object clone() throws CloneNotSupportedException
        {
            // Object.clone copies field by field. The fields are immutable Strings and primitive
            // ints, so the copy shares nothing that can be changed.
            return super.clone(); //copied fine
        }
        /**
         * The three int flag fields default to 0 when nothing sets or decodes them.
         */
        private String emailSubjectRegex;
        private String emailFromRegex;
        private String copyLocation;
        private int emailSubjectFlags;
        private int emailFromFlags;
        private int emailAttachmentFlags;
        private String timeNextBusinessDayStarts;
        private String renameTo;
        private String attachmentRegex;
        public static final long serialVersionUID = 4411791919876336443L;
    }


    // Returns the live list, not a copy, so adding or removing rules through it changes this
    // config.
    public ArrayList<AttachmentConfig> getAttachmentConfig()
    {
        return attachmentConfig;
    }


    // The reference is stored as given. clone iterates over it, so it must not be null when clone
    // runs.
    public void setAttachmentConfig( ArrayList<AttachmentConfig> attachmentConfig )
    {
        this.attachmentConfig = attachmentConfig;
    }


    @Override
    public int hashCode()
    {
        // The hash depends only on the list. A null list gives 97*5 = 485, and an empty ArrayList,
        // whose hash is 1, gives 486.
        int hash = 5;
        hash = 97 * hash + Objects.hashCode( this.attachmentConfig );
        return hash;
    }


    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        final EmailRouterConfig other = (EmailRouterConfig) obj;
        // Only the attachment list is compared. This method does not call the superclass equals,
        // so superclass state plays no part.
        if ( !Objects.equals( this.attachmentConfig, other.attachmentConfig ) )
        {
            return false;
        }
        return true;
    }


    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // super.clone copies the base part, then a fresh list receives a clone of each rule. A
        // two-rule config yields a new list holding two new AttachmentConfig objects, so edits to
        // the copy do not reach the original.
        EmailRouterConfig c = (EmailRouterConfig) super.clone();
        c.attachmentConfig = new ArrayList<>();
        for ( AttachmentConfig a : attachmentConfig )
        {
            c.attachmentConfig.add( (AttachmentConfig) a.clone() );
        }
        return c;
    }


    @Override
    public JSONUtils.JBuilder encodeJSON( JSONUtils.JBuilder b ) throws NoJSONMappingException
    {
        // The object is opened before super.encodeJSON runs and closed after attachmentConfig is
        // appended. Anything the superclass writes therefore lands inside the same JSON object as
        // the list.
        b.startObject();
        super.encodeJSON( b );
        return b.append( "attachmentConfig", attachmentConfig ).endObject();
    }


    @Override
    public JSONUtils.JReader decodeJSON( JSONUtils.JReader jb ) throws JSONException
    {
        // The superclass reads its part from the same reader first. Then the list is replaced by
        // whatever readArrayList returns, which discards the default empty list.
        super.decodeJSON( jb );
        attachmentConfig = jb.readArrayList( AttachmentConfig.class, "attachmentConfig" );
        return jb;
    }
    // Starts as an empty list, so a new config can be hashed, compared and cloned before any rules
    // are added.
    public ArrayList<AttachmentConfig> attachmentConfig = new ArrayList<>();
    public static final long serialVersionUID = 3301791919876336443L;
}
