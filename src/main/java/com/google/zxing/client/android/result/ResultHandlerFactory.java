package com.google.zxing.client.android.result;

import android.app.Activity;
import android.content.res.Resources;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.zenrevo.mobile.utils.ABBURIResultHandler;

/**
 * Makes the handler that fits a decoded result.
 */
public final class ResultHandlerFactory {

	private ResultHandlerFactory() {
	}

	/**
	 * Links get the URI handler; text, vCards, vEvents and every other type get the text handler.
	 */
	public static ResultHandler makeHistoryViewResultHandler(Activity activity, Result rawResult, Resources res) {
		ParsedResult result = parse(rawResult);
		if (result.getType() == ParsedResultType.URI) {
			return new ABBURIResultHandler(activity, result, res);
		}
		return new TextResultHandler(activity, result);
	}

	public static ResultHandler makeContactServicesResultHandler(Activity activity, Result rawResult, Resources res) {
		return new ABBURIResultHandler(activity, parse(rawResult), true, res);
	}

	/**
	 * Text that the screens show as a product page is a link even where zxing's parser does not
	 * take it as one (a product added by hand may hold spaces or letters outside ASCII).
	 */
	private static ParsedResult parse(Result rawResult) {
		String text = rawResult.getText();
		if (text.indexOf("http://") == 0 && text.indexOf("pi.aspx?") > 0) {
			// The link gets no title.
			return new URIParsedResult(text, null);
		}
		return ResultParser.parseResult(rawResult);
	}

	/**
	 * Builds the same handler as makeContactServicesResultHandler.
	 */
	public static ResultHandler makeNoQRCodeContactServicesResultHandler(Activity activity, Result rawResult, Resources res) {
		return makeContactServicesResultHandler(activity, rawResult, res);
	}
}
