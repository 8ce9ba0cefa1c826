/*
 * Drives the shortcut-creation screen the way a launcher would. Two shopping lists are stored, and
 * the screen is started with the create-shortcut action. Tapping a row must finish the screen with
 * a result whose shortcut opens the list viewer on that list.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CreateShoppingListShortcutActivityTest extends AppTestCase {

    @Test
    public void launcherCreateShortcutPicksListAndReturnsViewerShortcut() {
        db.addShoppingList("Hardware");
        db.addShoppingList("Groceries");

        CreateShoppingListShortcutActivity activity = Robolectric.buildActivity(
                CreateShoppingListShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView list = activity.findViewById(R.id.pickShoppingListScreenListView);
        assertEquals(2, list.getCount());
        // Groceries was added second yet is shown first, so row 1 is Hardware.
        assertEquals("Groceries", list.getItemAtPosition(0));
        tapRow(list, 1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Hardware", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The shortcut intent must target the viewer screen and carry the chosen list's name as
        // its shoppingListName extra.
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ViewShoppingListActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("Hardware", shortcut.getStringExtra("shoppingListName"));
        // The shortcut is only handed back as the result; no broadcast may be sent.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
