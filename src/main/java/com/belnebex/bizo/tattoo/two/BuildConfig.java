package com.belnebex.bizo.tattoo.two;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
