/*
 * A unit of work, started by start, that reports to its listener.
 */
package com.belnebex.bizo.tattoo.two;

public interface ITask {

	public void setListener(ITaskProgressListener listener);
	public void start();
}
