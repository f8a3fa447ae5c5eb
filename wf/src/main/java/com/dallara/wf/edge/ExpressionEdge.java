package com.dallara.wf.edge;

import com.dallara.situate.Attribute;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.Edge;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.Workflow;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.config.TriggerVarMap;

import org.apache.commons.logging.Log;

/**
 * Edge that evaluates a configured boolean expression, with JavaScript or Velocity, to decide whether it is followed. An empty configuration always succeeds.
 *
 */
public class ExpressionEdge implements Edge {

    /**
     * Markers emitted by the Velocity template. The trimmed output must equal TRUE_VALUE exactly.
     */
    private static final String TRUE_VALUE = "1";
    private static final String FALSE_VALUE = "0";

    /**
     * Constructs an ExpressionEdge
     * @param model The execution model
     * @param edgeRef The definition of the edge
     */
    public ExpressionEdge(ExecutionModel model, Workflow.EdgeRef edgeRef) {
        // The config must be an ExpressionEdgeConfig or null, otherwise this throws
        // ClassCastException.
        this.config = (ExpressionEdgeConfig) edgeRef.getEdgeConfigObject();
        this.model = model;
        this.edgeRef = edgeRef;
    }

    /**
     * Evaluates the configured expression of the edge.
     * @return <code>true</code> if the expression evaluates to true or no expression is configured, else <code>false</code>
     * @throws WorkflowException Thrown if no enabled interpreter matches the expression's method
     */
    public boolean evaluate() throws WorkflowException {
        if (log.isDebugEnabled()) {
            log.debug(model.getUniqueName() + ": Expression Edge: " + edgeRef.getEdgeName() + " executing");
        }
        // Checked before any interpreter, so an edge with no expression succeeds even when no
        // interpreter option is set.
        if (config == null || config.getExpression() == null) {
            log.debug(model.getUniqueName() + ": Expression Edge: " + edgeRef.getEdgeName() + " empty config is success");
            return true;
        }
        boolean result = false;
        boolean foundInterp = false;
        // Method 7 is JavaScript, enabled by workflow option bit 2
        if (config.getMethod() == TriggerVarMap.METHOD_JS_EXPRESSION) {
            if ((model.getWorkflowOptions() & 2) != 0) {
                foundInterp = true;
                if (log.isDebugEnabled()) {
                    log.debug(model.getUniqueName() + ": Expression Edge: " + edgeRef.getEdgeName() + " using JS: " + config.getExpression());
                }
                // The first argument names this edge's expression, as in "edge/myEdge/expression".
                result = model.evaluateBoolean("edge/" + edgeRef.getEdgeName() + "/expression", config.getExpression());
            }
        // Method 1 is Velocity, enabled by workflow option bit 1
        } else if (config.getMethod() == TriggerVarMap.METHOD_TEMPLATE) {
            if ((model.getWorkflowOptions() & 1) != 0) {
                foundInterp = true;
                // The trimmed form is only used for the blank check; the template below embeds the
                // untrimmed expression.
                String expr = config.getExpression().trim();
                if (log.isDebugEnabled()) {
                    log.debug(model.getUniqueName() + ": Expression Edge: " + edgeRef.getEdgeName() + " using velocity: " + expr);
                }
                // A blank expression passes without calling Velocity.
                if ("".equals(expr)) {
                    result = true;
                } else {
                    // For the expression "$x > 1" this builds "#if($x > 1) 1#else 0 #end". The
                    // expansion yields " 1" or " 0 ", and the result is compared after trimming.
                    String velocity = "#if("+config.getExpression()+") "+TRUE_VALUE+"#else "+FALSE_VALUE+" #end";
                    try {
                        String expanded = model.expandString("", "condition", velocity, true);
                        expanded = expanded.trim();
                        result = (expanded.equals(TRUE_VALUE));
                    } catch (DirectoryException ex) {
                        log.error(model.getUniqueName() + ": Expression Edge: " + edgeRef.getEdgeName() + " failed to expand condition: " + config.getExpression(), ex);
                        result = false;
                    }
                }
            }
        }

        // Reached when the method is neither 7 nor 1, or when its option bit is clear. Both cases
        // report "noInterpreter" with the attribute "condition".
        if (!foundInterp) {
            throw new WorkflowException("noInterpreter", new Attribute[]{new Attribute("condition")});
        }

        if (log.isDebugEnabled()) {
            log.debug(model.getUniqueName() + ": Expression Edge: " + edgeRef.getEdgeName() + " will return " + result);
        }
        return result;
    }
    // The local config for this edge
    private final ExpressionEdgeConfig config;
    private static final Log log = LogFactory.getLog(ExpressionEdge.class);
    // Context
    private final ExecutionModel model;
    // The edge reference
    private final Workflow.EdgeRef edgeRef;
}
