/*
 * Builds a workflow graph with a fluent API, then writes it into a Workflow. The append, start/end
 * and group calls only record Node objects, linked into one list per sequence with curNode as the
 * append point; the shared Wf top also supplies row numbers and edge names. emit must come after
 * building: it lays the nodes on a grid, checks their types and configs, and adds TaskRef,
 * TriggerRef and EdgeRef entries, throwing BuildException at the first problem.
 */
package com.dallara.wf.build;

import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowConfigObject;
import com.dallara.wf.config.BasicEdgeConfig;
import com.dallara.wf.config.JoinConfig;

import java.util.ArrayList;

public class Seq {
    protected Wf top;
    /**
     * Row for every node of this sequence; each new Seq takes the next row from top, so split
     * branches and child sequences sit on separate rows.
     */
    protected int y = 0;

    protected Seq(Wf top) {
	this.top = top;
	if (top != null)
	    y = top.getNextY();
    }

    /**
     * Horizontal step between neighbouring nodes; a sequence started at x = 50 places its nodes at
     * 50, 175, 300.
     */
    static final int XADV = 125;

    /**
     * Nodes are walked from firstNode; first only serves as the predecessor of the first node.
     * After a split with a join, x moves two steps: split at 175, join drawn at 300 by the split's
     * own emit, next node at 425.
     */
    protected void emit(Wf wf, Workflow w, Node first, int sx) throws BuildException {
	Node last = first;
	int x = sx;

	for (Node n = firstNode; n != null; n = n.next) {
	    n.x = x;
	    x += XADV;
	    n.y = y;
	    n.emit(wf, w, last);

	    last = n;
	    if (n.join != null) {
		// a split with a join: the sequence goes on from the join, one step right of the split
		last = n = n.join;
		x += XADV;
		// Child sequences attached to the join begin one step to the right of it.
		for (Seq s : n.seqs)
		    s.emit(wf, w, n, x);
	    }
	}
    }

    protected void emit(Wf wf, Workflow w) throws BuildException {
	emit(wf, w, null, 50);
    }

    // Look for tasks, triggers and all in all sequences.
    public Node find(String group) {
	for (Node n = firstNode; n != null; n = n.getNext()) {
	    Node nx = n.find(group);
	    if (nx != null)
		return nx;
	}
	return null;
    }

    /**
     * Which constructor is used decides which one of taskType, triggerType or groupType is set,
     * and that picks the branch taken in emit.
     */
    protected static class Node {
	Node(TaskType type, String name, WorkflowConfigObject config) {
	    this.taskType = type;
	    this.name = name;
	    this.config = config;
	}

	Node(TriggerType type, String name, WorkflowConfigObject config) {
	    this.triggerType = type;
	    this.name = name;
	    this.config = config;
	}

	Node(GroupType type, String name, WorkflowConfigObject config) {
	    this.groupType = type;
	    this.name = name;
	    this.config = config;
	}

	public void setPriorGroupName(String name) {
	    priorGroupName = name;
	}

	public void setRootGroup(String rg) {
	    rootGroup = rg;
	}

	public Node find(String name) {
	    if (name.equals(this.name))
		return this;

	    if (seq != null) {
		for (int i = 0; i < seq.length; i++) {
		    Node nx = seq[i].find(name);
		    if (nx != null)
			return nx;
		}
	    }

	    for (Seq s : seqs) {
		Node nx = s.find(name);
		if (nx != null)
		    return nx;
	    }

	    return null;
	}

	public String getContainingGroup() {
	    return containingGroup;
	}

