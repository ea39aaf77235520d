// Part of the in-app billing stand-in (see IabHelper): what the account owns.
package com.belnebex.bizo.tattoo.two.util;

public class Inventory {

	private final String ownedSku;

	Inventory(String ownedSku) {
		this.ownedSku = ownedSku;
	}

	public boolean hasPurchase(String sku) {
		return sku.equals(ownedSku);
	}
}
