/*
 * Connects one ITask at a time to an activity. It registers itself as the task's listener, shows a
 * ProgressDialog as progress arrives, and forwards completion or cancellation to the wrapped
 * listener. The task field doubles as the busy flag read by isWorking and is cleared on completion
 * or cancel. retainTask and handleRetainedTask move a running task between managers across
 * activity recreation by detaching and reattaching the listener.
 */
package com.belnebex.bizo.key;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

public class TaskManager implements ITaskProgressListener {

	private ProgressDialog progressDialog;
	private ITask task;
	private ITaskProgressListener listener;
	/**
	 * Set by the cancel button so onProgress stops re-showing the dialog; startTask resets it.
	 */
	private boolean taskCanceled;
	private Activity activity;

	/**
	 * An indeterminate dialog is a spinner without a cancel button; otherwise it is a horizontal
	 * bar with one. The two-argument constructor picks the spinner.
	 */
	private TaskManager(final Activity activity, ITaskProgressListener listener, int maxProgress, boolean indeterminateProgress) {

		this.listener = listener;
		this.activity = activity;
		progressDialog = new ProgressDialog(activity);

		progressDialog
				.setProgressStyle(indeterminateProgress ? ProgressDialog.STYLE_SPINNER
						: ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(maxProgress);
		progressDialog.setCanceledOnTouchOutside(false);
		// Back presses and outside touches cannot close the dialog.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(indeterminateProgress);

		progressDialog.setMessage("");
		
		if (!indeterminateProgress) {
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				
					taskCanceled = true;
					
					if(task != null)
						task.cancelTask(true);
					
					progressDialog.setProgress(0);
				}
			});
		}
	}
	
	public TaskManager(final Activity activity, ITaskProgressListener listener, int maxProgress) {
		this(activity, listener, maxProgress, false);
	}
	
	public TaskManager(final Activity activity, ITaskProgressListener listener) {
		this(activity, listener, 100, true);
	}
	
	/**
	 * The listener is set before start so the task's first onProgress shows the dialog before work
	 * begins.
	 */
	public void startTask(ITask task) {
		this.task = task;
		taskCanceled = false;
		task.setListener(this);		
		task.start();
	}

	/**
	 * task is cleared only after the wrapped listener returns, so isWorking is still true inside
	 * that callback.
	 */
	public void onComplete(TaskResult result) {		
		progressDialog.dismiss();
		progressDialog.setProgress(0);		
		listener.onComplete(result);
		task = null;
	}

	/**
	 * A null message or null progress leaves that value unchanged. Showing is posted to the UI
	 * thread, and failures there are logged instead of thrown.
	 */
	public void onProgress(String message, Integer progress) {

		if (!taskCanceled) {

			if (message != null) {
				progressDialog.setMessage(message);
			}

			if (progress != null) {
				progressDialog.setProgress(progress);
			}

			if (!progressDialog.isShowing()) {

				try {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.setOwnerActivity(activity);
							progressDialog.show();							
						}
					});
				} catch (Throwable t) {
					Log.e("TaskManager", "Cannot show ProgressDialog: " + t.getMessage());
				}
			}
		}
	}

	public void onCancel() {
		listener.onCancel();
		task = null;
	}

	public void dismissDialog() {
		progressDialog.dismiss();
	}

	/**
	 * With the listener detached, the task holds its callbacks until a new manager attaches
	 * through handleRetainedTask.
	 */
	public Object retainTask() {
		if(task != null)
			task.setListener(null);

		return task;
	}

	public void handleRetainedTask(ITask task) {	
				
		this.task = task;
		
		if (task != null) {
			task.setListener(this);			
		} 
	}

	public boolean isWorking() {
		return task != null;
	}

}
