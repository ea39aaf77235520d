package com.belnebex.bizo.key;

/**
 * Outcome of an ITask: whether it has finished, whether it succeeded, its message and the object
 * it produced.
 */
public class TaskResult {

	private boolean completed;
	private boolean successful;
	private String message;
	/**
	 * Not set by the constructor, so it stays null until setResult is called.
	 */
	private Object result;

	/**
	 * A produced object, if any, is attached afterwards with setResult.
	 */
	public TaskResult(boolean completed, boolean successful, String message) {
		this.completed = completed;
		this.successful = successful;
		this.message = message;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
