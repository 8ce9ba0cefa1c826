/*
 * Serializable record of a product's catalog data: name, description, default quantity, unit,
 * price, and barcode format and number. Quantity and price can be set either as Doubles or parsed
 * from an EditText, where an empty field stores null.
 */
package com.dalnenix.android;

import android.widget.EditText;

import java.io.Serializable;

public class Product implements Serializable, Comparable<Product> {


	/**
	 * Fixed so that serialized instances stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String itemName;
	private String description;
	/**
	 * Boxed Double so that null can mean "no default quantity", as opposed to zero.
	 */
	private Double defaultQuantity;
	private String unit;
	private Double price;
	private String barcodeFormat;
	private String barcodeNumber;

		
	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getDefaultQuantity() {
		return defaultQuantity;
	}
	
	/**
	 * Empty text clears the value to null. Text such as "2.5" becomes 2.5, while non-numeric text
	 * like "abc" makes Double.valueOf throw NumberFormatException.
	 */
	public void setDefaultQuantity(EditText defaultQuantityEditText) {
		String defaultQuantitytext = defaultQuantityEditText.getText().toString();
		if (defaultQuantitytext != null && defaultQuantitytext.length() > 0) {
			this.defaultQuantity = Double.valueOf(defaultQuantitytext);
		} else {
			this.defaultQuantity = null;
		}
		
	}
	
	public void setDefaultQuantity(Double defaultQuantity) {
		this.defaultQuantity = defaultQuantity;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Double getPrice() {
		return price;
	}

	/**
	 * Parsed in the same way as the default quantity: empty gives null, and invalid text throws
	 * NumberFormatException.
	 */
	public void setPrice(EditText priceEditText) {
		String pricetext = priceEditText.getText().toString();
		if (pricetext != null && pricetext.length() > 0) {
			this.price = Double.valueOf(pricetext);
		} else {
			this.price = null;
		}
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public String getBarcodeFormat() {
		return barcodeFormat;
	}

	public void setBarcodeFormat(String barcodeFormat) {
		this.barcodeFormat = barcodeFormat;
	}

	public String getBarcodeNumber() {
		return barcodeNumber;
	}

	public void setBarcodeNumber(String barcodeNumber) {
		this.barcodeNumber = barcodeNumber;
	}

	/**
	 * Natural order is by itemName, as for ShoppingListItem. Both names must be non-null.
	 */
	public int compareTo(Product another) {
		return this.itemName.compareTo(another.itemName);
	}

	/**
	 * The item name, which list rows show and use as the product's key.
	 */
	@Override
	public String toString() {
		return itemName;
	}
}
