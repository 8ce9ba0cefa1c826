/*
 * Checks the CSV reading and writing in ShoppingListUtil: getShoppingListItems and getProducts
 * parse text from a reader, and exportShoppingList and exportProductList write to a file Uri
 * through an activity. The tests pin down which fields are dropped on import or left blank on
 * export. An export read back under a locale with comma decimals must give the same values.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ShoppingListCsvTest extends AppTestCase {

    private static BufferedReader csv(String text) {
        return new BufferedReader(new StringReader(text));
    }

    private static ShoppingListItem item(String name, Double quantity, String notes) {
        ShoppingListItem item = new ShoppingListItem();
        item.setItemName(name);
        item.setQuantity(quantity);
        item.setNotes(notes);
        return item;
    }

    @Test
    public void importStripsQuotesFromNamesAndSkipsEmptyOrUnparsableFields() throws IOException {
        List<String> items = new ArrayList<>();
        // Blank lines and all-empty rows give no item, and Eggs gets no quantity because x is not
        // a number. Tea keeps its 0 as 0.0. Quotes are stripped from the name but kept in the
        // notes.
        for (ShoppingListItem i : ShoppingListUtil.getShoppingListItems(csv("\"Milk\",2,\"fresh\"\n,,\n\nEggs,x\nTea,0,"))) {
            items.add(i.getItemName() + "|" + i.getQuantity() + "|" + i.getNotes());
        }
        assertEquals(Arrays.asList("Milk|2.0|\"fresh\"", "Eggs|null|null", "Tea|0.0|null"), items);

        List<String> products = new ArrayList<>();
        // Fields are name, description, default quantity, unit and price. Unlike an item's
        // quantity, Tea's zero default quantity reads as null, and so does the price x. Bread
        // loses its surrounding spaces, and a row with a blank name gives no product.
        for (Product p : ShoppingListUtil.getProducts(csv("\"Tea\",\"Green\",0,\"box\",x\n Bread ,,2,,1.5\n ,a"))) {
            products.add(p.getItemName() + "|" + p.getDescription() + "|" + p.getDefaultQuantity() + "|" + p.getUnit() + "|" + p.getPrice());
        }
        assertEquals(Arrays.asList("Tea|Green|null|box|null", "Bread|null|2.0|null|1.5"), products);
    }

    @Test
    public void exportLeavesOutZerosAndNulls() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        File file = File.createTempFile("export", ".csv");
        file.deleteOnExit();

        // Zero and null both write as empty fields, and 2.5 keeps its decimal point.
        ShoppingListUtil.exportShoppingList(activity, Uri.fromFile(file), Arrays.asList(item("Milk", 2.5, "fresh"), item("Eggs", 0.0, null)));
        assertEquals(Arrays.asList("Milk,2.5,fresh", "Eggs,,"), Files.readAllLines(file.toPath()));

        Product tea = new Product();
        tea.setItemName("Tea");
        tea.setDescription("Green");
        tea.setDefaultQuantity(0.0);
        tea.setUnit("box");
        tea.setPrice(3.5);
        Product bread = new Product();
        bread.setItemName("Bread");
        bread.setDefaultQuantity(2.0);
        bread.setPrice(0.0);
        ShoppingListUtil.exportProductList(activity, Uri.fromFile(file), Arrays.asList(tea, bread));
        // Whole numbers drop the fraction, so default quantity 2.0 writes as 2, while a zero
        // quantity and a zero price write empty.
        assertEquals(Arrays.asList("Tea,Green,,box,3.5", "Bread,,2,,"), Files.readAllLines(file.toPath()));
    }

    @Test
    public void exportReadsBackNumbersOfAnyLocaleAndTextWithCommas() throws IOException {
        Locale locale = Locale.getDefault();
        // German formatting uses a comma for decimals and a dot for thousands, so numbers such as
        // 1500.5 must be written and read without the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            File file = File.createTempFile("export", ".csv");
            file.deleteOnExit();
            // Commas inside the name, notes and unit must survive the round trip, so the file has
            // to keep them apart from the field separators.
            ShoppingListUtil.exportShoppingList(activity, Uri.fromFile(file), Arrays.asList(item("Milk, whole", 1500.5, "cold, fresh")));
            ShoppingListItem item = ShoppingListUtil.getShoppingListItems(Files.newBufferedReader(file.toPath())).get(0);
            assertEquals("Milk, whole|1500.5|cold, fresh", item.getItemName() + "|" + item.getQuantity() + "|" + item.getNotes());

            Product tea = product("Tea, green", 2.5, 1234.5);
            tea.setDescription("Loose, leaf");
            tea.setUnit("box, 10");
            ShoppingListUtil.exportProductList(activity, Uri.fromFile(file), Arrays.asList(tea));
            Product p = ShoppingListUtil.getProducts(Files.newBufferedReader(file.toPath())).get(0);
            assertEquals("Tea, green|Loose, leaf|2.5|box, 10|1234.5",
                    p.getItemName() + "|" + p.getDescription() + "|" + p.getDefaultQuantity() + "|" + p.getUnit() + "|" + p.getPrice());
        } finally {
            // Restores the JVM default so later tests see the original locale.
            Locale.setDefault(locale);
        }
    }
}
