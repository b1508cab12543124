/*
 * Stand-in for the Amazon Mobile Ads SDK, which no package registry serves and which needs an ad
 * server. Only the members that the app calls; there is no ad server, so no ad ever loads.
 */
package com.amazon.device.ads;

/** Listener of a banner, with empty callbacks to override. */
public class DefaultAdListener {

	public void onAdLoaded(Ad ad, AdProperties adProperties) {
	}

	public void onAdFailedToLoad(Ad ad, AdError error) {
	}

	public void onAdExpanded(Ad ad) {
	}

	public void onAdCollapsed(Ad ad) {
	}
}
