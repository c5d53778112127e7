package com.solrafen.snappii.config.controls;

/**
 * One line of the shopping cart. The price is kept as the text it was offered with, e.g. "$1.50".
 */
public class ShoppingCartItem {
	private String name;
	private String price;
	private int count;

	public ShoppingCartItem(String name, String price, int count) {
		this.name = name;
		this.price = price;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public String getPrice() {
		return price;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
