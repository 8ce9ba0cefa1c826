/*
 * Exercises the product editor and the product viewer, both reached from a product list screen.
 * Each test stores data through the database helper, drives the screens through Robolectric, and
 * then reads the data back. Renaming a product must carry over to the shopping list items linked
 * to it. A scan must save its barcode on the product. Removing a product must keep its items but
 * unlink them.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EditProductItemActivityTest extends AppTestCase {

    /**
     * Stores shopping list Week holding Milk linked to product list Groceries, then fully starts
     * the Groceries product list screen; the tests expect Milk at row 0 there.
     */
    private EditProductListActivity groceries() {
        db.addShoppingList("Week");
        ShoppingListItem milk = new ShoppingListItem();
        milk.setItemName("Milk");
        milk.setProductListName("Groceries");
        db.addShoppingListItem("Week", milk);
        Intent intent = new Intent().putExtra("productListName", "Groceries");
        return Robolectric.buildActivity(EditProductListActivity.class, intent).setup().get();
    }

    /**
     * Follows the last intent the from screen started, checks that it targets cls, and builds cls
     * from that same intent so its extras arrive unchanged.
     */
    private static <T extends Activity> T open(Class<T> cls, Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    @Test
    public void tapOpensProductAndSaveRenamesItAndLinkedItems() {
        EditProductListActivity list = groceries();
        ListView lv = list.findViewById(R.id.list);
        tapRow(lv, 0);

        EditProductItemActivity edit = open(EditProductItemActivity.class, list);
        assertEquals("Milk", text(edit, R.id.editProductItemEditText));
        // Milk was never given a default quantity, yet the editor must show 1.0.
        assertEquals("1.0", text(edit, R.id.editProductDefaultQuantityEditText));
        type(edit, R.id.editProductItemEditText, "Whole milk");
        type(edit, R.id.editProductPriceEditText, "1.25");
        edit.findViewById(R.id.editProductSaveButton).performClick();

        // After the save, the old name must be gone from Groceries, and the Week item must carry
        // the new name while staying linked to Groceries.
        assertTrue(edit.isFinishing());
        assertEquals(1.25, db.getProduct("Groceries", "Whole milk").getPrice(), 0);
        assertFalse(db.getProductListItems("Groceries").contains("Milk"));
        ShoppingListItem item = db.getShoppingListItems("Week").get(0);
        assertEquals("Whole milk", item.getItemName());
        assertEquals("Groceries", item.getProductListName());

        // With null as the second argument, updateProduct must leave the linked item's name as it
        // is.
        db.updateProduct("Groceries", null, db.getProduct("Groceries", "Whole milk"));
        assertEquals("Whole milk", db.getShoppingListItems("Week").get(0).getItemName());
    }

    @Test
    public void scanStoresBarcodeOnProduct() throws Exception {
        ShoppingListUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("onlineBarcodeLookup", false).commit();
        // No product Eggs is stored yet. After the scan it must exist with the scanned number, its
        // format and a default quantity of 1.0.
        Intent intent = new Intent().putExtra("productListName", "Groceries").putExtra("productListItem", "Eggs");
        EditProductItemActivity edit = Robolectric.buildActivity(EditProductItemActivity.class, intent).setup().get();

        edit.findViewById(R.id.editProductScanButton).performClick();
        Intent scan = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "789").putExtra("SCAN_RESULT_FORMAT", "EAN_8"));
        // The scan result is not handled at once, so the main looper is idled until the editor
        // finishes before the product is read back.
        waitFor(edit::isFinishing);
        Product eggs = db.getProduct("Groceries", "Eggs");
        assertEquals("789", eggs.getBarcodeNumber());
        assertEquals("EAN_8", eggs.getBarcodeFormat());
        assertEquals(1.0, eggs.getDefaultQuantity(), 0);
    }

    @Test
    public void contextViewShowsProductAndRemoveUnlinksItems() {
        Product tea = new Product();
        tea.setItemName("Tea");
        tea.setDescription("green");
        tea.setUnit("box");
        tea.setPrice(3.5);
        db.addProduct("Groceries", tea);
        EditProductListActivity list = groceries();

        // Context item 0 on row 7 must open the viewer for Tea, showing its description, unit and
        // price as stored.
        selectContextItem(list, list.findViewById(R.id.list), 0, 7);
        ViewProductItemActivity view = open(ViewProductItemActivity.class, list);
        assertEquals("Tea", text(view, R.id.viewProductItemTextView));
        assertEquals("green", text(view, R.id.viewProductDescriptionTextView));
        assertEquals("box", text(view, R.id.viewProductUnitTextView));
        assertEquals("3.5", text(view, R.id.viewProductPriceTextView));

        // Context item 2 on row 0 removes Milk from Groceries; the Week item keeps its name but
        // loses its product list link.
        selectContextItem(list, list.findViewById(R.id.list), 2, 0);
        assertFalse(db.getProductListItems("Groceries").contains("Milk"));
        ShoppingListItem item = db.getShoppingListItems("Week").get(0);
        assertEquals("Milk", item.getItemName());
        assertNull(item.getProductListName());
    }
}
