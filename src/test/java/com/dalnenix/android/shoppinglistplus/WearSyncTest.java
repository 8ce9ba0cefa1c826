/*
 * Checks the sync between the app and a watch over the wearable data layer stubs, where one static
 * DataClient keeps the latest data item put under each path. The app pushes list names under
 * /lists and each list's items under /items/ plus the list name, and watchReads() reads them back.
 * watchPuts() plays the watch by putting an item under a command path and handing its event
 * straight to DataLayerWearListenerService.onDataChanged, so every effect can be checked as soon
 * as it returns.
 */
package com.dalnenix.android.shoppinglistplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalnenix.android.AppTestCase;
import com.dalnenix.android.EditShoppingListActivity;
import com.dalnenix.android.R;
import com.dalnenix.android.ShoppingListItem;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WearSyncTest extends AppTestCase {
    private final Context context = RuntimeEnvironment.getApplication();

    private void addItems(String list, String... names) {
        db.addShoppingList(list);
        for (String name : names) {
            ShoppingListItem item = new ShoppingListItem();
            item.setItemName(name);
            db.addShoppingListItem(list, item);
        }
    }

    /** What the watch reads under the path, as the phone last put it. */
    private List<String> watchReads(String path, String key) {
        // Uses the same wear scheme and path that PutDataRequest builds, so the lookup finds the
        // item the phone put; if none was put, getResult is null and fromDataItem throws a
        // NullPointerException.
        Uri uri = new Uri.Builder().scheme("wear").path(path).build();
        return DataMapItem.fromDataItem(Wearable.getDataClient(context).getDataItem(uri).getResult())
                .getDataMap().getStringArrayList(key);
    }

    /** The watch puts a data item under the path; Play services hands the event to the service. */
    private void watchPuts(DataLayerWearListenerService service, String path) {
        // The data map stays empty, so the path alone carries the command, for example
        // /acquired/Groceries/Milk.
        DataEvent event = new DataEvent(Wearable.getDataClient(context)
                .putDataItem(PutDataMapRequest.create(path).asPutDataRequest()).getResult());
        service.onDataChanged(new DataEventBuffer(event));
    }

    @Test
    public void changeInTheAppPushesNonEmptyListsAndTheirItems() {
        addItems("Groceries", "Milk");
        // Hardware has no items, so it is expected to be left out of the names pushed under
        // /lists.
        addItems("Hardware");
        Intent intent = new Intent(context, EditShoppingListActivity.class).putExtra("shoppingListName", "Groceries");
        EditShoppingListActivity activity = Robolectric.buildActivity(EditShoppingListActivity.class, intent).setup().get();

        type(activity, R.id.editShoppingListNewItemEditText, "Eggs");
        activity.findViewById(R.id.addButton).performClick();

        assertEquals(Arrays.asList("Groceries"), watchReads("/lists", "names"));
        // Items are keyed by the list name inside the map, in the order they were added.
        assertEquals(Arrays.asList("Milk", "Eggs"), watchReads("/items/Groceries", "Groceries"));
    }

    @Test
    public void watchAcquiresItemAndDeletesList() {
        addItems("Groceries", "Milk", "Eggs");
        List<String> reloaded = new ArrayList<>();
        // Set before the service starts; the assertions below expect it to receive the list name
        // after the item is acquired and null after the list is deleted.
        DataLayerWearListenerService.callback = reloaded::add;
        DataLayerWearListenerService service = Robolectric.setupService(DataLayerWearListenerService.class);

        watchPuts(service, "/acquired/Groceries/Milk");
        assertEquals(Arrays.asList("Eggs"), db.getShoppingListItemNames("Groceries"));
        assertEquals(Arrays.asList("Milk"), db.getCompletedListItemNames("Groceries"));
        assertEquals(Arrays.asList("Eggs"), watchReads("/items/Groceries", "Groceries"));

        watchPuts(service, "/delete/Groceries");
        assertFalse(db.getShoppingLists().contains("Groceries"));
        assertTrue(db.getShoppingListItemNames("Groceries").isEmpty());
        assertFalse(watchReads("/lists", "names").contains("Groceries"));
        assertEquals(Arrays.asList("Groceries", null), reloaded);
        // The first broadcast carries the deleted list's name as its shortcut name.
        Intent removal = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("Groceries", removal.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void acquiredPathNamesListThenItemWhichMayHoldSlashes() {
        addItems("Groceries", "1/2 Milk", "Eggs");
        DataLayerWearListenerService service = Robolectric.setupService(DataLayerWearListenerService.class);

        // Only the first segment after acquired is the list; the rest, slash included, is the item
        // name 1/2 Milk.
        watchPuts(service, "/acquired/Groceries/1/2 Milk");
        assertEquals(Arrays.asList("1/2 Milk"), db.getCompletedListItemNames("Groceries"));
        // Without an item segment the put throws instead of being ignored.
        assertThrows(IllegalStateException.class, () -> watchPuts(service, "/acquired/Groceries"));
        // An unknown command is ignored, and the check below shows Eggs still open.
        watchPuts(service, "/unknown/Groceries");

        assertEquals(Arrays.asList("Eggs"), db.getShoppingListItemNames("Groceries"));
    }
}
