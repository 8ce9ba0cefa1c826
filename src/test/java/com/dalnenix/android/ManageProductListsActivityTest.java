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
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManageProductListsActivityTest extends AppTestCase {

    private static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) rows.add((String) lv.getItemAtPosition(i));
        return rows;
    }

    private static void context(ManageProductListsActivity a, ListView lv, int id, int pos) {
        AdapterView.AdapterContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(lv.getAdapter().getView(pos, null, lv), pos, pos);
        a.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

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
        assertEquals(Arrays.asList("Bakery", "Drugstore", "Groceries", "Travel checklist"), rows(lv));

        shadowOf(a).clickMenuItem(0);
        answerDialog("Hardware");
        assertEquals("Hardware", started(a, EditProductListActivity.class).getStringExtra("productListName"));

        context(a, lv, 1, 2);
        answerDialog("Tools");
        assertEquals(Arrays.asList("Bakery", "Drugstore", "Hardware", "Tools", "Travel checklist"), rows(lv));
        assertEquals(Arrays.asList("Milk", "Eggs", "Bread", "Butter", "Cheese", "Apples", "Coffee"),
                db.getProductListItems("Tools"));
        assertEquals("Tools", db.getShoppingListItems("Week").get(0).getProductListName());

        context(a, lv, 2, 3);
        assertFalse(db.getProductLists().contains("Tools"));
        assertEquals(0, db.getProducts("Tools").size());
        ShoppingListItem kept = db.getShoppingListItems("Week").get(0);
        assertEquals("Milk", kept.getItemName());
        assertNull(kept.getProductListName());

        context(a, lv, 3, 1);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Toothpaste\nShampoo\nSoap\nSunscreen\nPlasters\n", cm.getText().toString());

        context(a, lv, 0, 0);
        assertEquals("Bakery", started(a, EditProductListActivity.class).getStringExtra("productListName"));

        shadowOf(a).clickMenuItem(1);
        assertEquals(R.string.help_manage_product_lists_screen,
                started(a, HelpScreenActivity.class).getIntExtra("help_page", -1));
    }
}
