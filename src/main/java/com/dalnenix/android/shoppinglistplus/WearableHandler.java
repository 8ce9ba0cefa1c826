/*
 * Publishes the phone's shopping lists to the Wear data layer so a paired watch can show them.
 * update first writes the names of all non-empty lists to /lists under the key "names". It then
 * writes each of those lists' item names to /items/<list name>, keyed by the list name. Every
 * write is sent urgent, and its outcome is only logged.
 */
package com.dalnenix.android.shoppinglistplus;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.dalnenix.android.ShoppingListDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class WearableHandler {

    private static final String listsKey = "names";
    public static final String listsPath = "/lists";
    public static final String itemsPath = "/items/";

    public static void update(Context context, ShoppingListDatabaseHelper shoppingListDatabaseHelper) {
        Logger.debug("\n\n\nDoing a full update\n\n\n");
        // A null helper makes the whole update a logged no-op.
        if (shoppingListDatabaseHelper == null) {
            Logger.warn("DB Handler not available, wearable not connected?");
            return;
        }
        ArrayList<String> lists = updateLists(context, shoppingListDatabaseHelper);
        // Only lists that passed the non-empty filter get an items write. For example, Groceries
        // [Milk, Eggs] and an empty Hardware produce names=[Groceries] and one put under
        // /items/Groceries.
        for (String list : lists) {
            updateShoppingList(context, shoppingListDatabaseHelper, list);
        }
    }

    public static ArrayList<String> updateLists(Context context, ShoppingListDatabaseHelper shoppingListDatabaseHelper) {
        // get all lists
        List<String> listNames = shoppingListDatabaseHelper.getShoppingLists();
        // remove all lists without items
        ArrayList<String> filteredListNames = new ArrayList<>();
        for (String listName : listNames) {
            List<String> items = shoppingListDatabaseHelper.getShoppingListItemNames(listName);
            if (!items.isEmpty()) {
                filteredListNames.add(listName);
            }
        }
        // update them in the watch
        putDataItem(context, listsPath, listsKey, filteredListNames);

        return filteredListNames;
    }

    static void updateShoppingList(Context context, ShoppingListDatabaseHelper shoppingListDatabaseHelper, String listName) {
        List<String> items = shoppingListDatabaseHelper.getShoppingListItemNames(listName);
        String path = itemsPath + listName;
        // Copied into an ArrayList because DataMap.putStringArrayList takes that type.
        ArrayList<String> list = new ArrayList<>(items);
        putDataItem(context, path, listName, list);
    }

    private static void putDataItem(Context context, String path, String key, ArrayList<String> data) {
        PutDataMapRequest dataMap = PutDataMapRequest.create(path);
        dataMap.setUrgent();
        DataMap map = dataMap.getDataMap();
        map.putStringArrayList(key, data);
        PutDataRequest request = dataMap.asPutDataRequest().setUrgent();
        Logger.debug("Will put data item under " + request.getUri());
        Task<DataItem> result = Wearable.getDataClient(context).putDataItem(request);
        // The complete listener runs after success and failure alike, so a failure logs both
        // lines.
        result.addOnCompleteListener(task -> Logger.debug("Completed sending data item"));
        result.addOnFailureListener(e -> Logger.error("Failed to send data item"));
    }

}
