package com.google.zxing.client.android.result;

import android.view.View;

/**
 * Hands a click on a result button to its handler, with the button's index.
 */
public final class ResultButtonListener implements View.OnClickListener {

	private final ResultHandler resultHandler;
	/**
	 * Index into the handler's buttons, fixed when the listener is made.
	 */
	private final int index;

	public ResultButtonListener(ResultHandler resultHandler, int index) {
		this.resultHandler = resultHandler;
		this.index = index;
	}

	@Override
	public void onClick(View view) {
		resultHandler.handleButtonPress(index);
	}
}
