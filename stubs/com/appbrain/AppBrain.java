/*
 * Stand-in for the AppBrain SDK, which no package registry serves and which needs an ad server.
 * Only the members that the app calls; there is no ad server, so no real ad is shown.
 */
package com.appbrain;

import android.content.Context;

/** Entry point of the SDK: its ad service shows no interstitial. */
public class AppBrain {

	/**
	 * Empty here; the real call initialises the SDK for the app.
	 */
	public static void initApp(Context context) {
	}

	public static AppBrain getAds() {
		return new AppBrain();
	}

	public boolean showInterstitial(Context context) {
		return false;
	}
}
