// Part of the in-app billing stand-in (see IabHelper): one purchase.
package com.belnebex.bizo.tattoo.two.util;

public class Purchase {

	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
