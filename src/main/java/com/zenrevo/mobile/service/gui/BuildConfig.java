package com.zenrevo.mobile.service.gui;

/**
 * Provides information of an App's build details.
 * 
 * 
 */
public final class BuildConfig {
	public static final boolean DEBUG = true;
}
