/*
 * Edits one shopping list, named by the "shoppingListName" intent extra. It shows the list's items
 * and lets the user add items by typing, by picking from a product list, by scanning a barcode, or
 * by importing a CSV file or clipboard text; it also opens the view and edit screens for single
 * items. After changes the code calls refreshDisplay, which rebuilds every view from the database
 * and pushes the data to the wearable. Barcode lookup and both imports run on a new Thread, and
 * their UI work is posted back through the shared handler. While started, the activity puts its
 * callback in the static DataLayerWearListenerService.callback slot so reloads from the watch
 * refresh this screen.
 */
package com.dalnenix.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnenix.android.shoppinglistplus.DataLayerWearListenerService;
import com.dalnenix.android.shoppinglistplus.Logger;
import com.dalnenix.android.shoppinglistplus.WearableHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class EditShoppingListActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
     * by these values. The menu IDs below are separate from the context menu IDs 0 to 2, which
     * onContextItemSelected matches by hand.
     */
    private static final int REQUEST_PRODUCT_LIST_LOOKUP = 0;
    private static final int REQUEST_SCAN_BARCODE = 201;
    private static final int REQUEST_CSV_IMPORT = 202;
    private static final int MENU_ITEM_CSV_IMPORT = 101;
    private static final int MENU_ITEM_VIEW = 102;
    private static final int MENU_ITEM_HELP = 103;
    private static final int MENU_ITEM_CLIPBOARD_IMPORT = 104;
    private ShoppingListDatabaseHelper databaseHelper;
    private String shoppingListName;
    /**
     * Kept in the same order as the rows of the list view, because the adapter is built from it in
     * refreshDisplay. Click and context menu handlers map a row position straight to an item here,
     * so it must be reloaded whenever the adapter is.
     */
    private List<ShoppingListItem> shoppingListItems;
    private Exception lastException;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every runnable posted from worker threads runs where views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Last product list chosen in the spinner, or -1 when none was chosen yet. refreshDisplay puts
     * a fresh adapter on the spinner each time, and this value restores the choice afterwards.
     */
    private int spinnerPosition = -1;
    /**
     * Called by the listener service when a list changes elsewhere. Only a reload for the list
     * shown here counts, and the work is posted to the main thread; if the reloaded list is now
     * empty, the screen closes.
     */
    private final DataLayerWearListenerService.Callback callback = new DataLayerWearListenerService.Callback() {
        @Override
        public void reload(String listName) {
            if (shoppingListName.equals(listName)) {
                handler.post(() -> {
                    refreshDisplay();
                    if (databaseHelper.getShoppingListItems(shoppingListName).isEmpty()) {
                        finish();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One helper is fetched here and used for every read and write on this screen.
        databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper
                (EditShoppingListActivity.this);
        setContentView(R.layout.edit_shopping_list);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only one screen can hold the static slot; the most recently started one wins, and onStop
        // releases it only if it still holds this activity's callback.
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
    protected void onResume() {
        // Reloads on every resume, so changes made in the item view and edit screens started from
        // here show up on return.
        refreshDisplay();
        super.onResume();
    }

    private void refreshDisplay() {
        // The list name is read again from the intent on each refresh; the extras bundle must be
        // present, or this throws.
        shoppingListName = getIntent().getExtras().getString("shoppingListName");
        setTitle(shoppingListName);
        ListView listView = findViewById(R.id.list);
        // Always scrolls to the bottom, so an item just added at the end of the list stays
        // visible.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        shoppingListItems = databaseHelper.getShoppingListItems(shoppingListName);
        List<String> itemNames = new ArrayList<>();
        for (ShoppingListItem shoppingListItem : shoppingListItems) {
            itemNames.add(shoppingListItem.getItemName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, itemNames);
        listView.setAdapter(arrayAdapter);
        // The list listeners are attached again on each refresh, together with the new adapter.
        listView.setOnCreateContextMenuListener(getOnCreateContextMenuListener());
        listView.setOnItemClickListener(getListItemClickedListener());
        Spinner spinner = findViewById(R.id.inventorySpinner);
        List<String> names = databaseHelper.getProductLists();
        ArrayAdapter<String> productListAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        productListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(productListAdapter);
        spinner.setOnItemSelectedListener(getSpinnerSelectionListener());
        // setSelection fires the selection listener again, which stores the same position, so the
        // saved choice survives repeated refreshes.
        if (spinnerPosition != -1) {
            spinner.setSelection(spinnerPosition, true);
        }
        Button lookupButton = findViewById(R.id.inventoryLookupButton);
        lookupButton.setOnClickListener(getLookupButtonListener());
        Button scanButton = findViewById(R.id.scanButton);
        scanButton.setOnClickListener(getScanButtonListener());
        Button addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(getAddButtonListener());
        AutoCompleteTextView editText = findViewById(R.id.editShoppingListNewItemEditText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action takes the same path as pressing the add button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addButton.performClick();
                    return true;
                }
                return false;
            }
        });
        editText.setOnKeyListener(getOnKeyListener());
        // Suggestions have the form "name (product list)", for example "Milk (Dairy)", which is
        // exactly the shape quickAddShoppingListItem splits back into a name and a product list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.auto_complete);
        for (String inventoryName : names) {
            List<String> itemNameList = databaseHelper.getProductListItems(inventoryName);
            for (String itemNameString : itemNameList) {
                adapter.add(itemNameString + " (" + inventoryName + ")");
            }
        }
        editText.setAdapter(adapter);
        // The wearable copy is updated after each rebuild, so imports that only call
        // refreshDisplay also reach the watch.
        WearableHandler.update(this, databaseHelper);
    }

    private View.OnClickListener getAddButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quickAddShoppingListItem();
            }
        };
    }

    private void quickAddShoppingListItem() {
        EditText editText = findViewById(R.id.editShoppingListNewItemEditText);
        String inputString = editText.getText().toString();
        ShoppingListItem shoppingListItem = new ShoppingListItem();
        // Input of the form "item (product list)" also sets the product list. A parenthesis
        // first or last leaves the whole input as the name.
        int parenIndex = inputString.indexOf('(');
        // Worked example: "Milk (Dairy)" has '(' at index 5, so the name is substring(0, 4) =
        // "Milk" and the product list is substring(6, 11) = "Dairy". The character before '(' and
        // the last character are dropped without being checked. Empty input has no '(' (index -1),
        // so an item with an empty name is stored.
        if (parenIndex < 1 || parenIndex == inputString.length() - 1) {
            shoppingListItem.setItemName(inputString);
        } else {
            shoppingListItem.setItemName(inputString.substring(0, parenIndex - 1));
            shoppingListItem.setProductListName(inputString.substring(parenIndex + 1,
                    inputString.length() - 1));
        }
        databaseHelper.addShoppingListItem(shoppingListName, shoppingListItem);
        // The field is cleared only after the add, and focus comes back so the next item can be
        // typed at once.
        editText.getEditableText().clear();
        refreshDisplay();
        editText.requestFocus();
        WearableHandler.update(this, databaseHelper);
    }

    private View.OnClickListener getLookupButtonListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                Spinner spinner = findViewById(R.id.inventorySpinner);
                // With no product lists there is nothing to look up in.
                if (spinner.getSelectedItem() == null) {
                    return;
                }
                String selectedList = spinner.getSelectedItem().toString();
                Intent intent = new Intent();
                intent.setClass(EditShoppingListActivity.this, LookUpListProductsActivity.class);
                intent.putExtra("productListName", selectedList);
                // The lookup screen answers with the product list name and the chosen item names,
                // handled in the REQUEST_PRODUCT_LIST_LOOKUP branch of onActivityResult.
                startActivityForResult(intent, REQUEST_PRODUCT_LIST_LOOKUP);
            }
        };
    }

    private View.OnClickListener getScanButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks an installed barcode scanner app, through its public SCAN intent, to read a
                // product code; its answer comes back in SCAN_RESULT and SCAN_RESULT_FORMAT.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                try {
                    startActivityForResult(intent, REQUEST_SCAN_BARCODE);
                } catch (ActivityNotFoundException e) {
                    Logger.error("Scan Activity Not Found", e);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EditShoppingListActivity.this,
                                    R.string.install_barcode_reader, Toast.LENGTH_LONG).show();
                        }
                    };
                    handler.post(runnable);
                }
            }
        };
    }

    private AdapterView.OnItemClickListener getListItemClickedListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ShoppingListItem shoppingListItem = shoppingListItems.get(position);
                goToViewOrEditShoppingListItemActivity(shoppingListItem,
                        EditShoppingListItemActivity.class);
            }
        };
    }

    /**
     * Dispatches on the request code: product list lookup, barcode scan, or CSV import. Each
     * branch stores new items and then rebuilds the screen.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PRODUCT_LIST_LOOKUP) {
            if (resultCode == RESULT_OK) {
                String productListName = data.getStringExtra("productList");
                List<String> productNames = data.getStringArrayListExtra("selectedItems");
                // One item object serves every selected product; only its name changes before each
                // add, while the product list name stays the same.
                ShoppingListItem shoppingListItem = new ShoppingListItem();
                shoppingListItem.setProductListName(productListName);
                for (String productName : productNames) {
                    shoppingListItem.setItemName(productName);
                    databaseHelper.addShoppingListItem(shoppingListName, shoppingListItem);
                }
                refreshDisplay();
                WearableHandler.update(this, databaseHelper);
            } else if (resultCode != RESULT_CANCELED) {
                throw new IllegalArgumentException("Was not expecting a result of " + resultCode);
            }
        } else if (requestCode == REQUEST_SCAN_BARCODE) {
            if (resultCode == RESULT_OK) {
                final String barcodeNumber = data.getStringExtra("SCAN_RESULT");
                final String barcodeFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                Toast.makeText(this, R.string.barcode_added, Toast.LENGTH_SHORT).show();
                final ShoppingListItem shoppingListItem = new ShoppingListItem();
                shoppingListItem.setBarcodeFormat(barcodeFormat);
                shoppingListItem.setBarcodeNumber(barcodeNumber);
                final EditText newItemEditText = findViewById(R.id.editShoppingListNewItemEditText);
                // The typed text is read here on the main thread, before the worker starts,
                // because the worker may not touch views.
                final String inputString = newItemEditText.getText().toString();
                final ProgressDialog progressDialog =
                        ProgressDialog.show(EditShoppingListActivity.this,
                                getString(R.string.please_wait),
                                getString(R.string.looking_up_barcode));
                Thread thread = new Thread(){
                    public void run(){
                        // The lookup runs on the worker thread and may return null when no product
                        // is found for the code.
                        final Product product = ShoppingListUtil.lookupByBarcode(barcodeNumber, barcodeFormat, EditShoppingListActivity.this);
                        Runnable runnable = new Runnable(){
                            public void run(){
                                // Naming rule: typed text wins, and a found product's description
                                // goes into the notes. With no typed text, the found product's
                                // name is used, else a name such as "Item 012345" made from the
                                // barcode number.
                                if(inputString.length() > 0){
                                    newItemEditText.getEditableText().clear();
                                    shoppingListItem.setItemName(inputString);
                                    if(product != null){
                                        shoppingListItem.setNotes(product.getDescription());
                                    }
                                }else{
                                    if(product != null){
                                        shoppingListItem.setItemName(product.getItemName());
                                    }else{
                                        shoppingListItem.setItemName("Item " + barcodeNumber);
                                    }
                                }
                                // The database write, dismissing the dialog and the refresh all
                                // happen inside the posted runnable, on the main thread.
                                databaseHelper.addShoppingListItem(shoppingListName, shoppingListItem);
                                progressDialog.dismiss();
                                refreshDisplay();
                                newItemEditText.requestFocus();
                                WearableHandler.update(EditShoppingListActivity.this, databaseHelper);
                            }
                        };
                        handler.post(runnable);
                    }
                };
                thread.start();
            } else if (resultCode != RESULT_CANCELED) {
                // Scanner results other than OK or cancel go to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == REQUEST_CSV_IMPORT && resultCode == RESULT_OK) {
            final Uri uri = data.getData();
            final ProgressDialog progressDialog =
                    ProgressDialog.show(EditShoppingListActivity.this,
                            getString(R.string.please_wait),
                            getString(R.string.Import));
            Thread thread = new Thread() {
                public void run() {
                    try {
                        // Reading runs on a worker thread. Storing, dismissing the dialog and
                        // refreshing are posted back.
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        // ShoppingListUtil parses the CSV text into items; the items are stored
                        // only later, on the main thread.
                        List<ShoppingListItem> importItems = ShoppingListUtil.getShoppingListItems(reader);
                        reader.close();
                        Runnable runnable = () -> {
                            databaseHelper.addShoppingListItems(shoppingListName, importItems);
                            progressDialog.dismiss();
                            refreshDisplay();
                        };
                        handler.post(runnable);
                    } catch (IOException e) {
                        Runnable runnable = () -> {
                            progressDialog.dismiss();
                            ShoppingListUtil.showAlertDialog(
                                    EditShoppingListActivity.this, null, e.getMessage(),
                                    ShoppingListUtil.noOpDialogClickListener, null);
                        };
                        handler.post(runnable);
                    }
                }
            };
            thread.start();
        }
    }

    private View.OnCreateContextMenuListener getOnCreateContextMenuListener() {
        return new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // IDs 0, 1 and 2 are the values onContextItemSelected compares against.
                contextMenu.add(0, 0, 0, R.string.view_item);
                contextMenu.add(0, 1, 1, R.string.edit_item);
                contextMenu.add(0, 2, 2, R.string.remove_item);
            }
        };
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only menus opened on adapter rows carry a position; other menu items fall through and
        // return false.
        if (menuItem.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
            ShoppingListItem shoppingListItem = shoppingListItems.get(adapterContextMenuInfo.position);
            int itemId = menuItem.getItemId();
            if (itemId == 0) {
                goToViewOrEditShoppingListItemActivity(shoppingListItem,
                        ViewShoppingListItemActivity.class);
            } else if (itemId == 1) {
                goToViewOrEditShoppingListItemActivity(shoppingListItem,
                        EditShoppingListItemActivity.class);
            } else if (itemId == 2) {
                // Removal is by list name plus item name, not by row position.
                databaseHelper.removeShoppingListItem(shoppingListName, shoppingListItem.getItemName());
                refreshDisplay();
                WearableHandler.update(this, databaseHelper);
            } else {
                throw new IllegalStateException("Context Menu selection of "
                        + itemId + " not expected.");
            }
        }
        // The result is false on every path, including those handled above.
        return false;
    }

    private View.OnKeyListener getOnKeyListener() {
        return new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down of Enter on the new-item field adds an item, and that event is
                // consumed; the key-up is not handled here.
                if (view.getId() == R.id.editShoppingListNewItemEditText
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    quickAddShoppingListItem();
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Four entries in fixed order; onOptionsItemSelected throws for any ID not matched there.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_VIEW, 0, R.string.view_list)
                .setIcon(android.R.drawable.ic_menu_view);
        menu.add(0, MENU_ITEM_HELP, 1, R.string.help)
                .setIcon(R.drawable.question);
        menu.add(0, MENU_ITEM_CSV_IMPORT, 2, R.string.csv_import)
                .setIcon(android.R.drawable.stat_sys_upload);
        menu.add(0, MENU_ITEM_CLIPBOARD_IMPORT, 3, R.string.clipboard_import)
                .setIcon(android.R.drawable.ic_menu_upload);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == MENU_ITEM_CSV_IMPORT) {
            // Read-only storage is accepted, because the import only reads the chosen file.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Gives the document picker a starting folder; the user can still move elsewhere.
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, ShoppingListUtil.CSV_FOLDER);
                startActivityForResult(intent, REQUEST_CSV_IMPORT);
            } else {
                ShoppingListUtil.showAlertDialog(this, null, R.string.no_sd_card_found,
                        ShoppingListUtil.noOpDialogClickListener, null);
            }
        } else if (itemId == MENU_ITEM_CLIPBOARD_IMPORT) {
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Without text on the clipboard nothing happens and no dialog is shown.
            if(clipboard.hasText()) {
                final ProgressDialog progressDialog =
                        ProgressDialog.show(EditShoppingListActivity.this,
                                getString(R.string.please_wait),
                                getString(R.string.importing_from_clipboard));
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            // Each line of the clipboard text becomes one item named by the whole
                            // line, empty lines included.
                            BufferedReader reader = new BufferedReader(new StringReader(clipboard.getText().toString()));
                            List<ShoppingListItem> importItems = new ArrayList<>();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                ShoppingListItem shoppingListItem = new ShoppingListItem();
                                shoppingListItem.setItemName(line);
                                importItems.add(shoppingListItem);
                            }
                            // Unlike the CSV import, these items are written to the database on
                            // the worker thread, and only the UI steps are posted back.
                            databaseHelper.addShoppingListItems(shoppingListName, importItems);
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    refreshDisplay();
                                }
                            };
                            handler.post(runnable);
                        }catch (IOException e){
                            Logger.error("Failed to import shopping list from clipboard", e);
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    ShoppingListUtil.showAlertDialog(EditShoppingListActivity.this,
                                            null, e.getMessage(), ShoppingListUtil.noOpDialogClickListener,
                                            null);
                                }
                            };
                            handler.post(runnable);
                        }
                    }
                };
                thread.start();
            }
        } else if (itemId == MENU_ITEM_VIEW) {
            // This screen is finished before the view screen starts, so Back from there does not
            // return to the edit screen.
            finish();
            Intent intent = new Intent();
            intent.setClass(this, ViewShoppingListActivity.class);
            intent.putExtra("shoppingListName", shoppingListName);
            startActivity(intent);
        } else if (itemId == MENU_ITEM_HELP) {
            Intent intent = new Intent();
            intent.setClass(this, HelpScreenActivity.class);
            // The help screen receives the string resource ID of the page to show, not the text
            // itself.
            intent.putExtra("help_page", R.string.help_edit_shopping_list_screen);
            startActivity(intent);
        } else {
            throw new IllegalStateException("Options Menu selection of "
                    + itemId + " not expected.");
        }
        return false;
    }

    /**
     * Starts the chosen item screen with the item and the list name. The product extra is added
     * only when the item is tied to a product list.
     */
    private void goToViewOrEditShoppingListItemActivity(ShoppingListItem shoppingListItem, Class<?> activityClass) {
        Intent intent = new Intent();
        intent.setClass(this, activityClass);
        intent.putExtra("shoppingListItem", shoppingListItem);
        intent.putExtra("shoppingListName", shoppingListName);
        if (shoppingListItem.getProductListName() != null) {
            intent.putExtra("product", shoppingListItem.getProduct());
        }
        startActivity(intent);
    }

    /**
     * Builds a key listener that closes the dialog when Enter is pressed down and consumes that
     * event; other keys pass through.
     */
    private DialogInterface.OnKeyListener getDialogOnKeyListener(final Dialog dialog) {
        return new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    dialogInterface.dismiss();
                    return true;
                }
                return false;
            }

        };
    }

    private AdapterView.OnItemSelectedListener getSpinnerSelectionListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For an ArrayAdapter the row id equals its position, so this value can be passed
                // back to setSelection in refreshDisplay.
                spinnerPosition = (int) id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

}
