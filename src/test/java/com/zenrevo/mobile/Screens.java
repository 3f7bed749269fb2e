package com.zenrevo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app's activities as Android does and reads back what a screen shows.
 */
public final class Screens {

	private Screens() {
	}

	/**
	 * Starts the manifest's launcher activity with the intent the launcher uses.
	 */
	public static Activity launch() {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// getLaunchIntentForPackage returns null when the manifest has no launcher activity.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(packageName);
		return start(intent);
	}

	public static Activity start(Intent intent) {
		try {
			// Needs an explicit component; an implicit intent has none and fails here.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup() runs create, start, resume and makes the view visible; idling then runs the
			// work posted during those steps.
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the activity that this one asked to start, or returns null when it asked for none.
	 */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Consumes the started intent, so a second follow gives null.
		return next == null ? null : start(next);
	}

	public static void idle() {
		// Runs the tasks queued on the main looper that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The activity's name and the text of every shown view, list rows included, a line each.
	 */
	public static String describe(Activity activity) {
		StringBuilder screen = new StringBuilder(activity.getClass().getName()).append('\n');
		describe(activity.getWindow().getDecorView(), screen);
		return screen.toString();
	}

	private static void describe(View view, StringBuilder screen) {
		// A hidden or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts are skipped, so the description has no blank lines.
			if (text.length() > 0) {
				screen.append(text).append('\n');
			}
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			Adapter adapter = list.getAdapter();
			// Rows are built through the adapter without a recycled view, so rows off screen are
			// included; a null adapter adds nothing.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				describe(adapter.getView(i, null, list), screen);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), screen);
			}
		}
	}
}
