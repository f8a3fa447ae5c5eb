/*
 * Holds an ordered list of conditional arguments, each one a condition with a value and an
 * optional fallback value. Both the list and its entries support value equality, copying and JSON.
 * The outer config hands per-entry work to ArgBuilderArg: clone copies each entry, equals compares
 * the lists element by element, and the JSON methods write the whole list under the single member
 * "arguments".
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class ArgBuilderConfig implements Cloneable,JSONSupport, Serializable {

    private static final long serialVersionUID = -3728503352688337910L;
    
    /**
     * One argument: a condition, the value it supplies, and an otherwise value guarded by the
     * hasOtherwise flag.
     */
    public static class ArgBuilderArg implements Cloneable, JSONSupport, Serializable {
        
        private static final long serialVersionUID = -1928503352688337911L;
        
        /**
         * Leaves every string null and hasOtherwise false until setters or decodeJSON fill them.
         */
        public ArgBuilderArg() {
            
        }

        public ArgBuilderArg(String condition, String value, String otherwiseValue) {
            this.condition = condition;
            this.value = value;
            this.otherwiseValue = otherwiseValue;
            // Only this constructor derives the flag, and the setters do not keep it in step.
            // ("x","a",null) gives false, while ("x","a","") gives true.
            hasOtherwise = otherwiseValue != null;
        }

        /**
         * @return the condition
         */
        public String getCondition() {
            return condition;
        }

        /**
         * @param condition the condition to set
         */
        public void setCondition(String condition) {
            this.condition = condition;
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }

        /**
         * @param value the value to set
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * @return the otherwiseValue
         */
        public String getOtherwiseValue() {
            return otherwiseValue;
        }

        /**
         * @param otherwiseValue the otherwiseValue to set
         */
        public void setOtherwiseValue(String otherwiseValue) {
            this.otherwiseValue = otherwiseValue;
        }

        /**
         * @return the hasOtherwise
         */
        public boolean isHasOtherwise() {
            return hasOtherwise;
        }

        /**
         * @param hasOtherwise the hasOtherwise to set
         */
        public void setHasOtherwise(boolean hasOtherwise) {
            this.hasOtherwise = hasOtherwise;
        }



        @Override
        public int hashCode() {
            int hash = 5;
            hash = 83 * hash + Objects.hashCode(this.condition);
            hash = 83 * hash + Objects.hashCode(this.value);
            // otherwiseValue is left out of the hash. That is still consistent with equals, which
            // compares all four fields, so equal objects hash alike.
            hash = 83 * hash + (this.hasOtherwise ? 1 : 0);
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
            final ArgBuilderArg other = (ArgBuilderArg) obj;
            if (this.hasOtherwise != other.hasOtherwise) {
                return false;
            }
            if (!Objects.equals(this.condition, other.condition)) {
                return false;
            }
            if (!Objects.equals(this.value, other.value)) {
                return false;
            }
            if (!Objects.equals(this.otherwiseValue, other.otherwiseValue)) {
                return false;
            }
            return true;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Strings are immutable, so sharing the same references after super.clone still yields
            // an independent copy.
            ArgBuilderArg rc = (ArgBuilderArg)super.clone();
            rc.condition = condition;
            rc.value = value;
            rc.otherwiseValue = otherwiseValue;
            rc.hasOtherwise = hasOtherwise;
            return rc;
        }

        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            b.startObject();
            // This class has no superclass members to write, so the object holds exactly these
            // four members.
            return b.append("condition", condition).append("value",value)
                   .append("otherwiseValue",otherwiseValue)
                   .append("hasOtherwise",hasOtherwise).endObject();
        }

        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            condition = jb.readString("condition");
            value = jb.readString("value");
            otherwiseValue = jb.readString("otherwiseValue");
            // The flag is read as stored and is not derived from otherwiseValue, so the encoded
            // flag wins.
            hasOtherwise = jb.readBoolean("hasOtherwise");
            return jb;
        }
        private String condition;
        private String value;
        private String otherwiseValue;
        private boolean hasOtherwise;
    }

    public ArgBuilderConfig() {
        super();
    }

    /**
     * @return the arguments
     */
    public ArrayList<ArgBuilderArg> getArguments() {
        return arguments;
    }

    /**
     * @param arguments the arguments to set
     */
    public void setArguments(ArrayList<ArgBuilderArg> arguments) {
        this.arguments = arguments;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // The ArrayList hash combines its entries' hashCode values in order, and a null list gives
        // 0.
        hash = 47 * hash + Objects.hashCode(this.arguments);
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
        final ArgBuilderConfig other = (ArgBuilderConfig) obj;
        // List equality is order-sensitive: [a,b] and [b,a] are not equal.
        if (!Objects.equals(this.arguments, other.arguments)) {
            return false;
        }
        return true;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        b.startObject();
        return b.append("arguments", arguments).endObject();
    }

    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // Replaces the current list with a newly read one of ArgBuilderArg entries.
        arguments = jb.readArrayList(ArgBuilderArg.class, "arguments");
        return jb;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Each entry is cloned into a new list held by a freshly constructed config, so the copy
        // shares no entries with the original.
        ArrayList<ArgBuilderArg> a = new ArrayList<>();
        for(ArgBuilderArg x: arguments) {
            a.add((ArgBuilderArg)x.clone());
        }
        ArgBuilderConfig x = new ArgBuilderConfig();
        x.setArguments(a);
        return x;
    }

    /**
     * Starts as an empty list rather than null.
     */
    private ArrayList<ArgBuilderArg> arguments = new ArrayList<>();
}
