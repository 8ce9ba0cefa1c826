/*
 * Exercises the product list editor for a list named Shop. The tests cover adding products from
 * the form, adding them by barcode scan, importing from a CSV file or the clipboard, and exporting
 * to CSV through the document picker. Results are read back through the database helper and the
 * screen's list. Where the screen finishes its work later, the tests idle the looper or resume the
 * screen until the list shows the expected rows.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class EditProductListActivityTest extends AppTestCase {

    /**
     * Stores product list Shop, then builds the editor on it, fully started; the controller is
     * returned so a test can pause and resume the screen.
     */
    private ActivityController<EditProductListActivity> controller() {
        db.addProductList("Shop");
        Intent intent = new Intent().putExtra("productListName", "Shop");
        return Robolectric.buildActivity(EditProductListActivity.class, intent).setup();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.list);
    }

    @Test
    public void addProductStoresFieldsShowsNamesSortedAndTapOpensEditor() {
        // With sortMethod set to 1, the list must show Tea before Zucchini, even though Zucchini
        // was stored first.
        ShoppingListUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("sortMethod", 1).commit();
        Product zucchini = new Product();
        zucchini.setItemName("Zucchini");
        db.addProduct("Shop", zucchini);
        EditProductListActivity a = controller().get();

        type(a, R.id.editProductListNewItemEditText, "Tea");
        type(a, R.id.editProductListUnitEditText, "box");
        type(a, R.id.editProductListDefaultQuantityEditText, "2");
        type(a, R.id.editProductListPriceEditText, "3.5");
        type(a, R.id.editProductListDescriptionEditText, "green");
        // Each form field maps to one product field, as checked below: unit, default quantity,
        // price and description.
        a.findViewById(R.id.editProductListAddButton).performClick();

        Product tea = db.getProduct("Shop", "Tea");
        assertEquals("box", tea.getUnit());
        assertEquals(2.0, tea.getDefaultQuantity(), 0);
        assertEquals(3.5, tea.getPrice(), 0);
        assertEquals("green", tea.getDescription());
        ListView lv = list(a);
        assertEquals("Tea", lv.getItemAtPosition(0).toString());
        assertEquals("Zucchini", lv.getItemAtPosition(1).toString());

        // Tapping a row opens the product editor, with the product name and the list name as
        // extras.
        tapRow(lv, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditProductItemActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Tea", edit.getStringExtra("productListItem"));
        assertEquals("Shop", edit.getStringExtra("productListName"));

        // Pressing Add again after changing only the unit must not store a third product.
        type(a, R.id.editProductListUnitEditText, "kg");
        a.findViewById(R.id.editProductListAddButton).performClick();
        assertEquals(2, db.getProducts("Shop").size());
    }

    @Test
    public void scanAddsTypedNameOrItemNumberWithBarcode() throws Exception {
        ShoppingListUtil.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("onlineBarcodeLookup", false).commit();
        ActivityController<EditProductListActivity> controller = controller();
        EditProductListActivity a = controller.get();
        ListView lv = list(a);

        // Nails is typed once. The first scan stores Nails under that name; the second scan, with
        // nothing retyped, stores a product named after its number, Item 456.
        type(a, R.id.editProductListNewItemEditText, "Nails");
        for (String code : new String[] {"123", "456"}) {
            a.findViewById(R.id.editProductListScanButton).performClick();
            Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
            shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
            // The list is refreshed on resume, so the screen is paused and resumed until it shows
            // one row after the first scan and two after the second.
            int rows = code.equals("123") ? 1 : 2;
            resumeUntil(controller, () -> lv.getCount() == rows);
        }
        assertEquals("123", db.getProduct("Shop", "Nails").getBarcodeNumber());
        assertEquals("EAN_13", db.getProduct("Shop", "Nails").getBarcodeFormat());
        assertEquals("456", db.getProduct("Shop", "Item 456").getBarcodeNumber());
    }

    @Test
    public void importCsvAndClipboardThenExportCsv() throws Exception {
        ActivityController<EditProductListActivity> controller = controller();
        EditProductListActivity a = controller.get();
        ListView lv = list(a);
        File csv = File.createTempFile("products", ".csv");
        // The columns are name, description, default quantity, unit and price; Salt leaves every
        // field but its name empty.
        Files.write(csv.toPath(), "Tea,green,2,box,3.5\nSalt,,,,\n".getBytes());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Menu item 0 imports from the picked file, 1 reads the clipboard and 2 exports to the
        // picked file.
        shadowOf(a).clickMenuItem(0);
        pickerReturns(a, csv);
        resumeUntil(controller, () -> lv.getCount() == 2);
        Product tea = db.getProduct("Shop", "Tea");
        assertEquals("green", tea.getDescription());
        assertEquals(2.0, tea.getDefaultQuantity(), 0);
        assertEquals("box", tea.getUnit());
        assertEquals(3.5, tea.getPrice(), 0);

        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setText("Rice\nBeans");
        // The clipboard holds two lines, and each must become one product, added after the
        // imported ones.
        shadowOf(a).clickMenuItem(1);
        waitFor(() -> lv.getCount() == 4);
        assertEquals(Arrays.asList("Tea", "Salt", "Rice", "Beans"), db.getProductListItems("Shop"));

        File out = File.createTempFile("export", ".csv");
        shadowOf(a).clickMenuItem(2);
        pickerReturns(a, out);
        // The export writes the whole default quantity as 2 rather than 2.0, and writes empty
        // fields as empty columns.
        assertEquals(Arrays.asList("Tea,green,2,box,3.5", "Salt,,,,", "Rice,,,,", "Beans,,,,"),
                Files.readAllLines(out.toPath()));

        // Importing a file that no longer exists must end the progress dialog with an alert naming
        // the file, leaving the four products unchanged.
        assertTrue(csv.delete());
        shadowOf(a).clickMenuItem(0);
        pickerReturns(a, csv);
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(csv.getName()));
        assertEquals(4, lv.getCount());
    }
}
