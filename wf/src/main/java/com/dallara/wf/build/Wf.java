package com.dallara.wf.build;

import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowImpl;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Wf is an interface to the Workflow building interface.
 * <p>
 * The Wf - Workflow Builder is the interface to programmatically generate
 * a Workflow. First generate a Workflow Builder by calling Wf.createWorkflow
 * passing in the name, then add tasks or triggers.  A workflow will be generated
 * when Wf.build() is executed.
 */
public class Wf extends Seq {
    protected ArrayList<Seq> topSeq = new ArrayList<>();
    private String name;
    private int options;
    /**
     * The builder is its own top, so every Seq it creates shares it as root. Because field
     * initializers run before this body, y takes the first slot, 20.
     */
    private Wf(final String name, final int options) {
        super(null);
        this.name = name;
        this.options = options;
        top = this;
        y = getNextY();
    }
    
    /**
     * Each getNextY call returns the current value and then adds 100, giving 20, 120, 220 and so
     * on.
     */
    public int nextY = 20;

    public int getNextY() {
        int y = nextY;
        nextY += 100;
        return y;
    }

    /**
     * Create a workflow builder object.
     * @param name the name of the workflow to create
     * @return the builder object constructed to build the task
     */
    public static Wf createWorkflow(final String name) {
        return new Wf(name,0);
    }
    
    public static Wf createWorkflow(final String name, final int options) {
        return new Wf(name,options);
    }

    /**
     * Create a sequence starting with a task
     * @param type the type of task
     * @param name the name to attach to the task
     * @param taskConfig the configuration information for the task
     * @return a Seq object we can continue to add to
     */
    public Seq createSeq(final EdgeType edgeType, final WorkflowConfigObject edgeConfig, final TaskType type, final String name, final WorkflowConfigObject taskConfig) {
        // Unlike fromGroup and addTrigger, this does not add the sequence to topSeq, so build()
        // does not emit it from here.
        Seq s = new Seq(top);
        Node n = new Node(type,name,taskConfig);
        n.setEdge(edgeType, edgeConfig);

        s.curNode = n;
        s.firstNode = n;
        return s;
    }
    
    /**
     * Start a sequence with a task that follows the given group
     * @param group the name of the prior group
     * @param type the type of task
     * @param name the name to attach to the task
     * @param taskConfig the configuration information for the task
     * @return a Seq object we can continue to add to
     */
    public Seq fromGroup(final String group, final EdgeType edgeType, final WorkflowConfigObject edgeConfig, final TaskType type, final String name, final WorkflowConfigObject taskConfig) {
        Seq s = new Seq(top);
        Node n = new Node(type,name,taskConfig);
        n.setEdge(edgeType, edgeConfig);
        String cg = null;
        // If no node carries this group name, the root group stays null, but the prior group name
        // is still recorded.
        Node nx = findNode(group);
        if(nx != null) {
        	cg = nx.getContainingGroup();
        }
        n.setPriorGroupName(group);
        n.setRootGroup(cg);
        s.curNode = n;
        s.firstNode = n;
        topSeq.add(s);
        return s;
    }

    public Node findNode(final String group) {
    	// Sequences are searched before named groups, and the first match wins. With duplicate
    	// names, the earliest registered one is returned.
    	for(Seq s: topSeq) {
    		Node nx = s.find(group);
    		if(nx != null) return nx;
    	}
    	//check nodes
    	for(Node n :groups) {
    		Node nx = n.find(group);
    		if(nx != null) return nx;
    	}
    	return null;
    }
    
    /**
     * Add a trigger.
     * @param type the type of trigger
     * @param name the name to associate with the trigger.
     * @param config the configuration information for the trigger
     */
    public Seq addTrigger(final TriggerType type, final String name, final WorkflowConfigObject config) {
        Node trigger = new Node(type,name,config);
        Seq s = new Seq(top);
        s.firstNode = trigger;
        s.curNode = trigger;
        // The trigger also becomes the builder's own curNode. This is the node popGroup marks when
        // a pop has nothing to remove.
        curNode = trigger;
        topSeq.add(s);
        return s;
    }

    /**
     * Builds initial workflow
     * @return the final workflow
     */
    public Workflow build() throws BuildException {
        Workflow w = new WorkflowImpl();
        w.setOptions(options);
        
        w.setName(name);
        // Sequences are emitted in insertion order, and all of them are emitted before any named
        // group.
        for(Seq s: topSeq) {
            s.emit(this,w);
        }
        //now process the named groups
        for(Node n: groups) {
            n.emit(top,w,null);
        }
        return w;
    }

    /**
     * Generates a unique edge name
     * @return edge name
     */
    protected String nextEdgeName() {
        // Names run Edge_1, Edge_2 and so on, and are unique within one builder.
        return "Edge_" + edgeName++;
    }

    private int edgeName = 1;

    private ArrayList<Node> groups = new ArrayList<>();
    private Stack<Node> groupStack = new Stack<>();


    void setGroup(final Node node) {
    	try {
    		// The node takes the innermost open group as its container. With no open group, the
    		// node is left unchanged.
    		final Node n = groupStack.peek();
    		node.setContainingGroup(n.name);
    	} catch(final EmptyStackException e) {

    	}
    }


    void pushGroup(final Node task) {
        // The group is kept in groups for build() even after it is popped. The stack only tracks
        // nesting.
        groups.add(task);
        groupStack.push(task);
    }


    void popGroup() {
        try {
        	// A pop with no open group does not throw. Instead it sets popFail on the current
        	// node, if there is one.
        	groupStack.pop();
        }
        catch(final EmptyStackException ex) {
            if(curNode != null) {
                curNode.popFail = true;
            }
        }
    }

}
