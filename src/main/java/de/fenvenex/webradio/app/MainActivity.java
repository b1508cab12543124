/*
 * Runs a web radio screen: the activity locks orientation, holds a Wi-Fi lock, sets up the ad
 * libraries and hosts a retained fragment that lists stations saved in shared preferences and
 * plays them. Tapping a station records its url and title, and the start button hands that url to
 * an AsyncTask that resolves .m3u or .pls playlists off the UI thread before startPlaying builds a
 * MediaPlayer and prepares it asynchronously. The MediaPlayer listeners, the stop button and the
 * lifecycle callbacks share mPlayer and isPlaying, and each path that ends playback releases the
 * player and sets it to null. A phone state listener treats ringing or off-hook calls as a reason
 * to stop. The banner area swaps between an Amazon and an AppBrain view depending on whether the
 * Amazon ad loads, and back press tries an Amazon interstitial before falling back to AppBrain.
 */
package de.fenvenex.webradio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the radio fragment in R.id.container, keeps Wi-Fi awake for streaming and routes menu
 * items to the settings fragment or the imprint activity.
 */
public class MainActivity extends ActionBarActivity {

	private static final String APP_KEY = "YOUR_AMAZON_APP_KEY";
	private static final String LOG_TAG = "SimpleAdSample";
	private static final String LOG_TAG2 = "InterstitialAdSample";
	/**
	 * Created and loaded once in onCreate and shown on back press, so it has the whole session to
	 * finish loading.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Set only on first creation; after recreation it stays null because the fragment manager
	 * restores the fragment instead.
	 */
	Fragment main;
	WifiManager.WifiLock wifiLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// allow all operations on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Portrait is forced unless both checks hold. A phone with a radio gets portrait; an
		// xlarge mdpi tablet with no phone radio keeps free rotation.
		if (!(hasNoTelephony(this) && isTablet(this))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_main);

