/*
 * Drives the main screen that lists shopping lists, checking its rows, the new-list row, each
 * context menu action and the options menu against the database helper db. storeListsAndStart
 * stores two lists with two items in Groceries and launches the screen. The tests then tap rows or
 * pick context ids, answer dialogs with enterInDialog, and inspect started intents, broadcasts,
 * the clipboard and the stored data. In each test the new-list row sits at position 0, so list
 * rows start at position 1, sorted by name.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MainShoppingListActivityTest extends AppTestCase {
    // The ids MainShoppingListActivity's onCreateContextMenu adds.
    private static final int VIEW = 10, EDIT = 11, REMOVE = 12, SHORTCUT = 13, EMAIL = 15, COPY = 16, RENAME = 17;

    @Test
    public void startShowsNewListRowThenListsSorted() {
        db.addShoppingList("Zoo");
        db.addShoppingList("Apples");

        MainShoppingListActivity activity = Robolectric.setupActivity(MainShoppingListActivity.class);
        ListView list = activity.findViewById(R.id.mainShoppingListScreenListView);

        // Two stored lists plus the new-list row give three rows, with the names sorted even
        // though Zoo was added first.
        assertEquals(3, list.getCount());
        assertEquals(activity.getString(R.string.new_shopping_list), list.getItemAtPosition(0));
        assertEquals("Apples", list.getItemAtPosition(1));
        assertEquals("Zoo", list.getItemAtPosition(2));
    }

    /**
     * Set by storeListsAndStart and replaced when a test rebuilds the screen; the helpers below
     * read whichever instance it holds.
     */
    private MainShoppingListActivity activity;

    private void storeListsAndStart() {
        db.addShoppingList("Groceries");
        db.addShoppingList("Hardware");
        db.addShoppingListItem("Groceries", item("Milk"));
        db.addShoppingListItem("Groceries", item("Eggs"));
        // Launched with the MAIN action and LAUNCHER category, as the home screen starts it.
        activity = Robolectric.buildActivity(MainShoppingListActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static ShoppingListItem item(String name) {
        ShoppingListItem item = new ShoppingListItem();
        item.setItemName(name);
        return item;
    }

    private ListView list() {
        return activity.findViewById(R.id.mainShoppingListScreenListView);
    }

    /**
     * Fills the newest dialog's text field, presses OK, then idles the main looper so work the
     * click posts has run before the test checks the database.
     */
    private void enterInDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent off the queue, so each call consumes one start and checks its
     * target class and list name.
     */
    private Intent nextStarted(Class<?> cls, String listName) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        assertEquals(listName, intent.getStringExtra("shoppingListName"));
        return intent;
    }

    @Test
    public void newListRowStoresNamedListAndOpensItsEditor() {
        storeListsAndStart();
        // Row 0 opens the name dialog instead of a list.
        tapRow(list(), 0);
        enterInDialog("Party");

        assertTrue(db.getShoppingLists().contains("Party"));
        Intent editor = nextStarted(EditShoppingListActivity.class, "Party");
        // Building the editor from the captured intent checks that it accepts the new list and
        // does not finish at once.
        assertFalse(Robolectric.buildActivity(EditShoppingListActivity.class, editor).setup().get().isFinishing());
    }

    @Test
    public void tapOrContextViewOpensListInViewer() {
        storeListsAndStart();
        tapRow(list(), 1);
        nextStarted(ViewShoppingListActivity.class, "Groceries");

        // Row 2 is Hardware, the second list after the new-list row.
        selectContextItem(activity, list(), VIEW, 2);
        nextStarted(ViewShoppingListActivity.class, "Hardware");
    }

    @Test
    public void contextEditOpensListInEditor() {
        storeListsAndStart();
        selectContextItem(activity, list(), EDIT, 1);
        nextStarted(EditShoppingListActivity.class, "Groceries");
    }

    @Test
    public void contextRenameMovesListItemsAndCompletedItemsButNotOntoTakenName() {
        storeListsAndStart();
        // A completed item checks that renaming also carries the completed rows, not just the open
        // items.
        db.addCompletedListItem("Groceries", item("Bread"));

        selectContextItem(activity, list(), RENAME, 1);
        enterInDialog("Food");

        // Food keeps position 1, because F sorts before H, and no items remain under the old name.
        assertEquals(Arrays.asList("Food", "Hardware"), db.getShoppingLists());
        assertEquals(Arrays.asList("Milk", "Eggs"), db.getShoppingListItemNames("Food"));
        assertEquals(Collections.singletonList("Bread"), db.getCompletedListItemNames("Food"));
        assertTrue(db.getShoppingListItemNames("Groceries").isEmpty());
        assertEquals(Arrays.asList(activity.getString(R.string.new_shopping_list), "Food", "Hardware"), rows(list()));

        // Row 1 is now Food; renaming it onto the existing Hardware must change neither the lists
        // nor Food's items.
        selectContextItem(activity, list(), RENAME, 1);
        enterInDialog("Hardware");

        assertEquals(Arrays.asList("Food", "Hardware"), db.getShoppingLists());
        assertEquals(Arrays.asList("Milk", "Eggs"), db.getShoppingListItemNames("Food"));
    }

    @Test
    public void contextRemoveDropsListAndItemsAndBroadcastsShortcutRemoval() {
        storeListsAndStart();
        db.addCompletedListItem("Groceries", item("Bread"));

        selectContextItem(activity, list(), REMOVE, 1);

        assertEquals(Collections.singletonList("Hardware"), db.getShoppingLists());
        assertTrue(db.getShoppingListItemNames("Groceries").isEmpty());
        assertTrue(db.getCompletedListItemNames("Groceries").isEmpty());
        // Removing the list also asks the launcher to drop a shortcut named after it.
        Intent broadcast = lastBroadcast();
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Groceries", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(Arrays.asList(activity.getString(R.string.new_shopping_list), "Hardware"), rows(list()));

        // Party_1 and Party21 differ only where Party_1 has an underscore, which a SQL LIKE
        // pattern treats as any one character; removing Party_1 must leave Party21 and its Cake.
        db.addShoppingList("Party21");
        db.addShoppingListItem("Party21", item("Cake"));
        db.addShoppingList("Party_1");
        // A fresh screen reads the lists added straight to db: new-list row, Hardware, Party21,
        // then Party_1 at 3, since '2' sorts before '_'.
        activity = Robolectric.buildActivity(MainShoppingListActivity.class).setup().get();
        assertEquals("Party_1", rows(list()).get(3));
        selectContextItem(activity, list(), REMOVE, 3);
        assertEquals(Arrays.asList("Hardware", "Party21"), db.getShoppingLists());
        assertEquals(Collections.singletonList("Cake"), db.getShoppingListItemNames("Party21"));
    }

    /**
     * Takes the last broadcast the application sent, so earlier broadcasts in the test don't
     * matter.
     */
    private static Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void contextCreateShortcutBroadcastsInstallOfViewerForList() {
        storeListsAndStart();
        selectContextItem(activity, list(), SHORTCUT, 1);
        Intent started = nextStarted(CreateShoppingListShortcutActivity.class, "Groceries");
        // The shortcut screen finishes as soon as it is set up, and its broadcast is read only
        // after that.
        assertTrue(Robolectric.buildActivity(CreateShoppingListShortcutActivity.class, started).setup().get().isFinishing());

        Intent broadcast = lastBroadcast();
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Groceries", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut's own intent opens the viewer on Groceries.
        Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ViewShoppingListActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("Groceries", shortcut.getStringExtra("shoppingListName"));
    }

    @Test
    public void contextEmailSendsItemNamesOneALineThroughChooser() {
        storeListsAndStart();
        selectContextItem(activity, list(), EMAIL, 1);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Item names appear in stored order, each followed by a newline, the last one included.
        assertEquals("Milk\nEggs\n", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Groceries", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void contextCopyPutsItemNamesOneALineOnClipboard() {
        storeListsAndStart();
        selectContextItem(activity, list(), COPY, 1);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Milk\nEggs\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Reads the drawable resource behind options item 1, the online lookup toggle, whose icon
     * shows the stored setting.
     */
    private int lookupIcon(MainShoppingListActivity screen) {
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(1);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void optionsManageProductListsHelpAndStoredOnlineLookupToggle() {
        storeListsAndStart();
        // Options ids: 0 opens the product list manager, 1 toggles online lookup, 2 opens help.
        shadowOf(activity).clickMenuItem(0);
        assertEquals(ManageProductListsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(2);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpScreenActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(R.string.help_main_shopping_list_screen, help.getIntExtra("help_page", -1));

        // With nothing stored the lookup shows as on, and a click stores false.
        assertEquals(android.R.drawable.button_onoff_indicator_on, lookupIcon(activity));
        shadowOf(activity).clickMenuItem(1);
        assertFalse(ShoppingListUtil.getPreferences(activity).getBoolean("onlineBarcodeLookup", true));

        // A new screen reads the stored false and shows the off icon; clicking again stores true.
        activity = Robolectric.buildActivity(MainShoppingListActivity.class).setup().get();
        assertEquals(android.R.drawable.button_onoff_indicator_off, lookupIcon(activity));
        shadowOf(activity).clickMenuItem(1);
        assertTrue(ShoppingListUtil.getPreferences(activity).getBoolean("onlineBarcodeLookup", false));
    }
}
