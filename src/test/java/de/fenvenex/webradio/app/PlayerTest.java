/*
 * Plays favourites through Robolectric's ShadowMediaPlayer, with a local HttpServer that serves an
 * .m3u and a .pls playlist. The playlists point to stream URLs registered with the shadow player,
 * so the tests check that the app resolves each kind and hands the right URL to the MediaPlayer.
 * Six favourites are saved, and the row constants index them. start() waits for the serial
 * AsyncTask queue and then idles the main looper. play() also advances 100 ms, the registered
 * preparation delay, so the player is playing when it returns.
 */
package de.fenvenex.webradio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player screen: pick, play (.m3u, .pls, http://), stop, volume, calls. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/**
	 * Row positions in the favourites that launchWithPlaylistServer saves, in the same order.
	 */
	static final int M3U = 0, PLS = 1, PLAIN = 2, HTTPS = 3, REFUSED = 4, MISSING = 5;

	HttpServer server;
	String base;
	String secure;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void launchWithPlaylistServer() throws Exception {
		// Port 0 lets the system pick a free port; base and secure are built from the port it
		// chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		secure = "https://127.0.0.1:" + server.getAddress().getPort();
		// The comment line holds another URL, so the app must skip #-lines and resolve base +
		// "/m3u-stream".
		serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,Comment naming http://elsewhere/\n" + base + "/m3u-stream\n");
		serve("/list.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/pls-stream\nTitle1=Test\n");
		server.start();
		// Each stream is 3600000 ms long and takes 100 ms to prepare. The https URL is never
		// fetched from the server; only the shadow player sees it.
		for (String stream : new String[] {base + "/m3u-stream", base + "/pls-stream", base + "/plain-stream",
				secure + "/plain-stream"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		}
		// setDataSource on this URL throws the IOException, which the app must report as "IO
		// Error: Please Retry".
		ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/refused-stream"), new IOException("no stream"));
		// /missing.m3u has no context on the server, so fetching it fails; Https swaps the scheme
		// in its entry with replace(base, secure).
		controller = MainActivityTest.launch("{\"Streams\":[" + entry("M3u", "/list.m3u") + ","
				+ entry("Pls", "/list.pls") + "," + entry("Plain", "/plain-stream") + ","
				+ entry("Https", "/plain-stream").replace(base, secure) + "," + entry("Refused", "/refused-stream") + ","
				+ entry("Missing", "/missing.m3u") + "]}");
		activity = controller.get();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void serve(String path, String body) {
		// Sends the exact length, so the client reads the full body and the stream then ends.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	/**
	 * The JSON is built without escaping, so title and path must not contain quotes or
	 * backslashes.
	 */
	String entry(String title, String path) {
		return "{\"title\":\"" + title + "\",\"url\":\"" + base + path + "\"}";
	}

	MainActivity.PlaceholderFragment fragment() {
		return (MainActivity.PlaceholderFragment) activity.getSupportFragmentManager().findFragmentByTag("main_tag");
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void pick(int row) {
		ListView list = (ListView) activity.findViewById(R.id.streamList);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Taps Start, waits for the background resolution and runs its result on the main thread. */
	void start() throws Exception {
		activity.findViewById(R.id.start).performClick();
		finishBackgroundWork();
	}

	/** Waits for the AsyncTasks queued so far, then runs their results on the main thread. */
	static void finishBackgroundWork() throws Exception {
		// SERIAL_EXECUTOR runs one task at a time in order, so when this empty task finishes,
		// every task queued before it has finished too. The 10 s timeout fails the test instead of
		// hanging it, and idle() then runs the results posted to the main thread.
		FutureTask<Void> after = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	MediaPlayer play(int row) throws Exception {
		pick(row);
		start();
		// 100 ms equals the registered preparation delay, so the prepared callback has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return fragment().mPlayer;
	}

	@Test
	public void pickAndStartResolveM3uPlsAndPlainHttpAndHttps() throws Exception {
		String[] titles = {"M3u", "Pls", "Plain", "Https"};
		String[] streams = {base + "/m3u-stream", base + "/pls-stream", base + "/plain-stream", secure + "/plain-stream"};
		for (int row = M3U; row <= HTTPS; row++) {
			pick(row);
			assertEquals(titles[row], text(R.id.radiostation));
			assertEquals(activity.getString(R.string.click_start), text(R.id.tvInfo));

			start();
			MediaPlayer player = fragment().mPlayer;
			assertEquals(DataSource.toDataSource(streams[row]), shadowOf(player).getDataSource());
			// Right after start the data source is set but not yet prepared, so the info shows
			// "Loading ...".
			assertEquals("Loading ...", text(R.id.tvInfo));

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertTrue(player.isPlaying());
			assertEquals("Playing ...", text(R.id.tvInfo));
			assertEquals(titles[row], text(R.id.radiostation));
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.progBar).getVisibility());
		}
	}

	@Test
	public void stopReleasesThePlayerAndClearsTheTexts() throws Exception {
		MediaPlayer player = play(PLAIN);

		// Stop works at once, with no looper step: it releases the player, clears mPlayer and
		// blanks the texts.
		activity.findViewById(R.id.stop).performClick();

		assertNull(fragment().mPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertEquals("", text(R.id.tvInfo));
		assertEquals("", text(R.id.radiostation));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progBar).getVisibility());
	}

	@Test
	public void volumeFollowsTheBarAndComesBackAtTheNextStart() throws Exception {
		MediaPlayer player = play(PLAIN);

		((SeekBar) activity.findViewById(R.id.volume)).setProgress(40);
		// Worked example: progress 40 should give a left volume of 1 − ln(50−40)/ln 50 = 1 −
		// 2.3026/3.9120 ≈ 0.411.
		assertEquals(1 - Math.log(10) / Math.log(50), shadowOf(player).getLeftVolume(), 1e-6);

		// Destroying must store the bar's value under "volume"; the next activity reads it back
		// from the same preferences.
		controller.pause().stop().destroy();
		assertEquals(40, MainActivityTest.prefs().getInt("volume", 0));
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(40, ((SeekBar) next.findViewById(R.id.volume)).getProgress());
	}

	@Test
	public void ringingAndOffHookStopPlayback() throws Exception {
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
			MediaPlayer player = play(PLAIN);

			shadowOf(phone).setCallState(state);

			assertNull(fragment().mPlayer);
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
			assertEquals("", text(R.id.tvInfo));
			// Reset to idle, so the next round starts with no call and plays again.
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		}
	}

	@Test
	public void callReceiverAttachesItsListenerOnThePhoneStateBroadcast() {
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

		// Sends the broadcast that CallReceiver listens for; idling delivers it on the main
		// looper.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();

		// getListener() gives the latest registered PhoneStateListener, which must be a class
		// nested in CallReceiver.
		assertEquals(CallReceiver.class, shadowOf(phone).getListener().getClass().getEnclosingClass());
	}

	@Test
	public void startErrorsLeaveNoPlayer() throws Exception {
		// nothing picked: Start does nothing
		start();
		assertNull(fragment().mPlayer);
		assertEquals("", text(R.id.tvInfo));

		// a stream the player refuses
		pick(REFUSED);
		start();
		assertNull(fragment().mPlayer);
		assertEquals("IO Error: Please Retry", text(R.id.tvInfo));

		// a playlist that can't be downloaded
		pick(MISSING);
		start();
		assertNull(fragment().mPlayer);
		assertEquals("URL Error: Please Retry", text(R.id.tvInfo));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progBar).getVisibility());

		// a player that can't start once prepared keeps its error text
		pick(PLAIN);
		start();
		MediaPlayer player = fragment().mPlayer;
		// EMULATE makes calls in an invalid state fail as on a real player. With the default
		// behaviour, start() on an ended player would be ignored and no error text would show.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		shadowOf(player).setState(ShadowMediaPlayer.State.END);
		// Fires the prepared callback by hand, so start() meets the END state and the app must
		// drop the player and show "Prepare Error: Please Retry".
		shadowOf(player).getOnPreparedListener().onPrepared(player);
		assertNull(fragment().mPlayer);
		assertEquals("Prepare Error: Please Retry", text(R.id.tvInfo));
	}
}
