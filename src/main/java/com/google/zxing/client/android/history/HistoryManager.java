package com.google.zxing.client.android.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zenrevo.mobile.service.gui.HistoryActivity;
import com.zenrevo.mobile.service.gui.SplashScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * The scan history, kept in SQLite: scanned codes and products added by hand, newest first.
 */
public final class HistoryManager {

	/**
	 * Only trimHistory applies this cap; inserts alone never enforce it.
	 */
	private static final int MAX_ITEMS = 1000;
	private static final String DB_NAME = "barcode_scanner_history.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "history";
	private static final String ID_COL = "id";
	private static final String TEXT_COL = "text";
	private static final String FORMAT_COL = "format";
	private static final String DISPLAY_COL = "display";
	private static final String DETAILS_COL = "details";
	private static final String TIMESTAMP_COL = "timestamp";
	private static final String LATITUDE_COL = "latitude";
	private static final String LONGITUDE_COL = "longitude";
	private static final String IMAGE_COL = "image";
	private static final String COMMENT_COL = "comment";
	/**
	 * Order matters. buildHistoryItems reads these by index: 0 is id and 9 is comment.
	 */
	private static final String[] COLUMNS = { ID_COL, TEXT_COL, FORMAT_COL, DISPLAY_COL, DETAILS_COL,
			TIMESTAMP_COL, LATITUDE_COL, LONGITUDE_COL, IMAGE_COL, COMMENT_COL };
	/**
	 * The id breaks ties between equal timestamps. This gives buildHistoryItems and
	 * deleteHistoryItem the same order, so a position names the same row in both.
	 */
	private static final String NEWEST_FIRST = TIMESTAMP_COL + " DESC, " + ID_COL + " DESC";

	private final Activity activity;

	public HistoryManager(Activity activity) {
		this.activity = activity;
	}

