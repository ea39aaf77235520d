/*
 * Adds a key-entry unlock flow to an activity. A dialog collects an alphanumeric key and starts a
 * KeyModuleTask through a TaskManager. The task's KeyModuleResult is then mapped to a toast
 * through overridable hooks. Subclasses supply unlockAllItems and unlockSomeItems, which the task
 * calls when the key is accepted. A running task survives configuration changes:
 * onRetainNonConfigurationInstance detaches its listener and returns it, and onCreate reattaches
 * it to a fresh TaskManager. keyTask is cleared when the task completes or is canceled.
 */
package com.belnebex.bizo.key;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belnebex.bizo.key.KeyModuleTask.KeyModuleResult;
import com.belnebex.bizo.mail.MailActivity;

import java.util.List;
import java.util.regex.Pattern;

public abstract class KeyActivity extends MailActivity{

	/**
	 * Created in onCreate; the lifecycle methods below call it without a null check, except
	 * onSaveInstanceState.
	 */
	private TaskManager taskManager;
	private KeyModuleTask keyTask;
	/**
	 * Set on each showKeyUnlockDialog call and shown by onMalformedKeyError.
	 */
	private String malformedKeyText;
	
	public final static String MALFORMED_KEY_ERROR = "Malformed key. Make sure it's typed correctly.";
	
	protected abstract void unlockAllItems();
	protected abstract void unlockSomeItems(List<Integer> itemsIds);
	
	protected void onUnlockAllItems(){
		showToast("All items are now unlocked!"); 
	}
	
	protected void onUnlockSomeItems(){
		showToast("Some items have been unlocked!"); 
	}
	
	protected void onServerError(){
		showToast("Server didn't respond. Try again later or contact us if problem persists."); 
	}
	
	protected void onConnectionError(){
		showToast("Could not connect with server. Check your Internet connection."); 
	}
	
	protected void onDeviceError(){
		showToast("Your device is not supported. We are sorry."); 
	}
	
	protected void onHashError(){
		showToast("We are unable to verify your key. Please contact us."); 
	}
	
	protected void onKeyError(){
		showToast("Your key is incorrect or inactive."); 
	}
	
	protected void onMalformedKeyError(){
		showToast(malformedKeyText); 
	}
	
	/**
	 * Posts through runOnUiThread so the hooks can be called from whichever thread delivers the
	 * result. The toast uses the application context.
	 */
	private void showToast(final String text) {
		runOnUiThread( new Runnable() {
			 @Override
			 public void run() {            
				 Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();       
			 }
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		taskManager = new TaskManager(this,	
				new ITaskProgressListener() {

			@Override
			public void onProgress(String message, Integer progress) {
			}

			@Override
			public void onComplete(TaskResult result) {
				// On success only the two unlock values produce a toast. Any other value shows
				// nothing.
				if (result.isSuccessful()) {
					if (result.getResult().equals(KeyModuleResult.ALL_ITEMS_UNLOCKED)) {
						onUnlockAllItems();
					} else if (result.getResult().equals(KeyModuleResult.SOME_ITEMS_UNLOCKED)) {
						onUnlockSomeItems();
					}
				} else {
					// The cast assumes getResult holds a KeyModuleResult. Values not listed fall
					// to default and show nothing. onMalformedKeyError is never reached from here;
					// only the dialog's validation calls it.
					switch ((KeyModuleResult) result.getResult()) {
						case SERVER_ERROR:
							onServerError();
							break;
							
						case CONNECTION_ERROR:
							onConnectionError();
							break;
							
						case DEVICE_ERROR:
							onDeviceError();
							break;
							
						case HASH_ERROR:
							onHashError();
							break;
							
						case KEY_ERROR:
							onKeyError();
							break;
							
						default:
					}
				}

				// Once cleared, onRetainNonConfigurationInstance returns null, so a finished task
				// is not handed to the next activity instance.
				keyTask = null;
			}

			@Override
			public void onCancel() {
				keyTask = null;
			}
		});

		// Returns what onRetainNonConfigurationInstance gave the previous instance. Reattaching
		// makes the task replay its progress message and, if it already finished while detached,
		// its result.
		if (getLastNonConfigurationInstance() != null
				&& getLastNonConfigurationInstance() instanceof KeyModuleTask) {
			
			keyTask = (KeyModuleTask) getLastNonConfigurationInstance();
			taskManager.handleRetainedTask(keyTask);
			
		}
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(taskManager != null)
		{
			// Closes the progress dialog owned by this activity instance before it goes away.
			// onStart shows it again if a task is still working.
			if(taskManager.isWorking())
			{
				taskManager.dismissDialog();
			}
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaches the old manager so it stops receiving callbacks. The task itself is returned
		// through keyTask, not through retainTask's return value.
		taskManager.retainTask();
		return keyTask;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A null message and null progress leave the dialog's text and value unchanged and only
		// re-show it.
		if (taskManager.isWorking())
			taskManager.onProgress(null, null);
	}
	
	/**
	 * Uses English defaults; the malformed-key text matches MALFORMED_KEY_ERROR.
	 */
	public void showKeyUnlockDialog(String appName){
		showKeyUnlockDialog(appName, "Unlock", "Type your key:", "Ok", "Cancel", "Malformed key. Make sure it's typed correctly.");
	}
	
	public void showKeyUnlockDialog(final String appName, String title, String message, String unlockButtonText, String cancelButtonText, String malformedKeyText){	
		
		this.malformedKeyText = malformedKeyText;
		
		final EditText keyInput = new EditText(this);
		
		final AlertDialog keyDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setView(keyInput)
		.setPositiveButton(unlockButtonText, 
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				// Nothing here, because button listener will do its job
			}
		}
				)
		.setNegativeButton(cancelButtonText, null)
		.create();
		
		// getButton only returns the button once the dialog is shown, so replacing its listener
		// must follow show().
		keyDialog.show();

		// Needed to prevent dialog from being dismissed by clicking ok
		keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Rejects empty input and any trimmed character outside ASCII letters and
						// digits. The dialog stays open so the user can correct the key. For
						// example, " abc123 " is accepted and sent as "abc123", while "abc-123" is
						// rejected.
						Pattern nonalphanumericPattern = Pattern
								.compile("[^a-zA-Z0-9]");
						
						String key = keyInput.getText().toString();
						
						if ((key == null) || 
							key.length() == 0 || 
							nonalphanumericPattern
									.matcher(key.trim()).find()) {
							
							onMalformedKeyError();
							
						} else {
	
							// The anonymous subclass forwards to this activity's abstract unlock
							// methods. KeyModuleTask calls them from doInBackground, so subclass
							// implementations run off the UI thread.
							keyTask = new KeyModuleTask(
									KeyActivity.this,
									appName,
									key.trim()) {
								@Override
								protected void unlockAllItems() {
									KeyActivity.this.unlockAllItems();
								}
								
								@Override
								protected void unlockSomeItems(List<Integer> itemsIds) {
									KeyActivity.this.unlockSomeItems(itemsIds);
								}
							};
							
							// Closed before startTask so the progress dialog takes over from the
							// key dialog.
							keyDialog.dismiss();
							
							taskManager.startTask(keyTask);
						}
					}
				});
	}	
}
