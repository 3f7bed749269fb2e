package com.zenrevo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.zxing.client.android.result.ResultHandler;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.ProductImageGalleryActivity;
import com.zenrevo.stubs.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

/**
 * What the tests share: the stand-in server, the device's network and location, and the app's
 * static state, which lives on from one test to the next in the same sandbox.
 */
public final class Fixtures {

	private static StandInServer server;

	private Fixtures() {
	}

	/**
	 * The stand-in server, started once and set as the http proxy.
	 */
	public static synchronized StandInServer server() throws IOException {
		// Synchronized, so two callers cannot both start a server and set the proxy twice. Later
		// calls return the same server.
		if (server == null) {
			server = StandInServer.start();
			server.useAsHttpProxy();
		}
		return server;
	}

	public static void setNetwork(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the app sees being offline. Connected means a Wi-Fi network
		// in the CONNECTED state.
		shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	public static void setNetworkLocation(boolean enabled) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	/**
	 * Clears what one screen leaves in static fields for the next.
	 */
	public static void resetAppState() {
		// The next screen opened reads each of these fields, so a value left by one test would
		// change what the next test sees.
		HistoryActivity.SHOW_DATA = null;
		HistoryActivity.SHOW_HISTORY_ITEM = null;
		HistoryActivity.PRODUCT_NAME = "";
		ProductImageGalleryActivity.SELECT_IMAGE_IDS_NAMES = "";
		ResultHandler.COUNTRY_CODE = "US";
	}
}
