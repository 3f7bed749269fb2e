package com.google.zxing.client.android.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;

import com.google.zxing.client.result.ParsedResult;
import com.zenrevo.mobile.service.gui.R;
import com.zenrevo.mobile.utils.LocationAlertFrag;

import java.io.File;
import java.util.ArrayList;

/**
 * Base of the result handlers: the buttons a result offers and the actions behind them.
 */
public abstract class ResultHandler {

	/**
	 * Country of the shown result; "US" unless a screen sets another.
	 */
	public static String COUNTRY_CODE = "US";

	/**
	 * Separates the chosen image files in the string that ProductImageGalleryActivity keeps.
	 */
	public static final String IMAGE_SEPARATOR = ";";

	private final ParsedResult result;
	private final Activity activity;

	protected ResultHandler(Activity activity, ParsedResult result) {
		this.result = result;
		this.activity = activity;
	}

	public final ParsedResult getResult() {
		return result;
	}

	protected final Activity getActivity() {
		return activity;
	}

	/**
	 * getButtonText and handleButtonPress take indexes from 0 to getButtonCount() - 1.
	 */
	public abstract int getButtonCount();

	public abstract int getButtonText(int index);

	/**
	 * Label of a button on a screen that shows a result which is not product information.
	 */
	public int getABBButtonText(int index) {
		return getButtonText(index);
	}

	/**
	 * No contact-services buttons unless a subclass overrides this.
	 */
	public int getContactServicesButtonCount() {
		return 0;
	}

	public int getContactServicesButtonText(int index) {
		return getButtonText(index);
	}

	public abstract void handleButtonPress(int index);

	public abstract int getDisplayTitle();

	public boolean areContentsSecure() {
		return false;
	}

	/**
	 * A URL that no app handles ends in launchIntent's failure dialog.
	 */
	protected final void openURL(String url) {
		launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	protected final void shareByEmail(String subject, String body) {
		shareByEmail(null, subject, body);
	}

	/**
	 * A null or empty recipient leaves the address field blank.
	 */
	protected final void shareByEmail(String to, String subject, String body) {
		launchIntent(emailIntent(Intent.ACTION_SEND, to, subject, body));
	}

	protected final void shareByEmailWithImages(String subject, String body, String images) {
		shareByEmailWithImages(null, subject, body, images);
	}

	/**
	 * Attaches every chosen image file that still exists.
	 */
	protected final void shareByEmailWithImages(String to, String subject, String body, String images) {
		Intent intent = emailIntent(Intent.ACTION_SEND_MULTIPLE, to, subject, body);
		ArrayList<Uri> attachments = new ArrayList<Uri>();
		// Entries that are not existing files are skipped, so deleted images drop out. An empty
		// string gives no attachments.
		for (String image : images.split(IMAGE_SEPARATOR)) {
			File file = new File(image);
			if (file.isFile()) {
				attachments.add(Uri.fromFile(file));
			}
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
		launchIntent(intent);
	}

	/**
	 * Bodies built as HTML go out as HTML; any other body as plain text.
	 */
	private static Intent emailIntent(String action, String to, String subject, String body) {
		Intent intent = new Intent(action);
		if (to != null && to.length() > 0) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Only a body that starts exactly with "<html>" counts as HTML.
		if (body.startsWith("<html>")) {
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
			intent.setType("text/html");
		} else {
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.setType("text/plain");
		}
		return intent;
	}

	protected final void shareBySMS(String body) {
		shareBySMS("", body);
	}

	protected final void shareBySMS(String to, String body) {
		// An empty recipient yields "smsto:" with no number, and the user fills it in.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to));
		intent.putExtra("sms_body", body);
		launchIntent(intent);
	}

	public final void dialPhone(String phoneNumber) {
		launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}

	protected final void getDirections(double latitude, double longitude) {
		// Coordinates are written in Java's decimal form of a double, for example 52.5,13.4.
		openURL("http://maps.google.com/maps?daddr=" + latitude + ',' + longitude);
	}

	protected final void openMessage(String message) {
		new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(message)
				.setPositiveButton(R.string.button_ok, null).show();
	}

	/**
	 * The device location is unknown: the user picks the local or the international number, and
	 * the dialog dials it once it closes.
	 */
	protected final void performClick() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The buttons show the stored ContactInternational and ContactLocal numbers. A missing
		// number becomes an empty string.
		LocationAlertFrag frag = LocationAlertFrag.newInst("Location Unknown",
				prefs.getString("ContactInternational", ""), prefs.getString("ContactLocal", ""));
		// The activity must be a FragmentActivity, or the cast throws ClassCastException.
		frag.show(((FragmentActivity) activity).getSupportFragmentManager(), "location");
	}

	/**
	 * Stops the contact screen from preselecting the product's country.
	 */
	public final void resetFlagType() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		// commit writes synchronously, so the next screen reads the cleared value.
		editor.putString("flag_type", "");
		editor.commit();
	}

	private void launchIntent(Intent intent) {
		// When the task is reset from the launcher, the launched app is cleared from this task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.msg_intent_failed);
			builder.setPositiveButton(R.string.button_ok, null);
			builder.show();
		}
	}
}
