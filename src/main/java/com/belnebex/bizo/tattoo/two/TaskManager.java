/*
 * Runs one ITask at a time and acts as its progress listener. It shows a non-cancelable spinner
 * dialog on progress and closes it before forwarding the result to the listener given at
 * construction. retainTask detaches the task so another manager can take it over through
 * handleRetainedTask, which reattaches it; isWorking reports whether a task is held.
 */
package com.belnebex.bizo.tattoo.two;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class TaskManager implements ITaskProgressListener {

	private ProgressDialog progressDialog;
	private ITaskProgressListener listener;
	private ITask task;

	public TaskManager(Context context, ITaskProgressListener listener) {
		this.listener = listener;

		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	public void startTask(ITask task) {
		this.task = task;
		// The manager, not the caller's listener, receives the callbacks, so it can drive the
		// dialog.
		task.setListener(this);
		task.start();
	}

	// 
	// ITaskProgressListener interface methods
	//

	public void onComplete(TaskResult result) {
		try {
			// dismiss can throw if the dialog's window is gone; the error is ignored so the result
			// still reaches the listener.
			progressDialog.dismiss();
		}
		catch(Throwable e) {
		}

		// The listener runs before task is cleared, so isWorking() still returns true inside the
		// callback; a task that it starts stays.
		ITask completed = task;
		listener.onComplete(result);
		if (task == completed) {
			task = null;
		}
	}

	public void onProgress(String message) {
		// A null message keeps the previous text.
		if (message != null) {
			progressDialog.setMessage(message);
		}

		// The dialog is shown on the first progress call; later calls only change its text.
		if (!progressDialog.isShowing()) {
			try {
				progressDialog.show();
			}
			catch (Throwable t) {
				Log.e("TaskManager", "Cannot show ProgressDialog: " + t.getMessage());
			}
		}
	}

	//
	// other methods
	//

	public void dismissDialog() {
		try {
			progressDialog.dismiss();
		}
		catch(Throwable e) {
		}		
	}

	public Object retainTask() {
		if(task != null) {
			// Detached so the task does not report to this manager while it is handed over; the
			// caller passes it to handleRetainedTask.
			task.setListener(null);
		}
		return task;
	}

	public void handleRetainedTask(ITask task) {
		this.task = task;

		if(task != null) {
			task.setListener(this);
		}
	}

	public boolean isWorking() {
		return task != null;
	}

}
