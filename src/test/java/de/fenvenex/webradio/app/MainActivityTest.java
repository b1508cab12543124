/*
 * Checks how MainActivity starts, and holds helpers that the other test classes share. launch()
 * commits the favourites JSON before the activity is built, because the activity reads it while
 * being created. actionBarMenu() runs the main looper's pending tasks before reading the toolbar,
 * since the options menu is filled by posted work. The tests cover the menu, portrait orientation,
 * the wifi lock, the list and default volume, recreation, the imprint screen, the banner fallback
 * and the back key.
 */
package de.fenvenex.webradio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.DefaultAdListener;
import com.appbrain.AppBrainBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The layout the app stores: an object whose "Streams" array holds {title, url} entries.
	 */
	static final String SAVED = "{\"Streams\":[{\"title\":\"One\",\"url\":\"http://one/\"},"
			+ "{\"title\":\"Two\",\"url\":\"http://two/\"}]}";

	static SharedPreferences prefs() {
		// The other tests read "streams" and "volume" from this file, so the name must match the
		// one the app uses.
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefName", Context.MODE_PRIVATE);
	}

	/** Saves the favourites and launches MainActivity as Android does. */
	static ActivityController<MainActivity> launch(String savedStreams) {
		// commit() writes at once, unlike apply(), so the entry is there before onCreate reads it.
		prefs().edit().putString("streams", savedStreams).commit();
		// setup() runs the activity through create, start, post-create, resume and visible, as a
		// real launch would.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** The options menu as the action bar shows it. */
	static Menu actionBarMenu(MainActivity activity) {
		// runToEndOfTasks also runs delayed tasks, so the toolbar's menu is inflated by the time
		// it is read.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	@Test
	public void startShowsActionBarMenuAndSavedFavourites() {
		MainActivity activity = launch(SAVED).get();

		assertNotNull(activity.getSupportActionBar());
		Menu menu = actionBarMenu(activity);
		assertNotNull(menu.findItem(R.id.action_settings));
		assertNotNull(menu.findItem(R.id.action_inprint));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// wifiLock is read straight from the activity; it must be held once the activity has
		// started.
		assertTrue(activity.wifiLock.isHeld());

		ListView list = (ListView) activity.findViewById(R.id.streamList);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Two", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("http://two/", ((TextView) row.findViewById(R.id.tvUrl)).getText().toString());
		// With no "volume" stored, the bar starts at 25.
		assertEquals(25, ((SeekBar) activity.findViewById(R.id.volume)).getProgress());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progBar).getVisibility());
	}

	@Test
	public void recreationListsTheFavouritesOnceAndReleasesTheOldWifiLock() {
		ActivityController<MainActivity> controller = launch(SAVED);
		MainActivity first = controller.get();

		// recreate() destroys the first instance and builds a second one from the same
		// preferences.
		MainActivity second = controller.recreate().get();

		assertFalse(first.wifiLock.isHeld());
		assertTrue(second.wifiLock.isHeld());
		// Two rows, not four: a recreated activity must not append the favourites to a list it
		// already filled.
		assertEquals(2, ((ListView) second.findViewById(R.id.streamList)).getAdapter().getCount());
	}

	@Test
	public void imprintItemOpensTheImprint() {
		MainActivity activity = launch(SAVED).get();

		actionBarMenu(activity).performIdentifierAction(R.id.action_inprint, 0);

		// The menu item only queues an intent; the imprint is then built from that intent to check
		// what it shows.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImpressumActivity.class.getName(), started.getComponent().getClassName());
		ImpressumActivity imprint = Robolectric.buildActivity(ImpressumActivity.class, started).setup().get();
		assertNotNull(imprint.getSupportActionBar());
		ViewGroup content = (ViewGroup) imprint.findViewById(android.R.id.content);
		assertEquals(imprint.getString(R.string.impressum), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void appBrainBannerStandsInUntilAmazonLoads() {
		MainActivity activity = launch(SAVED).get();
		ViewGroup ads = (ViewGroup) activity.findViewById(R.id.adContainer);
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AppBrainBanner);

		// amazonAdView is private in the fragment and listener private in AdLayout, so both are
		// read by reflection. No ad ever loads, so the test calls onAdLoaded itself.
		AdLayout amazon = ReflectionHelpers.getField(
				activity.getSupportFragmentManager().findFragmentByTag("main_tag"), "amazonAdView");
		DefaultAdListener listener = ReflectionHelpers.getField(amazon, "listener");
		listener.onAdLoaded(amazon, new AdProperties("BANNER"));

		assertEquals(1, ads.getChildCount());
		// After a load the container holds only the AdLayout; the AppBrain banner has been
		// replaced, not joined.
		assertEquals(amazon, ads.getChildAt(0));
	}

	@Test
	public void backKeyClosesTheApp() {
		MainActivity activity = launch(SAVED).get();

		// Called directly; a closing app shows up as isFinishing() being true.
		activity.onBackPressed();

		assertTrue(activity.isFinishing());
	}
}
