/* Part of the stand-in for the Alipay payment (see AlipayPayment): reads the result text it answers with. */
package com.altatro.recite.payment;

/** Result text of a payment, in the form resultStatus={..};memo={..};result={..}. */
public class AlipayResult {

	private final String resultInfo;

	public AlipayResult(String resultInfo) {
		this.resultInfo = resultInfo;
	}

	/** 0 when the result carries its status and the order it answers, 1 when it does not. */
	public int verifyResult() {
		return AlipayPayment.field(resultInfo, "resultStatus") != null
				&& AlipayPayment.field(resultInfo, "result") != null ? 0 : 1;
	}
}
