package com.zenrevo.mobile.service.gui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrevo.mobile.data.ContactCenter;
import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.utils.UsageTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Settings screen of the application. The preferences are loaded from
 * authentication.xml and the list of contact center countries is fetched
 * from a web service.
 */
public final class AuthenticationActivity extends PreferenceActivity

{

	public static final String KEY_CUSTOM_PRODUCT_SEARCH = "preferences_custom_product_search";
	private static final int BACK_ID = Menu.FIRST;
	public static final String KEY_PLAY_BEEP = "preferences_play_beep";

	public static final String KEY_VIBRATE = "preferences_vibrate";
	public static final String KEY_COPY_TO_CLIPBOARD = "preferences_copy_to_clipboard";
	public static final String KEY_BULK_MODE = "preferences_bulk_mode";
	public static final String KEY_REMEMBER_DUPLICATES = "preferences_remember_duplicates";
	public static final String KEY_SUPPLEMENTAL = "preferences_supplemental";
	public static final String KEY_HELP_VERSION_SHOWN = "preferences_help_version_shown";
	public static final String KEY_NOT_OUR_RESULTS_SHOWN = "preferences_not_out_results_shown";
	public static final String KEY_REVERSE_IMAGE = "preferences_reverse_image";
	/**
	 * Same key string as KEY_PLAY_BEEP, so both constants read and write one stored value.
	 */
	public static final String KEY_BEEP = "preferences_play_beep";
	public static final String KEY_DECODE_1D = "preferences_decode_1D";
	public static final String KEY_DECODE_QR = "preferences_decode_QR";
	public static final String KEY_DECODE_DATA_MATRIX = "preferences_decode_Data_Matrix";
	public static final String KEY_FRONT_LIGHT = "preferences_front_light";

	private SharedPreferences prefs;
	ListPreference contactList;
	Typeface face_light;
	Typeface face_bold;
	/**
	 * Starts out sharing ContactServicesActivity's list. onResume replaces it with a fresh list
	 * whenever the network is available.
	 */
	ArrayList<ContactCenter> ccList = ContactServicesActivity.ccList;
	ArrayAdapter<String> adapter;
	/**
	 * Set when a resume finds no network. Cleared only by the next successful country load.
	 */
	boolean lostNetwork = false;

