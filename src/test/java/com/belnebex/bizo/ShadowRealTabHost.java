package com.belnebex.bizo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's ShadowTabHost keeps tabs to itself and never shows their content; this shadow
 * and Spec let Android's own TabHost run (registered in robolectric.properties).
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	/**
	 * An empty shadow replaces Robolectric's one for TabSpec, so the real TabSpec methods run.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
