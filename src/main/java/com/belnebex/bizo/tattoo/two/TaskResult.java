package com.belnebex.bizo.tattoo.two;

/**
 * Outcome of an ITask of this app; the same as the bundled library's.
 */
public class TaskResult extends com.belnebex.bizo.key.TaskResult {

	/**
	 * Adds nothing; keeps the library's constructor and accessors under this package's name.
	 */
	public TaskResult(boolean completed, boolean successful, String message) {
		super(completed, successful, message);
	}
}
