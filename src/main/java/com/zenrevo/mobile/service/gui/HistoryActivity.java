/*
 * Shows the saved scan history in a list and also serves as the hub screen, whose buttons open the
 * scanner, settings, contact and add-product screens. onResume reloads every HistoryItem from
 * HistoryManager into the adapter, so database changes appear on the next resume. Clearing history
 * calls onResume directly, and deleting one entry restarts the activity. Tapping a QR_CODE entry
 * passes its Result and item to HistoryViewActivity through the static fields, while other formats
 * only show their text in a toast. The send button mails the whole history as plain text through
 * an ACTION_SEND intent.
 */
package com.zenrevo.mobile.service.gui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.utils.DialogFrag;
import com.zenrevo.mobile.utils.UsageTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryItemAdapter;
import com.google.zxing.client.android.history.HistoryManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>This class handles History of scanned products</p>
 *
 */
public class HistoryActivity extends FragmentActivity {

	private static final String TAG = HistoryActivity.class.getSimpleName();
	private HistoryItemAdapter adapter;
	/**
	 * Set by the item click handler just before HistoryViewActivity starts, and reset to null by
	 * contactServices; being static, the value outlives this activity instance.
	 */
	public static Result SHOW_DATA = null;
	public static String PRODUCT_NAME = "";
	/**
	 * Set together with SHOW_DATA, from the same tapped entry.
	 */
	public static HistoryItem SHOW_HISTORY_ITEM = null;
	/**
	 * Default shared preferences, loaded in onCreate; networkCheck, updateLocationServicesCheck
	 * and the usage tracking calls all read it, so none of them may run before onCreate.
	 */
	SharedPreferences prefs;
	private ListView mainListView;
	String appName;
	private Button send_email_btn;
	private HistoryManager historyManager;
	Typeface face_light;
	Typeface face_bold;

	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics start tracking
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Google Analytics stop tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	/** Warns once if the network location provider is disabled
	 *
	 */
	public void networkCheck() {
		LocationManager locationMgr = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		Log.i("location_services_check",prefs.getString("location_services_check", "missing"));
		Log.i("if",!prefs.getString("location_services_check", "missing").equals("ignore")+"_"+!locationMgr
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		// If start and no location services then set flag done and show box
		if (prefs.getString("location_services_check", "start").equals("start")
				&& !locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Writing "done" before the dialog is shown makes the warning appear once, because
			// later calls find a value other than "start" and skip it; a missing key counts as
			// "start", so a fresh install is warned.
			updateLocationServicesCheck("done");
			DialogFrag frag = DialogFrag.newInst("Location Disabled");
			FragmentManager fragMan = getSupportFragmentManager();
			frag.show(fragMan, "warning");
		}
	}
	

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i("CREATE", "ON");
		// Must run before anything that touches prefs, such as networkCheck.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		historyManager = new HistoryManager(this);
		// The adapter starts empty and is filled in onResume, which Android calls after onCreate.
		adapter = new HistoryItemAdapter(this);
		// ListView
		setContentView(R.layout.history_list);
		appName = getString(R.string.app_name);
		// Font
		face_light = Typeface.createFromAsset(getAssets(),
				"fonts/ABBNeueHelvetica-Light.ttf");
		face_bold = Typeface.createFromAsset(getAssets(),
				"fonts/ABBNeueHelvetica-Bold.ttf");
		mainListView = (ListView) findViewById(R.id.mainListView);
		mainListView.setAdapter(adapter);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View v,
							int position, long id) {
						// The position maps straight to the list built in onResume; the
						// placeholder row of an empty history has a null result and is ignored
						// here.
						HistoryItem historyItem = adapter.getItem(position);
						if (historyItem.getResult() != null) {
							Result result = adapter.getItem(position).getResult();
							// Only QR codes open the detail screen, and the statics are set before
							// startActivity; any other format, for example EAN_13, only shows its
							// text in a toast.
							if (result.getBarcodeFormat().name().equals("QR_CODE")) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setClassName(HistoryActivity.this,
										HistoryViewActivity.class.getName());
								SHOW_DATA = result;
								SHOW_HISTORY_ITEM = historyItem;
								startActivity(intent);

							} else {
								Toast.makeText(mainListView.getContext(),
										result.getText(),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mainListView);
		findViewById(R.id.txtctsvs).setOnClickListener(contactServices);
		findViewById(R.id.manualaddproduct).setOnClickListener(addproduct);
		findViewById(R.id.history).setOnClickListener(history);
		findViewById(R.id.scan).setOnClickListener(scanBarcode);
		findViewById(R.id.settings).setOnClickListener(authentication);

		// Each icon and its caption (the _t views) share one listener, so both react the same way.
		findViewById(R.id.history_t).setOnClickListener(history);
		findViewById(R.id.scan_t).setOnClickListener(scanBarcode);
		findViewById(R.id.settings_t).setOnClickListener(authentication);

		// setFont skips null views, so a layout without one of these ids does not fail here.
		setFont((TextView) findViewById(R.id.txtctsvs));
		setFont((TextView) findViewById(R.id.manualaddproduct));
		setFont((TextView) findViewById(R.id.history_t));
		setFont((TextView) findViewById(R.id.scan_t));
		setFont((TextView) findViewById(R.id.settings_t));
		setFont((TextView) findViewById(R.id.social_t));
		setFont((TextView) findViewById(R.id.histor_title));

		send_email_btn = (Button) findViewById(R.id.sendmail_button);
		send_email_btn.setOnClickListener(sendHistoryData);
		findViewById(R.id.clear_button).setOnClickListener(clear);
		findViewById(R.id.id_abb_logo).setOnClickListener(abb_mobile);
	}

	/**
	 * Stores the location services check status in shared preferences
	 * @param status
	 */
	public void updateLocationServicesCheck(String status) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("location_services_check", status);
		edit.commit();
	}

