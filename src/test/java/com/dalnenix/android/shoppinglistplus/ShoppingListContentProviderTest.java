/*
 * Drives the shopping list and product content provider through the application's ContentResolver,
 * as another app would, and checks each change by reading rows back through the same resolver.
 * Values go in through values(), rows come back as pipe-joined strings from rows(), and single
 * rows are addressed by entry() uris of the form table/list/item. The database from AppTestCase
 * starts with 17 product rows, and the counts in both tests rely on that.
 */
package com.dalnenix.android.shoppinglistplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalnenix.android.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShoppingListContentProviderTest extends AppTestCase {
    private static final Uri SHOP = ShoppingListEntry.CONTENT_URI;
    private static final Uri PRODUCTS = ProductListEntry.CONTENT_URI;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes keys and values in alternating order, so pairs needs an even length; each value must
     * be a Double or a String, since anything else fails the String cast.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Double) {
                values.put((String) pairs[i], (Double) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return values;
    }

    /** Each row as its columns joined by "|". */
    private List<String> rows(Uri uri) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // A null column appends as the text null, so a row without product list,
                    // quantity or notes reads as Week|null|Milk|null|null.
                    row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * For example, PRODUCTS with Food and Tea gives PRODUCTS/Food/Tea, the same uri that insert is
     * expected to return for that row.
     */
    private static Uri entry(Uri table, String list, String item) {
        return Uri.parse(table + "/" + list + "/" + item);
    }

    @Test
    public void anotherAppInsertsQueriesUpdatesAndDeletesEntries() {
        Uri tea = entry(PRODUCTS, "Food", "Tea");
        assertEquals(tea, resolver.insert(PRODUCTS, values(ProductListEntry.PRODUCT_LIST, "Food", ProductListEntry.PRODUCT, "Tea",
                ProductListEntry.DESCRIPTION, "Green", ProductListEntry.DEFAULT_QUANTITY, 2.0, ProductListEntry.UNIT, "box", ProductListEntry.PRICE, 3.5)));
        Uri weekTea = entry(SHOP, "Week", "Tea");
        assertEquals(weekTea, resolver.insert(SHOP, values(ShoppingListEntry.LIST_NAME, "Week", ShoppingListEntry.ITEM, "Tea",
                ShoppingListEntry.QUANTITY, 3.0, ShoppingListEntry.NOTES, "loose", ShoppingListEntry.PRODUCT_LIST, "Food")));
        resolver.insert(SHOP, values(ShoppingListEntry.LIST_NAME, "Week", ShoppingListEntry.ITEM, "Milk"));

        assertEquals(Arrays.asList("Food|Tea|Green|2|box|3.5"), rows(tea));
        // The 17 starting rows plus Tea.
        assertEquals(18, rows(PRODUCTS).size());
        assertEquals(Arrays.asList("Week|Food|Tea|3|loose", "Week|null|Milk|null|null"), rows(SHOP));

        // The update reports one row, yet the next read still shows Tea, so only the notes change
        // and the row keeps its address.
        assertEquals(1, resolver.update(weekTea, values(ShoppingListEntry.ITEM, "Coffee", ShoppingListEntry.NOTES, "bag"), null, null));
        assertEquals(Arrays.asList("Week|Food|Tea|3|bag"), rows(weekTea));

        assertEquals(1, resolver.delete(weekTea, null, null));
        assertEquals(Arrays.asList("Week|null|Milk|null|null"), rows(SHOP));
        // As a LIKE pattern the underscore would also match Milk; deleting M_lk leaves Milk in
        // place, so the item in the uri is matched literally.
        resolver.insert(SHOP, values(ShoppingListEntry.LIST_NAME, "Week", ShoppingListEntry.ITEM, "M_lk"));
        assertEquals(1, resolver.delete(entry(SHOP, "Week", "M_lk"), null, null));
        assertEquals(Arrays.asList("Week|null|Milk|null|null"), rows(SHOP));
        // Deleting the whole product table returns the count of every row, and afterwards the
        // database reports no product lists either.
        assertEquals(18, resolver.delete(PRODUCTS, null, null));
        assertEquals(0, rows(PRODUCTS).size());
        assertEquals(0, db.getProductLists().size());
    }

    @Test
    public void getTypeNamesAllFourFormsAndUnknownUriOrConditionalDeleteIsRefused() {
        assertEquals(ShoppingListEntry.CONTENT_TYPE, resolver.getType(SHOP));
        assertEquals(ShoppingListEntry.CONTENT_ITEM_TYPE, resolver.getType(entry(SHOP, "Week", "Tea")));
        assertEquals(ProductListEntry.CONTENT_TYPE, resolver.getType(PRODUCTS));
        assertEquals(ProductListEntry.CONTENT_ITEM_TYPE, resolver.getType(entry(PRODUCTS, "Food", "Tea")));

        Uri unknown = Uri.parse("content://" + ShoppingListEntry.AUTHORITY + "/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        // A delete with a selection on the product table is refused, and the count below shows
        // that none of the 17 starting rows was removed.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(PRODUCTS, "Item like ?", new String[] {"Milk"}));
        assertEquals(17, rows(PRODUCTS).size());
    }
}
