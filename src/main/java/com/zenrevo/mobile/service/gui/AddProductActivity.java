/*
 * Collects a product number, serial number, lot number and manufacturing location and saves them
 * as a new history entry through HistoryManager. The static fields pn, sn, lo and pl carry form
 * values between instances: onCreate copies pn and sn into their boxes and then clears all four.
 * saveproduct requires non-blank product and serial values, adds the entry and opens
 * HistoryViewActivity; a rejected save shows a toast and stays here. Bottom-bar buttons log a
 * usage event and open the scanner, history or settings screens, and EasyTracker follows onStart
 * and onStop.
 */
package com.zenrevo.mobile.service.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.utils.ObservableScrollView;
import com.zenrevo.mobile.utils.ScrollViewListener;
import com.zenrevo.mobile.utils.UsageTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryManager;

public class AddProductActivity extends Activity implements ScrollViewListener {
	private HistoryManager historyManager;
	Typeface face_light;

	SharedPreferences prefs;
	UsageTrackingInformation utInfo;

	Typeface face_bold;
	String appName;
	private ObservableScrollView scrollView1 = null;

	private void setFont(TextView tv) {
		if (tv != null) {
			tv.setTypeface(this.face_light);
		}
	}

	// Form values kept across activity instances
	static String pn = "", sn = "", lo = "", pl = "";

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
	 * Mirrors the reported scroll position onto scrollView1 by scrolling it to the same x and y;
	 * the old positions are not used.
	 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		this.scrollView1.scrollTo(x, y);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_product);

		// Kept in a field for saveproduct, which adds the new entry through it.
		this.historyManager = new HistoryManager(this);
		this.historyManager.trimHistory();

		this.face_light = Typeface.createFromAsset(getAssets(),
				"fonts/ABBNeueHelvetica-Light.ttf");
		this.face_bold = Typeface.createFromAsset(getAssets(),
				"fonts/ABBNeueHelvetica-Bold.ttf");

		appName = getString(R.string.app_name);
		prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		utInfo = UsageTracker
				.getUsageTrackInformation(prefs);
		UsageTracker.setApplicationName(appName);
		UsageTracker.setSharedPreferences(prefs);
		UsageTracker
				.setUsageTrackingInformation(utInfo);



		findViewById(R.id.id_abb_logo).setOnClickListener(this.abb_mobile);
		findViewById(R.id.btnreset).setOnClickListener(this.resetfields);
		findViewById(R.id.btnsave).setOnClickListener(this.saveproduct);
		findViewById(R.id.scan).setOnClickListener(this.scanBarcode);
		findViewById(R.id.history).setOnClickListener(this.history);
		findViewById(R.id.settings).setOnClickListener(this.authentication);

		findViewById(R.id.scan_t).setOnClickListener(this.scanBarcode);
		findViewById(R.id.history_t).setOnClickListener(this.history);
		findViewById(R.id.settings_t).setOnClickListener(this.authentication);

		// Only pn and sn are copied into boxes; lo and pl are cleared below without being shown.
		EditText enterproduct = ((EditText) findViewById(R.id.enterproduct));
		enterproduct.setText(pn);

		EditText enterserial_number = ((EditText) findViewById(R.id.enterserial_number));
		enterserial_number.setText(sn);

		// Clearing right after the copy makes the prefill one-shot: the next onCreate shows empty
		// boxes unless something sets pn or sn again first.
		pn = "";
		sn = "";
		lo = "";
		pl = "";

		setFont((TextView) findViewById(R.id.settings_t));
		setFont((TextView) findViewById(R.id.scan_t));
		setFont((TextView) findViewById(R.id.history_t));
		setFont((TextView) findViewById(R.id.addproduct));

		setFont((TextView) findViewById(R.id.lblproduct));
		setFont((TextView) findViewById(R.id.lblserial_number));
		setFont((TextView) findViewById(R.id.lbllot_number));
		setFont((TextView) findViewById(R.id.lblmfg_location));
		setFont((TextView) findViewById(R.id.btnreset));
		setFont((TextView) findViewById(R.id.btnsave));

	}

	public final View.OnClickListener abb_mobile = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(AddProductActivity.this
					.getString(R.string.mobile_abb)));
			AddProductActivity.this.startActivity(i);
		}

	};

	/**
	 * Empties all four boxes and the statics, so the values will not prefill a later instance
	 * either.
	 */
	public final View.OnClickListener resetfields = new View.OnClickListener() {
		public void onClick(View v) {
			((EditText) findViewById(R.id.enterproduct)).setText("");
			((EditText) findViewById(R.id.enterserial_number)).setText("");
			((EditText) findViewById(R.id.enterlot_number)).setText("");
			((EditText) findViewById(R.id.entermfg_location)).setText("");

			pn = "";
			sn = "";
			lo = "";
			pl = "";
		}

	};

	public final View.OnClickListener saveproduct = new View.OnClickListener() {
		public void onClick(View v) {

			// The statics are written before validation, so after a rejected save they still hold
			// the typed text until onCreate, reset or a successful save clears them.
			pn = ((EditText) findViewById(R.id.enterproduct)).getText()
					.toString();
			sn = ((EditText) findViewById(R.id.enterserial_number)).getText()
					.toString();
			lo = ((EditText) findViewById(R.id.enterlot_number)).getText()
					.toString();
			pl = ((EditText) findViewById(R.id.entermfg_location)).getText()
					.toString();

			// Product is checked before serial, so with both blank only the product message shows;
			// lot number and location may be left empty.
			if (pn.trim().equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please enter Product Name.", Toast.LENGTH_LONG).show();
			} else if (sn.trim().equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please enter Serial Number.", Toast.LENGTH_LONG)
						.show();
			} else {

				AddProductActivity.this.historyManager.addHistoryItem(pn, sn,
						lo, pl, "", "");
				// After the entry is added, the gallery screen's static selection string and the
				// four form statics are emptied before HistoryViewActivity opens.
				ProductImageGalleryActivity.SELECT_IMAGE_IDS_NAMES = "";
				pn = "";
				sn = "";
				lo = "";
				pl = "";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClassName(AddProductActivity.this,
						HistoryViewActivity.class.getName());
				AddProductActivity.this.startActivity(intent);

			}

		}

	};

	/**
	 * Each bottom-bar listener records a usage event named for its button with the appName and
	 * utInfo set in onCreate, then starts its screen; the icon and its text label share one
	 * listener.
	 */
	public final View.OnClickListener authentication = new View.OnClickListener() {
		public void onClick(View v) {
			UsageTracker.trackingUsageforButton(appName,
					"Settings", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AddProductActivity.this,
					AuthenticationActivity.class.getName());
			AddProductActivity.this.startActivity(intent);
		}
	};

	public final View.OnClickListener scanBarcode = new View.OnClickListener() {
		public void onClick(View v) {
			UsageTracker.trackingUsageforButton(appName,
					"Scan", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AddProductActivity.this,
					CaptureActivity.class.getName());
			AddProductActivity.this.startActivity(intent);
		}
	};

	public final View.OnClickListener history = new View.OnClickListener() {
		public void onClick(View v) {
			UsageTracker.trackingUsageforButton(appName,
					"History", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AddProductActivity.this,
					HistoryActivity.class.getName());
			AddProductActivity.this.startActivity(intent);
		}
	};

	/**
	 * Back goes to HistoryActivity, not HistoryViewActivity as on the comment screen; CLEAR_TOP
	 * closes activities above an existing HistoryActivity instead of stacking another, and
	 * returning true stops default back handling. The form is not saved.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClassName(AddProductActivity.this,
					HistoryActivity.class.getName());
			AddProductActivity.this.startActivity(intent);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;

	}
}
