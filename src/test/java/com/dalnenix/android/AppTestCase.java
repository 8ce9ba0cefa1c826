package com.dalnenix.android;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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
}
