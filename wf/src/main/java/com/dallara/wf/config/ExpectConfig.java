/*
 * Keeps an ordered list of rules, each tying a task name and an exit status to a directive string,
 * and handles the bookkeeping when tasks change. Renaming a task rewrites the rules that name it,
 * a task named by any rule is reported as not deletable, and comparing two configurations reports
 * the rules found on only one side. Rules compare on all three fields, and both the difference
 * check and list equality depend on that. Cloning copies the list and every rule in it, so edits
 * on the copy do not reach the original.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds rules that map the exit status of a task to a directive.
 */
public class ExpectConfig extends WorkflowConfigObject
{

    static final long serialVersionUID = 3640673000629489212L;

    /**
     * One mapping from a task's exit status to a directive; it is cloned, compared and serialised
     * on exitStatus, taskName and directive together.
     */
    public static class ExpectRule implements Serializable, JSONSupport, Cloneable
    {

        private int exitStatus;
        private String taskName;
        private String directive;
        static final long serialVersionUID = -4446328485273368335L;


        /**
         * Leaves taskName and directive null and exitStatus 0 until setters or decodeJSON fill
         * them in.
         */
        public ExpectRule()
        {

        }

        public ExpectRule(String taskName, int exitStatus, String directive)
        {
            this.exitStatus = exitStatus;
            this.taskName = taskName;
            this.directive = directive;
        }

        public int getExitStatus()
        {
            return exitStatus;
        }

        public void setExitStatus(int exitStatus)
        {
            this.exitStatus = exitStatus;
        }

        public String getTaskName()
        {
            return taskName;
        }

        public void setTaskName(String taskName)
        {
            this.taskName = taskName;
        }

        public String getDirective()
        {
            return directive;
        }

        public void setDirective(String directive)
        {
            this.directive = directive;
        }

        @Override
        public int hashCode()
        {
            // Mixes the three fields with multiplier 71, with a null string counting as 0; for
            // exitStatus 1 and both strings null: 71*5+1=356, then 71*356=25276, then
            // 71*25276=1794596.
            int hash = 5;
            hash = 71 * hash + this.exitStatus;
            hash = 71 * hash + (this.taskName != null ? this.taskName.hashCode() : 0);
            hash = 71 * hash + (this.directive != null ? this.directive.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            final ExpectRule other = (ExpectRule) obj;
            if (this.exitStatus != other.exitStatus)
            {
                return false;
            }
            // Null-safe comparison: two null task names match, but a null and a non-null name do
            // not.
            if ((this.taskName == null) ? (other.taskName != null) : !this.taskName.equals(other.taskName))
            {
                return false;
            }
            if ((this.directive == null) ? (other.directive != null) : !this.directive.equals(other.directive))
            {
                return false;
            }
            return true;
        }

        public Object clone() throws CloneNotSupportedException
        {
            // super.clone already copies all three fields; they are an int and immutable Strings,
            // so the copy shares nothing that can change.
            ExpectRule r = (ExpectRule) super.clone();
            r.directive = this.directive;
            r.exitStatus = this.exitStatus;
            r.taskName = this.taskName;
            return r;
        }

        public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
        {
            b.startObject();
            return b.append("exitStatus", exitStatus).
                    append("taskName", taskName).
                    append("directive", directive).
                    endObject();
        }

        public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
        {
            // Reads the same three keys that encodeJSON writes.
            exitStatus = jb.readInt("exitStatus");
            taskName = jb.readString("taskName");
            directive = jb.readString("directive");
            return jb;
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        ExpectConfig rc = (ExpectConfig) super.clone();
        // A new list of cloned rules lets the clone add, remove or edit rules without touching
        // this instance's list.
        ArrayList<ExpectRule> n = new ArrayList<ExpectRule>();
        for (ExpectRule r : rules)
        {
            n.add((ExpectRule) r.clone());
        }
        rc.rules = n;
        return rc;
    }

    public ArrayList<ExpectRule> getRules()
    {
        // Returns the live list rather than a copy, so changes made through it alter this
        // configuration directly.
        return rules;
    }

    public void setRules(ArrayList<ExpectRule> rules)
    {
        this.rules = rules;
    }

    /**
     * Renames task references.
     */
    public void taskRenamed(String from, String to)
    {
        // Every rule must have a non-null task name, because equals is called on it; every rule
        // naming from is rewritten, not only the first one.
        ArrayList<ExpectRule> l = getRules();
        for (ExpectRule cd : l)
        {
            if (cd.getTaskName().equals(from))
            {
                cd.setTaskName(to);
            }
        }
    }

    /**
     * Determines if the task can be deleted.
     */
    public boolean testTaskDelete(String taskName)
    {
        // Returns false at the first rule that names the task, so a task is deletable only when no
        // rule names it; an empty list always allows deletion.
        ArrayList<ExpectRule> l = getRules();
        for (ExpectRule cd : l)
        {
            if (cd.getTaskName().equals(taskName))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs)
    {
        // This instance is the newer side: rules found only here are reported as added, and rules
        // found only in rhs are reported as removed. Because contains uses ExpectRule.equals on
        // all three fields, changing only a rule's directive yields one added entry and one
        // removed entry. rhs must be an ExpectConfig, or the cast throws.
        ExpectConfig r = (ExpectConfig) rhs;
        for (ExpectRule a : rules)
        {
            if (!r.rules.contains(a))
            {
                diffs.add(new Difference(Difference.DF_ADDED, "Rule has been added", a.taskName, null));
            }
        }
        for (ExpectRule b : r.rules)
        {
            if (!rules.contains(b))
            {
                diffs.add(new Difference(Difference.DF_DELETED, "Rule has been removed", null, b.taskName));
            }
        }
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        // The inherited fields go into the same JSON object before the rules array is appended.
        b.startObject();
        super.encodeJSON(b);
        return b.append("rules", rules).endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        super.decodeJSON(jb);
        // Each array element is decoded as an ExpectRule.
        rules = jb.readArrayList(ExpectRule.class, "rules");
        return jb;
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        hash = 67 * hash + Objects.hashCode(this.rules);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        final ExpectConfig other = (ExpectConfig) obj;
        if (!Objects.equals(this.rules, other.rules))
        {
            return false;
        }
        return true;
    }

    /**
     * Starts as an empty list, so clone, taskRenamed and testTaskDelete can iterate over a newly
     * built instance.
     */
    private ArrayList<ExpectRule> rules = new ArrayList<>();
}
