/*
 * Extends the refiner settings with an ordered list of regular-expression rules. Each rule holds a
 * sub-variable name, a regex string, a matching group number, and case-sensitive and required
 * flags. The nested data class is a value object with its own JSON, clone, equals and hashCode.
 * The outer class writes the list under one key and reads it back as an ArrayList of that class.
 * clone deep-copies the list element by element, while equals and hashCode compare lists
 * element-wise, so rule order matters.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * RefinerConfigObject contributes varName, behavior and encoding, which are encoded, decoded,
 * compared and cloned through the super calls.
 */
public class RegexRefinerConfig extends RefinerConfigObject {

    /**
     * Changing this value stops previously serialized instances from being deserialized.
     */
    private static final long serialVersionUID = -8784252703933076111L;

    /**
     * A single regular expression used to refine a sub variable.
     */
    public static class RegexRefinerConfigData implements Cloneable, Serializable, JSONSupport {

        private String subVariableName;
        private String regex;
        /**
         * No range check is made on the group number; a new instance starts at 0.
         */
        private int matchingGroup;
        /**
         * Both flags start as false on a new instance.
         */
        private boolean caseSensitive;
        private boolean required;

        /**
         * The nested class has its own serial version; changing it stops earlier serialized rules
         * from being deserialized.
         */
        private static final long serialVersionUID = -8584252799993076111L;

        /**
         * @return the caseSensitive
         */
        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        /**
         * @param caseSensitive the caseSensitive to set
         */
        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }


        public int getMatchingGroup() {
            return matchingGroup;
        }

        public void setMatchingGroup(int matchingGroup) {
            this.matchingGroup = matchingGroup;
        }

        public String getRegex() {
            return regex;
        }

        public void setRegex(String regex) {
            this.regex = regex;
        }

        public boolean isRequired() {
            return required;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public String getSubVariableName() {
            return subVariableName;
        }

        public void setSubVariableName(String subVariableName) {
            this.subVariableName = subVariableName;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Object.clone already copies all five fields, and every field is an immutable value,
            // so the copy shares no mutable state with this rule.
            RegexRefinerConfigData d = (RegexRefinerConfigData) super.clone();
            d.subVariableName = this.subVariableName;
            d.regex = this.regex;
            d.matchingGroup = this.matchingGroup;
            d.caseSensitive = this.caseSensitive;
            d.required = this.required;
            return d;
        }

        @Override
        public int hashCode() {
            // Booleans enter the hash as 1 or 0, and null strings count as 0 through
            // Objects.hashCode.
            int hash = 7;
            hash = 97 * hash + Objects.hashCode(this.subVariableName);
            hash = 97 * hash + Objects.hashCode(this.regex);
            hash = 97 * hash + this.matchingGroup;
            hash = 97 * hash + (this.caseSensitive ? 1 : 0);
            hash = 97 * hash + (this.required ? 1 : 0);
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
            // Exact class comparison means a subclass instance never equals a plain rule.
            if (getClass() != obj.getClass()) {
                return false;
            }

            final RegexRefinerConfigData other = (RegexRefinerConfigData) obj;
            if (this.matchingGroup != other.matchingGroup) {
                return false;
            }
            if (this.caseSensitive != other.caseSensitive) {
                return false;
            }
            if (this.required != other.required) {
                return false;
            }
            if (!Objects.equals(this.subVariableName, other.subVariableName)) {
                return false;
            }
            if (!Objects.equals(this.regex, other.regex)) {
                return false;
            }
            return true;
        }

        /**
         * Only the five own fields are written, since the class extends no JSON-aware superclass.
         */
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            b.startObject();
            b.append("subVariableName", this.subVariableName);
            b.append("regex", this.regex);
            b.append("matchingGroup", this.matchingGroup);
            b.append("caseSensitive", this.caseSensitive);
            b.append("required", this.required);
            return b.endObject();
        }

        /**
         * The instance is filled in place from the same five keys written by encodeJSON.
         */
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader b) throws JSONException {
            this.subVariableName = b.readString("subVariableName");
            this.regex = b.readString("regex");
            this.matchingGroup = b.readInt("matchingGroup");
            this.caseSensitive = b.readBoolean("caseSensitive");
            this.required = b.readBoolean("required");
            return b;
        }

    }

    /**
     * @return the regexList
     */
    public List<RegexRefinerConfigData> getRegexList() {
        // The list itself is returned, not a copy, so changes made by the caller alter this
        // configuration.
        return regexList;
    }

    /**
     * @param regexList the regexList to set
     */
    public void setRegexList(List<RegexRefinerConfigData> regexList) {
        // The reference is stored as given; a null list is accepted and clone turns it into an
        // empty one.
        this.regexList = regexList;
    }

    /**
     * It starts as an empty ArrayList, so a new config has no rules.
     */
    private List<RegexRefinerConfigData> regexList = new ArrayList<>();

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        super.encodeJSON(b);
        // The whole list is written under one key after the refiner keys from the superclass.
        b.append("regexList", this.regexList);
        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        super.decodeJSON(jb);
        // The list read here replaces the current one entirely rather than merging with it.
        this.regexList = jb.readArrayList(RegexRefinerConfigData.class, "regexList");
        return jb;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Through RefinerConfigObject, super.clone copies the refiner fields. The list is then
        // rebuilt with a clone of each rule, so editing the copy's rules leaves this config
        // untouched. A regexList of null clones to an empty list.
        RegexRefinerConfig c = (RegexRefinerConfig) super.clone();

        c.regexList = new ArrayList<>();
        if (this.regexList != null) {
            for (RegexRefinerConfigData d : this.regexList) {
                c.regexList.add((RegexRefinerConfigData) d.clone());
            }
        }

        return c;
    }

    @Override
    public int hashCode() {
        // Only the list feeds the hash. Equal objects still hash alike because equals compares the
        // list.
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.regexList);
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

        final RegexRefinerConfig other = (RegexRefinerConfig) obj;
        if (super.equals(obj) == false) {
            return false;
        }
        // List equality is element by element in order using the rule's equals, so the same two
        // rules in swapped order make the configs unequal.
        if (!Objects.equals(this.regexList, other.regexList)) {
            return false;
        }
        return true;
    }

}
