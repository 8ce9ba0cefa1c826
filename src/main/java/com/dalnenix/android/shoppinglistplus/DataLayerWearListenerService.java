/*
 * Reacts to data items a paired wearable puts on the Wear data layer by changing the phone's
 * shopping lists. Each event's path picks the action. An acquired-item path moves matching items
 * of a list into its completed items, and a delete path drops a whole list and its shortcut. After
 * either change, WearableHandler.update republishes every list to the watch, and the static
 * callback, when set, asks the UI to reload. Paths under /lists and /items/ are the ones
 * WearableHandler itself writes, so they pass without a log line.
 */
package com.dalnenix.android.shoppinglistplus;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.WearableListenerService;
import com.dalnenix.android.ShoppingListDatabaseHelper;
import com.dalnenix.android.ShoppingListItem;
import com.dalnenix.android.ShoppingListUtil;

import java.util.List;
import java.util.Objects;

public class DataLayerWearListenerService extends WearableListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("Created DataLayerWearListenerService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("Destroyed DataLayerWearListenerService");
    }

    /**
     * Path prefixes read from the watch; listsPath and itemsPath repeat the strings
     * WearableHandler writes under.
     */
    private static final String ITEM_ACQUIRED = "/acquired/";
    private static final String LIST_DELETED = "/delete/";
    public static final String listsPath = "/lists";
    public static final String itemsPath = "/items/";
    public static final String REQUESTS_PATH = "/request";

    public interface Callback {
        void reload(String listName);
    }
    /**
     * Set from outside this class; when it is null no one is told to reload, and both change
     * branches check for that.
     */
    public static Callback callback;

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        ShoppingListDatabaseHelper shoppingListDatabaseHelper;
        for (DataEvent event : dataEvents) {
            DataItem item = event.getDataItem();
            String path = item.getUri().getPath();
            Logger.debug("Got data item under path " + path);
            // requireNonNull throws when the item's URI has no path, and the exception ends
            // handling of the remaining events in the buffer.
            if (Objects.requireNonNull(path).startsWith(ITEM_ACQUIRED)) {
                // The rest must split into a list and an item at its first "/". For example,
                // "/acquired/Groceries/Milk" gives ["Groceries", "Milk"], and an item name keeps
                // any "/" of its own; a path with no item throws.
                String[] parts = path.substring(ITEM_ACQUIRED.length()).split("\\/", 2);
                if (parts.length != 2) {
                    throw new IllegalStateException("Did not expect this path!");
                }
                String listName = parts[0];
                String readItemName = parts[1];
                Logger.debug("Will mark as acquired item " + readItemName + " of list " + listName);
                shoppingListDatabaseHelper = getShoppingListDatabaseHelper();
                List<ShoppingListItem> items = shoppingListDatabaseHelper.getShoppingListItems(listName);
                // Names are compared case-sensitively, and every item with the matching name is
                // removed from the list and added to its completed items; with no match nothing
                // changes, but the watch is still updated.
                for (ShoppingListItem shoppingListItem : items) {
                    if (shoppingListItem.getItemName().equals(readItemName)) {
                        shoppingListDatabaseHelper.removeShoppingListItem(listName, readItemName);
                        shoppingListDatabaseHelper.addCompletedListItem(listName, shoppingListItem);
                    }
                }
                WearableHandler.update(this, getShoppingListDatabaseHelper());
                if (callback != null) {
                    callback.reload(listName);
                }
            } else if (path.startsWith(LIST_DELETED)) {
                // Everything after the prefix is the list name, so "/delete/Groceries" removes the
                // list "Groceries".
                String listName = path.substring(LIST_DELETED.length());
                Logger.debug("Will mark " + listName + " as deleted");
                shoppingListDatabaseHelper = getShoppingListDatabaseHelper();
                shoppingListDatabaseHelper.removeShoppingList(listName);
                ShoppingListUtil.removeShortcut(listName, this);
                WearableHandler.update(this, getShoppingListDatabaseHelper());
                if (callback != null) {
                    // Passes null rather than a list name, unlike the acquired branch.
                    callback.reload(null);
                }
            } else if (!(path.startsWith(listsPath) || path.startsWith(itemsPath))) {
                Logger.debug("Path not recongized: " + path);
            }
        }
    }

    private ShoppingListDatabaseHelper getShoppingListDatabaseHelper() {
        return ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);
    }

}
