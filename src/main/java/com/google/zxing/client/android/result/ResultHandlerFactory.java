package com.google.zxing.client.android.result;

import android.app.Activity;
import android.content.res.Resources;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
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
		ParsedResult result = ResultParser.parseResult(rawResult);
		if (result.getType() == ParsedResultType.URI) {
			return new ABBURIResultHandler(activity, result, res);
		}
		return new TextResultHandler(activity, result);
	}

	public static ResultHandler makeContactServicesResultHandler(Activity activity, Result rawResult, Resources res) {
		return new ABBURIResultHandler(activity, ResultParser.parseResult(rawResult), true, res);
	}

	public static ResultHandler makeNoQRCodeContactServicesResultHandler(Activity activity, Result rawResult, Resources res) {
		return makeContactServicesResultHandler(activity, rawResult, res);
	}
}
