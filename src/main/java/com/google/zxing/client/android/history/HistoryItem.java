/*
 * Holds one scanned code's decoded Result along with its display text, details, location strings
 * and timestamp, plus an image, comment and id that can be edited. getBarcodeTitle derives a short
 * title from the raw text, getStampDate formats the timestamp, and getDisplayAndDetails joins
 * display and details into one line.
 */
package com.google.zxing.client.android.history;

import com.google.zxing.Result;

import java.util.Date;

public final class HistoryItem {

	/**
	 * Stays false until setSelected is called.
	 */
	private boolean selected;
	private final Result result;
	private final String display;
	private final String details;
	private final String latitude;
	private final String longitude;
	/**
	 * The first constructor sets this to 0, so items it builds always show the current time in
	 * getStampDate.
	 */
	private final long stampdate;

	private String image;
	private String comment;
	/**
	 * Only the full constructor or setBarcodeid sets this; otherwise it stays null, unlike image
	 * and comment, which start as empty strings.
	 */
	private String barcodeid;

	public HistoryItem(Result result, String display, String details, String latitude, String longitude) {
		this.result = result;
		this.display = display;
		this.details = details;
		this.stampdate = 0L;
		this.latitude = latitude;
		this.longitude = longitude;

		this.image = "";
		this.comment = "";
	}

	/**
	 * stampdate is epoch milliseconds; 0 means no stamp, and getStampDate then shows the current
	 * time instead.
	 */
	public HistoryItem(Result result, String display, String details, long stampdate, String latitude, String longitude) {
		this.result = result;
		this.display = display;
		this.details = details;
		this.stampdate = stampdate;
		this.latitude = latitude;
		this.longitude = longitude;

		this.image = "";
		this.comment = "";
	}

	public HistoryItem(Result result, String display, String details, long stampdate, String latitude, String longitude, String image, String comment, String id) {
		this.result = result;
		this.display = display;
		this.details = details;
		this.stampdate = stampdate;
		this.latitude = latitude;
		this.longitude = longitude;

		this.image = image;
		this.comment = comment;
		this.barcodeid = id;
	}

	public String getBarcodeid() {
		return barcodeid;
	}

	public void setBarcodeid(String barcodeid) {
		this.barcodeid = barcodeid;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public Result getResult() {
		return result;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	// Title of the scanned code
	public String getBarcodeTitle() {

		// The result must not be null here, since its text is read on every path.
		StringBuilder displayResult = new StringBuilder();

		String qrcode = result.getText();

		if (qrcode.toLowerCase().indexOf("begin:vcard") == 0) {

			// vCard: contact card

			String[] conts = qrcode.split("\n");

			for (int i = 0; i < conts.length; i++) {

				if (conts[i].toLowerCase().indexOf("n:") == 0) {
					// Skips the two-character "N:" tag and turns separators into spaces, so
					// "N:Doe;John" gives "Doe John"; with no such line the title stays empty.
					displayResult.append(conts[i].substring(2, conts[i].length()).replaceAll(";", " "));
					break;
				}

			}

		} else if (qrcode.toLowerCase().indexOf("begin:vevent") == 0) {

			// vEvent: calendar event

			String[] conts = qrcode.split("\n");

			for (int i = 0; i < conts.length; i++) {

				if (conts[i].toLowerCase().indexOf("summary:") == 0) {
					// Skips the eight characters of "SUMMARY:", which is matched in any case.
					displayResult.append(conts[i].substring(8, conts[i].length()));
					break;
				}

			}
		} else {

			// pi.aspx link: its PN= parameter is the title
			if (qrcode.indexOf("http://") >= 0 && qrcode.indexOf("pi.aspx?") > 0) {
				// Keeps only the text after the first "?"; if no parameter holds PN=, this whole
				// query string becomes the title.
				qrcode = qrcode.substring(qrcode.indexOf("?") + 1, qrcode.length());

				String[] qlist = qrcode.split("&");

				for (int o = 0; o < qlist.length; o++) {

					if (qlist[o].indexOf("PN=") >= 0) {
						qrcode = qlist[o].substring(qlist[o].indexOf("PN=") + 3, qlist[o].length());
						break;
					}

				}

			}

			displayResult.append(qrcode);
		}

		return displayResult.toString();
	}

	// Date text of the timestamp
	public String getStampDate() {

		// With no timestamp given the current time is used, otherwise the given timestamp
		String date = "" + new Date(System.currentTimeMillis());
		if (stampdate != 0L) {
			date = "" + new Date(stampdate);
		}

		// The text comes from Date.toString, in the default time zone.
		return date.trim();
	}

	public String getDisplayAndDetails() {
		StringBuilder displayResult = new StringBuilder();
		String display = this.display;
		String details = this.details;

		// An absent or empty display falls back to the raw decoded text; details are added only
		// when non-empty, giving for example "Cafe : open".
		if (display == null || display.length() == 0) {
			displayResult.append(result.getText());
		} else {
			displayResult.append(display);
		}
		if (details != null && details.length() > 0) {
			displayResult.append(" : ").append(details);
		}
		return displayResult.toString();
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getDisplay() {
		return display;
	}

}
