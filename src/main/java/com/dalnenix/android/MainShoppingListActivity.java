/*
 * Lists every shopping list by name, sorted, beneath a first row that creates a new list. Tapping
 * a name opens that list's view. A long press offers view, edit, rename, remove, shortcut, email
 * and clipboard actions, each keyed by the row's name text. The database helper holds the data,
 * and each add, rename or remove is followed by WearableHandler.update, with a refresh after
 * rename and remove. While the screen is started, it sits in the wear listener's static callback
 * slot, so a null message from that service triggers a refresh on the main thread. The options
 * menu opens product-list management or help, and toggles the stored online barcode lookup
 * preference.
 */
package com.dalnenix.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnenix.android.shoppinglistplus.DataLayerWearListenerService;
import com.dalnenix.android.shoppinglistplus.Logger;
import com.dalnenix.android.shoppinglistplus.WearableHandler;

import java.util.Collections;
import java.util.List;

public class MainShoppingListActivity extends AppCompatActivity {
    /**
     * Preference key for the online barcode lookup flag; it is read in onCreate with a default of
     * true and written when the menu toggles it.
     */
    public static final String ONLINE_BARCODE_LOOKUP_KEY = "onlineBarcodeLookup";

    /**
     * Created along with the activity on the main thread, so work posted to it runs there.
     */
    final Handler handler = new Handler();
    
    /**
     * Only a null message leads to a refresh; posting it keeps the view work on the main thread,
     * whichever thread the service calls from.
     */
    private final DataLayerWearListenerService.Callback callback = message -> {
        if (message == null) {
            handler.post(this::refreshDisplay);
        }
    };

    private ShoppingListDatabaseHelper databaseHelper;
    /**
     * Holds the name being renamed. It is saved and restored across recreation, and the rename
     * dialog's listener reads it only when the dialog is confirmed.
     */
    String selectedShoppingListName;
    private boolean onlineBarcodeLookup;
    Exception lastException;

