package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.zenrevo.mobile.service.gui.AuthenticationActivity;
import com.zenrevo.mobile.service.gui.R;

/**
 * Plays the beep (raw/beep) and vibrates after a scan, as the settings screen allows.
 */
public final class BeepManager {

	/**
	 * Milliseconds, as Vibrator.vibrate takes them.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private final Activity activity;

	public BeepManager(Activity activity) {
		this.activity = activity;
	}

	public void playBeepSoundAndVibrate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Beep defaults to on and vibration to off when the user has never set either.
		if (prefs.getBoolean(AuthenticationActivity.KEY_PLAY_BEEP, true)) {
			// create returns null when the sound cannot be played; the scan goes on silently.
			MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
			if (mediaPlayer != null) {
				// Each beep gets its own player, which is released when it finishes so none stays
				// open.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mediaPlayer.start();
			}
		}
		if (prefs.getBoolean(AuthenticationActivity.KEY_VIBRATE, false)) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
}
