/*
 * Builds tasks, refiners, execution models, edges and triggers by reflection from a class name
 * held in the matching Workflow reference record. Each method loads the class through the class
 * loader that loaded this factory and selects a public constructor whose parameter types fit what
 * that part receives. It then returns a new instance; nothing is cached, so every call creates a
 * fresh object. Loading and construction failures are wrapped in WorkflowException, carrying a
 * message key and the class name as attribute.
 */
package com.dallara.wf;

import com.dallara.situate.Attribute;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.sel.AbstractVariableSet;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.refiner.Refiner;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;

public class WorkflowFactoryImpl implements WorkflowFactory
{
	private static final Log log = LogFactory.getLog(WorkflowFactoryImpl.class);

	public WorkflowFactoryImpl() throws WorkflowException
	{
	}

	/**
	 * Fails fast with noComponentTaskName, keyed by the task name, when the class name is null or
	 * empty; the check sits outside the try, so it is not rewrapped.
	 */
	public WorkflowTask createTask(Workflow.TaskRef tr) throws WorkflowException
	{
		String cn = tr.getTaskClassname();
		if ((cn == null) || ("".equals(cn)))
			throw new WorkflowException(
				"noComponentTaskName",
				new Attribute[] { new Attribute(tr.getTaskName())
			});

		WorkflowTask newTask = null;
		try
		{
			if (log.isDebugEnabled())
				log.debug("Creating task object: " + cn);

            Object obj = null;
			if (obj == null)
			{
                if (log.isDebugEnabled()) {
                    log.debug("Task " + cn + " not registered in dependency injection framework, loading now");
                }
                Class cl = this.getClass().getClassLoader().loadClass(cn);
                if (cl != null) {
                	boolean useConstructor = false;
                	// Chooses between two construction paths: if any public constructor takes
                	// exactly one parameter, the TaskRef constructor is requested, and otherwise
                	// the no-argument one is used. For example, constructors () and (TaskRef) give
                	// the TaskRef path, while a lone one-argument constructor of another type
                	// makes getConstructor throw NoSuchMethodException, ending as
                	// unableToCreateTaskClass.
                	Constructor c[] = cl.getConstructors();
                	for(Constructor c2 : c) {
                		Class parameters[] = c2.getParameterTypes();
                		if(parameters.length == 1) {
                			useConstructor = true;
                		}
                	}
                	if(useConstructor) {
                		Constructor cx = cl.getConstructor(new Class[] {Workflow.TaskRef.class});
	                	if (cx == null) {
	                        throw new WorkflowException(
	                            "improperConstructor",
	                            new Attribute[] { new Attribute(cn) });
	                    }
	
	                    newTask = (WorkflowTask)cx.newInstance(new Object[] { tr });
                	} else {
	                    // Class.newInstance calls the public no-argument constructor; a class
	                    // without one fails here and is wrapped below.
	                    newTask = (WorkflowTask) cl.newInstance();
                	}
                }
			}
			else
				newTask = (WorkflowTask)obj;

		}
		catch (Throwable ex)
		{
			// Catching Throwable wraps every failure into unableToCreateTaskClass, including
			// errors and a ClassCastException when the class is not a WorkflowTask.
			throw new WorkflowException(
					"unableToCreateTaskClass",
					new Attribute[] { new Attribute(cn) },
					ex);
		}

		return newTask;
	}

    public Refiner createRefiner(Workflow.RefinerRef tr) throws WorkflowException
    {
        // Unlike tasks, refiners are always built through the public no-argument constructor, so
        // the RefinerRef itself is not handed to the new object.
        String cn = tr.getRefinerClassname();
        if ((cn == null) || ("".equals(cn)))
            throw new WorkflowException(
                "noComponentRefinerName",
                new Attribute[] { new Attribute(tr.getRefinerClassname())});

        Refiner newRefiner = null;
        try
        {
            if (log.isDebugEnabled())
                log.debug("Creating refiner object: " + cn);

            Object obj = null;
            if (obj == null)
            {
                if (log.isDebugEnabled()) {
                    log.debug("Refiner " + cn + " not registered in dependency injection framework, loading now");
                }
                Class cl = this.getClass().getClassLoader().loadClass(cn);
                if (cl != null) {
                    Constructor cx = cl.getConstructor();
                    if (cx == null) {
                        throw new WorkflowException(
                            "improperRefinerConstructor",
                            new Attribute[] { new Attribute(cn) });
                    }

                    newRefiner = (Refiner)cx.newInstance();
                }
            }
            else
                newRefiner = (Refiner)obj;

        }
        catch (ClassNotFoundException | NoSuchMethodException | SecurityException | WorkflowException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            // Only the listed exceptions are wrapped; a ClassCastException from a class that is
            // not a Refiner, or any Error, reaches the caller unwrapped.
            throw new WorkflowException(
                    "unableToCreateRefinerClass",
                    new Attribute[] { new Attribute(cn) },
                    ex);
        }

        return newRefiner;
    }

	/**
	 * Create an execution model from a task ref
	 */

