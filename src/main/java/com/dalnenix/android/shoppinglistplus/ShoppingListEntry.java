/*
 * Holds the content URI, MIME types and column names for shopping list item rows served by the
 * content provider.
 */
package com.dalnenix.android.shoppinglistplus;

import android.net.Uri;

public class ShoppingListEntry {
	
	public static final String DEFAULT_SORT_ORDER = ShoppingListEntry.LIST_NAME + " ASC";

    public static final String AUTHORITY = "com.dalnenix.android.shoppinglistplus";
    public static final String PATH = "shoppinglistentry";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dalnenix.shoppinglistentry";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dalnenix.shoppinglistentry";

    public static final String LIST_NAME = "ListName";
    /**
     * Same column name as ProductListEntry.PRODUCT_LIST, so the provider's update strips it from
     * shopping list values too.
     */
    public static final String PRODUCT_LIST = "ProductList";
    public static final String ITEM = "Item";
    public static final String QUANTITY = "Quantity";
    public static final String NOTES = "Notes";

}