    /**
     * These are context-menu ids, handled only in onContextItemSelected; they are separate from
     * the options menu ids 0 to 2.
     */
    private static final int ITEM_ID_VIEW_SHOPPING_LIST = 10;
    private static final int ITEM_ID_EDIT_SHOPPING_LIST = 11;
    private static final int ITEM_ID_REMOVE_SHOPPING_LIST = 12;
    private static final int ITEM_ID_CREATE_SHORTCUT = 13;
    private static final int ITEM_ID_EMAIL_SHOPPING_LIST = 15;
    private static final int ITEM_ID_COPY_TO_CLIPBOARD = 16;
    private static final int ITEM_ID_RENAME_SHOPPING_LIST = 17;

    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                // Position 0 is the new-list row, so it gets no context menu.
                if (info.position > 0) {
                    menu.add(0, ITEM_ID_VIEW_SHOPPING_LIST, 0, R.string.view_shopping_list);
                    menu.add(0, ITEM_ID_EDIT_SHOPPING_LIST, 1, R.string.edit_shopping_list);
                    menu.add(0, ITEM_ID_RENAME_SHOPPING_LIST, 2, R.string.rename_shopping_list);
                    menu.add(0, ITEM_ID_REMOVE_SHOPPING_LIST, 3, R.string.remove_shopping_list);
                    menu.add(0, ITEM_ID_CREATE_SHORTCUT, 4, R.string.create_shortcut);
                    menu.add(0, ITEM_ID_EMAIL_SHOPPING_LIST, 5, R.string.email_shopping_list);
                    menu.add(0, ITEM_ID_COPY_TO_CLIPBOARD, 6, R.string.copy_to_clipboard);
                }
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.debug("Activity Created");

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedShoppingListName = savedInstanceState.getString("selectedShoppingListName");
            Logger.debug("Recovered selectedShoppingListName from saved bundle as " + selectedShoppingListName);
        }

        final SharedPreferences prefs = ShoppingListUtil.getPreferences(this);
        onlineBarcodeLookup = prefs.getBoolean(ONLINE_BARCODE_LOOKUP_KEY, true);
        databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);

        setContentView(R.layout.main_shopping_list_screen);
        refreshDisplay();
        setTitle(R.string.app_name);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // There is a single static slot, so the most recently started screen receives the service
        // messages.
        DataLayerWearListenerService.callback = callback;
    }

    @Override
    protected void onStop() {
        // Clears the slot unless a screen started since has taken it.
        if (DataLayerWearListenerService.callback == callback) {
            DataLayerWearListenerService.callback = null;
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outBundle) {
        outBundle.putString("selectedShoppingListName", selectedShoppingListName);

        super.onSaveInstanceState(outBundle);
    }

    @Override
    protected void onRestart() {
        // Reloads the names on return, so that lists stored while another screen was in front
        // appear.
        refreshDisplay();

        super.onRestart();
    }

    private void refreshDisplay() {
        List<String> shoppingListNames = databaseHelper.getShoppingLists();

        // Sorts first and only then inserts the new-list label at index 0, so that row stays first
        // whatever its text: lists [Tea, Bread] display as the label, then Bread, then Tea.
        Collections.sort(shoppingListNames);

        // Build the list display
        shoppingListNames.add(0, getString(R.string.new_shopping_list));

        final ListView mainShoppingListScreenListView =
                findViewById(R.id.mainShoppingListScreenListView);

        // Produce the list
        mainShoppingListScreenListView.setAdapter(new ArrayAdapter<String>(
                MainShoppingListActivity.this, android.R.layout.simple_list_item_1,
                shoppingListNames));
        // The listeners are set again on each refresh, along with the new adapter.
        mainShoppingListScreenListView.setOnItemClickListener(getShoppingListNameClickListener());
        mainShoppingListScreenListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
    }

    AdapterView.OnItemClickListener getShoppingListNameClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                                    final View view, final int position, final long id) {
                // Row 0 asks for a name; confirming the dialog stores the list and opens its edit
                // screen.
                if (position == 0) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String shoppingListName = ShoppingListUtil.getDialogEditText(dialog).getText().toString();
                            goToEditShoppingListActivity(shoppingListName, true);
                        }
                    };

                    ShoppingListUtil.showDialog(MainShoppingListActivity.this, R.string.add_shopping_list, R.string.my_shopping_list, onClickListener);
                } else {
                    // Get the shopping list name they selected
                    final String shoppingListName = ((TextView) view).getText()
                            .toString();
                    goToViewShoppingListActivity(shoppingListName);
                }
            }
        };
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The name is taken from the pressed row's text, which is the name as returned by
            // getShoppingLists.
            String shoppingListName = ((TextView) menuInfo.targetView).getText()
                    .toString();

            switch (item.getItemId()) {
                case ITEM_ID_VIEW_SHOPPING_LIST:
                    goToViewShoppingListActivity(shoppingListName);
                    break;

                case ITEM_ID_EDIT_SHOPPING_LIST:
                    goToEditShoppingListActivity(shoppingListName, false);
                    break;

                case ITEM_ID_REMOVE_SHOPPING_LIST:
                    // The order is: delete from the database, push the new state to the wearable,
                    // drop any home-screen shortcut, then redraw the names.
                    databaseHelper.removeShoppingList(shoppingListName);
                    WearableHandler.update(this, databaseHelper);
                    ShoppingListUtil.removeShortcut(shoppingListName, this);
                    this.refreshDisplay();
                    break;

                case ITEM_ID_CREATE_SHORTCUT:
                    createShortcut(shoppingListName);
                    break;

                case ITEM_ID_EMAIL_SHOPPING_LIST:
                    // Each item name is followed by a newline, so [Milk, Eggs] becomes
                    // 'Milk\nEggs\n'; this is sent as the body, with the list name as subject,
                    // through a chooser.
                    List<String> shoppingListItems = databaseHelper.getShoppingListItemNames(shoppingListName);
                    final StringBuffer shoppingListDisplay = new StringBuffer();
                    for (String shoppingListItem : shoppingListItems) {
                        shoppingListDisplay.append(shoppingListItem).append("\n");
                    }

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, shoppingListDisplay.toString());
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, shoppingListName);

                    emailIntent.setType("text/*");

                    startActivity(Intent.createChooser(emailIntent, getString(R.string.email_shopping_list)));
                    break;

                case ITEM_ID_COPY_TO_CLIPBOARD:
                    // Builds the same newline-joined text as the email body and places it on the
                    // clipboard.
                    List<String> buyItems = databaseHelper.getShoppingListItemNames(shoppingListName);
                    final StringBuffer buyList = new StringBuffer();
                    for (String shoppingListItem : buyItems) {
                        buyList.append(shoppingListItem).append("\n");
                    }

                    // Copy the text to the clipboard
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboardManager.setText(buyList.toString());

                    break;

                case ITEM_ID_RENAME_SHOPPING_LIST:
                    // The old name is stored in the field rather than captured, so the dialog's
                    // listener renames whatever name the field holds at confirmation.
                    selectedShoppingListName = shoppingListName;
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newShoppingListName = ShoppingListUtil.getDialogEditText(dialog).getText().toString();
                            databaseHelper.renameShoppingList(selectedShoppingListName, newShoppingListName);
                            WearableHandler.update(MainShoppingListActivity.this, databaseHelper);
                            MainShoppingListActivity.this.refreshDisplay();
                        }
                    };
                    // The dialog is prefilled with the current name.
                    ShoppingListUtil.showDialog(this, R.string.rename_shopping_list, selectedShoppingListName, onClickListener);
                    break;

                default:
                    // Unknown ids throw; when menuInfo is of another type, the method just returns
                    // false.
                    throw new IllegalStateException("Context Menu selection of " + item.getItemId() + " not expected.");
            }
        }

        return false;
    }

    /**
     * Starts CreateShoppingListShortcutActivity directly, with ACTION_CREATE_SHORTCUT and the list
     * name as an extra.
     */
    void createShortcut(String shoppingListName) {
        Intent createShortcut = new Intent();
        createShortcut.setAction(Intent.ACTION_CREATE_SHORTCUT);
        createShortcut.setClass(MainShoppingListActivity.this,
                CreateShoppingListShortcutActivity.class);
        createShortcut.putExtra("shoppingListName", shoppingListName);

        startActivity(createShortcut);
        Logger.debug("Sent shortcut request");
    }

    /**
     * With newShoppingList true, the list is first stored and the wearable updated, so the edit
     * screen opens on an existing list; false only opens the screen.
     */
    void goToEditShoppingListActivity(String shoppingListName, boolean newShoppingList) {
        if (newShoppingList) {
            databaseHelper.addShoppingList(shoppingListName);
            WearableHandler.update(this, databaseHelper);
        }
        Intent intent = new Intent();
        intent.setClass(MainShoppingListActivity.this,
                EditShoppingListActivity.class);
        intent.putExtra("shoppingListName", shoppingListName);
        startActivity(intent);
    }

    void goToViewShoppingListActivity(String shoppingListName) {
        final Intent intent = new Intent();
        intent.setClass(MainShoppingListActivity.this,
                ViewShoppingListActivity.class);
        intent.putExtra("shoppingListName", shoppingListName);
        startActivity(intent);
    }

    /**
     * Dismisses the dialog on an enter key-down and consumes that key; every other key passes
     * through.
     */
    DialogInterface.OnKeyListener getDialogOnKeyListener(final Dialog dialog) {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    dialogInterface.dismiss();
                    return true;
                }
                return false;
            }
        };
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.add(0, 0, 0, R.string.manage_product_lists);
        menuItem.setIcon(R.drawable.list);

        menuItem = menu.add(0, 1, 1, R.string.online_lookup);
        // The indicator icon mirrors the in-memory flag read in onCreate.
        if (onlineBarcodeLookup) {
            menuItem.setIcon(android.R.drawable.button_onoff_indicator_on);
        } else {
            menuItem.setIcon(android.R.drawable.button_onoff_indicator_off);
        }

        menuItem = menu.add(0, 2, 2, R.string.help);
        menuItem.setIcon(R.drawable.question);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent intent = new Intent();
                intent.setClass(this, ManageProductListsActivity.class);
                startActivity(intent);
                break;
            case 1:
                // Flips the flag, stores it with commit, which writes synchronously, and then
                // updates this item's icon to match.
                onlineBarcodeLookup = !onlineBarcodeLookup;
                final SharedPreferences prefs = ShoppingListUtil.getPreferences(this);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(ONLINE_BARCODE_LOOKUP_KEY, onlineBarcodeLookup);
                editor.commit();

                if (onlineBarcodeLookup) {
                    item.setIcon(android.R.drawable.button_onoff_indicator_on);
                } else {
                    item.setIcon(android.R.drawable.button_onoff_indicator_off);
                }
                break;
            case 2:
                intent = new Intent();
                intent.setClass(this, HelpScreenActivity.class);
                intent.putExtra("help_page", R.string.help_main_shopping_list_screen);
                startActivity(intent);
                break;
            default:
                throw new IllegalStateException("Options Menu selection of " + item.getItemId() + " not expected.");
        }

        // Handled selections return false; unknown ids throw above.
        return false;
    }
}
