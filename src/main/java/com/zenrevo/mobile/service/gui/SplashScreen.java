/*
 * Launch screen: each start plays a beep, resets net_check_status, records whether the device is a
 * tablet and starts a UsageSender thread. With show_splash set true, it then opens HistoryActivity
 * and finishes straight away. The other branch shows a bundled splash page in a WebView and
 * registers network location updates that reverse-geocode the device's country into preferences.
 * That branch also stores location-service state, loads a saved location into LAT and LON, sets up
 * UsageTracker, and opens HistoryActivity through SplashHandler after two seconds.
 */
package com.zenrevo.mobile.service.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.utils.DataStorage;
import com.zenrevo.mobile.utils.UsageSender;
import com.zenrevo.mobile.utils.UsageTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.client.android.BeepManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>Welcome Screen</p>
 * 
 */
public class SplashScreen extends Activity {
	String url = null;
	boolean show_splash = false;

	WebView myWebView;
	WebSettings webSettings;

	SharedPreferences prefs;
	Intent url_ref;
	UsageTrackingInformation utInfo;
	String appName;

	/**
	 * Fallback coordinates, replaced by the stored location when DataStorage has one; being public
	 * and static, they are shared across the app process.
	 */
	public static String LAT = "40.241799";
	public static String LON = "-100.195312";
	/**
	 * Recomputed by isTablet on every onCreate; static, so it keeps the last computed value for
	 * the process.
	 */
	public static boolean IS_TABLET = false;

	final Context context = this;
	private BeepManager beepManager;

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// A private preferences file named "pref", separate from the default preferences file that
		// HistoryActivity opens.
		prefs = getSharedPreferences("pref",
				MODE_PRIVATE);
		// set netCheck status
		resetNetCheckStatus();

		// Check if it is a tablet or not
		IS_TABLET = isTablet(this);
		// This local hides the field; because it is true, the else branch below runs, starting
		// HistoryActivity at once and finishing this screen.
		boolean show_splash=true;
		beepManager = new BeepManager(SplashScreen.this);
		beepManager.playBeepSoundAndVibrate();

		if (show_splash == false) {
			SplashHandler mHandler = new SplashHandler();
			setContentView(R.layout.splash);

			// Picks one of four bundled splash pages by screen size and orientation; a data URI on
			// the launching intent overrides the choice.
			if(IS_TABLET)
			{
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					url = "file:///android_asset/html/splashTabletP.html";
				else
					url = "file:///android_asset/html/splashTablet.html";
			}
			else
			{
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					url = "file:///android_asset/html/splash.html";
				else
					url = "file:///android_asset/html/splashL.html";	
			}

			url_ref = getIntent();
			if (url_ref != null && url_ref.getDataString() != null)
				url = url_ref.getDataString();

			// Webview for specified url
			myWebView = (WebView) findViewById(R.id.webview);
			webSettings = myWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			myWebView.loadUrl(url);
			myWebView.setWebViewClient(new ABBWebViewClient());

			// Check for location services
			LocationManager locationMgr = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			LocationListener locationListener = new LocationListener() {
				@SuppressLint("NewApi")
				public void onLocationChanged(Location location) {

					Log.i("SPLASHSCREEN", "LOCATIONCHANGED");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
						Log.i("REVERSEGEO", "LOCATIONCHANGED");
						new ReverseGeocodingTask(SplashScreen.this)
								.execute(location);
					}

				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			// Requests network-provider updates no more often than every 600000 ms (ten minutes)
			// or 500 metres of movement; each update starts a reverse-geocoding task when a
			// Geocoder is present.
			locationMgr.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 600000, 500,
					locationListener);
			Location currentLocation = locationMgr
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			String allowedProviders = Settings.Secure
					.getString(this.getContentResolver(),
							Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers; when
			// "network" is absent, current_country falls back to "US" and LocServDown becomes
			// "true".
			boolean enabled = allowedProviders.contains("network");

			// Network is disabled
			if (!enabled) {
				updateCurrentCountryCode("US");
				editLocServAvail("true");
			} else {
				Log.i("Switch 6 NETWORK ACCESS", "ENABLED");
				editLocServAvail("false");
			}

			if (currentLocation != null) {
				DataStorage.CreateOrUpdateLocation(currentLocation);
			}

			// Use the stored location if available
			if (DataStorage.getLocation().length > 1) {
				LAT = DataStorage.getLatitude();
				LON = DataStorage.getLongitude();

			}

			// Any exception from the tracker setup is caught and dropped, so the delayed handoff
			// below is still scheduled.
			try {
				// application name
				appName = getString(R.string.app_name);
				utInfo = UsageTracker.getUsageTrackInformation(prefs);
				UsageTracker.setApplicationName(appName);
				UsageTracker.setSharedPreferences(prefs);
				UsageTracker.setUsageTrackingInformation(utInfo);
			} catch (Exception ex) {

			}

			Message msg = new Message();
			msg.what = 0;

			// After 2000 ms, SplashHandler opens HistoryActivity and finishes this screen.
			mHandler.sendMessageDelayed(msg, 2000);
		} else {
			action();
			finish();
		}

		// Started on every launch, whichever branch ran.
		UsageSender us = new UsageSender();
		us.start();
	}

