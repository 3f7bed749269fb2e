package com.zenrevo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryManager;
import com.zenrevo.mobile.service.gui.AuthenticationActivity;
import com.zenrevo.mobile.service.gui.FeedbackActivity;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.HistoryViewActivity;
import com.zenrevo.mobile.service.gui.R;
import com.zenrevo.mobile.service.gui.TermsConditionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Fixtures.resetAppState();
		Fixtures.server();
		Fixtures.setNetwork(true);
		// The country list's HttpEventTask does its request in place; Screens.idle() delivers it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static AuthenticationActivity settings() {
		return (AuthenticationActivity) Screens.start(new Intent(Intent.ACTION_VIEW)
				.setClassName(RuntimeEnvironment.getApplication(), AuthenticationActivity.class.getName()));
	}

	/** Clicks the settings list row showing the title, as a tap on the screen does. */
	private static void tap(Activity settings, String title) {
		// The list of a PreferenceActivity has this id.
		ListView list = settings.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Matches by title text; String.valueOf avoids a failure on rows without a title.
			if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
				// No row view is passed; the position and the id are both i.
				list.performItemClick(null, i, i);
				Screens.idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Taps the list entry, then the item of its choice dialog. */
	private static AlertDialog choose(Activity settings, String title, String item) {
		tap(settings, title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The entries of the choice dialog that the tap opened.
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (item.equals(items[i].toString())) {
				shadowOf(dialog).clickOnItem(i);
				Screens.idle();
				return dialog;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	@Test
	public void defaultCountryListComesFromTheStandInAndStoresTheCode() {
		Activity settings = settings();
		AlertDialog dialog = choose(settings, "Default country", "Germany");
		// Only the stand-in's answer sets this title (the xml's own list has the same names).
		assertEquals("Select a Default Country", shadowOf(dialog).getTitle().toString());
		assertArrayEquals(new String[] { "United States", "Germany", "India", "Brazil" },
				shadowOf(dialog).getItems());
		// The stored value is the country code, not the shown name.
		assertEquals("DE", prefs.getString("default_country", null));
	}

	@Test
	public void offlineTheCountryListOffersOnlyTheWarningUntilTheNetworkReturns() {
		Fixtures.setNetwork(false);
		Activity settings = settings();
		// Offline, the warning is the only entry, and choosing it stores no country.
		AlertDialog dialog = choose(settings, "Default country", "No Network Connection");
		assertEquals(1, shadowOf(dialog).getItems().length);
		assertFalse(prefs.contains("default_country"));
		// Back online, resuming settings fills the list again and stores the choice.
		Fixtures.setNetwork(true);
		// Pausing and resuming the same screen makes it load the list again.
		new Instrumentation().callActivityOnPause(settings);
		new Instrumentation().callActivityOnResume(settings);
		Screens.idle();
		choose(settings, "Default country", "Brazil");
		assertEquals("BR", prefs.getString("default_country", null));
	}

	@Test
	public void userProfileReachesRequestContact() {
		AuthenticationActivity settings = settings();
		((EditTextPreference) settings.findPreference("cusername")).setText("Ann");
		((EditTextPreference) settings.findPreference("phonenumber")).setText("5550100");
		((EditTextPreference) settings.findPreference("email")).setText("ann@mail.example");
		new HistoryManager(settings).addHistoryItem("PN1", "SN1", "LO1", "PL1", "", "");
		Activity product = Screens.start(new Intent(Intent.ACTION_VIEW).setClassName(settings,
				HistoryViewActivity.class.getName()));
		TextView request = product.findViewById(R.id.btnid4);
		assertEquals(product.getString(R.string.button_request_contact), request.getText().toString());
		request.performClick();
		String url = shadowOf(product).getNextStartedActivity().getDataString();
		assertTrue(url, url.endsWith("&Name=Ann&Phone=5550100&Email=ann@mail.example"));
	}

	@Test
	public void emailOptionStoresTheValuesTheShareReads() {
		Activity settings = settings();
		String[] labels = { "Allow", "Do not allow", "Ask me every time" };
		// Same order as labels: "1" allow, "0" do not allow, "2" ask every time.
		String[] stored = { "1", "0", "2" };
		for (int i = 0; i < labels.length; i++) {
			choose(settings, "Attach images to e-mail", labels[i]);
			assertEquals(stored[i], prefs.getString("email_options", null));
		}
	}

	@Test
	public void vibrateChosenInSettingsMakesTheScanVibrate() {
		Activity settings = settings();
		Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
		new BeepManager(settings).playBeepSoundAndVibrate();
		// With the default settings, a scan does not vibrate.
		assertFalse(shadowOf(vibrator).isVibrating());
		// Each tap toggles its checkbox row: Vibrate turns on, and Beep turns off from its default
		// of on.
		tap(settings, "Vibrate");
		tap(settings, "Beep");
		assertFalse(prefs.getBoolean(AuthenticationActivity.KEY_PLAY_BEEP, true));
		new BeepManager(settings).playBeepSoundAndVibrate();
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void feedbackEntryMailsSupportAboutTheDevice() {
		Activity settings = settings();
		tap(settings, "Feedback");
		Activity feedback = Screens.follow(settings);
		assertTrue(feedback instanceof FeedbackActivity);
		Intent mail = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@acme.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String device = Build.DEVICE + "/" + Build.MODEL;
		// The subject ends with the device and model, and the body contains them too.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(device));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(device));
		// The feedback screen finishes right after starting the mail.
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void termsEntryLoadsTheTermsPageAndBackReturnsToSettings() {
		Activity settings = settings();
		tap(settings, "Terms and conditions");
		Activity terms = Screens.follow(settings);
		assertTrue(terms instanceof TermsConditionActivity);
		WebView page = terms.findViewById(R.id.webView_tc);
		assertEquals("http://qr.vendor.example/service/Android_ServiceEULA.html",
				shadowOf(page).getLastLoadedUrl());
		// Online, the terms page loads without any warning dialog.
		assertNull(ShadowDialog.getLatestDialog());
		terms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(AuthenticationActivity.class.getName(),
				shadowOf(terms).getNextStartedActivity().getComponent().getClassName());

		// Offline, the terms screen shows the network warning instead.
		Fixtures.setNetwork(false);
		tap(settings, "Terms and conditions");
		Screens.follow(settings);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Warning, Network Cannot Be Found", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void backMenuBackKeyAndBottomBarLeaveSettings() {
		Activity settings = settings();
		// Back is the first item of the options menu.
		MenuItem back = shadowOf(settings).getOptionsMenu().getItem(0);
		assertEquals("Back", back.getTitle().toString());
		settings.onOptionsItemSelected(back);
		assertNext(settings, HistoryActivity.class);
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNext(settings, HistoryActivity.class);
		settings.findViewById(R.id.history_t).performClick();
		assertNext(settings, HistoryActivity.class);
		settings.findViewById(R.id.scan).performClick();
		assertNext(settings, CaptureActivity.class);
		// The settings button on the settings screen itself starts nothing.
		settings.findViewById(R.id.settings).performClick();
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	private static void assertNext(Activity from, Class<?> expected) {
		assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}
}
