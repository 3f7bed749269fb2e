package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.HistoryViewActivity;
import com.zenrevo.mobile.service.gui.R;
import com.zenrevo.mobile.utils.UsageTracker;

import java.io.IOException;

/**
 * The scan screen: shows the camera's preview and decodes its frames until one holds a code.
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	/**
	 * One reader serves every frame. It is reset after each attempt, so state from one frame does
	 * not carry into the next.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private HistoryManager historyManager;
	private BeepManager beepManager;
	private SurfaceHolder surfaceHolder;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.capture);
		historyManager = new HistoryManager(this);
		beepManager = new BeepManager(this);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open throws when the camera is busy or fails. That case is handled like having no
		// camera, and the status text says so.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			((TextView) findViewById(R.id.status_view)).setText(R.string.msg_camera_framework_bug);
			return;
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
		// The preview needs both the camera and the surface. Whichever of onResume and
		// surfaceCreated comes second attaches them.
		if (surfaceHolder != null) {
			showPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so that no frame reaches onPreviewFrame for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Null tells surfaceCreated and the next onResume that there is no open camera.
			camera = null;
		}
		super.onPause();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (camera != null) {
			showPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	private void showPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			((TextView) findViewById(R.id.status_view)).setText(R.string.msg_camera_framework_bug);
		}
	}

	/**
	 * Decodes one NV21 frame of the camera's preview size; a frame without a code leaves the
	 * preview running for the next one.
	 */
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
		// The frame size comes from the camera's parameters. The crop covers the whole frame and
		// is not mirrored.
		Camera.Size size = previewCamera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result rawResult;
		try {
			rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// This frame holds no code, so the callback stays set and the next frame is tried.
			return;
		} finally {
			// Runs on success and on failure alike.
			reader.reset();
		}
		handleDecode(rawResult);
	}

	/**
	 * A QR code opens its detail view; any other barcode is shown in a toast on the history list.
	 */
	private void handleDecode(Result rawResult) {
		// Stops further frames so that one scan is handled only once, even while this screen is
		// finishing.
		camera.setPreviewCallback(null);
		beepManager.playBeepSoundAndVibrate();
		HistoryItem item = historyManager.addHistoryItem(rawResult);

		ParsedResult parsedResult = ResultParser.parseResult(rawResult);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		UsageTrackingInformation utInfo = UsageTracker.getUsageTrackInformation(prefs);
		UsageTracker.trackingUsage(parsedResult.getType().name(), parsedResult.getDisplayResult(),
				utInfo.getScannedDatetime(), getString(R.string.app_name), utInfo.getDeviceModel(),
				utInfo.getUsername(), utInfo.getUserPhone(), utInfo.getUserEmail(), utInfo.getLongitude(),
				utInfo.getLatitude(), utInfo.getLangCode(), utInfo.getCountry());

		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (rawResult.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
			// The detail screen reads the result and its stored item from these static fields, so
			// they must be set before it starts.
			HistoryActivity.SHOW_DATA = rawResult;
			HistoryActivity.SHOW_HISTORY_ITEM = item;
			intent.setClassName(this, HistoryViewActivity.class.getName());
		} else {
			Toast.makeText(this, rawResult.getText(), Toast.LENGTH_SHORT).show();
			intent.setClassName(this, HistoryActivity.class.getName());
		}
		startActivity(intent);
		// Removes the scan screen, so back from the next screen does not return to the camera.
		finish();
	}
}
