/*
 * Contract for a startable, cancellable background job that reports to one listener.
 */
package com.belnebex.bizo.key;

public interface ITask {
	
	public void start();
	public void setListener(ITaskProgressListener listener);
	public void cancelTask(boolean mayInterruptIfRunning);
	
}