	public ExecutionModel createExecutionModel(
			WorkflowInstance wi,
			AbstractVariableSet wiVs,
			AbstractVariableSet legacyVs,
			Workflow.TaskRef tr,
			String initiatingSplit) throws WorkflowException
	{
		String cn = tr.getExecutionModelName();

		// Only null falls back to the sequence execution model, and any other name, empty
		// included, is loaded as given.
		if (cn == null)
		    cn = "com.dallara.wf.em.SequenceExecutionModel";

		try {
		    Class c = this.getClass().getClassLoader().loadClass(cn);
            if (c == null) {
                return null;
            }

			// The constructor must take (WorkflowInstance, AbstractVariableSet,
			// AbstractVariableSet). Arguments are passed as wi, wiVs, legacyVs in that order, so
			// an implementation tells the two variable sets apart only by position.
			Constructor cx = c.getConstructor(
								new Class[]{ WorkflowInstance.class,
										AbstractVariableSet.class,
										AbstractVariableSet.class
								});

			if (cx == null) {
			    throw new WorkflowException(
						"improperEmConstructor",
						new Attribute[]{new Attribute(cn) });
			}

			return (ExecutionModel) cx.newInstance(new Object[]{wi, wiVs, legacyVs});
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException | WorkflowException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
		{
		    // The two execution model paths log the failure before wrapping it, whereas the task,
		    // refiner, edge and trigger paths only wrap.
		    log.error("WorkflowFactory: cannot create EM", ex);
			throw new WorkflowException(
					"unableToCreateEmClass",
					new Attribute[] { new Attribute(cn) },
					ex);
		}
	}

	public Edge createEdge(ExecutionModel m, Workflow.EdgeRef er) throws WorkflowException
	{
		// Only a null class name is rejected here, and the error attribute is the edge name rather
		// than the class name.
		String cn = er.getEdgeClassname();
		if ((cn == null))
			throw new WorkflowException(
				"noComponentEdgeName",
				new Attribute[] { new Attribute(er.getEdgeName()) });

		try
		{
		    Class c = this.getClass().getClassLoader().loadClass(cn);
            if (c == null) {
                return null;
            }

			Constructor cx = c.getConstructor(
						new Class[]{ ExecutionModel.class, Workflow.EdgeRef.class});

			if (cx == null) {
				throw new WorkflowException("improperEdgeConstructor",
						new Attribute[] {new Attribute(cn)});
			}

			return (Edge) cx.newInstance(new Object[]{m, er});
		}
		catch (Exception ex)
		{
			// Because Exception is caught, a ClassCastException for a class that is not an Edge is
			// wrapped too, unlike in the trigger and execution model paths.
			throw new WorkflowException(
					"unableToCreateEdgeClass",
					new Attribute[] { new Attribute(cn) },
					ex);
		}
	}

	public Trigger createTrigger(WorkflowMgr wm,
			WorkflowContainer owner, Workflow.TriggerRef tr) throws WorkflowException
	{
		String cn = tr.getTriggerClassname();

		if ((cn == null))
			throw new WorkflowException(
				"noComponentTriggerName",
				new Attribute[] { new Attribute(tr.getTriggerClassname())});

		try
		{
            Class c = this.getClass().getClassLoader().loadClass(cn);
            if (c == null) {
                return null;
            }

			// Triggers receive the manager, the owning container and their TriggerRef, in that
			// order, through a public three-argument constructor.
			Constructor cx = c.getConstructor(
				new Class[]{ WorkflowMgr.class, WorkflowContainer.class, Workflow.TriggerRef.class});

			if (cx == null) {
                throw new WorkflowException(
                    "improperTriggerConstructor",
                    new Attribute[] { new Attribute(cn)});
            }


			return (Trigger) cx.newInstance(new Object[]{wm, owner, tr});
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException | WorkflowException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
		{
			throw new WorkflowException(
					"unableToCreateTriggerClass",
					new Attribute[] { new Attribute(cn) },
					ex);
		}
	}

	/**
	 * Create an execution model from a task ref (non-initial em)
	 */

	public ExecutionModel createExecutionModel(
			ExecutionModel m,
			Workflow.TaskRef tr,
			String initiatingSplit) throws WorkflowException
	{
		String cn = tr.getExecutionModelName();

		if (cn == null)
		    cn = "com.dallara.wf.em.SequenceExecutionModel";


		try {
            Class c = this.getClass().getClassLoader().loadClass(cn);
            if (c == null) {
                return null;
            }

			// Non-initial models are built from the enclosing model and the initiating split name
			// through a public (ExecutionModel, String) constructor; the TaskRef supplies only the
			// class name.
			Constructor cx = c.getConstructor(
								new Class[]{ ExecutionModel.class, String.class });

			if (cx == null) {
			    throw new WorkflowException(
						"improperEmConstructor",
						new Attribute[]{new Attribute(cn) });
			}

			return (ExecutionModel) cx.newInstance(new Object[]{ m, initiatingSplit});
		}
		catch (ClassNotFoundException | NoSuchMethodException | SecurityException | WorkflowException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
		{
		    log.error("Unable to create em: ", ex);
			throw new WorkflowException(
					"unableToCreateEmClass",
					new Attribute[] { new Attribute(cn)},
					ex);
		}
	}
}
