/*
 * Stand-in for the AppBrain SDK, which no package registry serves and which needs an ad server.
 * Only the members that the app calls; there is no ad server, so no real ad is shown.
 */
package com.appbrain;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** Banner view: a plain placeholder, one solid colour with the word "Ad". */
public class AppBrainBanner extends TextView {

	public AppBrainBanner(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	/**
	 * Fetches nothing; the real banner requests an ad to display.
	 */
	public void requestAd() {
	}
}
