/*
 * Exposes an execution log to expressions as a read-only tree. The top level defines only the name
 * task, and its subset maps each task name in the log to a TaskStatusVariableSet for that task's
 * last status. The outer getVariable always throws, so task data is reached only through
 * getSubSet("task") followed by a name lookup. Attempts to define or set variables or subsets
 * throw ReadOnlyVariableSetException at both levels.
 */
package com.dallara.wf.var;

import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.sel.ReadOnlyVariableSetException;
import com.dallara.situate.sel.UndefinedVariableException;
import com.dallara.wf.ExecutionLog;
import com.dallara.wf.TaskStatus;

public class TaskLogVariableSet extends AbstractVariableSet {

	/**
	 * Inner class, so it reads the enclosing log directly; one instance is created per outer set
	 * and returned on every task lookup.
	 */
	public class TaskNameVariableSet extends AbstractVariableSet {

		public boolean isDefined(String name) {
			return log.conainsTask(name);
		}

		public void defineVariable(String name, Object value)
				throws ReadOnlyVariableSetException {
			throw new ReadOnlyVariableSetException();
		}

		public void setVariable(String name, Object value)
				throws ReadOnlyVariableSetException, UndefinedVariableException {
			throw new ReadOnlyVariableSetException();
		}

		public Object getVariable(String name) throws UndefinedVariableException {
			// A name with no recorded status gives null and is reported as undefined; each hit
			// wraps the status in a new variable set.
			TaskStatus ts = log.getLastTaskStatus(name);
			if (ts == null) {
				throw new UndefinedVariableException();
			} else {
				return new TaskStatusVariableSet(ts);
			}
		}

		public void unsetVariable(String name) {

		}

		public AbstractVariableSet getSubSet(String key)
				throws UndefinedVariableException {
			throw new UndefinedVariableException();
		}

		public void setSubSet(String key, AbstractVariableSet value)
				throws ReadOnlyVariableSetException, UndefinedVariableException {
			throw new ReadOnlyVariableSetException();
		}

		public void defineSubSet(String key, AbstractVariableSet subset)
				throws ReadOnlyVariableSetException {
			throw new ReadOnlyVariableSetException();
		}

		/**
		 * Lists whatever task names the log reports at the time of the call.
		 */
		public String[] getLocalVariables() {
			return log.getTaskNames();
		}

		public void clear() {
		}

	}

	public final static String TASK = "task";

	private final TaskNameVariableSet tvs = new TaskNameVariableSet();

	private final ExecutionLog log;

	public TaskLogVariableSet(ExecutionLog log) {
		this.log = log;
	}

	public String toString() {
		return "";
	}

	/**
	 * True only for the exact name task; that subset is reached through getSubSet, not
	 * getVariable.
	 */
	public boolean isDefined(String name) {
		if (name == null || "".equals(name)) {
			return false;
		}
		if (TASK.equals(name)) {
			return true;
		} else
			return false;
	}

	public void defineVariable(String name, Object value)
			throws ReadOnlyVariableSetException {
		throw new ReadOnlyVariableSetException();
	}

	public void setVariable(String name, Object value)
			throws ReadOnlyVariableSetException, UndefinedVariableException {
		throw new ReadOnlyVariableSetException();
	}

	public Object getVariable(String name) throws UndefinedVariableException {
		throw new UndefinedVariableException();
	}

	public void unsetVariable(String name) {

	}

	public AbstractVariableSet getSubSet(String name)
			throws UndefinedVariableException {
		// The constant comes first, so a null name yields the exception rather than a
		// NullPointerException.
		if (TASK.equals(name)) {
			return tvs;
		} else {
			throw new UndefinedVariableException();
		}

	}

	public void setSubSet(String name, AbstractVariableSet subset)
			throws ReadOnlyVariableSetException, UndefinedVariableException {
		throw new ReadOnlyVariableSetException();
	}

	public void defineSubSet(String name, AbstractVariableSet subset)
			throws ReadOnlyVariableSetException {
		throw new ReadOnlyVariableSetException();
	}

	public String[] getLocalVariables() {
		return new String[] { TASK };
	}

	public void clear() {
	}

}
