/*
 * Receives a task's progress stage labels and its final TaskResult.
 */
package com.belnebex.bizo.tattoo.two;

public interface ITaskProgressListener {

	public void onProgress(String stage);
	public void onComplete(TaskResult result);
}
