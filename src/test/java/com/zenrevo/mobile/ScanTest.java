package com.zenrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.HistoryViewActivity;
import com.zenrevo.mobile.service.gui.SplashScreen;
import com.zenrevo.mobile.utils.DataStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * A product code: the pi.aspx page with PN, SN, LO and PL.
	 */
	private static final String PRODUCT = "http://qr.acme.example/service/pi.aspx?PN=1SDA0001&SN=77&LO=L5&PL=Zurich";

	/**
	 * Every MediaPlayer created during the test; each beep creates one.
	 */
	private final List<ShadowMediaPlayer> beeps = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Field initializers run before setUp changes the statics, so this keeps the values that
	 * tearDown restores for other tests.
	 */
	private final String[] fallbackLocation = { SplashScreen.LAT, SplashScreen.LON };

	@Before
	public void setUp() {
		Fixtures.resetAppState();
		SplashScreen.LAT = "47.37";
		SplashScreen.LON = "8.54";
		// The tracker's folder is read once per JVM; each test here has its own external storage.
		DataStorage.LOCAL_PATH = Environment.getExternalStorageDirectory() + "";
		// Gives every media source a length of 100 ms, so the shadow player can prepare and start
		// the beep.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
	}

	@After
	public void tearDown() {
		SplashScreen.LAT = fallbackLocation[0];
		SplashScreen.LON = fallbackLocation[1];
	}

	@Test
	public void productQrCodeIsStoredTrackedAndShown() throws Exception {
		CaptureActivity capture = scan(BarcodeFormat.QR_CODE, PRODUCT).get();
		assertEquals(1, beeps.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(0).getState());
		HistoryItem stored = new HistoryManager(capture).buildHistoryItems().get(0);
		assertEquals(PRODUCT, stored.getResult().getText());
		assertEquals("47.37", stored.getLatitude());
		assertEquals("8.54", stored.getLongitude());
		// The usage record names the product and its PN between '$' signs.
		assertTrue(UsageUploadTest.takeRecord().contains("$Product$1SDA0001$"));
		assertEquals(stored.getBarcodeid(), HistoryActivity.SHOW_HISTORY_ITEM.getBarcodeid());
		Activity view = Screens.follow(capture);
		assertTrue(view instanceof HistoryViewActivity);
		assertTrue(Screens.describe(view).contains("Product\n1SDA0001\nSerial number\n77\n"));
		// The scan screen finishes once it has handed the code to the detail view.
		assertTrue(capture.isFinishing());
	}

	@Test
	public void linkVCardAndTextQrCodesAreStoredAndShownInTheirOwnView() throws Exception {
		String[][] codes = { { "http://www.example.org/page", "http://www.example.org/page" },
				{ "BEGIN:VCARD\nN:Smith;Jane\nORG:Acme\nEND:VCARD", "Smith Jane\nAcme" },
				{ "Call back at noon", "Call back at noon" } };
		for (String[] code : codes) {
			CaptureActivity capture = scan(BarcodeFormat.QR_CODE, code[0]).get();
			assertEquals(code[0], new HistoryManager(capture).buildHistoryItems().get(0).getResult().getText());
			assertEquals(code[0], HistoryActivity.SHOW_DATA.getText());
			Activity view = Screens.follow(capture);
			assertTrue(view instanceof HistoryViewActivity);
			assertTrue(Screens.describe(view), Screens.describe(view).contains(code[1]));
		}
	}

	@Test
	public void otherBarcodeIsStoredToastedAndListed() throws Exception {
		CaptureActivity capture = scan(BarcodeFormat.EAN_13, "4006381333931").get();
		assertEquals("4006381333931", ShadowToast.getTextOfLatestToast());
		// For a non-QR barcode nothing is set to show, and the history list opens instead.
		assertNull(HistoryActivity.SHOW_DATA);
		Activity history = Screens.follow(capture);
		assertTrue(history instanceof HistoryActivity);
		assertTrue(Screens.describe(history).contains("4006381333931"));
	}

	@Test
	public void frameWithoutCodeKeepsPreviewingAndLeavingReleasesTheCamera() throws Exception {
		ActivityController<CaptureActivity> controller = scan(null, null);
		// Read by field name; renaming the camera field in CaptureActivity breaks this test.
		Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertTrue(shadowOf(camera).isPreviewing());
		// A frame without a code must keep the preview running, so a later frame is still decoded.
		shadowOf(camera).invokePreviewCallback(frame(camera, BarcodeFormat.QR_CODE, "next frame"));
		assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
		// Pausing the scan screen has to release the camera.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	/**
	 * Opens the scan screen with the intent of the app's Scan buttons and shows its camera one
	 * frame holding this code (none when format is null).
	 */
	private ActivityController<CaptureActivity> scan(BarcodeFormat format, String text) throws Exception {
		// ACTION_VIEW, as used by the app's Scan buttons.
		Intent intent = new Intent(Intent.ACTION_VIEW).setClassName(RuntimeEnvironment.getApplication(),
				CaptureActivity.class.getName());
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent)
				.setup();
		Camera camera = ReflectionHelpers.getField(controller.get(), "camera");
		// The preview callback hands the frame to decoding; idling delivers the decoded result to
		// the activity.
		shadowOf(camera).invokePreviewCallback(frame(camera, format, text));
		Screens.idle();
		return controller;
	}

	/**
	 * An NV21 frame of the camera's preview size: the code's modules as luminance, grey chroma.
	 */
	private static byte[] frame(Camera camera, BarcodeFormat format, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A null format gives an empty matrix, so the frame is all light and holds no code.
		BitMatrix code = format == null ? new BitMatrix(size.width, size.height)
				: new MultiFormatWriter().encode(text, format, size.width, size.height);
		// NV21 is width*height luminance bytes followed by width*height/2 interleaved chroma
		// bytes, e.g. a 640x480 preview gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma; the luminance plane is overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Row-major luminance: a dark module is 0 and a light one is 255.
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		return frame;
	}
}
