/*
 * Stand-in for the Amazon Mobile Ads SDK, which no package registry serves and which needs an ad
 * server. Only the members that the app calls; there is no ad server, so no ad ever loads.
 */
package com.amazon.device.ads;

/** Size of a banner. */
public class AdSize {

	public static final AdSize SIZE_AUTO = new AdSize();
}
