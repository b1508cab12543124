/*
 * Stand-in for the Amazon Mobile Ads SDK, which no package registry serves and which needs an ad
 * server. Only the members that the app calls; there is no ad server, so no ad ever loads.
 */
package com.amazon.device.ads;

import android.app.Activity;

/** Full-screen ad; none is ever ready. */
public class InterstitialAd implements Ad {

	public InterstitialAd(Activity activity) {
	}

	/**
	 * Starts no request and informs no listener.
	 */
	public boolean loadAd() {
		return false;
	}

	public boolean showAd() {
		return false;
	}
}
