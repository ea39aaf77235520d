/*
 * Shared base for the app's activities: it reads the current bitmaps and picture from the
 * TattooApp application object, starts image load tasks through a TaskManager and reacts to their
 * results in onTaskComplete. The task in progress is kept in currentTask, which decides how a
 * result is handled and is cleared after each completion. Across activity recreation the loadable,
 * saved loadable and naked URI are written to the instance-state Bundle and read back only when
 * the application reports that a restore is needed.
 */
package com.belnebex.bizo.tattoo.two;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.belnebex.bizo.ads.AdsWindowActivity;

/**
 * Abstract superclass for all activities in this app. It handles the image tasks' completion.
 * 
 * 
 */
public abstract class BaseActivity extends AdsWindowActivity {

	/**
	 * Bundle keys, each holding one TattooApp value written in onSaveInstanceState and read back
	 * in onCreate.
	 */
	private static final String LOADABLE_KEY = "loadable";
	private static final String SAVED_LOADABLE_KEY = "saved_loadable";

	private static final String APP_NAKED_URI_KEY = "naked_uri";

	/**
	 * Bitmaps live on the application object so every activity sees the same images; the cast
	 * requires the application class to be TattooApp.
	 */
	protected Bitmap getDressedBitmap() {
		return ((TattooApp) getApplication()).getDressedBitmap();
	}

	protected Bitmap getNakedBitmap() {
		return ((TattooApp) getApplication()).getNakedBitmap();
	}

	/**
	 * The last started task; onTaskComplete branches on its type, so it must still be set when
	 * that callback runs.
	 */
	protected ITask currentTask;
	/**
	 * Created in onCreate, so the loading methods work only after super.onCreate has run in a
	 * subclass.
	 */
	protected TaskManager taskManager;

	/**
	 * Load initial bitmap to the app.
	 * 
	 * @param nakedUri
	 */
	protected void loadInitialBitmap(Uri nakedUri) {
		// The picture is registered with the app before its task starts, so that onTaskComplete
		// can hand the loaded data to app.getLoadable().
		InitialPicture pair = new InitialPicture(nakedUri);
		TattooApp app = (TattooApp) getApplication();
		app.setLoadable(pair);

		currentTask = pair.getLoadImageTask(getApplicationContext());
		taskManager.startTask(currentTask);

	}

	/**
	 * Load the tattoo + naked combo bitmap to the app.
	 * 
	 * @param loadable
	 */
	protected void loadImages(Thumbnail loadable) {

		TattooApp app = (TattooApp) getApplication();
		app.setLoadable(loadable);

		currentTask = loadable.getLoadImageTask(getApplicationContext());
		taskManager.startTask(currentTask);

	}

	/**
	 * Callback for task completion. Can be overriden to provide more specific operations, but then the superclass'
	 * method must still be called.
	 * 
	 * @param result
	 */
	protected void onTaskComplete(TaskResult result) {
		TattooApp app = (TattooApp) getApplication();
		// The kind of task, not the result, picks the branch: a load result is applied to the
		// current loadable, a save result replaces it.
		if (currentTask instanceof LoadImageTask) {
			if (!result.isSuccessful()) {
				Toast.makeText(this, "Error while loading image", Toast.LENGTH_LONG).show();
				// On a failed load the app state is wiped and MenuActivity is brought to the
				// front; CLEAR_TOP removes any activities stacked above an existing MenuActivity.
				app.clean();
				Intent intent = new Intent(this, MenuActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				app.getLoadable().setLoadedData(result, app);
			}
		} else if (currentTask instanceof SaveImageTask) {
			// user has saved the images, keep the saved pair as the current one
			if (result.isSuccessful()) {
				// A successful save carries the saved pair and both bitmaps; they become the app's
				// current picture and the pair is appended to the user's models. A failed save
				// changes nothing here.
				SaveImageTask.SaveResult saved = (SaveImageTask.SaveResult) result.getResult();
				app.setLoadable(saved.picturePair);
				app.setDressedBitmap(saved.dressedBitmap);
				app.setNakedBitmap(saved.nakedBitmap);
				app.setNakedUri(saved.picturePair.getNakedUri());
				Consts.addUserModel(saved.picturePair);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		taskManager = new TaskManager(this, new ITaskProgressListener() {

			public void onProgress(String progress) {
			}

			// onTaskComplete runs before currentTask is cleared, because it needs the task's type.
			public void onComplete(TaskResult taskResult) {
				onTaskComplete(taskResult);
				currentTask = null;
			}

		});

		// A non-null Bundle means the activity is being recreated; the app flag limits the restore
		// to cases where the application state was lost, and clearing it at the end stops later
		// activities from restoring again.
		if (savedInstanceState != null) {
			// states have been saved, let's restore them
			TattooApp app = (TattooApp) getApplication();
			if (app.isRestoreNeeded()) {

				Uri nakedUri = savedInstanceState.getParcelable(APP_NAKED_URI_KEY);
				app.setNakedUri(nakedUri);

				Loadable savedLoadable = savedInstanceState.getParcelable(SAVED_LOADABLE_KEY);
				app.setSavedLoadable(savedLoadable);

				Loadable loadable = savedInstanceState.getParcelable(LOADABLE_KEY);
				app.setLoadable(loadable);

				// A restored picture without a dressed bitmap is reloaded; the result arrives
				// through the listener and onTaskComplete as for any load.
				if (loadable != null && getDressedBitmap() == null) {
					currentTask = loadable.getLoadImageTask(getApplicationContext());
					taskManager.startTask(currentTask);
				}
				app.setRestoreNeeded(false);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		TattooApp app = (TattooApp) getApplication();

		outState.putParcelable(LOADABLE_KEY, app.getLoadable());
		outState.putParcelable(SAVED_LOADABLE_KEY, app.getSavedLoadable());
		outState.putParcelable(APP_NAKED_URI_KEY, ((TattooApp) getApplication()).getNakedUri());
	}

	@Override
	protected void onDestroy() {
		// Guards against taskManager never having been created in onCreate.
		if (taskManager != null) {
			taskManager.dismissDialog();
		}
		super.onDestroy();
	}

}
