/*
 * Puts the activity_impressum layout on an app-compat activity, which gives the screen an action
 * bar, and keeps no state of its own.
 */
package de.fenvenex.webradio.app;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the imprint text; started from the main menu.
 */
public class ImpressumActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_impressum);
	}
}
