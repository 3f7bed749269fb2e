package com.zenrevo.mobile.service.gui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.zxing.client.android.history.HistoryItem;
import com.google.zxing.client.android.history.HistoryManager;
import com.google.zxing.client.android.result.ResultHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user choose the phone's images that belong to the shown product.
 */
public class ProductImageGalleryActivity extends Activity {

	/**
	 * The chosen image files, joined by ResultHandler.IMAGE_SEPARATOR.
	 */
	public static String SELECT_IMAGE_IDS_NAMES = "";

	private final List<String> imagePaths = new ArrayList<String>();
	/**
	 * Full file paths of the ticked images, added on tick and removed on untick.
	 */
	private final List<String> chosen = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_images);

		HistoryItem item = HistoryActivity.SHOW_HISTORY_ITEM;
		// Starts from the shown item's images, so earlier picks stay ticked.
		if (item != null && item.getImage() != null && item.getImage().length() > 0) {
			chosen.addAll(Arrays.asList(item.getImage().split(ResultHandler.IMAGE_SEPARATOR)));
		}
		// Sorted by _ID. Column 1 is the file path, which the grid shows and the history stores.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media._ID);
		// query can return null, and the grid is then empty.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				imagePaths.add(cursor.getString(1));
			}
			cursor.close();
		}

		((GridView) findViewById(R.id.PhoneImageGrid)).setAdapter(new ImageAdapter());
		findViewById(R.id.selectBtn).setOnClickListener(select);
	}

	private final View.OnClickListener select = new View.OnClickListener() {
		public void onClick(View v) {
			// Set even when no item is shown, so this field always holds the latest pick.
			SELECT_IMAGE_IDS_NAMES = TextUtils.join(ResultHandler.IMAGE_SEPARATOR, chosen);
			HistoryItem item = HistoryActivity.SHOW_HISTORY_ITEM;
			if (item != null) {
				// nothing ticked: no images, stored as none like an item added without any
				String image = chosen.isEmpty() ? null : SELECT_IMAGE_IDS_NAMES;
				// An empty comment leaves the stored note unchanged.
				new HistoryManager(ProductImageGalleryActivity.this).updateHistoryItemImageComment(
						item.getBarcodeid(), image, "");
				// Updates the item in memory so the detail screen shows the pick without rereading
				// the database.
				item.setImage(image);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(ProductImageGalleryActivity.this, HistoryViewActivity.class.getName());
			startActivity(intent);
			finish();
		}
	};

	private final class ImageAdapter extends BaseAdapter {

		public int getCount() {
			return imagePaths.size();
		}

		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;
			if (cell == null) {
				cell = LayoutInflater.from(ProductImageGalleryActivity.this).inflate(R.layout.galleryitem, parent,
						false);
			}
			final String path = imagePaths.get(position);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at 1/8 of the width and height, or 1/64 of the pixels; for example,
			// 4000x3000 becomes 500x375.
			options.inSampleSize = 8;
			((ImageView) cell.findViewById(R.id.thumbImage)).setImageBitmap(BitmapFactory.decodeFile(path, options));
			CheckBox checkBox = (CheckBox) cell.findViewById(R.id.itemCheckBox);
			// A recycled cell takes the tick state of its new path.
			checkBox.setChecked(chosen.contains(path));
			// The listener is replaced on every bind, so it always acts on this cell's current
			// path.
			checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						chosen.add(path);
					} else {
						chosen.remove(path);
					}
				}
			});
			return cell;
		}
	}
}
