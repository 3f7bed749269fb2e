package com.zenrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryManager;
import com.zenrevo.mobile.data.ContactCenter;
import com.zenrevo.mobile.service.gui.AuthenticationActivity;
import com.zenrevo.mobile.service.gui.ContactServicesActivity;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.R;
import com.zenrevo.mobile.utils.ContactCenterAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs under Robolectric, so screens, preferences and dialogs run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactServicesTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Every test starts from the same server, app state, network and network location. A test
		// that needs something else changes it afterwards.
		Fixtures.server();
		Fixtures.resetAppState();
		Fixtures.setNetwork(true);
		Fixtures.setNetworkLocation(true);
		// The default shared preferences, the same store the screens read.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	// Job 1: the list comes from the stand-in, the default country is preselected, another is chosen.
	@Test
	public void fetchesCentersPreselectsDefaultAndStoresTheChosenOne() throws Exception {
		// Set before opening, since the preselection is made when the screen starts.
		prefs.edit().putString("default_country", "IN").commit();
		Activity screen = open(intent());
		Spinner spinner = (Spinner) screen.findViewById(R.id.spinner1);
		// Four centers arrive, in the order the server lists them.
		assertEquals(4, spinner.getCount());
		assertEquals("[United States, Germany, India, Brazil]", names(spinner));
		assertEquals("India", spinner.getSelectedItem());
		assertEquals(R.drawable.in_flag_m, flag(screen));

		// Position 3 is Brazil. Picking it swaps the flag and stores that center's fields.
		spinner.setSelection(3);
		Screens.idle();
		assertEquals(R.drawable.br_flag_m, flag(screen));
		// The stored values are joined by single spaces: name, e-mail, SMS, local, international
		// and code.
		assertEquals("Brazil service.br@contacts.example +55 5550 401 011 5550 400 +55 11 5550 400 BR",
				stored("ContactName", "ContactEmail", "ContactSMS", "ContactLocal", "ContactInternational", "ContactCode"));
	}

	// Job 2: the generic request from the history screen, then the product's request from a product.
	@Test
	public void sendsTheGenericRequestThenTheProductsRequestByEmail() throws Exception {
		// Opened from the history screen, the request names no product.
		Activity history = Screens.start(new Intent(Intent.ACTION_VIEW).setClassName(
				RuntimeEnvironment.getApplication(), HistoryActivity.class.getName()));
		history.findViewById(R.id.txtctsvs).performClick();
		Activity screen = open(shadowOf(history).getNextStartedActivity());
		screen.findViewById(R.id.btnid0).performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals("service.us@contacts.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The generic body is the opening line followed by three line breaks, with no product
		// fields.
		assertEquals("I would like to request service:\n\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));

		// Adding a product also makes it the shown item. Its location holds letters outside ASCII
		// and its name holds a space.
		new HistoryManager(history).addHistoryItem("Emax 2.2", "SN-8", "LO-9", "V\u00e4ster\u00e5s", "", "");
		// A flag_type of "product" makes the product's country, DE, the preselected one.
		prefs.edit().putString("product_flag", "DE").putString("flag_type", "product").commit();
		// CLEAR_TOP reopens the screen for the product.
		screen = open(intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		screen.findViewById(R.id.btnid0).performClick();
		mail = shadowOf(screen).getNextStartedActivity();
		assertEquals("service.de@contacts.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Service request: Emax 2.2", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// getCharSequenceExtra reads the body whether it was put as a String or as styled text.
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body is the assert message, so a failure prints it.
		assertTrue(body, body.contains("SN-8") && body.contains("LO-9") && body.contains("V\u00e4ster\u00e5s"));
	}

	// Job 3: SMS to the center's number; Germany has none.
	@Test
	public void textsTheCenterOrSaysSmsIsNotAvailable() throws Exception {
		Activity screen = open(intent());
		screen.findViewById(R.id.btnid1).performClick();
		Intent sms = shadowOf(screen).getNextStartedActivity();
		// The default center is the United States, and its SMS number fills the smsto URI.
		assertEquals("smsto:+1 555 0101", sms.getData().toString());

		((Spinner) screen.findViewById(R.id.spinner1)).setSelection(1);
		Screens.idle();
		screen.findViewById(R.id.btnid1).performClick();
		// No intent starts; only the dialog appears.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("SMS is not available for this country.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// Job 4: local number in the current country, else the international one.
	@Test
	public void callsLocalInTheCurrentCountryElseInternational() throws Exception {
		// The current country matches the selected center, so the local number is dialed.
		prefs.edit().putString("current_country", "US").commit();
		Activity screen = open(intent());
		screen.findViewById(R.id.btnid2).performClick();
		assertEquals("tel:800 555 0100", shadowOf(screen).getNextStartedActivity().getData().toString());

		((Spinner) screen.findViewById(R.id.spinner1)).setSelection(1);
		Screens.idle();
		screen.findViewById(R.id.btnid2).performClick();
		assertEquals("tel:+49 69 5550 200", shadowOf(screen).getNextStartedActivity().getData().toString());
	}

	// Job 4: with location services down the user picks the number; back picks none.
	@Test
	public void callWithLocationDownAsksLocalOrInternational() throws Exception {
		// Location is down in both places, and net_check_status is marked done in the separate
		// "pref" store.
		Fixtures.setNetworkLocation(false);
		prefs.edit().putString("LocServDown", "true").commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Activity.MODE_PRIVATE).edit()
				.putString("net_check_status", "done").commit();
		Activity screen = open(intent());
		screen.findViewById(R.id.btnid2).performClick();
		Screens.idle();
		// Backing out of the first dialog must start no call.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Screens.idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.findViewById(R.id.btnid2).performClick();
		Screens.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button carries the international number.
		assertEquals("International: +1 800 555 0100", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		assertEquals("tel:+1 800 555 0100", shadowOf(screen).getNextStartedActivity().getData().toString());
	}

	// Job 5: the product name line, hidden when opened from the history screen.
	@Test
	public void showsTheProductNameUnlessOpenedFromHistory() throws Exception {
		// A static field that the screen reads when it opens.
		HistoryActivity.PRODUCT_NAME = "PN-5";
		TextView name = (TextView) open(intent()).findViewById(R.id.id_prodname);
		assertEquals("PN-5", name.getText().toString());
		assertEquals(View.VISIBLE, name.getVisibility());

		Activity history = Screens.start(new Intent(Intent.ACTION_VIEW).setClassName(
				RuntimeEnvironment.getApplication(), HistoryActivity.class.getName()));
		history.findViewById(R.id.txtctsvs).performClick();
		Activity screen = open(shadowOf(history).getNextStartedActivity());
		// When opened from history, the line is gone rather than just empty.
		assertEquals(View.GONE, screen.findViewById(R.id.id_prodname).getVisibility());
	}

	// Job 6: no network, then network location off until the warning is answered.
	@Test
	public void warnsOfNoNetworkAndOfLocationOffUntilAnswered() throws Exception {
		// Without a network the warning cannot be cancelled.
		Fixtures.setNetwork(false);
		Screens.start(intent());
		AlertDialog noNet = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning, Network Cannot Be Found", shadowOf(noNet).getMessage().toString());
		assertFalse(shadowOf(noNet).isCancelable());

		Fixtures.setNetwork(true);
		Fixtures.setNetworkLocation(false);
		open(intent());
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning, Location Services are not enabled", shadowOf(warning).getMessage().toString());
		// Answering the location warning keeps it from showing again, so the next open has no
		// "warning" fragment.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		ContactServicesActivity again = (ContactServicesActivity) open(intent());
		assertNull(again.getSupportFragmentManager().findFragmentByTag("warning"));
	}

	// Job 7: back and the bottom bar.
	@Test
	public void backGoesToHistoryAndTheBottomBarWorks() throws Exception {
		Activity screen = open(intent());
		// Back starts the history screen with CLEAR_TOP instead of only finishing.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Each bar button and the screen it must start are listed in the same order.
		int[] bar = { R.id.scan, R.id.history_t, R.id.settings };
		Class<?>[] next = { CaptureActivity.class, HistoryActivity.class, AuthenticationActivity.class };
		for (int i = 0; i < bar.length; i++) {
			screen.findViewById(bar[i]).performClick();
			assertEquals(next[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}

	// The preselected country: the product's, else default_country, else current_country, else US.
	@Test
	public void preselectsProductThenDefaultThenCurrentThenUs() throws Exception {
		// When flag_type is "product", the product's flag wins over default_country.
		prefs.edit().putString("flag_type", "product").putString("product_flag", "DE")
				.putString("default_country", "IN").commit();
		Spinner spinner = (Spinner) open(intent()).findViewById(R.id.spinner1);
		assertEquals("Germany", spinner.getSelectedItem());
		spinner.setSelection(3);
		Screens.idle();
		// With a product preselected, picking another country rewrites product_flag.
		assertEquals("BR", prefs.getString("product_flag", ""));

		// With no product and no default, current_country is used and also saved as the default.
		prefs.edit().clear().putString("current_country", "BR").commit();
		assertEquals("Brazil", ((Spinner) open(intent()).findViewById(R.id.spinner1)).getSelectedItem());
		assertEquals("BR", prefs.getString("default_country", ""));

		// With nothing set, the screen falls back to US, which is saved as the default too.
		prefs.edit().clear().commit();
		assertEquals("United States", ((Spinner) open(intent()).findViewById(R.id.spinner1)).getSelectedItem());
		assertEquals("US", prefs.getString("default_country", ""));
	}

	// The service's objects split into fields by key order; "NA" stays as the SMS number; an empty
	// field or a value seen before stays in its own field.
	@Test
	public void parsesContactCentersInKeyOrder() {
		// Two objects joined by a comma, with no enclosing array.
		List<ContactCenter> centers = new ContactCenterAdapter(
				"{\"ContactCenterName\":\"Germany\",\"CountryCode\":\"DE\",\"Email\":\"de@x.example\","
						+ "\"InternationalPhone\":\"+49 1\",\"LocalPhone\":\"01\",\"SMS\":\"NA\"},"
						+ "{\"ContactCenterName\":\"India\",\"CountryCode\":\"IN\",\"Email\":\"in@x.example\","
						+ "\"InternationalPhone\":\"+91 2\",\"LocalPhone\":\"02\",\"SMS\":\"+91 3\"}").getList();
		assertEquals(2, centers.size());
		ContactCenter de = centers.get(0);
		assertEquals("Germany DE de@x.example +49 1 01 NA", String.join(" ", de.getName(), de.getCode(),
				de.getEmail(), de.getIntPhone(), de.getLocPhone(), de.getSMS()));
		ContactCenter in = centers.get(1);
		assertEquals("India IN in@x.example +91 2 02 +91 3", String.join(" ", in.getName(), in.getCode(),
				in.getEmail(), in.getIntPhone(), in.getLocPhone(), in.getSMS()));
		// The empty e-mail stays empty, and the repeated 5550 stays in both phone fields.
		ContactCenter br = new ContactCenterAdapter("{\"ContactCenterName\":\"Brazil\",\"CountryCode\":\"BR\","
				+ "\"Email\":\"\",\"InternationalPhone\":\"5550\",\"LocalPhone\":\"5550\",\"SMS\":\"NA\"}").getList().get(0);
		assertEquals("Brazil|BR||5550|5550|NA", String.join("|", br.getName(), br.getCode(), br.getEmail(),
				br.getIntPhone(), br.getLocPhone(), br.getSMS()));
	}

	// A reload that fetches nothing, the network gone or the server unreachable, keeps the list
	// shown, and a country picked while it runs is taken from that list.
	@Test
	public void failedReloadKeepsTheShownList() throws Exception {
		// Built directly so that the same screen can be paused and resumed.
		ActivityController<ContactServicesActivity> screen = Robolectric
				.buildActivity(ContactServicesActivity.class, intent()).setup();
		Spinner spinner = (Spinner) shown(screen.get()).findViewById(R.id.spinner1);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Background tasks queue here instead of running, so the test decides when each reload
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		// Set before each pause and resume, and the resume queues a reload task.
		prefs.edit().putString("LocServDown", "true").commit();
		screen.pause().resume();
		Fixtures.setNetwork(false);
		// The first reload runs with the network gone.
		tasks.remove(0).run();
		// Picking position 3 while that reload returned nothing still stores Brazil from the shown
		// list.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 3, 3);
		assertEquals("BR", prefs.getString("ContactCode", ""));
		Screens.idle();
		assertEquals(4, spinner.getCount());

		Fixtures.setNetwork(true);
		prefs.edit().putString("LocServDown", "true").commit();
		screen.pause().resume();
		// A port that was opened and closed has no listener, so a proxy on it makes every
		// connection fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		try {
			tasks.remove(0).run();
		} finally {
			// In finally, so it runs even when the reload throws.
			Fixtures.server().useAsHttpProxy();
		}
		Screens.idle();
		assertEquals("[United States, Germany, India, Brazil]", names(spinner));
	}

	private static Intent intent() {
		return new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(),
				ContactServicesActivity.class.getName());
	}

	/**
	 * Starts the screen and waits for its contact-center list to arrive from the stand-in.
	 */
	private static Activity open(Intent intent) throws InterruptedException {
		return shown(Screens.start(intent));
	}

	private static Activity shown(Activity screen) throws InterruptedException {
		Spinner spinner = (Spinner) screen.findViewById(R.id.spinner1);
		// Polls every 10 ms for up to 10 seconds, running Screens.idle each time, until the
		// spinner has an adapter.
		for (long end = System.currentTimeMillis() + 10000; spinner.getAdapter() == null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			Screens.idle();
		}
		// Fails with "no contact centers" if the list never arrives.
		assertNotNull("no contact centers", spinner.getAdapter());
		return screen;
	}

	private static String names(Spinner spinner) {
		StringBuilder names = new StringBuilder("[");
		// Formats like List.toString: square brackets, with ", " between names.
		for (int i = 0; i < spinner.getCount(); i++) {
			names.append(i > 0 ? ", " : "").append(spinner.getItemAtPosition(i));
		}
		return names.append(']').toString();
	}

	private static int flag(Activity screen) {
		// The resource id that the flag's background was created from.
		return shadowOf(screen.findViewById(R.id.id_country_logo).getBackground()).getCreatedFromResId();
	}

	private String stored(String... keys) {
		StringBuilder values = new StringBuilder();
		for (String key : keys) {
			// A missing key shows as "null", so the comparison catches it.
			values.append(values.length() > 0 ? " " : "").append(prefs.getString(key, null));
		}
		return values.toString();
	}
}
