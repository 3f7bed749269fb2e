/*
 * Stand-in for the app's web services, which can't be reached from here: the contact-center list
 * (GET /QRDM/ServiceManager.svc/GetContactCenter, served from stubs/contact-centers.tsv) and the
 * usage tracker (GET /Mobile/UsageTracking.aspx?PARMS=..., whose PARMS it records). It listens on
 * 127.0.0.1; useAsHttpProxy() points the JVM's http proxy settings at it, so the app's fixed http
 * addresses reach it unchanged.
 */
package com.zenrevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInServer {

	public static final Path CONTACT_CENTERS = Paths.get("stubs", "contact-centers.tsv");

	private final HttpServer server;
	private final List<String> trackedParms = Collections.synchronizedList(new ArrayList<String>());

	private StandInServer(HttpServer server) {
		this.server = server;
	}

	public static StandInServer start() throws IOException {
		final StandInServer standIn = new StandInServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		standIn.server.createContext("/QRDM/ServiceManager.svc/GetContactCenter", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				respond(exchange, 200, contactCentersJson());
			}
		});
		standIn.server.createContext("/Mobile/UsageTracking.aspx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				if (query == null || !query.startsWith("PARMS=")) {
					respond(exchange, 400, "missing PARMS");
					return;
				}
				standIn.trackedParms.add(query.substring("PARMS=".length()));
				respond(exchange, 200, "OK");
			}
		});
		standIn.server.start();
		return standIn;
	}

	/**
	 * Points the JVM's http proxy at this server.
	 */
	public void useAsHttpProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/**
	 * The PARMS of every tracking request received, in order.
	 */
	public List<String> trackedParms() {
		synchronized (trackedParms) {
			return new ArrayList<String>(trackedParms);
		}
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * One line: a JSON array with an object a data row, its keys taken from the header row.
	 */
	static String contactCentersJson() throws IOException {
		List<String> lines = Files.readAllLines(CONTACT_CENTERS, StandardCharsets.UTF_8);
		String[] keys = lines.get(0).split("\t");
		StringBuilder json = new StringBuilder("[");
		for (int row = 1; row < lines.size(); row++) {
			String[] values = lines.get(row).split("\t");
			json.append(row > 1 ? ",{" : "{");
			for (int i = 0; i < keys.length; i++) {
				json.append(i > 0 ? "," : "").append(quote(keys[i])).append(':').append(quote(values[i]));
			}
			json.append('}');
		}
		return json.append(']').toString();
	}

	private static String quote(String value) {
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static void respond(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
