/*
 * Callbacks through which a task reports progress, its final result, or cancellation.
 */
package com.belnebex.bizo.key;

public interface ITaskProgressListener {
	
	public void onProgress(String message, Integer progress);
	public void onComplete(TaskResult result);
	public void onCancel();
	
}
