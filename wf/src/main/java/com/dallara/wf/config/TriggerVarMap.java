/*
 * Holds an ordered list of variable entries, each saying how one named variable gets its value. An
 * entry has a method code from the METHOD_ constants, up to four string operands, an optional
 * prompt description, a MultiTypeString value and an optional ExtendedVarItem. The map, the entry
 * and the prompt info each implement JSONSupport, so encoding goes from the map's "list" down into
 * every entry and its nested prompt, value and extended item, and decoding rebuilds the same shape
 * field by field. Dependency queries take the same path: the map hands the engine to each entry in
 * list order, and each entry reports its extended item and, for two method codes, its own
 * operands. Entries deep-copy their nested objects when cloned, while the map's clone gets a new
 * list holding the same entry objects.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.MultiTypeString;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.dependency.DependencyQuery2;
import com.dallara.wf.dependency.DependencyQueryEngine;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Objects;

public class TriggerVarMap implements  Serializable , Cloneable ,JSONSupport{
    /**
     * Method codes stored in TriggerVarEntry.method. In this code only METHOD_JS_EXPRESSION and
     * METHOD_CI change what queryDependencies reports.
     */
    public static final int METHOD_TEMPLATE    = 1 ;
    public static final int METHOD_DIRSVCGET   = 2 ;
    public static final int METHOD_PROMPT      = 3 ;
    public static final int METHOD_PARAMETER   = 4 ;
    public static final int METHOD_CI          = 5 ;
    public static final int METHOD_DATE        = 6 ;
    public static final int METHOD_JS_EXPRESSION= 7 ;
    public static final int METHOD_JS_SCRIPT   = 8 ;
    public static final int METHOD_VALUE       = 9 ;
    /**
     * Prompt type codes kept in TriggerPromptInfo.type; nothing in this code branches on them.
     */
    public static final int PROMPT_TYPE_STRING             = 1;
    public static final int PROMPT_TYPE_COMBOBOX           = 2;
    
    
    /**
     * Describes the prompt for one variable: prompt text, prompt type code, a value and a default
     * value. equals and hashCode both use all four fields.
     */
    public static class TriggerPromptInfo implements  Serializable , Cloneable,JSONSupport {
	
        public TriggerPromptInfo(){
            
        }
        /**
         * Leaves defaultValue null; set it afterwards with setDefaultValue if it is needed.
         */
        public TriggerPromptInfo(String p, int t,String v){
            this.prompt = p;
            this.type   = t;
            this.value1 = v;
        }
        public String getPrompt() {return prompt;}


        public void setPrompt(String prompt) {this.prompt = prompt;}


        public int getType() {return type;}


        public void setType(int type) {this.type = type;}


        public String getValue1() {return value1;}


        public void setValue1(String value1) {this.value1 = value1;}


        public String getDefaultValue() {return defaultValue;}


        public void setDefaultValue(String defaultValue) {this.defaultValue = defaultValue;}
        
        @Override
        public int hashCode()
        {
            // Folds the four fields together with multiplier 71, starting from 7. A null string
            // adds 0, which fits equals treating two nulls as equal, so equal prompts always hash
            // alike.
            int hash = 7;
            hash = 71 * hash + (this.prompt != null ? this.prompt.hashCode() : 0);
            hash = 71 * hash + this.type;
            hash = 71 * hash + (this.value1 != null ? this.value1.hashCode() : 0);
            hash = 71 * hash + (this.defaultValue != null ? this.defaultValue.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null) {
                return false;
            }
            // Compares exact classes rather than using instanceof, so an instance of a subclass
            // never equals a plain TriggerPromptInfo.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final TriggerPromptInfo other = (TriggerPromptInfo) obj;
            if ((this.prompt == null) ? (other.prompt != null) : !this.prompt.equals(other.prompt)) 
            {return false;}
            if (this.type != other.type) 
            {return false;}
            if ((this.value1 == null) ? (other.value1 != null) : !this.value1.equals(other.value1)) 
            {return false;}
            if ((this.defaultValue == null) ? (other.defaultValue != null) : !this.defaultValue.equals(other.defaultValue)) 
            {return false;}
            return true;
        }
        
        @Override
        public String toString(){
            // Each null field prints as the word null, for example "Prompt = null, type = 1, value
            // = null, defaultValue = null".
            return ""+"Prompt = " + (this.prompt == null ? "null" : this.prompt) + ", type = "+ this.type +", value = "+ (this.value1==null ? "null" : this.value1) + ", defaultValue = " +(this.defaultValue == null ? "null" : this.defaultValue) ;
        }
        @Override
        public Object clone()
        throws CloneNotSupportedException
        {
            
            // Object.clone has already copied all four fields; the assignments below set the same
            // references again. The strings are shared with the source, which is harmless because
            // strings cannot change.
            TriggerPromptInfo p = (TriggerPromptInfo) super.clone();
            p.prompt  = prompt;
            p.defaultValue = defaultValue;
            p.type  = type;
            p.value1= value1;
            return p;
        }
        /**
         * Writes the four fields into one JSON object under the key names that decodeJSON reads
         * back.
         */
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            return b.startObject()
            .append("prompt"   , prompt)  
            .append("type"     , type)  
            .append("defaultValue"  , defaultValue)  
            .append("value1"	, value1)
            .endObject();
        }
        
        
        /**
         * Reads each field by the key encodeJSON wrote and returns the same reader so callers can
         * chain further reads.
         */
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            this.prompt   = jb.readString("prompt");  
            this.type     = jb.readInt("type");  
            this.value1	  = jb.readString("value1");  
            this.defaultValue	  = jb.readString("defaultValue");  
            this.value1	  = jb.readString("value1");  
            return jb;
        }

	static final long serialVersionUID = 6297843367380646331L;

	private String prompt;
        private int type;
        private String value1;
        private String defaultValue;

    }
    /**
     * One variable definition: name, method code, four string operands, an optional prompt, a
     * MultiTypeString value and an optional ExtendedVarItem.
     */
    public static class TriggerVarEntry implements  Serializable , Cloneable,JSONSupport{

	private static final long serialVersionUID = 416213845628130492L;

	public TriggerVarEntry(){
            
        } 
        /**
         * Leaves value3, value4, value, promptInfo and extendedVarItem null; the six-argument form
         * also sets value3 and value4.
         */
        public TriggerVarEntry(String n, int method, String val1,	String val2){
            this.varName     = n;
            this.method      = method;
            this.value1      = val1;
            this.value2      = val2;
        }
        public TriggerVarEntry(String n, int method, String val1,	String val2,String val3,String val4){
            this.varName      = n;
            this.method      = method;
            this.value1      = val1;
            this.value2      = val2;
            this.value3       =val3;
            this.value4       =val4;
                  
        }
        
        public int getMethod()
        {return method;}

        public void setMethod(int method)
        {this.method = method;}

        public String getValue1()
        {return value1;}

        public void setValue1(String value1)
        {this.value1 = value1;}

        public String getValue2()
        {return value2;}

        public void setValue2(String value2)
        {this.value2 = value2;}

        public String getVarName()
        {return varName;}

        public void setVarName(String varName)
        {this.varName = varName;}

        public TriggerPromptInfo getPromptInfo()
        {return promptInfo;}

        public void setPromptInfo(TriggerPromptInfo promptInfo)
        {this.promptInfo = promptInfo;}
        @Override
        public int hashCode()
        {
            // Uses multiplier 29 over promptInfo, varName, method, value1, value2 and
            // extendedVarItem. These are exactly the fields equals compares, so equal entries hash
            // alike.
            int hash = 7;
            hash = 29 * hash + (this.promptInfo != null ? this.promptInfo.hashCode() : 0);
            hash = 29 * hash + (this.varName != null ? this.varName.hashCode() : 0);
            hash = 29 * hash + this.method;
            hash = 29 * hash + (this.value1 != null ? this.value1.hashCode() : 0);
            hash = 29 * hash + (this.value2 != null ? this.value2.hashCode() : 0);
            hash = 29 * hash + (this.extendedVarItem != null ? this.extendedVarItem.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final TriggerVarEntry other = (TriggerVarEntry) obj;
            // The reference test handles two nulls and the same object in one step. Otherwise this
            // promptInfo must be non-null and equal to the other's.
            if (this.promptInfo != other.promptInfo && (this.promptInfo == null || !this.promptInfo.equals(other.promptInfo))) 
            {return false;}
            if ((this.varName == null) ? (other.varName != null) : !this.varName.equals(other.varName)) 
            {return false;}
            if (this.method != other.method) 
            {return false;}
            if ((this.value1 == null) ? (other.value1 != null) : !this.value1.equals(other.value1)) 
            {return false;}
            if ((this.value2 == null) ? (other.value2 != null) : !this.value2.equals(other.value2)) 
            {return false;}
            if((this.extendedVarItem == null) ? (other.extendedVarItem != null) : !this.extendedVarItem.equals(other.extendedVarItem))
            {return false;}
                return true;
        }
        
        @Override
        public String toString(){
           
            // Shows name, prompt, method, value1 and value2, with the prompt text bracketed by its
            // own toString.
            return "name = " + varName + ", Prompt: ["+ (this.promptInfo==null ? "null" : this.promptInfo.toString()) + "], method = "+ method +", value1 = "+ (this.value1==null?"null":this.value1) + ", value2 = "+ (this.value2==null?"null":this.value2); 
        }
        public String getValue3() {
            return value3;
        }

        public void setValue3(String value3) {
            this.value3 = value3;
        }

        public String getValue4() {
            return value4;
        }

        public void setValue4(String value4) {
            this.value4 = value4;
        }
        public ExtendedVarItem getExtendedVarItem() {
            return extendedVarItem;
        }

        public void setExtendedVarItem(ExtendedVarItem extendedVarItem) {
            this.extendedVarItem = extendedVarItem;
        }
        @Override
            public Object clone()throws CloneNotSupportedException {
                // Builds the copy through the six-argument constructor instead of super.clone. As
                // a result, only the fields passed here and the three set below reach the copy.
                TriggerVarEntry obj=new TriggerVarEntry(this.varName,this.method, this.value1,this.value2,this.value3,this.value4);
		
		// The value, prompt info and extended item are each cloned, so editing the copy's nested
		// objects leaves this entry untouched.
		if(value!=null)
                    obj.value = (MultiTypeString) this.value.clone();
		else
                    obj.value = null;
                if (promptInfo!=null)
                    obj.promptInfo=(TriggerPromptInfo)promptInfo.clone();
                if (extendedVarItem != null){
                    obj.extendedVarItem = (ExtendedVarItem)this.extendedVarItem.clone();
                }
		return obj;
            }

        public MultiTypeString getValue() {
            return value;
        }

        public void setValue(MultiTypeString value) {
            this.value = value;
        }

        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            return 
            b.startObject()
            .append("promptInfo"        , promptInfo)  
            .append("varName"           , varName)  
            .append("method"            , method)  
            .append("value1"            , value1)
            .append("value2"            , value2)
            .append("value3"            , value3)
            .append("value4"            , value4)
             .append("value"            , value)
            .append("extendedVarItem"   , extendedVarItem)
            .endObject();
        }
        
        
        
        /**
         * Reads each field by the key encodeJSON writes. promptInfo, value and extendedVarItem are
         * decoded as their own classes, so each restores its nested fields.
         */
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            this.promptInfo = (TriggerPromptInfo)jb.readObject(TriggerPromptInfo.class, "promptInfo");   
            this.varName    =  jb.readString("varName");
            this.method     = jb.readInt("method");
            this.value1	    = jb.readString("value1");
            this.value2	    = jb.readString("value2");
            this.value3	    = jb.readString("value3");
            this.value4	    = jb.readString("value4");
            this.value = (MultiTypeString)jb.readObject(MultiTypeString.class, "value");
            this.extendedVarItem = (ExtendedVarItem)jb.readObject(ExtendedVarItem.class, "extendedVarItem");
            
            return jb;
        }
        /**
         * Reports the extended item's references first, then this entry's own. For
         * METHOD_JS_EXPRESSION it passes varName with the value1 text, and for METHOD_CI it passes
         * value4. Any other method code adds nothing beyond the extended item.
         */
        public void queryDependencies(DependencyQueryEngine e) {
            
            if (this.extendedVarItem != null){
                this.extendedVarItem.queryDependencies(e);
            }
            // 15 and 22 are dependency type codes
            if (method == TriggerVarMap.METHOD_JS_EXPRESSION)
                    e.testMatch(DependencyQuery2.OBJ_JS_TRIGGERVAR, varName,
                            value1);
            if (method == TriggerVarMap.METHOD_CI){
                e.testMatch(DependencyQuery2.OBJ_CMDB_OBJECT, value4);
            }
        }

	/**
	 * Optional. clone, equals, hashCode and queryDependencies each check for null before using it.
	 */
	private ExtendedVarItem extendedVarItem=null;

        private TriggerPromptInfo promptInfo;
        private String varName;
        private int method;
        private String value1;
        private String value2;
        private String value3;
        private String value4;
        private MultiTypeString value;

    }
    
    /**
     * Returns the live list, so changes made through it change this map directly.
     */
    public LinkedList<TriggerVarEntry> getList()
    {return list;}

    /**
     * Keeps the given list itself, not a copy, so the caller and this map share it.
     */
    public void setList(LinkedList<TriggerVarEntry> list)
    {this.list = list;}
    @Override
    public Object clone()throws CloneNotSupportedException {
     // super.clone would share the list. LinkedList.clone gives the copy its own list, but the
     // entries in it are the same objects as in this map.
     TriggerVarMap m = (TriggerVarMap) super.clone();
      if (this.list!=null)
           m.list=(LinkedList<TriggerVarMap.TriggerVarEntry>) this.list.clone();
      return m;
    }
    @Override
    public int hashCode()
    {
        int hash = 5;
        // Objects.hashCode gives 0 for a null list, which matches Objects.equals treating two null
        // lists as equal.
        hash = 53 * hash + Objects.hashCode(this.list);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TriggerVarMap other = (TriggerVarMap) obj;
        if (!Objects.equals(this.list, other.list)) 
        {return false;}
        return true;
    }
    @Override
    public String toString(){
        StringBuilder b = new StringBuilder();
        b.append("[");
        boolean first = true;
        // Expects a non-null list. The first flag puts ", " only between entries, so two entries
        // print as [a, b] and an empty list prints as [].
        for(TriggerVarEntry e: list){
            if (first) first=false;
            else
                b.append(", ");
            b.append(e.toString());
        }
        b.append("]");
       
        return b.toString();
    }
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
        return 
        b.startObject()
        .append("list", list)  

        .endObject();
    }
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
        // Replaces the whole list with the decoded one instead of merging into it.
        this.list = jb.readLinkedList(TriggerVarEntry.class, "list");
        return jb;
    }
	
    /**
     * Hands the engine to each entry in list order.
     */
    public void queryDependencies(DependencyQueryEngine e) {
        for(TriggerVarEntry ex: list){
            ex.queryDependencies(e);
        }
    }

    /**
     * Starts empty rather than null, so a new map can be iterated, printed, encoded and queried
     * before any entry is added.
     */
    private LinkedList<TriggerVarMap.TriggerVarEntry> list          =new LinkedList<TriggerVarMap.TriggerVarEntry>();
    
    static final long serialVersionUID = 2387359302558951431L;
}
