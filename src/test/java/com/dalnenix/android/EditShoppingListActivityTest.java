/*
 * Exercises the shopping list editor on a list named Groceries. It covers quick add and the "name
 * (product list)" form that links an item to a product. It also covers product lookup from a
 * chosen product list, barcode scans, CSV and clipboard import, the item editor and viewer reached
 * by tap or context menu, and the options menu. Data is stored and read back through the database
 * helper. Where the screen finishes its work later, the looper is idled or the screen resumed
 * until the expected rows appear.
 */
package com.dalnenix.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class EditShoppingListActivityTest extends AppTestCase {
    /**
     * Serves both as the shopping list name and, in some tests, as a product list name, so "Milk
     * (Groceries)" refers to a product list of the same name.
     */
    private static final String LIST = "Groceries";

    /**
     * Stores LIST and builds the editor on it, fully started; the controller is kept where a test
     * must pause and resume the screen.
     */
    private ActivityController<EditShoppingListActivity> controller() {
        db.addShoppingList(LIST);
        Intent intent = new Intent().putExtra("shoppingListName", LIST);
        return Robolectric.buildActivity(EditShoppingListActivity.class, intent).setup();
    }

    private EditShoppingListActivity start() {
        return controller().get();
    }

    private void add(String name) {
        ShoppingListItem item = new ShoppingListItem();
        item.setItemName(name);
        db.addShoppingListItem(LIST, item);
    }

    /**
     * Checks that the intent the editor started targets cls, then builds cls from that very intent
     * so the extras reach it unchanged.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent started) {
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /**
     * Names of the list's items in their stored order, as the assertions compare them.
     */
    private List<String> names() {
        return db.getShoppingListItemNames(LIST);
    }

    /**
     * Returns the first stored item with exactly this name, and fails with the current names when
     * there is none.
     */
    private ShoppingListItem item(String name) {
        for (ShoppingListItem item : db.getShoppingListItems(LIST)) {
            if (item.getItemName().equals(name)) return item;
        }
        throw new AssertionError(name + " not in " + names());
    }

    private static EditText input(Activity a) {
        return a.findViewById(R.id.editShoppingListNewItemEditText);
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void quickAddByAddEnterAndDoneLinksSuggestionForm() {
        EditShoppingListActivity activity = start();
        EditText in = input(activity);
        // Three add paths are tried in turn: the Add button, an Enter key pressed down and up, and
        // the IME done action. The final Add with empty text must add nothing.
        in.setText("Bread");
        click(activity, R.id.addButton);
        in.setText("Milk (Groceries)");
        in.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        in.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        in.setText("Tea");
        in.onEditorAction(EditorInfo.IME_ACTION_DONE);
        in.setText("");
        click(activity, R.id.addButton);

        // "Milk (Groceries)" is stored as Milk, linked to product list Groceries and to a product
        // named Milk; Bread, typed plainly, stays unlinked.
        assertEquals(asList("Bread", "Milk", "Tea"), names());
        assertEquals(3, list(activity).getCount());
        assertEquals("", in.getText().toString());
        assertNull(item("Bread").getProductListName());
        assertEquals(LIST, item("Milk").getProductListName());
        assertEquals("Milk", item("Milk").getProduct().getItemName());

        // Text holding a bracket but not the whole "name (list)" shape is stored as typed and left
        // unlinked.
        in.setText("(Salt");
        click(activity, R.id.addButton);
        in.setText("Soap (");
        click(activity, R.id.addButton);
        assertEquals(asList("Bread", "Milk", "Tea", "(Salt", "Soap ("), names());
        assertNull(item("Soap (").getProductListName());
    }

    @Test
    public void suggestionFormNamingListWithoutThatProductStoresItemUnlinkedOnce() {
        // Milk starts out as a completed entry of the list.
        ShoppingListItem done = new ShoppingListItem();
        done.setItemName("Milk");
        db.addCompletedListItem(LIST, done);
        EditShoppingListActivity activity = start();
        // No product Milk is stored under Drugstore, so Milk becomes a plain, unlinked item. The
        // later lower-case "milk" must not add a second one, and the completed Milk entry must be
        // gone.
        input(activity).setText("Milk (Drugstore)");
        click(activity, R.id.addButton);
        input(activity).setText("milk");
        click(activity, R.id.addButton);

        assertEquals(asList("Milk"), names());
        assertNull(item("Milk").getProductListName());
        assertNull(item("Milk").getProduct());
        assertTrue(db.getCompletedListItemNames(LIST).isEmpty());
    }

    @Test
    public void suggestionFormInOtherCaseLinksProductAsStoredForShopping() {
        // Dairy's Milk has default quantity 2.0 and price 1.5. Typing it in another case must
        // still link it, so the viewer shows "Milk (2)" and a total of 2 × 1.5 = 3.0 in the
        // device's currency format.
        db.addProductList("Dairy");
        db.addProduct("Dairy", product("Milk", 2.0, 1.5));
        EditShoppingListActivity activity = start();
        input(activity).setText("milk (dairy)");
        click(activity, R.id.addButton);

        ViewShoppingListActivity view = Robolectric.buildActivity(ViewShoppingListActivity.class,
                new Intent().putExtra("shoppingListName", LIST)).setup().get();
        assertEquals(asList("Milk (2)"), rows(view.findViewById(R.id.viewShoppingListListView)));
        assertEquals(money(3.0), text(view, R.id.viewShoppingListTotalCostValueTextView));
    }

    @Test
    public void lookupAddsTickedProductsOfSpinnerListAndCancelAddsNothing() {
        // The product list spinner is set to position 1. The started lookup screen must receive
        // LIST as productListName and show seven products.
        EditShoppingListActivity activity = start();
        ((Spinner) activity.findViewById(R.id.inventorySpinner)).setSelection(1);
        click(activity, R.id.inventoryLookupButton);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LIST, started.getStringExtra("productListName"));
        LookUpListProductsActivity lookup = open(LookUpListProductsActivity.class, started);
        ListView products = lookup.findViewById(R.id.productListLookupList);
        assertEquals(7, products.getCount());
        // Menu item 0 ticks every row and item 1 clears them all. Rows 0 and 2 are then ticked,
        // and their products, Milk and Bread, must be added linked to LIST.
        shadowOf(lookup).clickMenuItem(0);
        assertEquals(7, products.getCheckedItemCount());
        shadowOf(lookup).clickMenuItem(1);
        assertEquals(0, products.getCheckedItemCount());
        tapRow(products, 0);
        tapRow(products, 2);
        click(lookup, R.id.productListLookupButtonAddButton);
        assertTrue(lookup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lookup).getResultCode());
        // The lookup screen's result is handed back to the editor by hand, as Android would
        // deliver it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(lookup).getResultIntent());

        assertEquals(asList("Milk", "Bread"), names());
        assertEquals(2, list(activity).getCount());
        assertEquals(LIST, item("Milk").getProductListName());
        assertEquals(LIST, item("Bread").getProductListName());

        click(activity, R.id.inventoryLookupButton);
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LIST, started.getStringExtra("productListName"));
        lookup = open(LookUpListProductsActivity.class, started);
        tapRow(lookup.findViewById(R.id.productListLookupList), 3);
        // A ticked row followed by Cancel returns RESULT_CANCELED and must add nothing.
        click(lookup, R.id.productListLookupButtonCancelButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lookup).getResultCode());
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, shadowOf(lookup).getResultIntent());
        assertEquals(asList("Milk", "Bread"), names());

        // With every product list removed, a newly started editor must start no lookup screen when
        // the button is pressed.
        for (String productList : db.getProductLists()) {
            db.removeProductList(productList);
        }
        EditShoppingListActivity withoutProductLists = start();
        click(withoutProductLists, R.id.inventoryLookupButton);
        assertNull(shadowOf(withoutProductLists).getNextStartedActivityForResult());
    }

    @Test
    public void scanStoresTypedNameWithBarcodeOrItemNumber() throws Exception {
        ShoppingListUtil.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("onlineBarcodeLookup", false).commit();
        EditShoppingListActivity activity = start();
        // Apples, typed before the scan, names the stored item, and the field is emptied
        // afterwards. The next scan, with nothing typed, names its item Item 123.
        input(activity).setText("Apples");
        scan(activity, "4006381333931");
        waitFor(() -> names().contains("Apples"));
        assertEquals("EAN_13", item("Apples").getBarcodeFormat());
        assertEquals("4006381333931", item("Apples").getBarcodeNumber());
        assertEquals("", input(activity).getText().toString());

        scan(activity, "123");
        waitFor(() -> names().contains("Item 123"));
        assertEquals("123", item("Item 123").getBarcodeNumber());
        assertEquals(2, list(activity).getCount());
    }

    /**
     * Presses scan, checks that the scan intent was started for a result, and answers it with
     * number in EAN_13 format.
     */
    private static void scan(Activity activity, String number) {
        click(activity, R.id.scanButton);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", number).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    }

    @Test
    public void csvImportReadsNameQuantityAndNotes() throws Exception {
        ActivityController<EditShoppingListActivity> controller = controller();
        EditShoppingListActivity activity = controller.get();
        // With storage reported as removed, import (menu item 101) must open no picker and show
        // the no-SD-card alert instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(activity).clickMenuItem(101);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.no_sd_card_found),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = File.createTempFile("import", ".csv");
        file.deleteOnExit();
        // The columns are name, quantity and notes; Eggs leaves quantity and notes empty.
        Files.write(file.toPath(), "Milk,2,fresh\nEggs,,\n".getBytes("UTF-8"));
        shadowOf(activity).clickMenuItem(101);
        // The picker that was asked for must be an open-document request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickerReturns(activity, file).getAction());

        // The list is refreshed on resume, so the screen is paused and resumed until the import's
        // two rows show.
        resumeUntil(controller, () -> list(activity).getCount() == 2);
        assertEquals(asList("Milk", "Eggs"), names());
        assertEquals(2.0, item("Milk").getQuantity(), 0);
        assertEquals("fresh", item("Milk").getNotes());
        assertEquals(2, list(activity).getCount());

        // A picked file that no longer exists must end the progress dialog with an alert naming
        // the file, leaving the items unchanged.
        assertTrue(file.delete());
        shadowOf(activity).clickMenuItem(101);
        pickerReturns(activity, file);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(file.getName()));
        assertEquals(asList("Milk", "Eggs"), names());
    }

    @Test
    public void clipboardImportAddsOneItemPerLine() throws Exception {
        EditShoppingListActivity activity = start();
        // Menu item 104 imports from the clipboard; with nothing copied yet it must show no
        // dialog.
        shadowOf(activity).clickMenuItem(104);
        assertNull(ShadowDialog.getLatestDialog());
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("items", "Soap\nTea"));
        shadowOf(activity).clickMenuItem(104);

        waitFor(() -> list(activity).getCount() == 2);
        assertEquals(asList("Soap", "Tea"), names());
        assertEquals(2, list(activity).getCount());
    }

    @Test
    public void tapEditsItemOnSaveAndContextEditCancelStoresNothing() {
        add("Bread");
        ActivityController<EditShoppingListActivity> controller = controller();
        EditShoppingListActivity activity = controller.get();
        // Tapping the row opens the item editor, and saving there stores the new name, quantity
        // and notes.
        tapRow(list(activity), 0);
        EditShoppingListItemActivity edit = open(EditShoppingListItemActivity.class,
                shadowOf(activity).getNextStartedActivity());
        type(edit, R.id.editShoppingListItemItemEditText, "Rye bread");
        type(edit, R.id.editShoppingListItemQuantityEditText, "3");
        type(edit, R.id.editShoppingListItemNotesEditText, "big");
        click(edit, R.id.editShoppingListItemSaveButton);
        assertTrue(edit.isFinishing());
        assertEquals(asList("Rye bread"), names());
        assertEquals(3.0, item("Rye bread").getQuantity(), 0);
        assertEquals("big", item("Rye bread").getNotes());

        // Pausing and resuming shows the new name. Context item 1 then opens the same editor with
        // the stored quantity as 3.0, and Cancel must store none of the edits.
        controller.pause().resume();
        assertEquals("Rye bread", list(activity).getItemAtPosition(0));
        selectContextItem(activity, list(activity), 1, 0);
        edit = open(EditShoppingListItemActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals("3.0", text(edit, R.id.editShoppingListItemQuantityEditText));
        type(edit, R.id.editShoppingListItemNotesEditText, "small");
        type(edit, R.id.editShoppingListItemItemEditText, "Rolls");
        click(edit, R.id.editShoppingListItemCancelButton);
        assertTrue(edit.isFinishing());
        assertEquals(asList("Rye bread"), names());
        assertEquals("big", item("Rye bread").getNotes());
    }

    @Test
    public void editSaveKeepsNameTakenByCompletedEntryButStoresFields() {
        // Rolls is a completed entry of the list, so renaming Bread to Rolls must keep the name
        // Bread, while the new notes are still saved.
        add("Bread");
        ShoppingListItem rolls = new ShoppingListItem();
        rolls.setItemName("Rolls");
        db.addCompletedListItem(LIST, rolls);
        EditShoppingListActivity activity = start();
        tapRow(list(activity), 0);
        EditShoppingListItemActivity edit = open(EditShoppingListItemActivity.class,
                shadowOf(activity).getNextStartedActivity());
        type(edit, R.id.editShoppingListItemItemEditText, "Rolls");
        type(edit, R.id.editShoppingListItemNotesEditText, "big");
        click(edit, R.id.editShoppingListItemSaveButton);

        assertEquals(asList("Bread"), names());
        assertEquals("big", item("Bread").getNotes());
    }

    @Test
    public void contextViewShowsItemAndLinkedProduct() {
        // Tea is a product under a product list named like LIST, and the item is linked to it.
        // Context item 0 must open the item viewer showing the item's own fields plus the
        // product's description, unit and price.
        Product tea = new Product();
        tea.setItemName("Tea");
        tea.setDescription("green");
        tea.setUnit("box");
        tea.setPrice(2.5);
        db.addProduct(LIST, tea);
        ShoppingListItem item = new ShoppingListItem();
        item.setItemName("Tea");
        item.setProductListName(LIST);
        item.setQuantity(2.0);
        item.setNotes("loose");
        db.addShoppingListItem(LIST, item);
        EditShoppingListActivity activity = start();
        selectContextItem(activity, list(activity), 0, 0);

        ViewShoppingListItemActivity view = open(ViewShoppingListItemActivity.class,
                shadowOf(activity).getNextStartedActivity());
        assertEquals("Tea", text(view, R.id.viewShoppingListItemItemTextView));
        assertEquals("2.0", text(view, R.id.viewShoppingListItemQuantityTextView));
        assertEquals("loose", text(view, R.id.viewShoppingListItemNotesTextView));
        assertEquals("green", text(view, R.id.viewShoppingListItemDescriptionTextView));
        assertEquals("box", text(view, R.id.viewShoppingListItemUnitTextView));
        assertEquals("2.5", text(view, R.id.viewShoppingListItemPriceTextView));
    }

    @Test
    public void contextRemoveDeletesThatItem() {
        add("Bread");
        add("Soap");
        EditShoppingListActivity activity = start();
        // Context item 2 on row 1 removes Soap, the second stored item, and the list drops to one
        // row.
        selectContextItem(activity, list(activity), 2, 1);

        assertEquals(asList("Bread"), names());
        assertEquals(1, list(activity).getCount());
    }

    @Test
    public void optionsOpenHelpPageAndViewList() {
        EditShoppingListActivity activity = start();
        // Menu item 103 opens help on this screen's page, whose text shows the "Milk (Groceries)"
        // example, and leaves the editor open.
        shadowOf(activity).clickMenuItem(103);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpScreenActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(R.string.help_edit_shopping_list_screen, help.getIntExtra("help_page", -1));
        assertTrue(text(open(HelpScreenActivity.class, help), R.id.helpScreenContextHelpTextView)
                .contains("\"Milk (Groceries)\""));
        assertFalse(activity.isFinishing());

        // Menu item 102 opens the viewer on the same list and finishes the editor.
        shadowOf(activity).clickMenuItem(102);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewShoppingListActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(LIST, view.getStringExtra("shoppingListName"));
        assertTrue(activity.isFinishing());
    }
}
