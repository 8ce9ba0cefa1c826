/*
 * Exercises the screen that shows one shopping list: ticking items off, the cost fields, sorting,
 * showing completed items, keeping the screen on, exporting, barcode scanning, and the context and
 * options menus. groceries seeds a two-item list linked to priced products, and start opens the
 * screen for a list name. Tests then assert on the rows, the database and the started intents.
 * Several tests start a second screen on the same list to show that a choice was stored and not
 * just displayed.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class ViewShoppingListActivityTest extends AppTestCase {
    // The screen's option ids (sort, show/hide, edit list, help, keep screen on, export).
    private static final int SORT = 104, SHOW_HIDE = 101, EDIT = 102, HELP = 103, SCREEN = 105, EXPORT = 106;
    private static final String LIST = "Groceries";

    /** Groceries: Milk (quantity 2, 1.20 each, barcode UPC_A:123), Eggs (no quantity, default 12, 0.25). */
    private void groceries() {
        db.addShoppingList(LIST);
        db.addProductList("Shop");
        // Milk's product has no default quantity, so its row and cost use the item's own quantity
        // of 2.
        db.addProduct("Shop", product("Milk", null, 1.20));
        db.addProduct("Shop", product("Eggs", 12.0, 0.25));
        ShoppingListItem milk = item("Milk", "Shop", null);
        milk.setQuantity(2.0);
        milk.setBarcodeFormat("UPC_A");
        milk.setBarcodeNumber("123");
        db.addShoppingListItem(LIST, milk);
        // Eggs has no quantity of its own, so its row and cost fall back to the product default of
        // 12.
        db.addShoppingListItem(LIST, item("Eggs", "Shop", null));
    }

    private static ShoppingListItem item(String name, String productList, String notes) {
        ShoppingListItem i = new ShoppingListItem();
        i.setItemName(name);
        i.setProductListName(productList);
        i.setNotes(notes);
        return i;
    }

    /**
     * The list name travels as the shoppingListName extra.
     */
    private static ViewShoppingListActivity start(String list) {
        Intent intent = new Intent().putExtra("shoppingListName", list);
        return Robolectric.buildActivity(ViewShoppingListActivity.class, intent).setup().get();
    }

    private static ListView listView(Activity a) {
        return a.findViewById(R.id.viewShoppingListListView);
    }

    // Job 21
    @Test
    public void tapMovesItemToCompletedAndCompletedRowBack() {
        groceries();
        ViewShoppingListActivity a = start(LIST);
        // Row 0 is Milk; the tap moves it from the open items to the completed ones.
        tapRow(listView(a), 0);
        assertEquals(Arrays.asList("Milk"), db.getCompletedListItemNames(LIST));
        assertEquals(Arrays.asList("Eggs"), db.getShoppingListItemNames(LIST));

        shadowOf(a).clickMenuItem(SHOW_HIDE);
        // Here the open Eggs comes before the completed Milk, and only the completed row is
        // checked.
        assertEquals(Arrays.asList("Eggs (12)", "Milk (2)"), rows(listView(a)));
        assertFalse(listView(a).isItemChecked(0));
        assertTrue(listView(a).isItemChecked(1));
        // Tapping the checked row moves the item back to the open list.
        tapRow(listView(a), 1);
        assertTrue(db.getCompletedListItemNames(LIST).isEmpty());
        assertTrue(db.getShoppingListItemNames(LIST).contains("Milk"));
    }

    // Job 22
    @Test
    public void costShowsRemainingAndTotalHiddenWithoutPrices() {
        groceries();
        ViewShoppingListActivity a = start(LIST);
        assertEquals(Arrays.asList("Milk (2)", "Eggs (12)"), rows(listView(a)));
        // Cost is quantity times price: Milk 2 × 1.20 = 2.40 plus Eggs 12 × 0.25 = 3.00 gives
        // 5.40.
        assertEquals(money(5.40), text(a, R.id.viewShoppingListRemainingCostValueTextView));
        assertEquals(money(5.40), text(a, R.id.viewShoppingListTotalCostValueTextView));
        tapRow(listView(a), 0);
        // With Milk ticked off only Eggs' 3.00 remains, while the total stays 5.40.
        assertEquals(money(3.00), text(a, R.id.viewShoppingListRemainingCostValueTextView));
        assertEquals(money(5.40), text(a, R.id.viewShoppingListTotalCostValueTextView));

        db.addShoppingList("Plain");
        db.addShoppingListItem("Plain", item("Soap", null, null));
        ViewShoppingListActivity plain = start("Plain");
        assertEquals(Arrays.asList("Soap"), rows(listView(plain)));
        // A list with no priced items hides the whole cost area.
        assertEquals(View.GONE, plain.findViewById(R.id.viewShoppingListCostLayout).getVisibility());
    }

    // Job 23
    @Test
    public void sortDialogOrdersRowsAndStoresChoice() {
        db.addShoppingList(LIST);
        db.addProductList("Shop");
        db.addProductList("Bakery");
        db.addProduct("Shop", product("Apple", null, null));
        db.addProduct("Bakery", product("Bread", null, null));
        db.addShoppingListItem(LIST, item("Cheese", null, "b"));
        db.addShoppingListItem(LIST, item("Apple", "Shop", "c"));
        db.addShoppingListItem(LIST, item("Bread", "Bakery", "a"));
        // expected is indexed by the item's position in the sort dialog.
        List<List<String>> expected = Arrays.asList(
                Arrays.asList("Cheese", "Apple", "Bread"),   // none: as stored
                Arrays.asList("Apple", "Bread", "Cheese"),   // alphabetical
                Arrays.asList("Bread", "Cheese", "Apple"),   // notes
                Arrays.asList("Cheese", "Bread", "Apple"));  // product list, unlinked first
        ViewShoppingListActivity a = start(LIST);
        // The methods run out of order so each check follows a different earlier sort, and the
        // last pass returns to none.
        for (int method : new int[] {2, 1, 3, 0}) {
            shadowOf(a).clickMenuItem(SORT);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(method);
            assertEquals(expected.get(method), rows(listView(a)));
            assertEquals(method, ShoppingListUtil.getPreferences(a).getInt("sortMethod", -1));
            // A second screen on the same list shows the same order, so the choice is stored and
            // read on start.
            assertEquals(expected.get(method), rows(listView(start(LIST))));
        }
    }

    // Job 24
    @Test
    public void showAllStoredAndKeepScreenOnToggles() {
        groceries();
        ViewShoppingListActivity a = start(LIST);
        tapRow(listView(a), 0);
        // With completed items hidden, the ticked Milk drops out of the rows.
        assertEquals(Arrays.asList("Eggs (12)"), rows(listView(a)));
        shadowOf(a).clickMenuItem(SHOW_HIDE);
        assertEquals(Arrays.asList("Eggs (12)", "Milk (2)"), rows(listView(a)));
        // A new screen shows both rows, so the show-all choice is stored; the next toggle stores
        // hiding again.
        assertEquals(2, rows(listView(start(LIST))).size());
        shadowOf(a).clickMenuItem(SHOW_HIDE);
        assertEquals(Arrays.asList("Eggs (12)"), rows(listView(a)));
        assertEquals(1, rows(listView(start(LIST))).size());

        // Each click flips keep-screen-on on the screen's vertical layout.
        View layout = a.findViewById(R.id.viewShoppingListVerticalLayout);
        shadowOf(a).clickMenuItem(SCREEN);
        assertTrue(layout.getKeepScreenOn());
        shadowOf(a).clickMenuItem(SCREEN);
        assertFalse(layout.getKeepScreenOn());
    }

    // Job 25
    @Test
    public void exportWritesCsvToPickedDocument() throws Exception {
        groceries();
        ViewShoppingListActivity a = start(LIST);
        assertEquals(a.getString(R.string.export_shopping_list), shadowOf(a).getOptionsMenu().findItem(EXPORT).getTitle());
        shadowOf(a).clickMenuItem(EXPORT);
        File file = File.createTempFile("export", ".csv");
        file.deleteOnExit();
        // The document picker is answered with the temporary file, which the export then writes.
        Intent picker = pickerReturns(a, file);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested file name is the list name plus .csv.
        assertEquals(LIST + ".csv", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Milk writes its own quantity 2, while Eggs has none of its own, so its field is empty
        // even though its row shows the default 12.
        assertEquals(Arrays.asList("Milk,2,", "Eggs,,"), Files.readAllLines(file.toPath()));
    }

    // Job 26
    @Test
    public void scanTicksOffItemWithMatchingBarcodeOnly() {
        groceries();
        ViewShoppingListActivity a = start(LIST);
        a.findViewById(R.id.scanButton).performClick();
        // The scan button starts the ZXing scan intent for a result; receiveResult feeds each
        // answer back on that same intent.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // Same number but another format, so nothing is ticked off: number and format must both
        // agree.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "123").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // Right format with an unknown number matches nothing either.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "999").putExtra("SCAN_RESULT_FORMAT", "UPC_A"));
        assertTrue(db.getCompletedListItemNames(LIST).isEmpty());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "123").putExtra("SCAN_RESULT_FORMAT", "UPC_A"));
        // Only the exact UPC_A 123 match ticks off Milk, leaving Eggs as the only row.
        assertEquals(Arrays.asList("Milk"), db.getCompletedListItemNames(LIST));
        assertEquals(Arrays.asList("Eggs (12)"), rows(listView(a)));
    }

    // Job 27: ticking off the last item offers to delete the list; Cancel keeps it.
    @Test
    public void lastItemTickedOffOffersDeleteAndCancelKeepsList() {
        groceries();
        ViewShoppingListActivity a = start(LIST);
        tapRow(listView(a), 0);
        // Ticking off the first of two items brings up no dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Row 0 is now Eggs, the last open item, so ticking it brings up the delete question.
        tapRow(listView(a), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.delete_empty_shopping_list), shadowOf(dialog).getMessage());
        // Cancel keeps the list but still closes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getShoppingLists().contains(LIST));
        assertTrue(a.isFinishing());
    }

    // Job 27: context View / Edit / Remove (removing the last item, OK deletes the list), Edit list, Help.
    @Test
    public void contextMenuAndOptionsOpenScreensAndRemoveItems() {
        groceries();
        ViewShoppingListActivity a = start(LIST);
        // Context id 0 on row 0 opens Milk in the item viewer.
        selectContextItem(a, listView(a), 0, 0);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewShoppingListItemActivity.class.getName(), view.getComponent().getClassName());
        Activity item = Robolectric.buildActivity(ViewShoppingListItemActivity.class, view).setup().get();
        assertEquals("Milk", text(item, R.id.viewShoppingListItemItemTextView));
        // Context id 1 on row 1 opens Eggs in the editor, passed as a serialized ShoppingListItem.
        selectContextItem(a, listView(a), 1, 1);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditShoppingListItemActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Eggs", ((ShoppingListItem) edit.getSerializableExtra("shoppingListItem")).getItemName());

        shadowOf(a).clickMenuItem(HELP);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpScreenActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(R.string.help_view_shopping_list_screen, help.getIntExtra("help_page", -1));

        // Context id 2 removes Milk outright, without adding it to the completed items.
        selectContextItem(a, listView(a), 2, 0);
        assertEquals(Arrays.asList("Eggs"), db.getShoppingListItemNames(LIST));
        assertTrue(db.getCompletedListItemNames(LIST).isEmpty());
        // Removing Eggs, now the only item, brings up the delete question; OK deletes the list and
        // closes the screen.
        selectContextItem(a, listView(a), 2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db.getShoppingLists().contains(LIST));
        assertTrue(a.isFinishing());

        // Re-seeds the deleted list so a fresh screen can test the Edit list option.
        groceries();
        ViewShoppingListActivity b = start(LIST);
        // The Edit list option opens the list editor on the whole list, passing its name.
        shadowOf(b).clickMenuItem(EDIT);
        Intent editList = shadowOf(b).getNextStartedActivity();
        assertEquals(EditShoppingListActivity.class.getName(), editList.getComponent().getClassName());
        assertEquals(LIST, editList.getStringExtra("shoppingListName"));
    }
}
