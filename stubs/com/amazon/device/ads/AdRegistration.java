/*
 * Stand-in for the Amazon Mobile Ads SDK, which no package registry serves and which needs an ad
 * server. Only the members that the app calls; there is no ad server, so no ad ever loads.
 */
package com.amazon.device.ads;

/** Application-wide settings of the SDK; with no ad server they change nothing. */
public class AdRegistration {

	/**
	 * The key is discarded; the real SDK keeps it for ad requests.
	 */
	public static void setAppKey(String key) {
	}

	public static void enableLogging(boolean enable) {
	}

	public static void enableTesting(boolean enable) {
	}
}
