/*
 * Routes Activity's four managed-dialog calls to Android's own Activity code instead of
 * ShadowActivity's versions. Each override forwards through a Robolectric reflector over the
 * ActivityDialogs interface. That interface's @Direct methods call the real Activity
 * implementation without passing back through a shadow. Without @Direct each call would come back
 * to this shadow and recurse.
 */
package com.belnebex.bizo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds managed dialogs with onCreateDialog(int) only, where
 * Android calls onCreateDialog(int, Bundle), which the app overrides. This shadow lets Android's
 * own managed dialogs run (registered in robolectric.properties).
 */
@Implements(Activity.class)
public class ShadowManagedDialogsActivity extends ShadowActivity {

	/**
	 * Injected by Robolectric: the activity this shadow is attached to, and the receiver of every
	 * forwarded call.
	 */
	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected void showDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).showDialog(id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Returns Activity's own result, so callers see whether the dialog was shown.
		return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).removeDialog(id);
	}

	/**
	 * Declares the methods only by signature; each must match an Activity method exactly, or the
	 * reflector fails to find it.
	 */
	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
