package com.dalnenix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Robolectric gives each test a new application, while ShoppingListDatabaseHelper keeps the
 * first context it was given: each test starts from a helper on its own context.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ShoppingListDatabaseHelper db;

    @Before
    public void resetDatabaseHelper() throws Exception {
        Field field = ShoppingListDatabaseHelper.class.getDeclaredField("databaseHelper");
        field.setAccessible(true);
        field.set(null, null);
        db = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    protected static Product product(String name, Double defaultQuantity, Double price) {
        Product p = new Product();
        p.setItemName(name);
        p.setDefaultQuantity(defaultQuantity);
        p.setPrice(price);
        return p;
    }

    /** d as the screens show an amount of money. */
    protected static String money(double d) {
        return NumberFormat.getCurrencyInstance().format(d);
    }

    /** Chooses context-menu item id on row pos of the list, as a long press there would. */
    protected static void selectContextItem(Activity a, ListView lv, int id, int pos) {
        ContextMenu.ContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(lv.getAdapter().getView(pos, null, lv), pos, pos);
        a.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** Taps row pos of the list. */
    protected static void tapRow(ListView lv, int pos) {
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    /** The list's rows, as its adapter gives them. */
    protected static List<Object> rows(ListView lv) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) rows.add(lv.getItemAtPosition(i));
        return rows;
    }

    /** Idles the main looper until done holds (at most 5 s), then idles it once more. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Brings the screen back to the front, as Android does after handing it a result, over and
     * over until done holds, so a refresh on resume meets any work the result started.
     */
    protected static void resumeUntil(ActivityController<?> screen, BooleanSupplier done) throws InterruptedException {
        waitFor(() -> {
            screen.pause().resume();
            return done.getAsBoolean();
        });
    }

    /** Sets the text of the screen's EditText id. */
    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The text the screen's TextView id shows. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Answers the screen's last started document picker with file; returns the picker's intent. */
    protected static Intent pickerReturns(Activity a, File file) {
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return request;
    }
}
