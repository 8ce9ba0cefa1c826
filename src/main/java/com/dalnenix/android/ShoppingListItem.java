/*
 * One entry on a shopping list: item name, optional quantity, notes, the product list it came
 * from, and an optional linked Product. The barcode getters return the item's own value when it is
 * set; otherwise they fall back to the linked product's value. Natural order is by item name. Two
 * shared comparators order items by product list name or by notes. In both, a null item or a null
 * field sorts before any non-null one. Each comparator is built on its first request and reused
 * after that.
 */
package com.dalnenix.android;

import android.widget.EditText;

import java.io.Serializable;
import java.util.Comparator;

public class ShoppingListItem implements Serializable, Comparable<ShoppingListItem> {

	private static final long serialVersionUID = 1L;
	
    /**
     * Filled on the first call to its getter and reused after that.
     */
    private static Comparator<ShoppingListItem> productListComparator;
    private static Comparator<ShoppingListItem> notesComparator;
	

    /**
     * Orders by product list name, case-sensitive. For example, an item with no list name comes
     * before one in "Bakery", and "Bakery" comes before "Dairy".
     */
    public static Comparator<ShoppingListItem> getProductListComparator() {
    	if (productListComparator == null) {
    		productListComparator = new Comparator<ShoppingListItem>() {
    			public int compare(ShoppingListItem object1, ShoppingListItem object2) {
    				if (object1 == null && object2 == null) return 0;
    				if (object1 == null) return -1;
    				if (object2 == null) return 1;
    				if (object1.getProductListName() == null && object2.getProductListName() == null) return 0;
    				if (object1.getProductListName() == null) return -1;
    				if (object2.getProductListName() == null) return 1;
    				return object1.getProductListName().compareTo(object2.getProductListName());
    			}
    		};
    	}
    	return productListComparator;
    }
  
    
    /**
     * Same null-first rules as the product list comparator, applied to notes: a null note sorts
     * before "buy two".
     */
    public static Comparator<ShoppingListItem> getNotesComparator() {
    	if (notesComparator == null) {
    		notesComparator = new Comparator<ShoppingListItem>() {
    			public int compare(ShoppingListItem object1, ShoppingListItem object2) {
    				if (object1 == null && object2 == null) return 0;
    				if (object1 == null) return -1;
    				if (object2 == null) return 1;
    				if (object1.getNotes() == null && object2.getNotes() == null) return 0;
    				if (object1.getNotes() == null) return -1;
    				if (object2.getNotes() == null) return 1;
    				return object1.getNotes().compareTo(object2.getNotes());
    			}
    		};
    	}
    	return notesComparator;
    }
  
    
    
	private String itemName;
	
	/**
	 * Null means no quantity was entered.
	 */
	private Double quantity;
	
	private String notes;
	
	/**
	 * Name of the product list this item came from; the product list comparator sorts on it.
	 */
	private String productListName;
	
	
	// When these are not set here, the getters fall back to the Product's values
	private String barcodeFormat;
	private String barcodeNumber;


	
	/**
	 * Optional link used only as the fallback source for the barcode values.
	 */
	private Product product;
	

	public String getProductListName() {
		return productListName;
	}


	public void setProductListName(String productListName) {
		this.productListName = productListName;
	}
	
	
	public String getItemName() {
		return itemName;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	
	
	public Double getQuantity() {
		return quantity;
	}

	
	/**
	 * Empty text clears the quantity to null; text that is not a number makes Double.valueOf throw
	 * NumberFormatException.
	 */
	public void setQuantity(EditText quantityEditText) {
		String quantitytext = quantityEditText.getText().toString();
		if (quantitytext != null && quantitytext.length() > 0) {
			this.quantity = Double.valueOf(quantitytext);
		} else {
			this.quantity = null;
		}
	}
	
	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}


	public String getNotes() {
		return notes;
	}


	public void setNotes(String notes) {
		this.notes = notes;
	}


	/**
	 * Only null falls through, so an empty string set here still wins over the product's value. If
	 * neither value is set, or no product is linked, the result is null.
	 */
	public String getBarcodeFormat() {
		if (this.barcodeFormat != null) {
			return this.barcodeFormat;
		} else if (this.product != null) {
			return this.product.getBarcodeFormat();
		} else {
			return null;
		}
	}


	public void setBarcodeFormat(String barcodeFormat) {
		this.barcodeFormat = barcodeFormat;
	}


	/**
	 * Uses the same fallback as the barcode format: the item's own value if non-null, then the
	 * linked product's value, then null.
	 */
	public String getBarcodeNumber() {
		if (this.barcodeNumber != null) {
			return this.barcodeNumber;
		} else if (this.product != null) {
			return this.product.getBarcodeNumber();
		} else {
			return null;
		}
	}


	public void setBarcodeNumber(String barcodeNumber) {
		this.barcodeNumber = barcodeNumber;
	}


	public Product getProduct() {
		return product;
	}


	public void setProduct(Product product) {
		this.product = product;
	}


	
	/**
	 * Compares item names with String order. Both names must be non-null, and a null argument
	 * throws NullPointerException.
	 */
	public int compareTo(ShoppingListItem another) {
		return this.itemName.compareTo(another.itemName);
	}
	
	
}
