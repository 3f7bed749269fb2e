package com.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;
import com.zenrevo.mobile.service.gui.R;

/**
 * Handles text, vCards, vEvents and the other results that are not links: its buttons share the
 * result's text by e-mail and by SMS.
 */
public final class TextResultHandler extends ResultHandler {

	/**
	 * This order fixes the indexes that handleButtonPress switches on: 0 is e-mail and 1 is SMS.
	 */
	private static final int[] buttons = { R.string.button_share_by_email, R.string.button_share_by_sms };

	public TextResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	public int getButtonCount() {
		return buttons.length;
	}

	@Override
	public int getButtonText(int index) {
		return buttons[index];
	}

	@Override
	public void handleButtonPress(int index) {
		String text = getResult().getDisplayResult();
		switch (index) {
		case 0:
			// The subject is the type's title, for example the address-book title for a vCard.
			shareByEmail(getActivity().getString(getDisplayTitle()), text);
			break;
		case 1:
			shareBySMS(text);
			// Any other index does nothing.
			break;
		}
	}

	@Override
	public int getDisplayTitle() {
		switch (getResult().getType()) {
		case ADDRESSBOOK:
			return R.string.result_address_book;
		case CALENDAR:
			return R.string.result_calendar;
		default:
			return R.string.result_text;
		}
	}
}
