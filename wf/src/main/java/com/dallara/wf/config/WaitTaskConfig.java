/*
 * Task settings that hold a list of conditions, each pairing a task name with a code from
 * COND_DONE, COND_SUCCESS or COND_FAILURE. taskRenamed moves every condition naming the old task
 * to the new name. testTaskDelete returns false while any condition still names the task, and true
 * otherwise. JSON puts the base fields and the list under "conditions" into one object. clone
 * builds new Condition objects, so the copy's list and conditions can change apart from the
 * source.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class WaitTaskConfig extends WorkflowConfigObject {
    /**
     * Appends without checking for duplicates, so adding the same task twice gives two conditions.
     */
    public void addCondition(String taskName, int condition){
        Condition c = new Condition(taskName,condition);
        this.conds.add(c);
        
    }
    
    public ArrayList<Condition> getConditions() {
        return conds;
    }


    /**
     * Keeps the given list itself, so the caller and this config share it.
     */
    public void setConditons(ArrayList<Condition> conds) {
        this.conds = conds;
    }
    
    
    
    @Override
    public Object clone()
    throws CloneNotSupportedException
    {
        WaitTaskConfig x = (WaitTaskConfig) super.clone();
        // A new list of new Condition objects replaces the list super.clone shares, so taskRenamed
        // on the copy leaves the source's conditions untouched.
        x.conds = new ArrayList<Condition>();
        for (Condition c : conds)
            x.conds.add(new Condition(c.taskName,c.getCondition()));
        return x;
    }
    @Override
    public void taskRenamed(String from, String to){
        ArrayList<Condition> l = getConditions();
        Iterator<Condition> iter = l.iterator();
        while(iter.hasNext()){
            Condition cd = iter.next();
            // Renames every matching condition, not only the first. The match uses String.equals,
            // so it is exact and case-sensitive.
            if (cd.getTaskName().equals(from)) cd.setTaskName(to);
        }
    }
    @Override
    public boolean testTaskDelete(String taskName){
        ArrayList<Condition> l = getConditions();
        Iterator<Condition> iter = l.iterator();
        while(iter.hasNext()){
            Condition cd = iter.next();
            // Stops at the first match. With conditions on A and B, taskName B returns false and C
            // returns true; an empty list always returns true.
            if (cd.getTaskName().equals(taskName)) {
                return false;
            }
        }
        return true;
    }
    @Override 
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
    throws NoJSONMappingException
    {
        super.encodeJSON(b.startObject());
        b.append("conditions", conds);
        return b.endObject();
    }
    
    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
    throws JSONException
    {
        super.decodeJSON(jb);
        // Replaces the list with the decoded one instead of adding to it.
        conds = jb.readArrayList(Condition.class, "conditions");
        return jb;
    }
    
    static public final int COND_DONE = 1;
    static public final int COND_SUCCESS = 2;
    static public final int COND_FAILURE = 3;
    /**
     * Holds one task name and one condition code. Both fields are a string and an int, so a clone
     * is fully independent of its source.
     */
    static public final class Condition implements Serializable,JSONSupport,Cloneable {

	public Condition()
        {}
	public Condition(String taskName,int condition)
        {
            this.taskName = taskName;
            this.condition = condition;
        }

        public int getCondition()
        {return condition;}

        public void setCondition(int condition)
        {this.condition = condition;}

        public String getTaskName()
        {return taskName;}

        public void setTaskName(String taskName)
        {this.taskName = taskName;}
        
        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException {
            b.startObject();
            
                b.append("taskName",            taskName);
                b.append("condition",           condition);
            return b.endObject();
        }
        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException {
            this.taskName    = jb.readString("taskName");
            this.condition   = jb.readInt("condition");
            return jb;
        }
        @Override
        public Object clone()throws CloneNotSupportedException {
            Condition obj = (Condition) super.clone();
            obj.taskName=taskName;
            obj.condition=condition;
            return obj;
        }   

	
	private String taskName;
        private int condition;
	
        static final long serialVersionUID = -377490817797596070L;
    }

    
	
    private ArrayList<Condition> conds = new ArrayList<Condition>();
    
    static final long serialVersionUID = 1422432302319043958L;
}
