/*
 * Stand-in for the Amazon Mobile Ads SDK, which no package registry serves and which needs an ad
 * server. Only the members that the app calls; there is no ad server, so no ad ever loads.
 */
package com.amazon.device.ads;

/** Why an ad did not load. */
public class AdError {

	/**
	 * A plain string here; the real SDK's getCode returns an ErrorCode enum.
	 */
	private final String code;
	private final String message;

	public AdError(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
