package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.Difference;
import com.dallara.wf.WorkflowConfigObject;

import java.util.List;
import java.util.Objects;

/**
 * An edge that contains an expression to be evaluated at runtime.
 */
public class ExpressionEdgeConfig extends WorkflowConfigObject
{

    static final long serialVersionUID = -6631151750617243179L;

    public String getExpression()
    {
        // A null or empty expression reads as "true", so such an edge always passes. The field
        // itself keeps the raw value, and that raw value is what encodeJSON, equals and
        // getDifferences see.
        if (expression == null || expression.isEmpty())
        {
            return "true";
        }
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    /**
     * Returns the method of querying the result. By default, this is 7.
     *
     * @return A bitmask that indicates the method of querying the test result.
     */
    public int getMethod()
    {
        return method;
    }

    /**
     * @param method bitmask that indicates the method of querying the test result
     */
    public void setMethod(int method)
    {
        this.method = method;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The trigger map is cloned so that editing the copy's map leaves this edge unchanged. A
        // null map stays null.
        ExpressionEdgeConfig obj = (ExpressionEdgeConfig) super.clone();
        obj.expression = expression;
        if (triggerVarMap != null)
        {
            obj.triggerVarMap = (TriggerVarMap) triggerVarMap.clone();
        }
        else
        {
            obj.triggerVarMap = null;
        }
        obj.method = method;
        return obj;
    }

    @Override
    public void getDifferences(List<Difference> diffs, WorkflowConfigObject rhs)
    {
        // rhs must be an ExpressionEdgeConfig. Only the raw expression is compared, so changes to
        // method or the trigger map add no difference.
        ExpressionEdgeConfig r = (ExpressionEdgeConfig) rhs;
        if (!Objects.equals(expression, r.expression))
        {
            diffs.add(new Difference(Difference.DF_MODIFIED, "Expression was changed", expression, r.expression));
        }
    }

    /**
     * Returns the mapping of tasks to variable lists from which to extract values
     * to expose to the expression.
     * @return map of tasks to variable lists.
     */
    @Override
    public TriggerVarMap getTriggerVarMap()
    {
        return triggerVarMap;
    }

    public void setTriggerVarMap(TriggerVarMap triggerVarMap)
    {
        this.triggerVarMap = triggerVarMap;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        b.startObject();
        super.encodeJSON(b);
        return b.append("expression", expression).
                append("triggerVarMap", triggerVarMap).
                append("method", method).
                endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        super.decodeJSON(jb);
        expression = jb.readString("expression");
        // Returns null when the stored map is null, which matches the default state.
        triggerVarMap = (TriggerVarMap) jb.readObject(TriggerVarMap.class, "triggerVarMap");
        method = jb.readInt("method");
        return jb;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields that equals compares, so equal edges hash alike.
        int hash = 7;
        hash = 23 * hash + Objects.hashCode(this.expression);
        hash = 23 * hash + this.method;
        hash = 23 * hash + Objects.hashCode(this.triggerVarMap);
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
        final ExpressionEdgeConfig other = (ExpressionEdgeConfig) obj;
        if (this.method != other.method)
        {
            return false;
        }
        if (!Objects.equals(this.expression, other.expression))
        {
            return false;
        }
        if (!Objects.equals(this.triggerVarMap, other.triggerVarMap))
        {
            return false;
        }
        return true;
    }

    /**
     * The expression evaluated at runtime.
     */
    private String expression;
    /**
     * Bitmask that defines how to query the result of a finished task.
     */
    private int method = 7;
    /**
     * Null means no task variables are exposed to the expression. Clone, equals and hashCode all
     * accept null.
     */
    private TriggerVarMap triggerVarMap = null;
}
