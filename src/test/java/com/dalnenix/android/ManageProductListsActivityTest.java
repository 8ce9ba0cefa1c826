/*
 * Walks the product list manager through one scenario: sorted rows, adding, renaming, removing,
 * copying and editing a list, and opening help. A shopping list item linked to Groceries shows how
 * rename and remove reach items outside the product tables. answerDialog answers each step's
 * dialog and started takes each launched screen in the order the actions run, so later rows depend
 * on earlier steps.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class ManageProductListsActivityTest extends AppTestCase {

    /**
     * Finds the text field through ShoppingListUtil.getDialogEditText, presses OK and idles the
     * main looper so posted work has finished.
     */
    private static void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShoppingListUtil.getDialogEditText(dialog).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(ManageProductListsActivity a, Class<?> cls) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void listsSortedAddRenameRemoveCopyEditHelp() {
        db.addProductList("Bakery");
        db.addShoppingList("Week");
        ShoppingListItem milk = new ShoppingListItem();
        milk.setItemName("Milk");
        milk.setProductListName("Groceries");
        db.addShoppingListItem("Week", milk);

        ManageProductListsActivity a = Robolectric.buildActivity(ManageProductListsActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.manageProductListsListView);
        // Bakery sits among the three seeded lists, all sorted by name.
        assertEquals(Arrays.asList("Bakery", "Drugstore", "Groceries", "Travel checklist"), rows(lv));

        shadowOf(a).clickMenuItem(0);
        answerDialog("Hardware");
        // The new list opens straight in its editor.
        assertEquals("Hardware", started(a, EditProductListActivity.class).getStringExtra("productListName"));

        // Context id 1 renames row 2, Groceries, and its seeded products follow it to Tools, which
        // sorts between Hardware and Travel checklist.
        selectContextItem(a, lv, 1, 2);
        answerDialog("Tools");
        assertEquals(Arrays.asList("Bakery", "Drugstore", "Hardware", "Tools", "Travel checklist"), rows(lv));
        assertEquals(Arrays.asList("Milk", "Eggs", "Bread", "Butter", "Cheese", "Apples", "Coffee"),
                db.getProductListItems("Tools"));
        // The rename also relinks the Week item from Groceries to Tools.
        assertEquals("Tools", db.getShoppingListItems("Week").get(0).getProductListName());

        // Context id 2 removes row 3, Tools: its products go, while the Week item stays with no
        // product list.
        selectContextItem(a, lv, 2, 3);
        assertFalse(db.getProductLists().contains("Tools"));
        assertEquals(0, db.getProducts("Tools").size());
        ShoppingListItem kept = db.getShoppingListItems("Week").get(0);
        assertEquals("Milk", kept.getItemName());
        assertNull(kept.getProductListName());

        // Context id 3 copies row 1, Drugstore, as product names each ending in a newline.
        selectContextItem(a, lv, 3, 1);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Toothpaste\nShampoo\nSoap\nSunscreen\nPlasters\n", cm.getText().toString());

        // Context id 0 on row 0 opens Bakery in the editor.
        selectContextItem(a, lv, 0, 0);
        assertEquals("Bakery", started(a, EditProductListActivity.class).getStringExtra("productListName"));

        shadowOf(a).clickMenuItem(1);
        assertEquals(R.string.help_manage_product_lists_screen,
                started(a, HelpScreenActivity.class).getIntExtra("help_page", -1));
    }
}
