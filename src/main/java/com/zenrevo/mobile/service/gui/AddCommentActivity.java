/*
 * Edits the comment of the history item held in HistoryActivity.SHOW_HISTORY_ITEM, a static shared
 * with other screens. onCreate fills the text box from that item, loads fonts, configures
 * UsageTracker and wires the buttons. Saving writes the trimmed comment through HistoryManager and
 * onto the shared item, then opens HistoryViewActivity; cancel and the back key go there without
 * saving. Bottom-bar buttons log a usage event and open the scanner, history or settings screens,
 * and EasyTracker is started and stopped in onStart and onStop.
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

import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.utils.UsageTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryManager;

public class AddCommentActivity extends Activity {

	private HistoryManager historyManager;
	Typeface face_light;

	SharedPreferences prefs;
	UsageTrackingInformation utInfo ;

	Typeface face_bold;
	String appName;
	private void setFont(TextView tv) {
		if (tv != null) {
			tv.setTypeface(this.face_light);
		}
	}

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_comment);

		// Kept in a field because the save listener writes the comment through it.
		this.historyManager = new HistoryManager(this);
		this.historyManager.trimHistory();

		this.face_light = Typeface.createFromAsset(getAssets(),
				"fonts/ABBNeueHelvetica-Light.ttf");
		this.face_bold = Typeface.createFromAsset(getAssets(),
				"fonts/ABBNeueHelvetica-Bold.ttf");

		// UsageTracker is given the app name, preferences and tracking info here, before any
		// bottom-bar listener calls trackingUsageforButton with appName and utInfo.
		appName = getString(R.string.app_name);
		prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		utInfo = UsageTracker
				.getUsageTrackInformation(prefs);
		UsageTracker.setApplicationName(appName);
		UsageTracker.setSharedPreferences(prefs);
		UsageTracker
				.setUsageTrackingInformation(utInfo);

		EditText text = (EditText) findViewById(R.id.text);

		// With no selected item the box keeps its layout text; a stored null comment shows as
		// empty.
		if (HistoryActivity.SHOW_HISTORY_ITEM != null) {
			String savedcomment = HistoryActivity.SHOW_HISTORY_ITEM
					.getComment();
			if (savedcomment == null)
				savedcomment = "";
			text.setText(savedcomment);
		}

		setFont(text);
		findViewById(R.id.dialogButtonCancel).setOnClickListener(this.cancel);
		findViewById(R.id.dialogButtonOK).setOnClickListener(this.save);
		findViewById(R.id.scan).setOnClickListener(this.scanBarcode);
		findViewById(R.id.history).setOnClickListener(this.history);
		findViewById(R.id.settings).setOnClickListener(this.authentication);

		findViewById(R.id.scan_t).setOnClickListener(this.scanBarcode);
		findViewById(R.id.history_t).setOnClickListener(this.history);
		findViewById(R.id.settings_t).setOnClickListener(this.authentication);
		findViewById(R.id.id_abb_logo).setOnClickListener(this.abb_mobile);

		setFont((TextView) findViewById(R.id.settings_t));
		setFont((TextView) findViewById(R.id.scan_t));
		setFont((TextView) findViewById(R.id.history_t));
		setFont((TextView) findViewById(R.id.addcomment));
		setFont((TextView) findViewById(R.id.dialogButtonCancel));
		setFont((TextView) findViewById(R.id.dialogButtonOK));

	}

	/**
	 * Opens the address in the string resource mobile_abb with ACTION_VIEW, so whatever app
	 * handles that URI shows it.
	 */
	public final View.OnClickListener abb_mobile = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(AddCommentActivity.this
					.getString(R.string.mobile_abb)));
			AddCommentActivity.this.startActivity(i);
		}

	};

	/**
	 * Nothing is written; a new HistoryViewActivity is started on top instead of finishing this
	 * screen.
	 */
	public final View.OnClickListener cancel = new View.OnClickListener() {
		public void onClick(View v) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AddCommentActivity.this,
					HistoryViewActivity.class.getName());
			AddCommentActivity.this.startActivity(intent);
		}

	};

	public final View.OnClickListener save = new View.OnClickListener() {
		public void onClick(View v) {

			EditText commentarea = (EditText) findViewById(R.id.text);
			String comment = commentarea.getText().toString();
			// Blank text, or no selected item, skips the save but still opens HistoryViewActivity,
			// so clearing the box never erases an existing comment. The store gets the trimmed
			// text while the shared item gets it untrimmed: typing " note " stores "note" but
			// leaves " note " on SHOW_HISTORY_ITEM.
			if (!comment.trim().equals("")
					&& HistoryActivity.SHOW_HISTORY_ITEM != null) {
				String barcodeid = HistoryActivity.SHOW_HISTORY_ITEM
						.getBarcodeid();
				AddCommentActivity.this.historyManager
						.updateHistoryItemImageComment(barcodeid, "",
								comment.trim());
				HistoryActivity.SHOW_HISTORY_ITEM.setComment(comment);
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AddCommentActivity.this,
					HistoryViewActivity.class.getName());
			AddCommentActivity.this.startActivity(intent);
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
			intent.setClassName(AddCommentActivity.this,
					AuthenticationActivity.class.getName());
			AddCommentActivity.this.startActivity(intent);
		}
	};

	public final View.OnClickListener scanBarcode = new View.OnClickListener() {
		public void onClick(View v) {
			UsageTracker.trackingUsageforButton(appName,
					"Scan", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AddCommentActivity.this,
					CaptureActivity.class.getName());
			AddCommentActivity.this.startActivity(intent);
		}
	};

	public final View.OnClickListener history = new View.OnClickListener() {
		public void onClick(View v) {
			UsageTracker.trackingUsageforButton(appName,
					"History", utInfo);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(AddCommentActivity.this,
					HistoryActivity.class.getName());
			AddCommentActivity.this.startActivity(intent);
		}
	};

	/**
	 * Back goes to HistoryViewActivity with FLAG_ACTIVITY_CLEAR_TOP, so if it is already in the
	 * task the activities above it are closed rather than a second copy stacked; returning true
	 * stops the default back behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClassName(AddCommentActivity.this,
					HistoryViewActivity.class.getName());
			AddCommentActivity.this.startActivity(intent);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;

	}
}