	/**
	 * Sets Fonts
	 * @param tv
	 */
	private void setFont(TextView tv) {
		if (tv != null)
			tv.setTypeface(face_light);
	}

	/**
	 * Content of list is built from history db. Clears data from adapter and then refills it from db
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt from the database each time the screen comes back to the front, so entries
		// scanned on other screens appear without a restart.
		List<HistoryItem> items = historyManager.buildHistoryItems();
		adapter.clear();
		for (HistoryItem item : items) {
			adapter.add(item);
		}
		if (adapter.isEmpty()) {
			// An empty history still gets one all-null item, so the list shows a row instead of
			// nothing.
			adapter.add(new HistoryItem(null, null, null, null, null));
		}
	}

	static boolean isValidEmail(String email) {
		boolean check = false;
		String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		if (matcher.matches())
			check = true;
		return check;
	}

	/**
	 * Accepts ten digits grouped 3-3-4, with optional parentheses around the first group and an
	 * optional hyphen or space after each of the first two groups; "(123) 456-7890",
	 * "123-456-7890" and "1234567890" all match, but a leading "+1" does not.
	 */
	static boolean isValidPhone(String phonenumber) {
		boolean check = false;
		String regex = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(phonenumber);
		if (matcher.matches())
			check = true;
		return check;
	}

