package com.zenrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.R;
import com.zenrevo.mobile.service.gui.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensHistoryWithTheEmptyRow() {
		// The splash screen finishes and hands over to history. With nothing stored, the list
		// holds exactly one row, the empty-history message.
		Activity launcher = Screens.launch();
		assertTrue(launcher instanceof SplashScreen);
		assertTrue(launcher.isFinishing());
		Activity history = Screens.follow(launcher);
		assertTrue(history instanceof HistoryActivity);
		String screen = Screens.describe(history);
		assertTrue(screen, screen.contains(history.getString(R.string.history_empty)));
		assertEquals(1, ((android.widget.ListView) history.findViewById(R.id.mainListView)).getAdapter().getCount());
	}
}
