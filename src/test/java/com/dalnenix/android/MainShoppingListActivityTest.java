package com.dalnenix.android;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainShoppingListActivityTest extends AppTestCase {

    @Test
    public void startShowsNewListRowThenListsSorted() {
        db.addShoppingList("Zoo");
        db.addShoppingList("Apples");

        MainShoppingListActivity activity = Robolectric.setupActivity(MainShoppingListActivity.class);
        ListView list = activity.findViewById(R.id.mainShoppingListScreenListView);

        assertEquals(3, list.getCount());
        assertEquals(activity.getString(R.string.new_shopping_list), list.getItemAtPosition(0));
        assertEquals("Apples", list.getItemAtPosition(1));
        assertEquals("Zoo", list.getItemAtPosition(2));
    }
}
