/* Part of the stand-in for the Alipay payment (see AlipayPayment): the order handed to it. */
package com.altatro.recite.payment;

/** One order handed to the payment: a book or a gold package. */
public class PayOrderInfo {

	private String subject;
	private String body;
	private String name;
	private String productId;
	private float price;

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	@Override
	public String toString() {
		return "subject=" + subject + "&body=" + body + "&name=" + name + "&product_id=" + productId
				+ "&total_fee=" + price;
	}
}