		// needed for streaming
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "audiostreaming");

		// Keeps Wi-Fi fully active so the stream does not drop when the device idles. It is
		// acquired on every onCreate and released in onDestroy.
		wifiLock.acquire();

		// On recreation the fragment manager already restores the retained fragment, so adding it
		// again would put a second one into the container.
		if (savedInstanceState == null) {
			main = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, main, "main_tag").commit();
		}
		// Set your Amazon App Key here
		AdRegistration.setAppKey(APP_KEY);
		AdRegistration.enableLogging(false);
		AdRegistration.enableTesting(false);

		// Must run before showInterstitial or the fragment's banner use AppBrain.
		AppBrain.initApp(this);

		// Create the InterstitialAd object
		interstitialAd = new InterstitialAd(this);

		// Load an Ad
		loadInterstitial();

	}

	@Override
	protected void onDestroy() {
		// Balances the single acquire in onCreate; the lock is reference counted by default, so
		// each onCreate/onDestroy pair must match.
		wifiLock.release();
		super.onDestroy();
	}

	/**
	 * Decides from the phone type alone: PHONE_TYPE_NONE means no radio, any GSM, CDMA or SIP type
	 * counts as telephony.
	 */
	private boolean hasNoTelephony(Context ctx) {

		TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		// true if the device has no telephony
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}

		return false;
	}

	/**
	 * True only when the screen size bits equal XLARGE and the density is exactly mdpi, hdpi or
	 * xhdpi; an xlarge screen at xxhdpi or tvdpi returns false. ctx is cast to Activity, so it
	 * must be one.
	 */
	private boolean isTablet(Context ctx) {

		if ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			DisplayMetrics metrics = new DisplayMetrics();
			Activity activity = (Activity) ctx;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// xlarge - mdpi (1.0), hdpi (1.5), xhdpi (2.0)
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The load is asynchronous; until it finishes, showAd returns false.
	 */
	private void loadInterstitial() {
		interstitialAd.loadAd();
	}

	/**
	 * showAd returns false when no ad is ready or it can't be shown; the AppBrain interstitial is
	 * the fallback in that case.
	 */
	private void showInterstitial() {

		if (!interstitialAd.showAd()) {

			Log.w(LOG_TAG, "The ad was not shown. Check the logcat for more information.");
			// Presents Appbrain interstitial

			AppBrain.getAds().showInterstitial(this);
		}
	}

	// This could be used to show ads.
	@Override
	public void onBackPressed() {

		// The interstitial is requested first because finish ends the activity right after.
		showInterstitial();

		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// Handle item selection
		switch (id) {

		case R.id.action_settings:

			// Replacing removes the radio fragment, and its onDetach then stops any playback.
			FragmentSettings setFrag = new FragmentSettings();
			if (setFrag != null) {
				Log.d("Debug", "onOptionsItemSelected");
				getSupportFragmentManager().beginTransaction().replace(R.id.container, setFrag, "settings_tag").commit();
			}
			break;

		case R.id.action_inprint:
			// Opened on top of this activity, which stays in the back stack.
			Intent impressum = new Intent(this, ImpressumActivity.class);
			startActivity(impressum);
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		// True tells the framework the selected item was handled here.
		return true;
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		// Create an ad listener
		class AmazonAdListener extends DefaultAdListener {
			/**
			 * isAmazonAdEnabled tracks which view sits in adContainer, so this swap runs only when
			 * a failure had put the AppBrain banner there, and the Amazon view is never added
			 * twice.
			 */
			@Override
			public void onAdLoaded(Ad ad, AdProperties adProperties) {
				Log.i(LOG_TAG, adProperties.getAdType().toString() + " ad loaded successfully.");

				if (!isAmazonAdEnabled) {
					isAmazonAdEnabled = true;
					adContainer.removeView(appbrainAdView);
					adContainer.addView(amazonAdView);
				}
			}

			@Override
			public void onAdFailedToLoad(Ad ad, AdError error) {
				// Swaps to the AppBrain banner only once; a second failure while it is already
				// shown changes nothing.
				Log.w(LOG_TAG, "Ad failed to load. Code: " + error.getCode() + ", Message: " + error.getMessage());

				// Load Appbrain ad

				if (isAmazonAdEnabled) {
					isAmazonAdEnabled = false;

					adContainer.removeView(amazonAdView);
					adContainer.addView(appbrainAdView);
					appbrainAdView.requestAd();
				}
			}

			@Override
			public void onAdExpanded(Ad ad) {
				Log.i(LOG_TAG, "Ad expanded.");
			}

			@Override
			public void onAdCollapsed(Ad ad) {
				Log.i(LOG_TAG, "Ad collapsed.");
			}
		}

		/**
		 * The fields below are shared by all listeners and lifecycle methods; they run on the UI
		 * thread except the background part of DownloadFileFromUrl.
		 */
		private Button btn_Play;
		private Button btn_Quit;
		private Button btn_Fav;

		CustomListAdapter adapter;
		ListView lvStreams;
		/**
		 * Null whenever no player exists; every release path sets it back to null so the null
		 * checks elsewhere stay valid.
		 */
		MediaPlayer mPlayer;
		private ProgressBar prog_Main;
		/**
		 * Seek bar position, read from preferences in loadStreams and written back in onPause and
		 * onStop.
		 */
		int soundVolume;
		// Amazon Ad
		private AdLayout adView;

		private TextView tvInfo;
		private TextView tvStation;
		SeekBar volume;

		/**
		 * Lets onStop tell a call from ordinary backgrounding: only a call stops playback there,
		 * so the stream keeps running when the app merely goes to the background.
		 */
		private boolean incomingCall = false;
		/**
		 * Becomes true at prepareAsync, so it covers the loading phase in which
		 * mPlayer.isPlaying() is still false.
		 */
		private Boolean isPlaying = false;
		ArrayList<WebradioItem> streams = new ArrayList<WebradioItem>();
		/**
		 * STREAM_URI holds the resolved stream url; FULL_URI holds the station's saved url, which
		 * may be a playlist.
		 */
		String STREAM_URI = "";
		String FULL_URI = "";
		String RADIO_STATION = "";

		/**
		 * Scale of the logarithmic volume curve used in changeVol and startPlaying.
		 */
		int MAX_VOLUME = 50;

		// Ads
		private AdLayout amazonAdView;
		private AppBrainBanner appbrainAdView;
		private boolean isAmazonAdEnabled;
		private ViewGroup adContainer;
		private PhoneStateListener phoneStateListener;

		/**
		 * Opens the same settings fragment as the menu item, from the fragment's own button.
		 */
		View.OnClickListener onClickFav = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				FragmentSettings setFrag = new FragmentSettings();
				if (setFrag != null) {
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, setFrag, "settings_tag")
							.commit();
				}

			}
		};

		View.OnClickListener onClickStart = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Empty until a station is tapped, so start does nothing before a selection.
				if (FULL_URI.length() == 0) {

					Log.d("Debug", "FULL_URI.length == 0");

					// Play Audio if url is filled
				} else {

					// Play sound
					tvInfo.setText("Connecting...");
					prog_Main.setVisibility(View.VISIBLE);

					// A new task per click, since an AsyncTask runs only once; playback begins in
					// its onPostExecute on the UI thread.
					new DownloadFileFromUrl().execute(FULL_URI);

				}
			}
		};

		SeekBar.OnSeekBarChangeListener changeVol = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// 1 − ln(50 − p)/ln(50): p = 0 gives 0, p = 25 gives about 1 − 3.219/3.912 ≈ 0.18,
				// p = 49 gives 1, so the low end of the bar rises slowly. The local float shadows
				// the seek bar field from here on.
				soundVolume = volume.getProgress();
				// "log"-algorithm
				final float volume = (float) (1 - Math.log(MAX_VOLUME - soundVolume) / Math.log(MAX_VOLUME));

				// Without a player the position is only remembered and applied by startPlaying.
				if (mPlayer != null)
					mPlayer.setVolume(volume, volume);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		};

		/**
		 * Releases rather than pauses, so the next start builds a fresh player; both status lines
		 * are cleared.
		 */
		View.OnClickListener onStopClick = new View.OnClickListener() {

			public void onClick(View v) {

				// Stop sound
				if (isPlaying || (mPlayer != null && mPlayer.isPlaying())) {

					if (mPlayer.isPlaying())
						mPlayer.stop();

					mPlayer.release();
					mPlayer = null;

					tvInfo.setText("");
					tvStation.setText("");
					isPlaying = false;
					prog_Main.setVisibility(View.INVISIBLE);
				}
			}
		};

		// Handle selected item
		AdapterView.OnItemClickListener onSelect = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position indexes the same streams list the adapter shows; a tap only records the
				// station, and the start button plays it.
				WebradioItem selectedItem = streams.get(position);

				FULL_URI = selectedItem.getUrl();
				RADIO_STATION = selectedItem.getTitle();
				tvStation.setText(RADIO_STATION);
				tvInfo.setText(getResources().getString(R.string.click_start));
			}

		};

		MediaPlayer.OnErrorListener mpOnErrorListener = new MediaPlayer.OnErrorListener() {

			public boolean onError(MediaPlayer player, int whatError, int extraCode) {

				// Returning true marks the error as handled, so MediaPlayer does not call the
				// completion listener afterwards.
				if (mPlayer != null) {
					if (mPlayer.isPlaying())
						mPlayer.stop();

					mPlayer.release();
					mPlayer = null;
				}
				isPlaying = false;
				tvInfo.setText("Listener Error: Please Retry");
				prog_Main.setVisibility(View.INVISIBLE);

				Log.d("Error", "Code: " + whatError + " " + extraCode);

				return true;
			}
		};

		// Once the player has downloaded enough audio that is ready to play
		// start playing it
		MediaPlayer.OnPreparedListener mpOnPreparedListener = new MediaPlayer.OnPreparedListener() {

			// Called after prepareAsync finishes; start throws IllegalStateException if the player
			// left the prepared state, which is handled like an error.
			public void onPrepared(MediaPlayer player) {

				try {

					mPlayer.start();

				} catch (IllegalStateException e) {

					if (mPlayer != null) {

						mPlayer.release();
						mPlayer = null;
					}
					isPlaying = false;
					tvInfo.setText("Prepare Error: Please Retry");
					prog_Main.setVisibility(View.INVISIBLE);
					return;
				}

				tvInfo.setText("Playing ...");
				prog_Main.setVisibility(View.INVISIBLE);
			}
		};

		MediaPlayer.OnInfoListener mpOnInfoListener = new MediaPlayer.OnInfoListener() {

			public boolean onInfo(MediaPlayer player, int whatInfo, int extra) {

				// Buffering start and end only toggle the spinner and text; isPlaying stays true
				// through a stall so stop still releases the player.
				switch (whatInfo) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:

					tvInfo.setText("Buffering ...");
					prog_Main.setVisibility(View.VISIBLE);
					isPlaying = true;
					break;

				case MediaPlayer.MEDIA_INFO_BUFFERING_END:

					tvInfo.setText("Playing ...");
					prog_Main.setVisibility(View.INVISIBLE);
					isPlaying = true;
					break;
				}

				return true;
			}
		};

		// Once the end of the file has been reached
		MediaPlayer.OnCompletionListener mpOnCompletionListener = new MediaPlayer.OnCompletionListener() {

			// Called when the stream ends, for example when the server closes it; the player is
			// released but the status text is left as it was.
			public void onCompletion(MediaPlayer player) {

				if (mPlayer != null) {

					mPlayer.release();
					mPlayer = null;

					isPlaying = false;
					prog_Main.setVisibility(View.INVISIBLE);
				}
			}
		};

		@Override
		public void onPause() {

			// Saving here as well as in onStop keeps the last volume even if the process dies
			// after pausing.
			saveVolume();

			Log.d("Debug", "onPause()");
			super.onPause();
		}

		@Override
		public void onStop() {

			// The phone listener sets the flag and calls onStop directly; the flag is reset so a
			// later ordinary stop leaves playback running.
			if (incomingCall) {
				// stop media player
				if (isPlaying || (mPlayer != null && mPlayer.isPlaying())) {

					if (mPlayer.isPlaying())
						mPlayer.stop();

					mPlayer.release();
					mPlayer = null;

					tvInfo.setText("");
					isPlaying = false;
					prog_Main.setVisibility(View.INVISIBLE);
				}
				incomingCall = false;
			}

			saveVolume();

			Log.d("Debug", "onStop()");
			super.onStop();
		}

		@Override
		public void onDetach() {

			// Unlike onStop, stops playback every time, so leaving the activity or being replaced
			// by settings ends the stream.
			if (isPlaying || (mPlayer != null && mPlayer.isPlaying())) {

				if (mPlayer.isPlaying())
					mPlayer.stop();

				mPlayer.release();
				mPlayer = null;

				tvInfo.setText("");
				isPlaying = false;
				prog_Main.setVisibility(View.INVISIBLE);
			}
			Log.d("Debug", "onDetach()");
			super.onDetach();
		}

		@Override
		public void onDestroyView() {
			// onCreateView registers the call listener again, and a removed fragment must not hear calls
			TelephonyManager phone = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			phone.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			super.onDestroyView();
		}

		/**
		 * The framework recreates fragments through this public no-argument constructor.
		 */
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_main, container, false);

			// Must run before the adapter is built, because it fills streams and soundVolume.
			loadStreams();

			// initialize Components

			btn_Play = (Button) rootView.findViewById(R.id.start);

			btn_Quit = (Button) rootView.findViewById(R.id.stop);
			btn_Fav = (Button) rootView.findViewById(R.id.btn_fav);
			prog_Main = (ProgressBar) rootView.findViewById(R.id.progBar);
			tvInfo = (TextView) rootView.findViewById(R.id.tvInfo);
			tvStation = (TextView) rootView.findViewById(R.id.radiostation);

			lvStreams = (ListView) rootView.findViewById(R.id.streamList);
			// The adapter wraps the streams list itself, so onSelect's index matches the row
			// shown.
			adapter = new CustomListAdapter(getActivity(), R.layout.list_item, streams);
			lvStreams.setAdapter(adapter);
			lvStreams.setOnItemClickListener(onSelect);

			btn_Play.setOnClickListener(onClickStart);
			btn_Quit.setOnClickListener(onStopClick);
			btn_Fav.setOnClickListener(onClickFav);

			volume = (SeekBar) rootView.findViewById(R.id.volume);
			volume.setOnSeekBarChangeListener(changeVol);
			// Set after the listener is attached, so a change of position can also pass through
			// changeVol.
			volume.setProgress(soundVolume);

			// ADVERTISEMENT

			amazonAdView = new AdLayout(getActivity(), AdSize.SIZE_AUTO);
			amazonAdView.setListener(new AmazonAdListener());
			appbrainAdView = new AppBrainBanner(getActivity());
			adContainer = (ViewGroup) rootView.findViewById(R.id.adContainer);

			// Starts with the Amazon view; AmazonAdListener swaps it for the AppBrain banner if
			// loading fails.
			isAmazonAdEnabled = true;
			adContainer.addView(amazonAdView);

			amazonAdView.loadAd(new AdTargetingOptions());

			// The instance and its fields, mPlayer included, survive activity recreation, while
			// onCreateView runs again and builds new views.
			setRetainInstance(true);

			phoneStateListener = new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {

					// Ringing and off-hook both stop playback; IDLE does nothing, so the stream is
					// not resumed after a call.
					switch (state) {

					// call is ringing
					case TelephonyManager.CALL_STATE_RINGING:

						incomingCall = true;
						onStop();
						break;

					case TelephonyManager.CALL_STATE_IDLE:

						break;

					case TelephonyManager.CALL_STATE_OFFHOOK:

						incomingCall = true;
						onStop();
						break;
					}

					super.onCallStateChanged(state, incomingNumber);
				}
			};
			TelephonyManager phone = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			// Registered on each onCreateView and removed in onDestroyView.
			phone.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			return rootView;
		}

		/**
		 * Takes one url and returns the stream url to play, or null when it can't be resolved.
		 */
		class DownloadFileFromUrl extends AsyncTask<String, String, String> {

			@Override
			protected void onPreExecute() {

				super.onPreExecute();

			}

			/**
			 * Resolves the stream url in background thread
			 * */
			@Override
			protected String doInBackground(String... f_url) {

				String fileUrl = null;

				if (f_url[0].toLowerCase(Locale.getDefault()).endsWith(".m3u")) {

					Log.d("Debug", "is m3u");
					// parse .m3u
					fileUrl = parseM3u(f_url[0]);

					Log.d("Debug", "Url: " + fileUrl);

				} else if (f_url[0].toLowerCase(Locale.getDefault()).endsWith(".pls")) {
					Log.d("Debug", "is pls");
					// parse .pls
					fileUrl = parsePls(f_url[0]);

					Log.d("Debug", "Url: " + fileUrl);

				} else if (f_url[0].toLowerCase(Locale.getDefault()).startsWith("http://")
						|| f_url[0].toLowerCase(Locale.getDefault()).startsWith("https://")) {

					fileUrl = f_url[0];

				}

				return fileUrl;
			}

			/**
			 * Starts playback with the resolved stream url
			 * **/
			@Override
			protected void onPostExecute(String file_url) {

				Log.d("Parsed URL", String.valueOf(file_url));

				// The editor replaced the fragment while the url was resolved: nothing to play into.
				if (getActivity() == null)
					return;

				// May be null when resolution failed. startPlaying then shows an error.
				STREAM_URI = file_url;

				startPlaying();

			}

			/**
			 * Parses .m3u stations
			 * 
			 * @param m3uUrl
			 *            (Radio)
			 * @return String = Radiostation stream url
			 * */

			public String parseM3u(String m3uUrl) {
				// input: String, output String
				try {

					URL urlPage = new URL(m3uUrl);

					HttpURLConnection connection = (HttpURLConnection) urlPage.openConnection();

					InputStream inputStream = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

					while (true) {

						String s = reader.readLine();

						if (s == null) {

							connection.disconnect();
							reader.close();
							inputStream.close();
							break;
						}

						if (s.contains("http") && !s.startsWith("#")) {

							connection.disconnect();
							reader.close();
							inputStream.close();
							return s;
						}
					}

				} catch (MalformedURLException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();

				}

				return null;
			}

			/**
			 * Parses .pls stations
			 * 
			 * @param plsUrl
			 *            (Radio)
			 * @return String = Radiostation stream url
			 * */

			public String parsePls(String plsUrl) {
				// input: String, output String
				try {

					// Lines are matched lowercased, so "FILE1=" and "File1=" both hit the first
					// check.
					URL urlPage = new URL(plsUrl);

					HttpURLConnection connection = (HttpURLConnection) urlPage.openConnection();

					InputStream inputStream = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

					while (true) {

						String s = reader.readLine();

						if (s == null) {

							connection.disconnect();
							reader.close();
							inputStream.close();
							break;
						}

						if (s.toLowerCase(Locale.getDefault()).contains("file1=http")) {

							connection.disconnect();
							reader.close();
							inputStream.close();

							// cut "File1="

							s = s.substring(6, s.length());

							return s;
						}

						if (s.toLowerCase(Locale.getDefault()).contains("http://")) {

							connection.disconnect();
							reader.close();
							inputStream.close();
							return s;
						}
					}
				} catch (MalformedURLException e) {

					e.printStackTrace();

				} catch (IOException e) {

					e.printStackTrace();

				}

				return null;

			}
		}

		/**
		 * Needs STREAM_URI set by onPostExecute; null means resolution failed and only an error is
		 * shown.
		 */
		private void startPlaying() {

			if (STREAM_URI == null) {
				Log.d("Debug", "STREAM_URI is null");
				tvInfo.setText("URL Error: Please Retry");
				prog_Main.setVisibility(View.INVISIBLE);

			} else {
				Log.d("Debug", "1");

				// Stop sound
				if ((mPlayer != null && mPlayer.isPlaying()) || isPlaying) {

					if (mPlayer.isPlaying())
						mPlayer.stop();

					mPlayer.release();
					mPlayer = null;

					tvInfo.setText("");
					tvStation.setText("");
					isPlaying = false;
					prog_Main.setVisibility(View.INVISIBLE);
				}

				Log.d("Debug", "2");

				// Play sound

				if (mPlayer == null) {

					// Listeners are attached before setDataSource and prepareAsync so no callback
					// is missed.
					mPlayer = new MediaPlayer();

					mPlayer.setOnCompletionListener(mpOnCompletionListener);
					mPlayer.setOnErrorListener(mpOnErrorListener);
					mPlayer.setOnInfoListener(mpOnInfoListener);
					mPlayer.setOnPreparedListener(mpOnPreparedListener);

					// A partial wake lock keeps the CPU running with the screen off; it needs the
					// WAKE_LOCK permission.
					mPlayer.setWakeMode(getActivity().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

					// "log"-algorithm
					final float volume = (float) (1 - Math.log(MAX_VOLUME - soundVolume) / Math.log(MAX_VOLUME));

					mPlayer.setVolume(volume, volume);

					try {

						// Each failure below releases the player, clears isPlaying, shows a
						// message naming the exception type and keeps the station title visible.
						mPlayer.setDataSource(STREAM_URI);

					} catch (IllegalArgumentException e) {

						if (mPlayer != null) {

							if (mPlayer.isPlaying())
								mPlayer.stop();

							mPlayer.release();
							mPlayer = null;
						}
						isPlaying = false;
						tvInfo.setText("Argument Error: Please Retry");
						tvStation.setText(RADIO_STATION);
						prog_Main.setVisibility(View.INVISIBLE);

						return;

					} catch (IllegalStateException e) {

						if (mPlayer != null) {

							if (mPlayer.isPlaying())
								mPlayer.stop();

							mPlayer.release();
							mPlayer = null;
						}
						isPlaying = false;
						tvInfo.setText("State Error: Please Retry");
						tvStation.setText(RADIO_STATION);
						prog_Main.setVisibility(View.INVISIBLE);

						return;

					} catch (IOException e) {

						if (mPlayer != null) {

							if (mPlayer.isPlaying())
								mPlayer.stop();

							mPlayer.release();
							mPlayer = null;
						}
						isPlaying = false;
						tvInfo.setText("IO Error: Please Retry");
						tvStation.setText(RADIO_STATION);
						prog_Main.setVisibility(View.INVISIBLE);

						return;
					}

					try {

						prog_Main.setVisibility(View.VISIBLE);
						// Returns at once; onPrepared or onError follows later. isPlaying is set
						// now so stop can release a player that is still loading.
						mPlayer.prepareAsync();

						tvInfo.setText("Loading ...");
						tvStation.setText(RADIO_STATION);
						isPlaying = true;

					} catch (IllegalStateException e) {

						if (mPlayer != null) {

							// reset
							if (mPlayer.isPlaying())
								mPlayer.stop();

							mPlayer.release();
							mPlayer = null;
						}
						isPlaying = false;
						tvInfo.setText("Error: Please Retry");
						tvStation.setText(RADIO_STATION);
						prog_Main.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		private void loadStreams() {

			// The "streams" key holds the whole station list as one JSON string; missing means an
			// empty list.
			SharedPreferences settings = getActivity().getSharedPreferences("prefName", Context.MODE_PRIVATE);
			String mString = settings.getString("streams", null);

			// The retained fragment runs onCreateView again on recreation: refill, don't append.
			streams.clear();
			if (mString != null)
				JSONtoArraylist(mString);

			// get volume
			soundVolume = settings.getInt("volume", 25);
		}

		private void saveVolume() {

			SharedPreferences settings = getActivity().getSharedPreferences("prefName", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			// put volume
			editor.putInt("volume", soundVolume);

			// Commit the edits!
			editor.commit();
		}

		/**
		 * Expects {"Streams":[{"title":"…","url":"…"}]}; a missing key or bad entry throws
		 * JSONException, which ends the loop, so entries before it stay in streams and the rest
		 * are dropped.
		 */
		private void JSONtoArraylist(String jsonString) {

			try {

				JSONObject rootJson = new JSONObject(jsonString);
				JSONArray mStreamsJsonArray = rootJson.getJSONArray("Streams");

				for (int i = 0; i < mStreamsJsonArray.length(); i++) {

					JSONObject jsonobj = mStreamsJsonArray.getJSONObject(i);

					WebradioItem item = new WebradioItem();

					item.setTitle(jsonobj.getString("title"));
					item.setUrl(jsonobj.getString("url"));

					streams.add(item);
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}
}
