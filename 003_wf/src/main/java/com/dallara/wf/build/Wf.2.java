package com.dallara.wf.build;

import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.WorkflowImpl;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public class Wf extends Seq {
    // Top level sequences, emitted in order by build()
    protected ArrayList<Seq> topSeq = new ArrayList<Seq>();
    private String name;
    private int options;

    public int nextY = 20;

    private Wf(String name, int options) {
	// Passing null skips getNextY in Seq because top is not set yet. The first call here gives y =
	// 20 and leaves nextY = 120.
	super(null);
	this.name = name;
	this.options = options;
	top = this;

	y = getNextY();
    }

    /**
     * Returns rows 20, 120, 220 and so on, one per sequence.
     */
    public int getNextY() {
	int y = nextY;
	nextY += 100;
	return y;
    }

    public static Wf createWorkflow(String name) {
	return new Wf(name, 0);
    }

    public static Wf createWorkflow(String name, int options) {
	return new Wf(name, options);
    }

    public Seq createSeq(EdgeType edgeType, WorkflowConfigObject edgeConfig, TaskType type, String name,
	    WorkflowConfigObject taskConfig) {
	// The new sequence is not added to topSeq, so build() reaches it only through a split's
	// branches.
	Seq s = new Seq(top);

	Node n = new Node(type, name, taskConfig);
	n.setEdge(edgeType, edgeConfig);

	s.curNode = n;
	s.firstNode = n;
	return s;
    }

    public Seq fromGroup(String group, EdgeType edgeType, WorkflowConfigObject edgeConfig, TaskType type, String name,
	    WorkflowConfigObject taskConfig) {
	Seq s = new Seq(top);

	Node n = new Node(type, name, taskConfig);
	n.setEdge(edgeType, edgeConfig);

	String cg = null;
	// The named node must already exist. If it is missing, the task still links to the name but
	// inherits no group.
	Node nx = findNode(group);
	System.out.println("nx = " + nx + ", after call from: " + group);
	if (nx != null)
	    cg = nx.getContainingGroup();

	n.setPriorGroupName(group);
	n.setRootGroup(cg);

	s.curNode = n;
	s.firstNode = n;
	topSeq.add(s);
	return s;
    }

    public Node findNode(String group) {
	for (Seq s : topSeq) {
	    Node nx = s.find(group);
	    if (nx != null) {
		return nx;
	    }
	}
	for (Node n : groups) {
	    Node nx = n.find(group);
	    if (nx != null) {
		return nx;
	    }
	}

	return null;
    }

    public Seq addTrigger(TriggerType type, String name, WorkflowConfigObject config) {
	Node trigger = new Node(type, name, config);
	Seq s = new Seq(top);
	s.firstNode = trigger;
	s.curNode = trigger;

	// popGroup() flags curNode on an unmatched pop, so a later failure marks the latest trigger.
	curNode = trigger;
	topSeq.add(s);
	return s;
    }

    public Workflow build() throws BuildException {
	Workflow w = new WorkflowImpl();
	w.setOptions(options);
	w.setName(name);
	for (Seq s : topSeq) {
	    s.emit(this, w);
	}

	// Groups are emitted after all sequences, with no prior node.
	for (Node n : groups) {
	    n.emit(top, w, null);
	}

	return w;
    }

    protected String nextEdgeName() {
	// Produces Edge_1, Edge_2 and so on, unique within one build.
	return "Edge_" + edgeName++;
    }

    private int edgeName = 1;
    private ArrayList<Node> groups = new ArrayList<Node>();
    private Stack<Node> groupStack = new Stack<Node>();

    void setGroup(Node node) {
	// With no open group, the node keeps a null containing group.
	try {
	    Node n = groupStack.peek();
	    node.setContainingGroup(n.name);
	} catch (EmptyStackException e) {
	}
    }

    void pushGroup(Node task) {
	groups.add(task);
	groupStack.push(task);
    }

    void popGroup() {
	try {
	    groupStack.pop();
	} catch (EmptyStackException ex) {
	    if (curNode != null)
		curNode.popFail = true;
	}
    }
}
