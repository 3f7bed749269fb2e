package com.zenrevo.mobile;

import android.app.Activity;

import com.zenrevo.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in server, points the http proxy at it, launches
 * the app under Robolectric and prints the screen that the launcher activity opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	public static void main(String[] args) throws Exception {
		StandInServer server = StandInServer.start();
		server.useAsHttpProxy();
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		server.stop();
		// The exit code is 0 only when the test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Activity launcher = Screens.launch();
		Activity shown = Screens.follow(launcher);
		// When the launcher opens no other screen, the launcher itself is described.
		System.out.print(Screens.describe(shown == null ? launcher : shown));
	}
}
