/*
 * Drives MainActivity through its favourites editor under Robolectric; each test starts with two
 * saved streams, One and Two, and opens the editor with the favourites button. Helpers click a
 * view or press a dialog button and then idle the main looper, so posted fragment changes and
 * dialogs exist before the next assertion. dialog() always takes the latest AlertDialog, so each
 * press acts on the dialog the previous click opened. shown() renders the adapter's rows and
 * saved() parses the "streams" preference into the same "title url" strings, so one expected list
 * checks screen and storage alike.
 */
package de.fenvenex.webradio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The favourites editor: open, pick bundled stations, add, rename, delete, back. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesEditorTest {

	/**
	 * Built anew for each test by launch(), so no test sees another's edits.
	 */
	MainActivity activity;

	@Before
	public void launch() {
		// MainActivityTest.launch commits this JSON under "streams" before the activity is
		// created, so the list starts with exactly these two rows.
		activity = MainActivityTest.launch("{\"Streams\":[{\"title\":\"One\",\"url\":\"http://one/stream\"},"
				+ "{\"title\":\"Two\",\"url\":\"http://two/stream\"}]}").get();
	}

	void idle() {
		// Clicks only queue work on the paused main looper; without idling, the editor fragment or
		// a dialog would not yet be on screen when the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void openEditor() {
		activity.findViewById(R.id.btn_fav).performClick();
		idle();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * If a click opens no new dialog, this still returns the older one, so a press could hit a
	 * stale dialog.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** The title and URL of each row that a list shows. */
	List<String> shown(int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tvTitle)).getText() + " "
					+ ((TextView) row.findViewById(R.id.tvUrl)).getText());
		}
		return rows;
	}

	static List<String> saved() throws Exception {
		// Reads what the app wrote to the shared "prefName" file, so this checks the stored list,
		// not just the screen.
		JSONArray streams = new JSONObject(MainActivityTest.prefs().getString("streams", null)).getJSONArray("Streams");
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < streams.length(); i++) {
			rows.add(streams.getJSONObject(i).getString("title") + " " + streams.getJSONObject(i).getString("url"));
		}
		return rows;
	}

	@Test
	public void favouritesButtonAndSettingsItemOpenTheEditorAndEndPlayback() throws Exception {
		// Registers the first stream with ShadowMediaPlayer: 3600000 ms long, 0 ms preparation
		// delay, so it can be prepared and played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://one/stream"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ListView list = (ListView) activity.findViewById(R.id.streamList);
		list.performItemClick(list.getChildAt(0), 0, 0);
		click(R.id.start);
		// Waits for the background resolution of the URL; the 10 ms step that follows lets the
		// zero-delay preparation finish so the player is playing.
		PlayerTest.finishBackgroundWork();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		// mPlayer is read directly from the fragment tagged "main_tag"; it is kept so its state
		// can be checked after the editor opens.
		MediaPlayer player = ((MainActivity.PlaceholderFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("main_tag")).mPlayer;
		assertTrue(player.isPlaying());

		openEditor();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentSettings);
		// END means opening the editor released the player rather than only pausing it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals(Arrays.asList("One http://one/stream", "Two http://two/stream"), shown(R.id.myListView));
		// a call while the editor shows
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);

		click(R.id.btn_back);
		// The settings menu item must open the same editor, and the call that rang meanwhile must
		// not keep it from working.
		MainActivityTest.actionBarMenu(activity).performIdentifierAction(R.id.action_settings, 0);
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentSettings);
		assertEquals(2, shown(R.id.myListView).size());

		// Start, then the editor before the stream is resolved: nothing plays
		click(R.id.btn_back);
		// Holds every queued AsyncTask until runAll, so the editor opens while the stream is still
		// being resolved; the final assertion checks that the late result did not replace the
		// editor.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		list = (ListView) activity.findViewById(R.id.streamList);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		click(R.id.start);
		openEditor();
		background.runAll();
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentSettings);
	}

	@Test
	public void selectAddsTheCheckedBundledStationsOnceAndCancelAddsNone() throws Exception {
		openEditor();

		click(R.id.btn_select);
		ListView items = dialog().getListView();
		assertEquals("Deutschlandfunk", items.getAdapter().getItem(0).toString());
		// The bundled list holds four stations; the first one's name is checked as shown.
		assertEquals(4, items.getAdapter().getCount());
		// clickOnItem toggles an entry of the multi-choice list; nothing is added until the
		// positive button.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(2);
		press(DialogInterface.BUTTON_POSITIVE);

		click(R.id.btn_select);
		shadowOf(dialog()).clickOnItem(3);
		press(DialogInterface.BUTTON_POSITIVE);
		click(R.id.btn_select);
		shadowOf(dialog()).clickOnItem(1);
		press(DialogInterface.BUTTON_NEGATIVE);
		click(R.id.btn_select);
		// Confirming with nothing newly checked must add nothing, so stations checked in earlier
		// dialogs must not come back a second time.
		press(DialogInterface.BUTTON_POSITIVE);

		List<String> expected = Arrays.asList("One http://one/stream", "Two http://two/stream",
				"Deutschlandfunk http://st01.dlf.de/dlf/01/128/mp3/stream.mp3",
				"SomaFM Groove Salad http://somafm.com/groovesalad.pls",
				"SomaFM Drone Zone http://somafm.com/dronezone.pls");
		assertEquals(expected, saved());
		assertEquals(expected, shown(R.id.myListView));
	}

	@Test
	public void addTakesHttpUrlsOnly() throws Exception {
		openEditor();

		click(R.id.btn_add);
		// The add dialog's view holds two EditTexts: child 0 is the title, child 1 the URL.
		ViewGroup fields = (ViewGroup) shadowOf(dialog()).getView();
		((EditText) fields.getChildAt(0)).setText("Mine");
		((EditText) fields.getChildAt(1)).setText("http://mine/stream");
		press(DialogInterface.BUTTON_POSITIVE);

		click(R.id.btn_add);
		((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText("Hint URL");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());

		List<String> expected = Arrays.asList("One http://one/stream", "Two http://two/stream", "Mine http://mine/stream");
		assertEquals(expected, saved());
		assertEquals(expected, shown(R.id.myListView));
	}

	/** Long-presses a row of the editor's list and picks an item of its context menu. */
	void longPress(int row, int menuItem, String header) {
		ListView list = (ListView) activity.findViewById(R.id.myListView);
		list.showContextMenuForChild(list.getChildAt(row));
		idle();
		assertEquals(header, shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(menuItem);
		idle();
	}

	@Test
	public void longPressRenamesDeletesAndDeletesAll() throws Exception {
		openEditor();

		// The rename dialog's view is a single EditText holding the new title.
		longPress(1, 0, "Two");
		((EditText) shadowOf(dialog()).getView()).setText("Second");
		press(DialogInterface.BUTTON_POSITIVE);
		longPress(0, 1, "One");
		((EditText) shadowOf(dialog()).getView()).setText("http://uno/stream");
		press(DialogInterface.BUTTON_POSITIVE);
		List<String> expected = Arrays.asList("One http://uno/stream", "Second http://two/stream");
		assertEquals(expected, saved());
		assertEquals(expected, shown(R.id.myListView));

		// Delete asks for confirmation, then toasts the deleted title followed by msg_del_done.
		longPress(0, 2, "One");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("One " + activity.getString(R.string.msg_del_done), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Second http://two/stream"), saved());
		assertEquals(Arrays.asList("Second http://two/stream"), shown(R.id.myListView));

		// Delete all shows the "sure" message and empties both the list and the stored JSON.
		longPress(0, 3, "Second");
		assertEquals(activity.getString(R.string.sure), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(saved().isEmpty());
		assertEquals(0, shown(R.id.myListView).size());
	}

	@Test
	public void backShowsThePlayerWithTheEditedList() throws Exception {
		openEditor();
		longPress(0, 2, "One");
		press(DialogInterface.BUTTON_POSITIVE);

		click(R.id.btn_back);

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container)
				instanceof MainActivity.PlaceholderFragment);
		assertEquals(Arrays.asList("Two http://two/stream"), shown(R.id.streamList));
	}
}