	/**
	 * Works like launchIntent but without the debug log; a null intent is ignored.
	 */
	void launchIntentEmail(Intent intent) {

		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.msg_intent_failed);
				builder.setPositiveButton(R.string.button_ok, null);
				builder.show();
			}
		}
	}

	void launchIntent(Intent intent) {
		if (intent != null) {
			// With this flag, the started activity is cleared if the task is reset from the
			// launcher, so returning to the app lands back here.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			Log.d(TAG, "Launching intent: " + intent + " with extras: "
					+ intent.getExtras());
			// If no installed app handles the intent, a dialog reports it instead of the exception
			// ending the activity.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.msg_intent_failed);
				builder.setPositiveButton(R.string.button_ok, null);
				builder.show();
			}
		}
	}

	void launchABBMobile() {

		// Opens the URL in the mobile_abb string resource in whichever app handles ACTION_VIEW for
		// it.
		Intent launch = new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.mobile_abb)));

		launchIntent(launch);

	}

	private void handleClearHistory() {
		// Asks before deleting: only Yes clears the database, and No just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.dialog_delete_history);
		builder.setPositiveButton(R.string.dialog_Yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Usage Tracking
						UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
						UsageTracker.trackingUsageforButton(appName, "ClearHistoryData",
								utInfo);
						// End of Usage Tracking
						historyManager.clearHistory();
						// Calling onResume directly reloads the adapter from the now-empty
						// database, which leaves only the placeholder row.
						onResume();

					}
				});

		builder.setNegativeButton(R.string.dialog_No,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	private static void putExtra(Intent intent, String key, String value) {
		// Adds the extra only for a non-null, non-empty value, so an empty body leaves EXTRA_TEXT
		// unset.
		if (value != null && value.length() > 0) {
			intent.putExtra(key, value);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean dispatch = true;
		// Back ends the whole process rather than finishing this screen, so no earlier activity in
		// the stack is shown; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.exit(0);
		} else {
			dispatch = super.onKeyDown(keyCode, event);
		}
		return dispatch;
	}

	/**
	 * The listeners are field initialisers, so they exist before onCreate wires them to views.
	 */
	public final OnClickListener clear = new OnClickListener() {
		public void onClick(View view) {
			handleClearHistory();
		}
	};

	public final OnClickListener abb_mobile = new OnClickListener() {
		public void onClick(View view) {
			launchABBMobile();
		}
	};

	public final OnClickListener addproduct = new OnClickListener() {
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(HistoryActivity.this,
					AddProductActivity.class.getName());
			startActivity(intent);
		}
	};
	public final OnClickListener contactServices = new OnClickListener() {
		public void onClick(View view) {
			// Resets SHOW_DATA to null before the contact screen opens, so a result left by an
			// earlier history tap is no longer held there.
			SHOW_DATA = null;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("addnewprod", "yes");
			intent.setClassName(HistoryActivity.this,
					ContactServicesActivity.class.getName());
			startActivity(intent);
		}
	};
	public final OnClickListener authentication = new OnClickListener() {
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(HistoryActivity.this,
					AuthenticationActivity.class.getName());
			startActivity(intent);
		}
	};

	public final OnClickListener scanBarcode = new OnClickListener() {
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(HistoryActivity.this,
					CaptureActivity.class.getName());
			startActivity(intent);
		}
	};

	// Already on the history screen, nothing to do
	public final OnClickListener history = new OnClickListener() {
		public void onClick(View view) {
		}
	};
	
	// Send Email with complete history list details.
	public final OnClickListener sendHistoryData = new OnClickListener() {

		public void onClick(View view) {
			// Usage Tracking
			UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
			UsageTracker.trackingUsageforButton(appName, "SendHistoryData", utInfo);
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.email_body_history_list)).append(":\n\n");

			// Reads from the database rather than the adapter, so the placeholder row is never
			// mailed, and an empty history sends only the heading.
			List<HistoryItem> detail = historyManager.buildHistoryItems();
			for (int i = 0; i < detail.size(); i++) {
				String dis = detail.get(i).getDisplayAndDetails();
				// Entries with three or more ';'-separated parts are reformatted: the first two
				// separators are dropped, the third becomes a line break and the rest become
				// spaces, so "a;b;c;d;e" becomes "abc", a new line, then "d e". Shorter entries
				// are sent unchanged.
				if(dis.split(";").length>2){
					dis=dis.replaceFirst(";", "");
					dis=dis.replaceFirst(";", "");
					dis=dis.replaceFirst(";", "\n");
					dis=dis.replaceAll(";", " ");
				}
				sb.append(dis+"\n\n");
			}
			
			// The intent has no fixed target; launchIntent shows an error dialog if nothing on the
			// device accepts text/plain.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_history_list));
			putExtra(intent, Intent.EXTRA_TEXT, sb.toString());
			intent.setType("text/plain");

			launchIntent(intent);
		}

	};

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position;

		// The list position serves as both the item id and its order, and onContextItemSelected
		// reads it back as the row to delete.
		menu.add(Menu.NONE, pos, pos, R.string.txt_delete);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id holds the list position
		int position = item.getItemId();
		// Relies on the rows being in the order that buildHistoryItems returned them, which is how
		// onResume adds them.
		historyManager.deleteHistoryItem(position);
		Log.i("application", "finished");
		// The screen finishes and starts a fresh copy of itself, whose onResume rebuilds the list
		// without the deleted row.
		finish();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(HistoryActivity.this,
				HistoryActivity.class.getName());
		startActivity(intent);
		return true;
	}
}