	/**
	 * Any message it receives triggers the handoff; onCreate sends it only the one delayed
	 * message.
	 */
	private class SplashHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			action();
			SplashScreen.this.finish();
		}
	}

	/**
	 * Reset netCheck status
	 */
	private void resetNetCheckStatus() {
		// Runs on each launch and writes to the "pref" file.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("net_check_status", "start");
		edit.commit();
	}

	/**
	 * Insert switched status into shared preferences
	 * @param tf
	 */
	public void editLocServAvail(String tf) {

		Log.i("Switched", "5");
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("LocServDown", tf);
		edit.commit();

	}

	private void action() {
		// Start the landing page
		Intent intent=new Intent(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing HistoryActivity in the
		// task, so the launch returns to that instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClassName(SplashScreen.this, HistoryActivity.class.getName());
		startActivity(intent);
	}

	public static boolean isTablet(Context context) {
		// Compares the size bits of screenLayout, so both large and xlarge screens count as
		// tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Insert Default country code into shared prefences
	 * @param countryCode
	 */
	public void updateDefaultCountryCode(String countryCode) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("default_country", countryCode);
		edit.commit();
	}

	/**
	 * Insert country code into shared prefences
	 * @param countryCode
	 */
	public void updateCurrentCountryCode(String countryCode) {

		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("current_country", countryCode);
		edit.commit();

	}

	/** 
	 *  Webviewclient
	 *
	 */
	private class ABBWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every followed link inside this WebView and returns true, so no outside
			// browser takes it.
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Reverse Geocoding Task
	 *
	 */
	private class ReverseGeocodingTask extends AsyncTask<Location, Void, Void> {
		Context mContext;
		String country = "";

		public ReverseGeocodingTask(Context context) {
			super();
			this.mContext = context;
		}

		@SuppressLint("NewApi")
		// Finding the country code using reverse geocoding
		@Override
		protected Void doInBackground(Location... params) {
			// Runs on a background thread, so the blocking Geocoder lookup does not stall the UI;
			// the preference commits below also run on that thread.
			Geocoder geocoder = new Geocoder(SplashScreen.this, Locale.getDefault());

			Location loc = params[0];
			Log.i("Location", loc.getLatitude() + "_" + loc.getLongitude());

			String country = "";

			Map<String, String> countries = new HashMap<String, String>();
			for (String countrycode : Locale.getISOCountries()) {
				Locale locale = new Locale("", countrycode);
				countries.put(locale.getDisplayCountry(), countrycode);
			}

			List<Address> addresses = null;

			try {
				// Up to three addresses are requested, but only the first one's country code is
				// used.
				addresses = geocoder.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 3);
				addresses.size();
			} catch (IOException e1) {
			}

			// On an IOException or an empty result, country keeps its initial value, and that
			// value is still written to both default_country and current_country.
			if (addresses != null && addresses.size() != 0)
				country = addresses.get(0).getCountryCode();
			updateDefaultCountryCode(country);
			updateCurrentCountryCode(country);

			return null;
		}

	}
}
