package com.google.zxing.client.android.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrevo.mobile.service.gui.R;

import java.util.ArrayList;

/**
 * Shows each history item as its title and its scan date; the row of an empty history (an item
 * without a result) says that the history is empty.
 */
public final class HistoryItemAdapter extends ArrayAdapter<HistoryItem> {

	private final Activity activity;

	public HistoryItemAdapter(Activity activity) {
		// The list starts empty and callers fill it.
		super(activity, R.layout.history_list_item, new ArrayList<HistoryItem>());
		this.activity = activity;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		View layout = view;
		// A recycled row is reused when the list passes one; a new row is inflated only when there
		// is none.
		if (layout == null) {
			layout = LayoutInflater.from(activity).inflate(R.layout.history_list_item, viewGroup, false);
		}
		HistoryItem item = getItem(position);
		TextView title = (TextView) layout.findViewById(R.id.history_title);
		TextView detail = (TextView) layout.findViewById(R.id.history_detail);
		// A null result marks the placeholder row of an empty history, which gets the fixed empty
		// texts.
		if (item.getResult() == null) {
			title.setText(R.string.history_empty);
			detail.setText(R.string.history_empty_detail);
		} else {
			title.setText(item.getBarcodeTitle());
			detail.setText(item.getStampDate());
		}
		return layout;
	}
}
