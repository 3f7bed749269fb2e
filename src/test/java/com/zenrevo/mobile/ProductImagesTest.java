package com.zenrevo.mobile;

import static com.zenrevo.mobile.ProductViewTest.click;
import static com.zenrevo.mobile.ProductViewTest.inDialog;
import static com.zenrevo.mobile.ProductViewTest.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.google.zxing.client.android.history.HistoryManager;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.HistoryViewActivity;
import com.zenrevo.mobile.service.gui.ProductImageGalleryActivity;
import com.zenrevo.mobile.service.gui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The product's images: chosen from the phone's images, kept with the history item, mailed with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductImagesTest {

	private File front, back;

	@Before
	public void setUp() throws Exception {
		Fixtures.resetAppState();
		// Cleared so that a setting from another test cannot change the share. The email checks
		// below run with email_options set to "1".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear()
				.putString("email_options", "1").commit();
		front = phoneImage("front.jpg");
		back = phoneImage("back.jpg");
	}

	/** Puts an image into the phone's media store and writes its file where the store keeps it. */
	private static File phoneImage(String name) throws IOException {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The store only records a path in DATA. The file is created below so that the path exists
		// on disk.
		Cursor row = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		row.moveToFirst();
		File file = new File(row.getString(0));
		row.close();
		file.getParentFile().mkdirs();
		// createNewFile returns false if the file already exists, so a file left behind by another
		// run fails setup here.
		assertTrue(file.createNewFile());
		return file;
	}

	/** Opens the gallery from the detail view's My product dialog. */
	private static Activity gallery(Activity view) {
		return Screens.start(inDialog(view, R.id.btnid2, R.id.id_productimage));
	}

	private static CheckBox box(Activity gallery, int position) {
		// getChildAt counts laid-out children, which match adapter positions only while the grid
		// is not scrolled.
		return (CheckBox) ((GridView) gallery.findViewById(R.id.PhoneImageGrid)).getChildAt(position)
				.findViewById(R.id.itemCheckBox);
	}

	@Test
	public void chosenImagesStayWithTheItemAndGoWithItsEmail() {
		Activity gallery = gallery(ProductViewTest.showProduct("", ""));
		assertEquals(2, ((GridView) gallery.findViewById(R.id.PhoneImageGrid)).getAdapter().getCount());
		assertFalse(box(gallery, 0).isChecked());
		box(gallery, 0).performClick();
		assertEquals(HistoryViewActivity.class.getName(), target(click(gallery, R.id.selectBtn)));
		assertEquals(front.getPath(), ProductImageGalleryActivity.SELECT_IMAGE_IDS_NAMES);
		assertTrue(gallery.isFinishing());

		Activity history = Screens.start(new Intent(Intent.ACTION_VIEW).setClassName(gallery, HistoryActivity.class.getName()));
		ListView list = (ListView) history.findViewById(R.id.mainListView);
		// Tapping the only row reopens the saved item, so the gallery shows the earlier choice as
		// checked.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		gallery = gallery(Screens.follow(history));
		assertTrue(box(gallery, 0).isChecked());
		assertFalse(box(gallery, 1).isChecked());
		box(gallery, 1).performClick();
		Activity view = Screens.start(click(gallery, R.id.selectBtn));

		Intent email = inDialog(view, R.id.share_information, R.id.tshareemail);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		// Two chosen images switch the share to SEND_MULTIPLE, with both file URIs in the order
		// front, back.
		assertEquals(Arrays.asList(Uri.fromFile(front), Uri.fromFile(back)),
				email.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		gallery = gallery(view);
		// Clicking both boxes unchecks them. With no image left the item's image is null and the
		// email falls back to ACTION_SEND.
		box(gallery, 0).performClick();
		box(gallery, 1).performClick();
		view = Screens.start(click(gallery, R.id.selectBtn));
		assertNull(new HistoryManager(view).buildHistoryItems().get(0).getImage());
		assertEquals(Intent.ACTION_SEND, inDialog(view, R.id.share_information, R.id.tshareemail).getAction());
	}
}