	/**
	 * Opens the mobile web site in a browser.
	 */
	public final OnClickListener abb_mobile = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent launch = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.mobile_abb)));
			startActivity(launch);

		}
	};

	/**
	 * private method to check for Internet Connection Availaibility
	 * 
	 * @return true if a network connection is available or being established
	 */

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		// A null active network means there is no default network. True is also returned while
		// still connecting, so the later fetch can still fail and leave the list as it was.
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * This will provide navigation to home screen
	 */

	public final OnClickListener home = new OnClickListener() {

		@Override
		public void onClick(View v) {
			UsageTracker.trackingUsageforButton(appName, "Home", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AuthenticationActivity.this,
					HistoryActivity.class.getName());
			startActivity(intent);

		}
	};

	/**
	 * Staying on authenticate preferences..no need to implement change in
	 * activity
	 */
	public final OnClickListener authentication = new OnClickListener() {

		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * provide navigation for scan barcode screen
	 */

	public final OnClickListener scanBarcode = new OnClickListener() {

		@Override
		public void onClick(View v) {

			UsageTracker.trackingUsageforButton(appName, "Scan", utInfo);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AuthenticationActivity.this,
					CaptureActivity.class.getName());
			startActivity(intent);

		}
	};

	/**
	 * This will provide navigation for history screen
	 */
	public final OnClickListener history = new OnClickListener() {

		@Override
		public void onClick(View v) {

			UsageTracker.trackingUsageforButton(appName, "History", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AuthenticationActivity.this,
					HistoryActivity.class.getName());
			startActivity(intent);

		}
	};

	/**
	 * This will launch email program for sending feedback.
	 */

	public final OnClickListener feedback = new OnClickListener() {

		@Override
		public void onClick(View v) {
			UsageTracker.trackingUsageforButton(appName, "SendFeedback", utInfo);
			// setType below clears this mailto data, so the chooser offers any app that sends
			// text/plain, not only mail apps.
			Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
			// Concatenating with "" turns a null build field into the text "null" rather than
			// failing.
			String deviceKey = "" + Build.DEVICE;
			String modelKey = "" + Build.MODEL;

			String subject = getString(R.string.email_subject_send_feedback)
					+ " " + deviceKey + "/" + modelKey;

			String body = getString(R.string.email_body_hello) + ",  \n\n";
			body += getString(R.string.email_body_send_feedback_msg1) + " '"
					+ deviceKey + "/" + modelKey + "' "
					+ getString(R.string.email_body_send_feedback) + ".";

			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { getString(R.string.mobile_app_support_email) });

			if (subject != null && subject.length() > 0)
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);

			if (body != null && body.length() > 0)
				intent.putExtra(Intent.EXTRA_TEXT, body);

			intent.setType("text/plain");

			// Goes through launchIntent so a device with no matching app gets an alert instead of
			// a crash.
			launchIntent(intent);

		}
	};

	/**
	 * This will be provided to display terms and condition activity
	 */

	public final OnClickListener terms_conditions = new OnClickListener() {

		@Override
		public void onClick(View v) {

			UsageTracker.trackingUsageforButton(appName, "TermsConditions",
					utInfo);
			// To launch terms and conditions
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AuthenticationActivity.this,
					TermsConditionActivity.class.getName());

			startActivity(intent);

		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics counts this screen only while it is
		// visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Add the back button
		menu.add(Menu.NONE, BACK_ID, Menu.NONE, R.string.history_back)
				.setIcon(R.drawable.ic_menu_arrowleft);

		return true;
	}

	/**
	 * Handles the back item of the options menu by navigating to the history
	 * screen.
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle all the menu items
		switch (item.getItemId()) {
		// BACK_ID is Menu.FIRST, the only item added in onCreateOptionsMenu.
		case BACK_ID: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AuthenticationActivity.this,
					HistoryActivity.class.getName());

			startActivity(intent);
			return true;
		}

		}

		return super.onOptionsItemSelected(item);
	}

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		contactList = (ListPreference) findPreference("default_country");

		face_light = Typeface.createFromAsset(getAssets(),
				"fonts/ABBNeueHelvetica-Light.ttf");
		face_bold = Typeface.createFromAsset(getAssets(),
				"fonts/ABBNeueHelvetica-Bold.ttf");
		// Must run before the findPreference calls below. Until the XML is added,
		// findPreference("default_country") returns null and the listener setup would throw.
		addPreferencesFromResource(R.xml.authentication);

		// Supplies the logo and navigation views looked up below. A missing id gives null, and its
		// setOnClickListener call would throw.
		setContentView(R.layout.authenticate_list);

		// A separate private file "pref", not the default preferences, holds the internet_reset
		// flag.
		internetCheck = getSharedPreferences("pref",
				Context.MODE_PRIVATE);

		appName = getString(R.string.app_name);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// utInfo and appName must be set before any button handler runs, since every handler
		// passes them to UsageTracker.
		utInfo = UsageTracker.getUsageTrackInformation(prefs);
		UsageTracker.setApplicationName(appName);
		UsageTracker.setSharedPreferences(prefs);
		UsageTracker.setUsageTrackingInformation(utInfo);

		// Only logs the key; the country dialog itself belongs to the ListPreference.
		findPreference("default_country")
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {

							@Override
							public boolean onPreferenceClick(
									Preference preference) {
								Log.i("PREFERENCE CLICK", preference.getKey());
								return true;
							}
						});

		findViewById(R.id.id_abb_logo).setOnClickListener(abb_mobile);

		/*
		 * Setting onclicklisteners on scan,settings,history buttons and there
		 * labels
		 */
		findViewById(R.id.scan).setOnClickListener(scanBarcode);
		findViewById(R.id.history).setOnClickListener(history);
		// This screen is the settings screen, so its own buttons get a listener that does nothing.
		findViewById(R.id.settings).setOnClickListener(authentication);
		findViewById(R.id.scan_t).setOnClickListener(scanBarcode);
		findViewById(R.id.history_t).setOnClickListener(history);
		findViewById(R.id.settings_t).setOnClickListener(authentication);

		// setFont skips null views, so a layout without these labels does not fail here.
		setFont((TextView) findViewById(R.id.scan_t));
		setFont((TextView) findViewById(R.id.history_t));
		setFont((TextView) findViewById(R.id.settings_t));

	}

	/**
	 * This will set the font for the given textview
	 * 
	 * @param tv
	 *            TextView object to which font should be set
	 */
	private void setFont(TextView tv) {

		if (tv != null) {
			tv.setTypeface(face_light);
		}

	}

	private SharedPreferences internetCheck;
	private String appName;
	private UsageTrackingInformation utInfo;

	/**
	 * Sets the "internet_reset" flag in the given preferences to false.
	 * 
	 * @param internetCheck
	 *            preferences holding the flag
	 */
	public void resetInternetFlag(SharedPreferences internetCheck) {

		// Stored as the string "false", not a boolean, so readers must use getString. commit
		// writes synchronously on the calling thread.
		SharedPreferences.Editor editor1 = internetCheck.edit();

		editor1.putString("internet_reset", "false");

		editor1.commit();
	}

	/**
	 * Stores the given value as the default country.
	 * 
	 * @param country
	 *            the current value selected by the user from the list of
	 *            Contact Centers
	 */
	public void setDefaultCountry(String country) {
		SharedPreferences.Editor editor = prefs.edit();
		// Same key as the ListPreference, so the value should be one of its entry values (a
		// country code) for the list to show it as selected.
		editor.putString("default_country", country);

		editor.commit();
	}

	/**
	 * Fills the country list from the web service, or shows a warning entry
	 * when no network is available.
	 */

	@Override
	public void onResume() {
		super.onResume();
		// The lookup succeeds here because onCreate has already added the preferences from XML.
		contactList = (ListPreference) findPreference("default_country");

		
		// A single item serves as both label and value, so the dialog still opens and shows the
		// message.
		String[] warning = { "No Network Connection" };

		Log.i("Network status", "" + isNetworkAvailable());
		if (!isNetworkAvailable()) {
			Log.i("No Network", "found");
			contactList.setEntries(warning);
			contactList.setEntryValues(warning);
			contactList.setDialogTitle("Network Unavailable");
			// Not persistent, so picking the warning item does not overwrite the stored default
			// country.
			contactList.setPersistent(false);
			lostNetwork = true;
		} else {

			Log.i("Clicked", "Contact Country List_" + lostNetwork);
			resetInternetFlag(internetCheck);

			// Persistence is restored so a real country choice is saved again.
			contactList.setPersistent(true);
			
			// Populate Entries from WebService
			this.ccList = new ArrayList<ContactCenter>();

			// An AsyncTask instance can execute only once, so a new one is made on every resume.
			HttpEventTask myConnection = new HttpEventTask();
			// The background task populates the ListPreference when it
			// finishes
			myConnection
					.execute("http://contacts.example/QRDM/ServiceManager.svc/GetContactCenter");

			
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// menuInfo is an AdapterContextMenuInfo only for adapter-backed views. The row position
		// serves as both item id and order.
		int key = info.position;

		// Register to delete the selected scan (clicked on).
		menu.add(Menu.NONE, key, key,
				R.string.history_clear_one_history_text);

	}

	/**
	 * Navigates to the history screen when the hardware back button is
	 * pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// CLEAR_TOP reuses an existing history screen in the task and finishes the activities
			// above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClassName(AuthenticationActivity.this,
					HistoryActivity.class.getName());
			startActivity(intent);
			// Returning true stops the default back handling, which would otherwise finish this
			// screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Launches the given intent, showing an alert if no activity can handle
	 * it.
	 */
	void launchIntent(Intent intent) {
		// A null intent is ignored without any message.
		if (intent != null) {
			// Clear the launched activity from the task when the task is reset
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Reached when no installed app handles the intent.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.msg_intent_failed);
				builder.setPositiveButton(R.string.button_ok, null);
				builder.show();
			}
		}
	}

	/**
	 * This async task is used to communicate with the rest services and fetch
	 * the json
	 * 
	 */
	private class HttpEventTask extends AsyncTask<String, Integer, String> {
		// Each task fills the list made for it and parses its own response, so a task still
		// running from an earlier resume does not add into a later one's
		ArrayList<ContactCenter> ccList = AuthenticationActivity.this.ccList;
		/**
		 * Also the return value. onPostExecute ignores it and reads ccList instead.
		 */
		String result = "";
		ContactCenter cc;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			/*
			 * params comes from the execute() call: params[0] is the url.
			 */
			Log.i("do", "in background");
			InputStream webServiceData = null;
			try {
				// Any I/O error is only logged and ends up as the null stream handled below.
				webServiceData = OpenHttpConnection(params[0]);
			} catch (IOException e1) {

				e1.printStackTrace();
			}

			// Nothing to parse when the request failed
			if (webServiceData == null) {
				return result;
			}

			BufferedReader reader = null;
			// Java always supports UTF-8, so the reader is always created here.
			try {
				reader = new BufferedReader(new InputStreamReader(
						webServiceData, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {

				e1.printStackTrace();
			}

			try {
				// Only the first line is read, so the whole array must arrive on one line. An
				// empty response gives null.
				result = reader.readLine();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (result == null) {
				result = "";
				return result;
			}

			// Example: [{"a":1},{"b":2}] becomes {"a":1},{"b":2}. {"a":1} is cut off, the leading
			// comma dropped, then {"b":2} is taken, leaving "". Brackets are removed everywhere,
			// even inside values, and a "}" inside a value ends an object early.
			result = result.replace("[", "");
			result = result.replace("]", "");
			if (!result.contains("}")) {
				return result;
			}
			String line = result.substring(0, result.indexOf("}") + 1);
			// replace removes every copy of this text, so identical objects appear only once in
			// the list.
			result = result.replace(line, "");

			cc = new ContactCenter(line);
			ccList.add(cc);

			while (result.contains("}")) {
				// Drops separating commas only. A space after a comma stays and becomes part of
				// the next object's text.
				while (result.charAt(0) == ',') {
					result = result.replaceFirst(",", "");

				}
				line = result.substring(0, result.indexOf("}") + 1);
				result = result.replace(line, "");

				cc = new ContactCenter(line);
				Log.i("ccList.add", cc.getName());
				ccList.add(cc);
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("on", "post");
			// Runs on the UI thread after the fetch. When nothing was parsed, the list keeps its
			// previous entries, including the no-network warning.
			if (ccList.size() != 0) {
				Log.i("in", "post");

				UsageTrackingInformation utInfo = UsageTracker
						.getUsageTrackingInformation();
				utInfo.setScannedDatetime(UsageTracker.getCurrentDT());
				
				Log.i(prefs.getString("product_flag", "empty"), prefs
						.getString("default_country", "empty")
						+ "_"
						+ prefs.getString("current_country", "empty"));

				// Labels are country names and stored values are codes, so "default_country" holds
				// a code.
				String[] entries = new String[ccList.size()];
				String[] entryValues = new String[ccList.size()];
				for (int i = 0; i < ccList.size(); i++) {
					Log.i("add adapter", ccList.get(i).getName());
					entries[i] = ccList.get(i).getName();
					entryValues[i] = ccList.get(i).getCode();
				}

				ListPreference contactList = (ListPreference) findPreference("default_country");

				contactList.setEntries(entries);
				contactList.setEntryValues(entryValues);
				contactList.setDialogTitle("Select a Default Country");
				Log.i("Lostnetwork status", lostNetwork + "_"
						+ prefs.getString("default_country", "empty"));
				
				
				
				
				if (lostNetwork) {
					
					Log.i("PREFS",
							"default"+prefs.getString("default_country", "empty") + "_"
									+ prefs.getString("current_country", "empty"));
					// Cleared only after a list has loaded, so a failed fetch keeps the flag set.
					lostNetwork = false;
				}

			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Opens the WebService connection
	 * 
	 * @param strURL
	 *            URL of the WebService
	 * @return the response stream, or null if the response code is not 200
	 * @throws IOException
	 */
	public InputStream OpenHttpConnection(String strURL) throws IOException {

		InputStream inputStream = null;
		int response = -1;

		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();

		// The cast holds only for http or https URLs; other schemes throw ClassCastException.
		HttpURLConnection httpConn = (HttpURLConnection) conn;
		httpConn.setRequestMethod("GET");
		httpConn.connect();

		// Performs the request and blocks, so this method must run off the UI thread, as
		// HttpEventTask does.
		response = httpConn.getResponseCode();

		// Any status other than 200, including other 2xx codes, gives null.
		if (response == HttpURLConnection.HTTP_OK) {
			inputStream = httpConn.getInputStream();
		}

		return inputStream;

	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		disableLastCheckedPref();

	}

	private void disableLastCheckedPref() {

	}

}
