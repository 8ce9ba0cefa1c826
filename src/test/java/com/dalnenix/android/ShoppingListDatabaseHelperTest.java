/*
 * Checks what the database helper db holds on a fresh install and how it upgrades older files.
 * oldDatabase writes a raw SQLite file with an older schema before db opens it. The upgrade test
 * then checks the new version, the completed items, and the preferences moved from per-screen
 * files into ShoppingListUtil.getPreferences.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShoppingListDatabaseHelperTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshDatabaseHoldsTheSeededProductLists() {
        // Product list names and their comma-separated seed strings pair up by index.
        int[] names = {R.string.drugstore, R.string.groceries, R.string.travel_checklist};
        int[] items = {R.string.product_list_drugstore, R.string.product_list_groceries, R.string.product_list_travel_checklist};
        List<String> lists = new ArrayList<>();
        for (int name : names) {
            lists.add(context.getString(name));
        }
        // At first only the three seeded lists exist, in this order.
        assertEquals(lists, db.getProductLists());
        for (int i = 0; i < names.length; i++) {
            List<String> seeded = new ArrayList<>();
            for (Product product : db.getProducts(lists.get(i))) {
                seeded.add(product.getItemName());
                // Every seeded product gets a default quantity of 1.
                assertEquals(1.0, product.getDefaultQuantity(), 0);
            }
            // Products come back in the order their names appear in the seed string.
            assertEquals(Arrays.asList(context.getString(items[i]).split(",")), seeded);
        }
    }

    /** Builds the database file as version {@code version} left it, before the helper opens it. */
    private void oldDatabase(int version) {
        // Deleting first drops the file db upgraded in the previous pass, so each version starts
        // from its own tables.
        context.deleteDatabase("ShoppingList.db");
        File file = context.getDatabasePath("ShoppingList.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE SHOPPING_LISTS (ListName VARCHAR)");
        old.execSQL("CREATE TABLE SHOPPING_LIST_ITEMS (ListName VARCHAR, ProductList VARCHAR, Item VARCHAR, Quantity INT(5), Notes VARCHAR)");
        old.execSQL("CREATE TABLE PRODUCT_LISTS (ProductList VARCHAR)");
        old.execSQL("CREATE TABLE PRODUCT_LIST_ITEMS (ProductList VARCHAR, Item VARCHAR, Description VARCHAR, DefaultQuantity INT(5.2), Unit VARCHAR, Price INT(5.2))");
        if (version > 1) {
            // Versions 2 and 3 add the completed items and preference tables, plus one Tea product
            // under Food; Gone is a completed item with no matching product.
            old.execSQL("CREATE TABLE COMPLETED_LIST_ITEMS (ListName VARCHAR, ProductList VARCHAR, Item VARCHAR, Quantity INT(5), Notes VARCHAR)");
            old.execSQL("CREATE TABLE USER_PREFERENCES (property VARCHAR, value VARCHAR)");
            old.execSQL("INSERT INTO PRODUCT_LIST_ITEMS (ProductList, Item) VALUES ('Food', 'Tea')");
            old.execSQL("INSERT INTO COMPLETED_LIST_ITEMS (ListName, ProductList, Item) VALUES ('Week', 'Food', 'Tea'), ('Week', 'Food', 'Gone')");
        }
        // The helper compares this stored version with its own to choose the upgrade steps to run.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void versions1To3UpgradeDetachOrphansAndMovePreferences() {
        for (int version = 1; version <= 3; version++) {
            oldDatabase(version);
            SharedPreferences prefs = ShoppingListUtil.getPreferences(context);
            // Clears what the previous pass moved in, so only this version's upgrade can set these
            // values.
            prefs.edit().clear().commit();
            // sortMethod takes the version number so each pass has its own value to find after the
            // move.
            context.getSharedPreferences("ViewShoppingListActivity", 0).edit()
                    .putBoolean("removeItems", false).putInt("sortMethod", version).commit();
            context.getSharedPreferences("MainShoppingListActivity", 0).edit()
                    .putBoolean("onlineBarcodeLookup", false).commit();

            // Opening for writing runs the upgrade, and each old version ends at 4.
            assertEquals(4, db.getWritableDatabase().getVersion());
            // Closing before the next pass lets oldDatabase replace the file.
            db.close();

            List<ShoppingListItem> completed = db.getCompletedListItems("Week");
            // Version 1 had no completed table, so Week has none; versions 2 and 3 keep both rows.
            assertEquals(version == 1 ? 0 : 2, completed.size());
            if (version == 2) {
                // Tea still exists under Food and keeps its link, while Gone matches no product
                // and loses its product list.
                assertEquals("Food", completed.get(0).getProductListName());
                assertNull(completed.get(1).getProductListName());
            }
            assertFalse(prefs.getBoolean("removeItems", true));
            assertEquals(version, prefs.getInt("sortMethod", 0));
            assertFalse(prefs.getBoolean("onlineBarcodeLookup", true));
            // The old per-screen preference files end up empty once their values are moved.
            assertTrue(context.getSharedPreferences("ViewShoppingListActivity", 0).getAll().isEmpty());
            assertTrue(context.getSharedPreferences("MainShoppingListActivity", 0).getAll().isEmpty());
        }
    }
}
