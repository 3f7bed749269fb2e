/*
 * Records a "SendFeedback" usage event when created, then builds a plain-text e-mail to the
 * support address with the device and model in the subject and body. It starts the mail app and
 * finishes itself at once, so it never stays on screen. The back key opens the settings screen,
 * and default back handling still runs afterwards.
 */
package com.zenrevo.mobile.service.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.utils.UsageTracker;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * 
 * Launches an e-mail program for sending feedback and then closes itself.
 * 
 * 
 */

public class FeedbackActivity extends Activity {
	WebView mWebView;

	String startup = null;

	/**
	 * Holds the UsageTrackingInformation details.
	 */
	private UsageTrackingInformation utInfo;

	/**
	 * Holds data of SharedPreferences details.
	 */
	private SharedPreferences prefs;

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
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The tracking information comes from the default preferences loaded just above, so this
		// order is needed before the usage call.
		utInfo = UsageTracker.getUsageTrackInformation(prefs);

		UsageTracker.trackingUsageforButton(this.getString(R.string.app_name),
				"SendFeedback", utInfo);

		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		String deviceKey = "" + Build.DEVICE;
		String modelKey = "" + Build.MODEL;

		// With device "d1" and model "m2", the subject ends in " d1/m2", so replies show which
		// hardware sent them.
		String subject = getString(R.string.email_subject_send_feedback) + " "
				+ deviceKey + "/" + modelKey;

		String body = getString(R.string.email_body_hello) + ",  " + "\n"
				+ "\n";
		body += getString(R.string.email_body_send_feedback_msg1) + " '"
				+ deviceKey + "/" + modelKey + "' "
				+ getString(R.string.email_body_send_feedback) + ".";

		

		intent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { this
						.getString(R.string.mobile_app_support_email) });

		if (subject != null && subject.length() > 0)
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		if (body != null && body.length() > 0)
			intent.putExtra(Intent.EXTRA_TEXT, body);

		intent.setType("text/plain");

		startActivity(intent);
		// Finishing right after launch keeps this screen off the back stack, so returning from the
		// mail app skips it.
		finish();

	}

	/**
	 * Navigates to the settings screen when the hardware back button is
	 * pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(FeedbackActivity.this,
					AuthenticationActivity.class.getName());
			startActivity(intent);
		}
		// Super still runs after the settings screen is started, so the default back handling also
		// closes this activity.
		return super.onKeyDown(keyCode, event);
	}

}
