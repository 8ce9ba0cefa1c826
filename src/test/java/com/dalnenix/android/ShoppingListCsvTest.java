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

public class ShoppingListCsvTest extends AppTestCase {

    private static BufferedReader csv(String text) {
        return new BufferedReader(new StringReader(text));
    }

    @Test
    public void importStripsQuotesFromNamesAndSkipsEmptyOrUnparsableFields() throws IOException {
        List<String> items = new ArrayList<>();
        for (ShoppingListItem i : ShoppingListUtil.getShoppingListItems(csv("\"Milk\",2,\"fresh\"\n,,\n\nEggs,x\nTea,0,"))) {
            items.add(i.getItemName() + "|" + i.getQuantity() + "|" + i.getNotes());
        }
        assertEquals(Arrays.asList("Milk|2.0|\"fresh\"", "Eggs|null|null", "Tea|0.0|null"), items);

        List<String> products = new ArrayList<>();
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

        ShoppingListItem milk = new ShoppingListItem();
        milk.setItemName("Milk");
        milk.setQuantity(2.5);
        milk.setNotes("fresh");
        ShoppingListItem eggs = new ShoppingListItem();
        eggs.setItemName("Eggs");
        eggs.setQuantity(0.0);
        ShoppingListUtil.exportShoppingList(activity, Uri.fromFile(file), Arrays.asList(milk, eggs));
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
        assertEquals(Arrays.asList("Tea,Green,,box,3.5", "Bread,,2,,"), Files.readAllLines(file.toPath()));
    }
}
