/*
 * Stand-in for the Alipay payment, which cannot be had: no payment is ever made, so every order
 * answers "not paid" (status 6001).
 */
package com.altatro.recite.payment;

import android.app.Activity;
import android.os.Handler;

import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;

public class AlipayPayment {

	public static final int MSG_PAY_RESULT = 20;

	private static String resultStatus = "6001";

	/**
	 * Sends the result text at once as a handler message with what set to MSG_PAY_RESULT and the
	 * text as obj; the order appears through PayOrderInfo.toString inside result={..}.
	 */
	public static void pay2(Activity activity, PayOrderInfo order, Handler handler) {
		String result = "resultStatus={" + resultStatus + "};memo={};result={" + order + "}";
		handler.sendMessage(handler.obtainMessage(MSG_PAY_RESULT, result));
	}

	public static String getPayResultMessage(String resultInfo) {
		String status = field(resultInfo, "resultStatus");
		int message = "9000".equals(status) ? R.string.pay_result_success
				: "8000".equals(status) ? R.string.pay_result_checking
				: "6001".equals(status) ? R.string.pay_result_cancel : R.string.pay_result_fail;
		return JniApi.appcontext.getString(message);
	}

	/**
	 * Splits on ';' and returns the text between name={ and the closing }, e.g.
	 * field("resultStatus={6001};memo={}", "resultStatus") gives "6001"; null input or an absent
	 * name gives null.
	 */
	static String field(String resultInfo, String name) {
		if (resultInfo == null) {
			return null;
		}
		for (String part : resultInfo.split(";")) {
			if (part.startsWith(name + "={") && part.endsWith("}")) {
				return part.substring(name.length() + 2, part.length() - 1);
			}
		}
		return null;
	}
}
