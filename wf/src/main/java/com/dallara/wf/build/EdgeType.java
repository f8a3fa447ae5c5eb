/*
 * Maps each edge kind to the edge class whose name goes into a Workflow.EdgeRef; a basic edge with
 * no config gets a new BasicEdgeConfig at emit.
 */
package com.dallara.wf.build;

import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.wf.config.ExpressionEdgeConfig;
import com.dallara.wf.edge.BasicEdge;
import com.dallara.wf.edge.ExpressionEdge;

public enum EdgeType {
    BASICEDGE(BasicEdge.class, BasicEdgeConfig.class),
    EXPRESSIONEDGE(ExpressionEdge.class, ExpressionEdgeConfig.class),;

    private final Class className;
    private final Class c;

    private EdgeType(Class className, Class c) {
	this.className = className;
	this.c = c;
    }

    public String className() {
	return className.getName();
    }
}
