package com.zenrevo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.zenrevo.mobile.data.UsageTrackingInformation;
import com.zenrevo.mobile.service.gui.R;
import com.zenrevo.mobile.utils.DataStorage;
import com.zenrevo.mobile.utils.UsageSender;
import com.zenrevo.mobile.utils.UsageTracker;
import com.zenrevo.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UsageUploadTest {

	@Before
	public void setUp() {
		Fixtures.resetAppState();
		// The tracker's folder is read once per JVM; each test here has its own external storage.
		DataStorage.LOCAL_PATH = Environment.getExternalStorageDirectory() + "";
	}

	@After
	public void tearDown() {
		// Tests lower the static MAX_RECORDS, so it is set back to 10 for later tests in the same
		// JVM.
		DataStorage.MAX_RECORDS = 10;
	}

	@Test
	public void senderStartedBySplashUploadsButtonPressesOnceMaxRecordsWait() throws Exception {
		StandInServer server = Fixtures.server();
		// Only requests after this point count, because the server may already hold PARMS from
		// earlier tests.
		int before = server.trackedParms().size();
		DataStorage.MAX_RECORDS = 2;
		Activity history = Screens.follow(Screens.launch());
		history.findViewById(R.id.sendmail_button).performClick();
		assertTrue(waitFor(() -> records().length == 1));
		String first = new String(Files.readAllBytes(records()[0].toPath()), "UTF-8");
		// This gives the sender time to upload. With MAX_RECORDS at 2, one waiting record must not
		// be sent yet.
		Thread.sleep(1500);
		assertEquals(1, records().length);
		assertEquals(before, server.trackedParms().size());

		history.findViewById(R.id.sendmail_button).performClick();
		assertTrue(waitFor(() -> records().length == 0 && server.trackedParms().size() >= before + 2));
		List<String> sent = server.trackedParms().subList(before, server.trackedParms().size());
		// The PARMS value starts 6 characters after "PARMS=", the length of that prefix.
		assertTrue(sent.contains(first.substring(first.indexOf("PARMS=") + 6)));
		// distinct() tolerates the same record arriving twice, but both presses must have arrived.
		assertEquals(2, sent.stream().distinct().filter(p -> p.contains("$Button-Clicked$SendHistoryData$")).count());
	}

	@Test
	public void recordsNameTheirCategory() throws Exception {
		// Each row holds the scan type, its content and the category part expected in the record.
		String[][] scans = { { "URI", "http://qr.acme.example/service/pi.aspx?PN=1SDA0001&SN=77", "$Product$1SDA0001$" },
				{ "URI", "http://www.vendor.example/drives", "$WebSite$www.vendor.example/drives$" },
				{ "URI", "http://www.example.org/", "$WebSite$None_Vendor_URL$" },
				{ "ADDRESSBOOK", "Jane Smith", "$vCard$vCard$" },
				{ "CALENDAR", "Team meeting, Room 4", "$vEvent$Team_meeting$" },
				{ "CALENDAR", "Lunch", "$vEvent$Lunch$" },
				{ "TEXT", "Call back", "$Other$Text_Content$" } };
		for (String[] scan : scans) {
			UsageTracker.trackingUsage(scan[0], scan[1], "2024-05-06 07:08:09", "Acme Service", "Model", "Jane",
					"555", "j@example.org", "8.54", "47.37", "en", "CH");
			String record = takeRecord();
			// Spaces become underscores, so "2024-05-06 07:08:09" is expected as
			// "2024-05-06_07:08:09" and "Acme Service" as "Acme_Service".
			assertTrue(record, record.contains(scan[2] + "2024-05-06_07:08:09$Jane$555$j@example.org$Model$8.54$47.37$en$CH$Acme_Service"));
		}
		UsageTracker.trackingUsageforButton("Acme Service", "Scan", new UsageTrackingInformation());
		assertTrue(takeRecord().contains("$Button-Clicked$Scan$"));
		// The e-mail address from the record must never reach the log.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("j@example.org")));
	}

	@Test
	public void recordStaysWhileTheServerCannotBeReached() throws Exception {
		Fixtures.server();
		String port = System.getProperty("http.proxyPort");
		// A port bound and then closed at once has no listener, so connections through the proxy
		// are refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		try {
			DataStorage.MAX_RECORDS = 1;
			UsageTracker.trackingUsageforButton("Acme Service", "Scan", new UsageTrackingInformation());
			assertTrue(waitFor(() -> records().length == 1));
			new UsageSender().start();
			Thread.sleep(1500);
			// A failed upload leaves the record in place.
			assertEquals(1, records().length);
		} finally {
			// System properties are shared by the whole JVM, so the proxy port is restored even
			// when an assertion fails.
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Waits for the one record a tracker thread writes, and takes it away.
	 */
	static String takeRecord() throws Exception {
		assertTrue(waitFor(() -> records().length == 1));
		File record = records()[0];
		String text = new String(Files.readAllBytes(record.toPath()), "UTF-8");
		assertTrue(record.delete());
		// A record holds the whole tracking request URL.
		assertTrue(text, text.startsWith("http://qr.vendor.example/Mobile/UsageTracking.aspx?PARMS="));
		return text;
	}

	/**
	 * The tracking records written and not yet sent.
	 */
	private static File[] records() {
		// Empty files are not counted, so a record that has been created but not yet written is
		// not taken.
		return new File(DataStorage.LOCAL_PATH).listFiles((dir, name) -> name.endsWith(".tracker")
				&& new File(dir, name).length() > 0);
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// This checks every 50 ms for up to 15 seconds and returns false on timeout, so the
		// caller's assertTrue fails.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