	public List<HistoryItem> buildHistoryItems() {
		List<HistoryItem> items = new ArrayList<HistoryItem>();
		// Each method opens and closes its own connection.
		SQLiteDatabase db = new DBHelper(activity).getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, NEWEST_FIRST);
		try {
			while (cursor.moveToNext()) {
				long timestamp = cursor.getLong(5);
				// FORMAT_COL holds BarcodeFormat.name(), so valueOf maps it back. A stored name
				// that matches no format throws IllegalArgumentException.
				Result result = new Result(cursor.getString(1), null, null,
						BarcodeFormat.valueOf(cursor.getString(2)), timestamp);
				items.add(new HistoryItem(result, cursor.getString(3), cursor.getString(4), timestamp,
						cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9),
						cursor.getString(0)));
			}
		} finally {
			cursor.close();
			db.close();
		}
		return items;
	}

	/**
	 * Stores a decoded code.
	 */
	public HistoryItem addHistoryItem(Result result) {
		// A scan carries no image and no note.
		return insert(result, "", "");
	}

	/**
	 * Stores a product entered by hand as the QR code of its product page, and makes it the
	 * shown item.
	 */
	public void addHistoryItem(String productName, String serialNumber, String lotNumber,
			String location, String image, String comment) {
		// Values are joined as given, without URL encoding. For example, "Emax 2.2" gives "PN=Emax
		// 2.2&SN=..." with the space kept; ResultHandlerFactory.parse still treats such text as a
		// link.
		String text = "http://qr.acme.example/service/pi.aspx?PN=" + productName + "&SN=" + serialNumber
				+ "&LO=" + lotNumber + "&PL=" + location;
		// The timestamp is now, so the new item sorts first under NEWEST_FIRST.
		Result result = new Result(text, null, null, BarcodeFormat.QR_CODE, System.currentTimeMillis());
		HistoryActivity.SHOW_HISTORY_ITEM = insert(result, image, comment);
		HistoryActivity.SHOW_DATA = result;
	}

	/**
	 * New items take the current location; an empty image or note is stored as none (null), which
	 * is what the screens test for.
	 */
	private HistoryItem insert(Result result, String imageOrEmpty, String commentOrEmpty) {
		// Callers pass an empty string, never null, to mean none.
		String image = imageOrEmpty.length() > 0 ? imageOrEmpty : null;
		String comment = commentOrEmpty.length() > 0 ? commentOrEmpty : null;
		// Location is whatever SplashScreen holds in LAT and LON at the moment the row is written.
		String latitude = SplashScreen.LAT;
		String longitude = SplashScreen.LON;
		ContentValues values = new ContentValues();
		values.put(TEXT_COL, result.getText());
		values.put(FORMAT_COL, result.getBarcodeFormat().name());
		values.put(DISPLAY_COL, "");
		values.put(DETAILS_COL, "");
		values.put(TIMESTAMP_COL, result.getTimestamp());
		values.put(LATITUDE_COL, latitude);
		values.put(LONGITUDE_COL, longitude);
		values.put(IMAGE_COL, image);
		values.put(COMMENT_COL, comment);
		SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
		long id;
		try {
			// insert returns -1 when the row cannot be written, and that id still goes into the
			// returned item.
			id = db.insert(TABLE_NAME, null, values);
		} finally {
			db.close();
		}
		return new HistoryItem(result, "", "", result.getTimestamp(), latitude, longitude, image, comment,
				Long.toString(id));
	}

	/**
	 * Deletes the item at this position of the list as buildHistoryItems gives it.
	 */
	public void deleteHistoryItem(int position) {
		SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
		// Uses the same order as buildHistoryItems, so a list position maps to the row the user
		// saw. A position out of range deletes nothing.
		Cursor cursor = db.query(TABLE_NAME, new String[] { ID_COL }, null, null, null, null, NEWEST_FIRST);
		try {
			if (cursor.moveToPosition(position)) {
				// Deletes by id, so exactly that one row is removed.
				db.delete(TABLE_NAME, ID_COL + "=?", new String[] { cursor.getString(0) });
			}
		} finally {
			cursor.close();
			db.close();
		}
	}

	public void clearHistory() {
		SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
		try {
			db.delete(TABLE_NAME, null, null);
		} finally {
			db.close();
		}
	}

	/**
	 * Keeps the newest MAX_ITEMS items; older ones are deleted.
	 */
	public void trimHistory() {
		SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
		try {
			// Keeps the ids of the first MAX_ITEMS rows in NEWEST_FIRST order. For example, with
			// 1005 rows the 5 oldest are deleted.
			db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + ID_COL + " NOT IN (SELECT " + ID_COL + " FROM "
					+ TABLE_NAME + " ORDER BY " + NEWEST_FIRST + " LIMIT ?)", new Object[] { MAX_ITEMS });
		} finally {
			db.close();
		}
	}

	/**
	 * Sets an item's chosen images and its note; an empty value leaves that column as it is, and a
	 * null image clears the images.
	 */
	public void updateHistoryItemImageComment(String id, String image, String comment) {
		ContentValues values = new ContentValues();
		// A null image clears the images, an empty one keeps them, and anything else replaces
		// them.
		if (image == null || image.length() > 0) {
			values.put(IMAGE_COL, image);
		}
		if (comment.length() > 0) {
			values.put(COMMENT_COL, comment);
		}
		// Nothing to change, so no database is opened.
		if (values.size() == 0) {
			return;
		}
		SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
		try {
			db.update(TABLE_NAME, values, ID_COL + "=?", new String[] { id });
		} finally {
			db.close();
		}
	}

	/**
	 * Creates the table on first use of barcode_scanner_history.db.
	 */
	private static final class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ID_COL + " INTEGER PRIMARY KEY, " + TEXT_COL
					+ " TEXT, " + FORMAT_COL + " TEXT, " + DISPLAY_COL + " TEXT, " + DETAILS_COL + " TEXT, "
					+ TIMESTAMP_COL + " INTEGER, " + LATITUDE_COL + " TEXT, " + LONGITUDE_COL + " TEXT, "
					+ IMAGE_COL + " TEXT, " + COMMENT_COL + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table, so the stored history does not survive an
			// upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
