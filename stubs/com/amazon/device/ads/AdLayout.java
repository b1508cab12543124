/*
 * Stand-in for the Amazon Mobile Ads SDK, which no package registry serves and which needs an ad
 * server. Only the members that the app calls; there is no ad server, so no ad ever loads.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Banner view; loadAd answers its listener that no ad could be loaded. */
public class AdLayout extends FrameLayout implements Ad {

	private DefaultAdListener listener = new DefaultAdListener();

	/**
	 * adSize is ignored here; the real banner takes its size from it.
	 */
	public AdLayout(Context context, AdSize adSize) {
		super(context);
	}

	public void setListener(DefaultAdListener listener) {
		this.listener = listener;
	}

	public boolean loadAd(AdTargetingOptions options) {
		// The listener fails synchronously, inside loadAd, rather than after a network request.
		listener.onAdFailedToLoad(this, new AdError("NO_FILL", "No ad server: this SDK is a stand-in"));
		return false;
	}
}
