package com.zenrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.zenrevo.mobile.service.gui.AddCommentActivity;
import com.zenrevo.mobile.service.gui.AuthenticationActivity;
import com.zenrevo.mobile.service.gui.ContactServicesActivity;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.HistoryViewActivity;
import com.zenrevo.mobile.service.gui.ProductImageGalleryActivity;
import com.zenrevo.mobile.service.gui.R;
import com.zenrevo.mobile.service.gui.SplashScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The detail view of a history item (HistoryViewActivity) and the actions of its handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductViewTest {

	/**
	 * The expected links are SITE, a page name, then QUERY; QUERY is what the item added by
	 * showProduct gives: PN, SN, LO and PL from "AX100", "S42", "L7" and "Zurich", in that order.
	 */
	static final String SITE = "http://qr.acme.example/service/";
	static final String QUERY = "?PN=AX100&SN=S42&LO=L7&PL=Zurich";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * setUp clears these preferences, so every test starts from the same profile and e-mail
	 * option.
	 */
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		Fixtures.resetAppState();
		// The map links and the geocoder are expected to receive exactly "47.37,8.54", built from
		// these two statics.
		SplashScreen.LAT = "47.37";
		SplashScreen.LON = "8.54";
		// Phone behaviour; the tablet test sets this to true to get a different page behind the
		// first button.
		SplashScreen.IS_TABLET = false;
		// "0" is the value that settings store for "Do not allow", so sharing by e-mail asks
		// nothing unless a test changes it. commit() writes synchronously before the activity
		// reads it.
		prefs.edit().clear().putString("cusername", "Ann").putString("phonenumber", "5551234567")
				.putString("email", "ann@example.com").putString("email_options", "0").commit();
	}

	/** Adds the product by hand, as AddProductActivity does, and opens its detail view. */
	static Activity showProduct(String images, String comment) {
		// HistoryManager only needs a context, and a built but not created HistoryActivity is
		// enough.
		new HistoryManager(Robolectric.buildActivity(HistoryActivity.class).get())
				.addHistoryItem("AX100", "S42", "L7", "Zurich", images, comment);
		return Screens.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), HistoryViewActivity.class.getName()));
	}

	/** Stores a scanned QR code and opens it as the history list does. */
	private static Activity show(String text) {
		HistoryItem item = new HistoryManager(Robolectric.buildActivity(HistoryActivity.class).get())
				.addHistoryItem(new Result(text, null, null, BarcodeFormat.QR_CODE, 1L));
		// The detail view reads what to show from these statics; set both, as the history list
		// does, before starting it.
		HistoryActivity.SHOW_DATA = item.getResult();
		HistoryActivity.SHOW_HISTORY_ITEM = item;
		return Screens.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), HistoryViewActivity.class.getName()));
	}

	private static String text(Activity activity, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			// Joins the texts with "|", with no separator before the first one, so one
			// assertEquals checks several views, e.g. "AX100|S42|L7|Zurich".
			text.append(text.length() > 0 ? "|" : "").append(((TextView) activity.findViewById(id)).getText());
		}
		return text.toString();
	}

	/** Clicks the view and returns the intent that the activity started. */
	static Intent click(Activity activity, View view) {
		// Idling runs the work the click posted; getNextStartedActivity consumes the intent and
		// gives null when none was started.
		view.performClick();
		Screens.idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	static Intent click(Activity activity, int id) {
		return click(activity, activity.findViewById(id));
	}

	/** Opens a dialog with the button and clicks one of its entries. */
	static Intent inDialog(Activity activity, int button, int entry) {
		click(activity, button);
		// The entry is looked up in the latest dialog, which is the one that the button just
		// opened.
		return click(activity, ShadowDialog.getLatestDialog().findViewById(entry));
	}

	static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void productShowsItsFieldsAndButtonsActByLabel() {
		Activity view = showProduct("", "");
		assertEquals("AX100|S42|L7|Zurich", text(view, R.id.txt_product, R.id.txt_snum, R.id.txt_lot, R.id.txt_location));
		assertEquals("Product details|Product documents|My product|Contact service|Request contact",
				text(view, R.id.btnid0, R.id.btnid1, R.id.btnid2, R.id.btnid3, R.id.btnid4));
		assertEquals(SITE + "prodDetail.aspx" + QUERY, click(view, R.id.btnid0).getDataString());
		assertEquals(SITE + "piDocuments.aspx" + QUERY, click(view, R.id.arrow1).getDataString());
		assertEquals(SITE + "prodContactMe.aspx" + QUERY + "&Name=Ann&Phone=5551234567&Email=ann@example.com",
				click(view, R.id.btnid4).getDataString());
		// A fresh view reads the changed profile. Comparing the decoded parameters shows that '&',
		// spaces and '+' are encoded in the link and neither split nor alter it.
		prefs.edit().putString("cusername", "Ann Lee & Co").putString("email", "ann+x@example.com").commit();
		Uri contact = click(showProduct("", ""), R.id.btnid4).getData();
		assertEquals("Ann Lee & Co|ann+x@example.com", contact.getQueryParameter("Name") + "|" + contact.getQueryParameter("Email"));
	}

	/** Answers reverse geocoding with Switzerland; keeps the location asked for. */
	@Implements(Geocoder.class)
	public static class SwissGeocoder {
		/**
		 * Static because Robolectric creates the shadow instance itself; it is not reset between
		 * tests.
		 */
		static String asked;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			asked = latitude + "," + longitude;
			Address address = new Address(Locale.US);
			// Only the country code is set; it is the only part the tests read back.
			address.setCountryCode("CH");
			return Collections.singletonList(address);
		}
	}

	/** Presses Contact service and waits for the geocoding task to open the next screen. */
	private Intent contactService() throws InterruptedException {
		Activity view = showProduct("", "");
		view.findViewById(R.id.btnid3).performClick();
		// Polls for up to 5 s, idling the main looper every 20 ms so the geocoding result posted
		// from its thread is delivered. peek leaves the intent in place for the get below.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
				&& shadowOf(view).peekNextStartedActivity() == null;) {
			Thread.sleep(20);
			Screens.idle();
		}
		assertEquals("product", prefs.getString("flag_type", ""));
		return shadowOf(view).getNextStartedActivity();
	}

	@Test
	@Config(shadows = SwissGeocoder.class)
	public void contactServiceTakesTheCountryOfTheItemsLocation() throws Exception {
		Fixtures.setNetwork(true);
		Fixtures.setNetworkLocation(true);
		assertEquals(ContactServicesActivity.class.getName(), target(contactService()));
		assertEquals("47.37,8.54", SwissGeocoder.asked);
		assertEquals("CH", prefs.getString("product_flag", ""));
	}

	@Test
	@Config(shadows = SwissGeocoder.class)
	public void contactServiceWithoutNetworkLocationOrNetworkFallsBack() throws Exception {
		Fixtures.setNetwork(true);
		Fixtures.setNetworkLocation(false);
		// Without network location, the country comes from default_country.
		prefs.edit().putString("default_country", "DE").commit();
		contactService();
		assertEquals("DE", prefs.getString("product_flag", ""));
		Fixtures.setNetwork(false);
		// With no network at all, the stored product_flag is kept, so "BR" must survive.
		prefs.edit().putString("product_flag", "BR").commit();
		assertEquals(ContactServicesActivity.class.getName(), target(contactService()));
		assertEquals("BR", prefs.getString("product_flag", ""));
	}

	@Test
	public void myProductDialogOpensLocationImagesAndNotes() {
		Activity view = showProduct("", "");
		assertEquals("http://maps.google.com/maps?daddr=47.37,8.54",
				inDialog(view, R.id.btnid2, R.id.id_productlocation).getDataString());
		// Choosing an entry closes the My product dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ProductImageGalleryActivity.class.getName(),
				target(inDialog(view, R.id.btnid2, R.id.id_productimage)));
		assertEquals(AddCommentActivity.class.getName(), target(inDialog(view, R.id.arrow2, R.id.id_comment)));
	}

	@Test
	public void shareInformationSendsTheProductByEmailAndSms() {
		Activity view = showProduct("", "Fan noise");
		Intent email = inDialog(view, R.id.share_information, R.id.tshareemail);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Product information: AX100", email.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned body = (Spanned) email.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(body.toString(), body.toString().contains("Product:AX100\nSerial number:S42\nLot number:L7\n"
				+ "Manufacturing location:Zurich\nNotes:Fan noise"));
		URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
		// The e-mail page link keeps only PN plus LC=en; the second link is the map query on the
		// stored location.
		assertEquals(SITE + "EmailPI.aspx?PN=AX100&LC=en", links[0].getURL());
		assertEquals("http://maps.google.com/maps?q=47.37,8.54", links[1].getURL());
		Intent sms = inDialog(view, R.id.share_information, R.id.tsharesms);
		assertEquals("smsto:", sms.getDataString());
		assertEquals("Product:AX100\nSerial:S42\nLot:L7\nLocation:Zurich\n\n\n", sms.getStringExtra("sms_body"));
	}

	/** Presses Share information, E-mail and, when asked, the answer; returns the e-mail. */
	private Intent email(Activity view, int answer) {
		Intent email = inDialog(view, R.id.share_information, R.id.tshareemail);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// answer 0 means no prompt is expected; any other value is the button that answers the
		// prompt.
		assertEquals(answer != 0, ask != null && ask.isShowing());
		if (answer != 0) {
			// While the prompt is open, no e-mail has been started yet.
			assertNull(email);
			assertEquals(view.getString(R.string.dialog_email_attach_image), shadowOf(ask).getMessage().toString());
			ask.getButton(answer).performClick();
			Screens.idle();
			email = shadowOf(view).getNextStartedActivity();
		}
		return email;
	}

	@Test
	public void emailOptionAsksWhileUnsetAndAttachesChosenImagesOnlyWhenAllowed() throws Exception {
		prefs.edit().putString("email_options", "2").commit();
		// With the ask option but no images, there is nothing to attach, so no prompt appears.
		assertEquals(Intent.ACTION_SEND, email(showProduct("", ""), 0).getAction());
		File image = folder.newFile("front.jpg");
		// The images field holds ';'-separated paths; gone.jpg does not exist, so only front.jpg
		// is expected in EXTRA_STREAM.
		Activity view = showProduct(image.getPath() + ";" + new File(folder.getRoot(), "gone.jpg"), "");
		prefs.edit().putString("email_options", "2").commit();
		// "No" sends without images and stores "0", so the next e-mail asks nothing.
		assertEquals(Intent.ACTION_SEND, email(view, AlertDialog.BUTTON_NEGATIVE).getAction());
		assertEquals("0", prefs.getString("email_options", ""));
		assertEquals(Intent.ACTION_SEND, email(view, 0).getAction());
		prefs.edit().putString("email_options", "2").commit();
		// "Yes" stores "1"; after that the images are attached without asking, as
		// ACTION_SEND_MULTIPLE.
		Intent email = email(view, AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", prefs.getString("email_options", ""));
		assertEquals(Collections.singletonList(Uri.fromFile(image)), email.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email(view, 0).getAction());

		Fixtures.resetAppState(); // as after a restart: no item shown
		prefs.edit().putString("email_options", "2").commit();
		Activity empty = Screens.start(new Intent().setClassName(RuntimeEnvironment.getApplication(),
				HistoryViewActivity.class.getName()));
		// With no item shown, the e-mail entry starts nothing, even though the ask option is set.
		assertNull(inDialog(empty, R.id.share_information, R.id.tshareemail));
	}

	@Test
	public void webLinkShowsItsTextAndOpensOrSharesIt() {
		String link = "http://www.example.org/manual";
		Activity view = show(link);
		assertEquals(link, text(view, R.id.contents_text_view));
		// A web link hides the product table and the Share information button.
		assertFalse(view.findViewById(R.id.table_product_view).isShown());
		assertFalse(view.findViewById(R.id.share_information).isShown());
		assertEquals("Open in browser|Share by e-mail|Share by SMS", text(view, R.id.btnid0, R.id.btnid1, R.id.btnid2));
		assertFalse(view.findViewById(R.id.btnid3).isShown());
		assertEquals(link, click(view, R.id.btnid0).getDataString());
		Intent email = click(view, R.id.btnid1);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith(link));
		assertTrue(click(view, R.id.arrow2).getStringExtra("sms_body").endsWith(link));
	}

	@Test
	public void cardEventAndTextShowFormattedAndAreShared() {
		Activity card = show("BEGIN:VCARD\nN:Smith;John\nORG:Acme\nTEL:5551234\nADR:;;1 Main St;Town;ST\nADR;WORK:;;2 Mill Rd;Port;CA\nEND:VCARD");
		// vCard fields get a line each: the N parts are joined by spaces, and empty ADR parts are
		// dropped, e.g. "ADR:;;1 Main St;Town;ST" gives "1 Main St\nTown ST".
		assertEquals("Smith John\nAcme\n5551234\n1 Main St\nTown ST\n2 Mill Rd\nPort CA\n",
				text(card, R.id.contents_text_view));
		assertEquals("Share by e-mail|Share by SMS", text(card, R.id.btnid0, R.id.btnid1));
		assertFalse(card.findViewById(R.id.share_information).isShown());
		Intent email = click(card, R.id.btnid0);
		assertEquals("Contact", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Smith"));
		Activity event = show("BEGIN:VEVENT\nSUMMARY:Service visit\nDTSTART:20250101T100000Z\nLOCATION:Plant;Hall 2\nEND:VEVENT");
		assertEquals("Service visit\n20250101T100000Z\nPlant Hall 2\n", text(event, R.id.contents_text_view));
		assertTrue(click(event, R.id.btnid1).getStringExtra("sms_body").contains("Service visit"));
		Activity plain = show("Gate;B;Bay 4;Row 2");
		// Plain text is shown with its ';' removed and its last part on its own line, while the
		// SMS carries the raw text.
		assertEquals("GateBBay 4\nRow 2", text(plain, R.id.contents_text_view));
		assertEquals("Gate;B;Bay 4;Row 2", click(plain, R.id.btnid1).getStringExtra("sms_body"));
	}

	@Test
	public void backAndBottomBarLeaveTheView() {
		Activity view = showProduct("", "");
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(view).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), target(back));
		// Back starts the history list with CLEAR_TOP instead of only finishing.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(CaptureActivity.class.getName(), target(click(view, R.id.scan)));
		assertEquals(HistoryActivity.class.getName(), target(click(view, R.id.history_t)));
		assertEquals(AuthenticationActivity.class.getName(), target(click(view, R.id.settings)));
	}

	@Test
	public void productQueryFillsTheTableAndLinksAndTabletOpensTheEmailPage() {
		SplashScreen.IS_TABLET = true;
		// LT rather than LO still fills the lot field; LC and the unknown QQ are carried along.
		String query = "?PN=AX1&SN=S2&LT=T3&PL=P4&LC=de&QQ=9";
		Activity view = show(SITE + "pi.aspx" + query);
		assertEquals("AX1|S2|T3|P4", text(view, R.id.txt_product, R.id.txt_snum, R.id.txt_lot, R.id.txt_location));
		assertEquals("AX1", HistoryActivity.PRODUCT_NAME);
		// On a tablet the first button opens EmailPI with the query exactly as scanned.
		assertEquals(SITE + "EmailPI.aspx" + query, click(view, R.id.btnid0).getDataString());
		Spanned body = (Spanned) inDialog(view, R.id.share_information, R.id.tshareemail)
				.getCharSequenceExtra(Intent.EXTRA_TEXT);
		// The shared e-mail link keeps only PN and the scanned LC, here "de".
		assertEquals(SITE + "EmailPI.aspx?PN=AX1&LC=de", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
	}
}