	/**
	 * Errors recorded while building (popFail, appendError, wrongType) surface here, so a bad
	 * chain fails at emit time rather than when it was appended.
	 */
	protected void emit(Wf wf, Workflow w, Node prior) throws BuildException {
	    if (popFail) {
		throw new BuildException("endGroup() called too many times before task: " + name);
	    }
	    if (taskType != null) {
		if (name == null) {
		    throw new BuildException("Task with null name found");
		}
		if (config == null) {
		    throw new BuildException("Missing config for task: " + name);
		}
		if (edgeType == null) {
		    throw new BuildException("Missing edge type to task: " + name);
		}
		// Only basic edges get a default config; an expression edge with no config fails below.
		if (edgeType == EdgeType.BASICEDGE && edgeConfig == null) {
		    edgeConfig = new BasicEdgeConfig();
		}
		if (edgeConfig == null) {
		    throw new BuildException("Missing edge config to task: " + name);
		}
		if (appendError) {
		    throw new BuildException("Cannot make edge from to this task: " + name
			    + " (Probably no preceeding join)");
		}
		if (wrongType) {
		    throw new BuildException("Cannot add Split/Join in this manner: " + name);
		}
		// Configs must be exactly the type's config class, not a subclass; only a class whose name
		// ends in .TestTaskConfig is exempt.
		if (!config.getClass().getName().endsWith(".TestTaskConfig")
			&& config.getClass() != taskType.getConfigClass()) {
		    throw new BuildException("Wrong task config for '" + name + "', have = " + config.getClass()
			    + ", expected = " + taskType.getConfigClass());
		}
		Workflow.TaskRef r = new Workflow.TaskRef(name, taskType.className(), config);
		// A node outside any group falls back to rootGroup.
		if (containingGroup == null)
		    r.setContainingGroup(rootGroup);
		else
		    r.setContainingGroup(containingGroup);

		r.setX(x);
		r.setY(y);

		w.addTask(r);

		// The incoming edge comes from the prior node, or else from the prior group name; with
		// neither, the task has no incoming edge.
		if (prior != null) {
		    Workflow.EdgeRef er = new Workflow.EdgeRef(wf.nextEdgeName(), edgeType.className(), prior.name,
			    name, edgeConfig);
		    w.addEdge(er);
		} else if (priorGroupName != null) {
		    Workflow.EdgeRef er = new Workflow.EdgeRef(wf.nextEdgeName(), edgeType.className(), priorGroupName,
			    name, edgeConfig);
		    w.addEdge(er);
		}

		// The join is added here, one step right on the split's row, because Seq.emit skips over
		// the join node without calling its emit.
		if (join != null) {
		    Workflow.TaskRef rx = new Workflow.TaskRef(join.name, join.taskType.className(), join.config);
		    rx.setX(x + XADV);
		    rx.setY(y);
		    w.addTask(rx);
		}

		// Each branch starts 60 to the right of the split on its own row; when there is a join,
		// the branch's last node gets a basic edge into it.
		if (taskType == TaskType.SPLIT) {
		    for (Seq s : seq) {
			s.emit(wf, w, this, x + 60);

			if (join != null) {
			    Workflow.EdgeRef er = new Workflow.EdgeRef(wf.nextEdgeName(),
				    EdgeType.BASICEDGE.className(), s.curNode.name, join.name,
				    new BasicEdgeConfig());

			    w.addEdge(er);
			}
		    }
		}

		for (Seq s : seqs) {
		    s.emit(wf, w, this, x + XADV);
		}

	    } else if (triggerType != null) {
		if (name == null)
		    throw new BuildException("Trigger with null name found");

		if (config == null)
		    throw new BuildException("Missing config for trigger: " + name);
		if (config.getClass() != triggerType.getConfigClass()) {
		    throw new BuildException("Wrong trigger config for trigger: " + name);
		}

		Workflow.TriggerRef r = new Workflow.TriggerRef(name, triggerType.className(), config);

		w.addTrigger(r);
		r.setX(x);
		r.setY(y);

		for (Seq s : seqs)
		    s.emit(wf, w, this, x + XADV);

	    } else if (groupType != null) {
		if (name == null) {
		    throw new BuildException("Group with null name found");
		}
		if (config == null) {
		    throw new BuildException("Missing config for group: " + name);
		}
		if (config.getClass() != groupType.getConfigClass()) {
		    throw new BuildException("Wrong group config for group: " + name);
		}
		Workflow.TaskRef r = new Workflow.TaskRef(name, groupType.className(), config);
		if (containingGroup == null)
		    r.setContainingGroup(rootGroup);
		else
		    r.setContainingGroup(containingGroup);
		w.addTask(r);
	    }
	}

	void setEdge(EdgeType edge, WorkflowConfigObject obj) {
	    edgeType = edge;
	    edgeConfig = obj;
	}

	void setNext(Node node) {
	    next = node;
	}

	Node getNext() {
	    return next;
	}

