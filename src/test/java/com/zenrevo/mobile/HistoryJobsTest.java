package com.zenrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.zenrevo.mobile.service.gui.AddCommentActivity;
import com.zenrevo.mobile.service.gui.AddProductActivity;
import com.zenrevo.mobile.service.gui.AuthenticationActivity;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.HistoryViewActivity;
import com.zenrevo.mobile.service.gui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Issue 3: the history list, adding a product by hand and product notes.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

	/**
	 * The product URL whose PN value becomes the row title, so this stores as "ACS880". Saving the
	 * add-product form rebuilds the same URL with PN and PL taken from the form.
	 */
	private static final String PRODUCT = "http://qr.acme.example/service/pi.aspx?PN=ACS880&SN=S1&LO=L1&PL=Oslo";
	private Activity host;

	@Before
	public void setUp() {
		Fixtures.resetAppState();
		// A bare activity, used only as the Context for each HistoryManager.
		host = Robolectric.buildActivity(Activity.class).create().get();
	}

	@Test
	public void historyListsEveryItemNewestFirstWithTitleAndDate() {
		store(PRODUCT, BarcodeFormat.QR_CODE, 1000L);
		store("ABC-123", BarcodeFormat.CODE_128, 2000L);
		ListView rows = list(history());
		assertEquals(2, rows.getAdapter().getCount());
		// The detail line is Date.toString of the scan time, and the 2000 ms scan comes first.
		assertEquals("ABC-123\n" + new Date(2000L), row(rows, 0));
		assertEquals("ACS880\n" + new Date(1000L), row(rows, 1));
	}

	@Test
	public void tappingQrRowShowsItOtherFormatsToastTheirText() {
		store(PRODUCT, BarcodeFormat.QR_CODE, 1000L);
		store("ABC-123", BarcodeFormat.CODE_128, 2000L);
		HistoryActivity screen = history();
		// Position 0 is the newer CODE_128 row: it only toasts its text and starts nothing.
		// Position 1, the QR row, fills the statics and opens the detail view.
		tap(screen, 0);
		assertEquals("ABC-123", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		tap(screen, 1);
		assertEquals(PRODUCT, HistoryActivity.SHOW_DATA.getText());
		assertEquals(stored().get(1).getBarcodeid(), HistoryActivity.SHOW_HISTORY_ITEM.getBarcodeid());
		Activity view = Screens.follow(screen);
		assertTrue(view instanceof HistoryViewActivity);
		assertEquals("ACS880", text(view, R.id.txt_product));
	}

	@Test
	public void deleteFromTheContextMenuRemovesThatRowAndRebuildsTheList() {
		store("A", BarcodeFormat.CODE_128, 1000L);
		store("B", BarcodeFormat.CODE_128, 2000L);
		store("C", BarcodeFormat.CODE_128, 3000L);
		HistoryActivity screen = history();
		ListView rows = list(screen);
		// Child 0 is the newest row, "C". Menu item 0 deletes it, and the screen restarts itself
		// to show the rebuilt list.
		rows.showContextMenuForChild(rows.getChildAt(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		Screens.idle();
		assertTrue(screen.isFinishing());
		Activity again = Screens.follow(screen);
		assertTrue(again instanceof HistoryActivity);
		assertEquals("[B, A]", titles(list(again)));
	}

	@Test
	public void clearHistoryAsksFirstNoKeepsYesEmpties() {
		store("A", BarcodeFormat.CODE_128, 1000L);
		HistoryActivity screen = history();
		screen.findViewById(R.id.clear_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.dialog_delete_history), shadowOf(dialog).getMessage());
		// Negative keeps the item. Positive empties the store, and the list then shows one row
		// made of the empty title and detail.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		assertEquals(1, stored().size());
		screen.findViewById(R.id.clear_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(stored().isEmpty());
		assertEquals(screen.getString(R.string.history_empty) + "\n"
				+ screen.getString(R.string.history_empty_detail), row(list(screen), 0));
	}

	@Test
	public void sendHistoryMailsEveryRow() {
		store("a;b;c;d", BarcodeFormat.QR_CODE, 1000L);
		store("hello", BarcodeFormat.QR_CODE, 2000L);
		HistoryActivity screen = history();
		screen.findViewById(R.id.sendmail_button).performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(screen.getString(R.string.email_subject_history_list), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body lists rows newest first, each followed by a blank line. The stored text
		// "a;b;c;d" comes out as "abc\nd".
		assertEquals(screen.getString(R.string.email_body_history_list) + ":\n\nhello\n\nabc\nd\n\n",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void addProductStoresItAndShowsIt() {
		HistoryActivity screen = history();
		screen.findViewById(R.id.manualaddproduct).performClick();
		Activity form = Screens.follow(screen);
		fill(form, "X", "Y", "Z", "W");
		form.findViewById(R.id.btnreset).performClick();
		assertEquals("", text(form, R.id.enterproduct) + text(form, R.id.enterserial_number)
				+ text(form, R.id.enterlot_number) + text(form, R.id.entermfg_location));
		fill(form, "PSTX30 softstarter", "S1", "L1", "V\u00e4ster\u00e5s");
		form.findViewById(R.id.btnsave).performClick();
		// The form writes back this URL with PN and PL replaced. The non-ASCII location is kept as
		// typed.
		assertEquals(PRODUCT.replace("ACS880", "PSTX30 softstarter").replace("Oslo", "V\u00e4ster\u00e5s"),
				stored().get(0).getResult().getText());
		Activity view = Screens.follow(form);
		assertTrue(view instanceof HistoryViewActivity);
		assertEquals("PSTX30 softstarter|S1|L1|V\u00e4ster\u00e5s", text(view, R.id.txt_product) + "|" + text(view, R.id.txt_snum)
				+ "|" + text(view, R.id.txt_lot) + "|" + text(view, R.id.txt_location));
		assertEquals("Product details", text(view, R.id.btnid0));
		// The four fields with their labels, then three newlines.
		assertEquals("Product:PSTX30 softstarter\nSerial:S1\nLot:L1\nLocation:V\u00e4ster\u00e5s\n\n\n",
				ProductViewTest.inDialog(view, R.id.share_information, R.id.tsharesms).getStringExtra("sms_body"));
	}

	@Test
	public void productNoteIsShownSavedAndCancelled() {
		new HistoryManager(host).addHistoryItem("ACS880", "S1", "L1", "Oslo", "", "old note");
		Activity view = Screens.start(open(HistoryViewActivity.class));
		TextView myProduct = (TextView) view.findViewById(R.id.btnid2);
		assertEquals(view.getString(R.string.button_product_myproduct), myProduct.getText().toString());
		myProduct.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.id_comment).performClick();
		Activity notes = Screens.follow(view);
		assertEquals("old note", text(notes, R.id.text));
		note(notes, "new note", R.id.dialogButtonOK);
		// Saving returns to the detail view.
		assertEquals(HistoryViewActivity.class.getName(), next(notes));
		// the rebuilt history shows the note again
		tap(history(), 0);
		// Opened directly, the notes screen edits whatever item the tap above left in
		// SHOW_HISTORY_ITEM.
		notes = Screens.start(open(AddCommentActivity.class));
		assertEquals("new note", text(notes, R.id.text));
		note(notes, "dropped", R.id.dialogButtonCancel);
		assertEquals(HistoryViewActivity.class.getName(), next(notes));
		// Cancel leaves the stored note as it was.
		assertEquals("new note", stored().get(0).getComment());
	}

	@Test
	public void bottomBarOpensScanHistoryAndSettings() {
		HistoryActivity list = history();
		Activity product = Screens.start(open(AddProductActivity.class));
		Activity notes = Screens.start(open(AddCommentActivity.class));
		for (Activity screen : new Activity[] { list, product, notes }) {
			assertOpens(screen, R.id.scan, CaptureActivity.class);
			assertOpens(screen, R.id.scan_t, CaptureActivity.class);
			assertOpens(screen, R.id.settings, AuthenticationActivity.class);
			assertOpens(screen, R.id.settings_t, AuthenticationActivity.class);
			// The history screen is not checked for its own history buttons.
			if (screen != list) {
				assertOpens(screen, R.id.history, HistoryActivity.class);
				assertOpens(screen, R.id.history_t, HistoryActivity.class);
			}
		}
	}

	@Test
	public void productNeedsNameAndSerialNumber() {
		Activity form = Screens.start(open(AddProductActivity.class));
		fill(form, "", "S1", "L1", "Oslo");
		form.findViewById(R.id.btnsave).performClick();
		assertEquals("Please enter Product Name.", ShadowToast.getTextOfLatestToast());
		// A serial of only spaces counts as missing.
		fill(form, "ACS880", "  ", "L1", "Oslo");
		form.findViewById(R.id.btnsave).performClick();
		assertEquals("Please enter Serial Number.", ShadowToast.getTextOfLatestToast());
		// A failed check neither leaves the form nor stores anything.
		assertNull(shadowOf(form).getNextStartedActivity());
		assertTrue(stored().isEmpty());
		form.findViewById(R.id.btnreset).performClick();
	}

	@Test
	public void deleteGoesByListPosition() {
		store("A", BarcodeFormat.CODE_128, 1000L);
		store("B", BarcodeFormat.CODE_128, 1000L);
		store("C", BarcodeFormat.CODE_128, 2000L);
		// Positions index the newest-first list, so C is 0, B is 1 and A is 2.
		HistoryManager manager = new HistoryManager(host);
		// past the end (the empty row's position on an empty list) deletes nothing
		manager.deleteHistoryItem(3);
		// equal times list the later stored first
		manager.deleteHistoryItem(2);
		assertEquals("[C, B]", titles(stored()));
		manager.deleteHistoryItem(0);
		assertEquals("[B]", titles(stored()));
	}

	@Test
	public void blankNoteIsNotSaved() {
		new HistoryManager(host).addHistoryItem("ACS880", "S1", "", "", "", "old note");
		Activity notes = Screens.start(open(AddCommentActivity.class));
		// A note of only whitespace is not saved, yet the screen still returns to the detail view.
		note(notes, "  \n ", R.id.dialogButtonOK);
		assertEquals(HistoryViewActivity.class.getName(), next(notes));
		assertEquals("old note", text(Screens.start(open(AddCommentActivity.class)), R.id.text));
		assertEquals("old note", stored().get(0).getComment());
		// with no shown item nothing is stored
		HistoryActivity.SHOW_HISTORY_ITEM = null;
		notes = Screens.start(open(AddCommentActivity.class));
		// With no shown item, the note field starts empty.
		assertEquals("", text(notes, R.id.text));
		note(notes, "orphan", R.id.dialogButtonOK);
		assertEquals("old note", stored().get(0).getComment());
	}

	/**
	 * An explicit component, so exactly that class is started.
	 */
	private static Intent open(Class<? extends Activity> screen) {
		return new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(), screen.getName());
	}

	private static HistoryActivity history() {
		return (HistoryActivity) Screens.start(open(HistoryActivity.class));
	}

	private void store(String text, BarcodeFormat format, long time) {
		// The time argument is the scan timestamp, and it alone sets the list order.
		new HistoryManager(host).addHistoryItem(new Result(text, null, null, format, time));
	}

	private List<HistoryItem> stored() {
		return new HistoryManager(host).buildHistoryItems();
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.mainListView);
	}

	private static String row(ListView rows, int position) {
		// A null convertView makes the adapter build a fresh row.
		android.view.View row = rows.getAdapter().getView(position, null, rows);
		return text(row, R.id.history_title) + "\n" + text(row, R.id.history_detail);
	}

	private static String titles(ListView rows) {
		List<HistoryItem> items = new ArrayList<HistoryItem>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			items.add((HistoryItem) rows.getAdapter().getItem(i));
		}
		return titles(items);
	}

	private static String titles(List<HistoryItem> items) {
		List<String> titles = new ArrayList<String>();
		for (HistoryItem item : items) {
			titles.add(item.getBarcodeTitle());
		}
		return titles.toString();
	}

	private static void tap(HistoryActivity screen, int position) {
		ListView rows = list(screen);
		// The position doubles as the row id.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
	}

	private static void fill(Activity form, String product, String serial, String lot, String location) {
		((TextView) form.findViewById(R.id.enterproduct)).setText(product);
		((TextView) form.findViewById(R.id.enterserial_number)).setText(serial);
		((TextView) form.findViewById(R.id.enterlot_number)).setText(lot);
		((TextView) form.findViewById(R.id.entermfg_location)).setText(location);
	}

	private static void note(Activity notes, String text, int button) {
		((TextView) notes.findViewById(R.id.text)).setText(text);
		notes.findViewById(button).performClick();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(android.view.View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String next(Activity screen) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// Returns null when nothing was started, so the assert fails with a message instead of a
		// NullPointerException.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static void assertOpens(Activity screen, int view, Class<? extends Activity> target) {
		screen.findViewById(view).performClick();
		assertEquals(target.getName(), next(screen));
	}
}
