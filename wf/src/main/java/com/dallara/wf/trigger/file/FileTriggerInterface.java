package com.dallara.wf.trigger.file;

/**
 * Lifecycle of a file trigger strategy: each arm() is paired with a later disarm().
 */
public interface FileTriggerInterface {

	/**
	 * Arms this trigger, which will usually do monitoring of a file,
	 * run at a scheduled time, etc.
	 * @return  a status code of the implementation.
	 */
	public int			arm();

	/**
	 * This must also be called by anyone using this entry point, which
	 * will undo anything arm() has done.
	 */
	public void			disarm();


	
}
