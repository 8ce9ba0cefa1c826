/*
 * Holds the content URI, MIME types and column names that callers of the content provider use for
 * product list rows; it shares its authority with ShoppingListEntry.
 */
package com.dalnenix.android.shoppinglistplus;

import android.net.Uri;

public class ProductListEntry{
	
	/**
	 * Qualifying the name lets this refer to PRODUCT_LIST declared below; as a compile-time
	 * constant it is already "ProductList" here, giving "ProductList ASC".
	 */
	public static final String DEFAULT_SORT_ORDER = ProductListEntry.PRODUCT_LIST + " ASC";

    public static final String AUTHORITY = "com.dalnenix.android.shoppinglistplus";
    public static final String PATH = "productlistentry";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dalnenix.productlistentry";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dalnenix.productlistentry";

    public static final String PRODUCT_LIST = "ProductList";
    public static final String PRODUCT = "Item";
    public static final String DEFAULT_QUANTITY = "DefaultQuantity";
    public static final String UNIT = "Unit";
    public static final String DESCRIPTION = "Description";
    public static final String PRICE = "Price";

}