	private TaskType taskType = null;
	private GroupType groupType = null;
	private TriggerType triggerType = null;
	private EdgeType edgeType = null;
	protected String name;
	private WorkflowConfigObject config;
	private WorkflowConfigObject edgeConfig;
	private Node next;
	private Seq[] seq;
	private Node join;
	/**
	 * Set when nothing may follow this node in its sequence: a split without a join, or a node a
	 * child sequence was attached to with end(). The next appended node copies it into
	 * appendError.
	 */
	private boolean noAppend = false;
	private boolean appendError = false;
	private boolean wrongType = false;
	protected boolean popFail = false;

	private ArrayList<Seq> seqs = new ArrayList<Seq>();

	private String containingGroup = null;
	private String priorGroupName = null;

	// Group used for this node when it has no containing group of its
	// own, taken from the node the sequence starts after.
	public String rootGroup = null;

	int x, y;

	void setContainingGroup(String g) {
	    containingGroup = g;
	}

	private void setSeq(Seq[] seq) {
	    this.seq = seq;
	}

	private void setJoin(Node join) {
	    this.join = join;
	}

	void addSeq(Seq s) {
	    seqs.add(s);
	}

    }

    /**
     * Append point: the last appended node, or the join after a split that has one.
     */
    Node curNode = null;
    Node firstNode = null;

    /**
     * Links a new node after curNode and returns this for chaining; a SPLIT or JOIN type is
     * accepted here but flagged, and emit rejects it.
     */
    public Seq appendTask(EdgeType edgeType, WorkflowConfigObject edgeConfig, TaskType type, String name,
	    WorkflowConfigObject config) {
	Node task = new Node(type, name, config);

	top.setGroup(task);

	task.setEdge(edgeType, edgeConfig);

	if (type == TaskType.SPLIT || type == TaskType.JOIN)
	    task.wrongType = true;

	if (curNode != null) {
	    task.appendError = curNode.noAppend;
	    curNode.setNext(task);
	} else {
	    firstNode = task;
	}
	curNode = task;
	return this;
    }

    /*
     * With a join config the sequence continues from the JoinTask. Without one the split ends the sequence and no
     * further task may be appended to it.
     */
    public Seq appendSplit(EdgeType edgeType, WorkflowConfigObject edgeConfig, String name,
	    WorkflowConfigObject splitConfig, WorkflowConfigObject joinConfig, Seq[] seq) {
	// Split and join are named from one base name, so "copy" gives Split_copy and Join_copy;
	// joinConfig must be a JoinConfig, and it records the split's name.
	Node split = new Node(TaskType.SPLIT, "Split_" + name, splitConfig);

	top.setGroup(split);

	split.setEdge(edgeType, edgeConfig);
	if (joinConfig != null) {
	    ((JoinConfig) joinConfig).setMatchingSplitTask("Split_" + name);
	}
	Node join = null;
	// Will call setGroup() for the task group this is in, but the
	// JoinTask will not go in the group.
	if (joinConfig != null) {
	    join = new Node(TaskType.JOIN, "Join_" + name, joinConfig);
	    top.setGroup(join);
	}

	split.setSeq(seq);
	split.setJoin(join);

	if (curNode != null) {
	    split.appendError = curNode.noAppend;
	    curNode.setNext(split);
	    curNode = split;
	} else {
	    // The split is the first node of this sequence.
	    firstNode = split;
	    curNode = split;
	}

	if (join != null)
	    curNode = join;
	else
	    curNode.noAppend = true;

	return this;
    }

    public Seq startGroup(GroupType groupType, String name, WorkflowConfigObject config) {
	Node task = new Node(groupType, name, config);
	top.setGroup(task);
	top.pushGroup(task);
	return this;
    }

    public Seq endGroup() {
	top.popGroup();
	return this;
    }

    /**
     * Opens a child sequence on a new row; it must be closed with end() to be attached anywhere.
     */
    public Seq start() {
	Seq s = new Seq(top);
	s.prev = this;
	return s;
    }

    /**
     * Attaches this sequence to the parent's current node and returns the parent, which then
     * refuses further appends; the parent must already have a node.
     */
    public Seq end() {
	Seq s = prev;
	s.curNode.addSeq(this);
	s.curNode.noAppend = true;
	return s;
    }

    private Seq prev = null;
}
