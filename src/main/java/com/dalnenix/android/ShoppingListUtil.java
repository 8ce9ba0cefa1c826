/*
 * Moves shopping lists and product lists to and from CSV text, looks up a product by barcode over
 * HTTP, gives the app its shared preferences and builds the small dialogs and keyboard calls the
 * activities use. Export takes two steps: a request method asks the system for a document to
 * create, and once the activity gets a Uri back, the matching export method writes every row into
 * it. The writers quote text that holds a comma through csvField, and the readers split lines
 * through splitFields and strip those quotes with removeQuotes, so a name such as "Eggs, large"
 * comes back whole. Barcode lookup and the preference upgrade share the one preferences file from
 * getPreferences.
 */
package com.dalnenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnenix.android.shoppinglistplus.Logger;
import com.dalnenix.android.shoppinglistplus.ShoppingListContentProvider;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingListUtil {
    /**
     * Request code for the create-document screen, used by both export requests; the chosen file's
     * Uri comes back with it in the activity's onActivityResult.
     */
    static final int REQUEST_CSV_EXPORT = 301;
    /**
     * Folder under the external storage root, offered to the save screen as its starting place; it
     * is computed once, when the class loads.
     */
    static final String CSV_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/SLP";

    /**
     * Only asks the user where to create a CSV file, with defaultFileName filled in; nothing is
     * written here, since writing needs the Uri that comes back later.
     */
    static void requestShoppingListExport(final Activity activity, final String defaultFileName) {
        final Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
        saveIntent.setType("text/csv");
        saveIntent.putExtra(Intent.EXTRA_TITLE, defaultFileName);
        saveIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, CSV_FOLDER);
        activity.startActivityForResult(saveIntent, REQUEST_CSV_EXPORT);
    
        Logger.debug("Requesting shopping list export to " + CSV_FOLDER + "/" + defaultFileName);
    }

    /**
     * Writes one line per item as name,quantity,notes. A null or zero quantity and null notes give
     * empty fields, so a name Milk with quantity 2 and no notes becomes "Milk,2,". Numbers have a
     * dot and no grouping in every locale, a name with a comma is quoted, and the notes, the last
     * field, are written as they are.
     */
    static void exportShoppingList(final Activity activity, final Uri uri, final List<ShoppingListItem> shoppingList) throws IOException {
        // Mode "w" opens the document for writing, and requireNonNull turns a null descriptor into
        // a NullPointerException before anything is written.
        ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "w");
        FileOutputStream fos = new FileOutputStream(Objects.requireNonNull(pfd).getFileDescriptor());
        // The ROOT locale gives a dot as decimal sign, and the number instance rounds to at most
        // three decimals, so 2.0 prints as "2" and 1.23456 as "1.235".
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);
        format.setGroupingUsed(false);
        PrintWriter pw = new PrintWriter(fos);
        for (ShoppingListItem item : shoppingList) {
            pw.print(csvField(item.getItemName()));
            pw.print(',');
            // Zero is left blank like null, so a quantity of 0 reads back as no quantity at all.
            if (item.getQuantity() != null && item.getQuantity() != 0) {
                pw.print(format.format(item.getQuantity()));
            }
            pw.print(',');
            if (item.getNotes() != null) {
                pw.print(item.getNotes());
            }
            pw.println();
        }
        pw.flush();
        // Closing the writer also closes the stream wrapped around the descriptor, which is closed
        // after it. A failed write shows in checkError, as PrintWriter throws none.
        pw.close();
        pfd.close();
        if (pw.checkError()) {
            throw new IOException("Failed to write " + uri);
        }
        Logger.debug("Exported to " + uri.getPath());
    }

    /**
     * Builds one item for each line whose first field is not blank, reading until readLine returns
     * null; br is not closed here.
     */
    static List<ShoppingListItem> getShoppingListItems(final BufferedReader br) throws IOException {
        List<ShoppingListItem> items = new ArrayList<>();
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            // "Milk,2," gives an empty third token and ",," three empty ones. The length checks
            // below cover both cases. The notes take the rest of the line, commas and all.
            String[] tokens = splitFields(line, 3);
            // A line whose name field is blank, such as an empty line or ",3,x", gives no item.
            if (tokens.length <= 0 || tokens[0].trim().length() <= 0) {
                continue;
            }
            ShoppingListItem item = new ShoppingListItem();
            // The item joins the list before its fields are set, so a line with a bad quantity
            // still yields an item with its name.
            items.add(item);
            item.setItemName(removeQuotes(tokens[0].trim()));
            if (tokens.length > 1 && tokens[1] != null && tokens[1].trim().length() > 0) {
                try {
                    // A parse failure is logged and leaves the quantity unset; unlike getProducts,
                    // a 0 read here is stored as it is.
                    item.setQuantity(Double.parseDouble(tokens[1].trim()));
                } catch(NumberFormatException e) {
                    Logger.warn(e);
                }
            }
            if (tokens.length > 2 && tokens[2] != null && tokens[2].trim().length() > 0) {
                // Notes are trimmed but keep any quotes, since the writer puts them out unquoted.
                item.setNotes(tokens[2].trim());
            }
        }
        return items;
    }

    /**
     * Same save request as requestShoppingListExport, with the same request code; only the log
     * text differs.
     */
    static void requestProductListExport(final Activity activity, final String defaultFileName) {
        final Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
        saveIntent.setType("text/csv");
        saveIntent.putExtra(Intent.EXTRA_TITLE, defaultFileName);
        saveIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, ShoppingListUtil.CSV_FOLDER);
        activity.startActivityForResult(saveIntent, REQUEST_CSV_EXPORT);
    
        Logger.debug("Requesting product list export to " + CSV_FOLDER + "/" + defaultFileName);
    }

    /**
     * Writes name,description,default quantity,unit,price per line. Null text and null or zero
     * numbers give empty fields, so "Tea,,,box,3.5" has no description and no default quantity.
     * Numbers are written as in exportShoppingList, and text with a comma is quoted.
     */
    static void exportProductList(final Activity activity, final Uri uri, final List<Product> productList)
            throws IOException {
        final ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "w");
        final FileOutputStream fos = new FileOutputStream(Objects.requireNonNull(pfd).getFileDescriptor());
        final NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);
        format.setGroupingUsed(false);
        final PrintWriter pw = new PrintWriter(fos);
        for (final Product product : productList) {
            pw.print(csvField(product.getItemName()));
            pw.print(',');
            if (product.getDescription() != null) {
                pw.print(csvField(product.getDescription()));
            }
            pw.print(',');
            if (product.getDefaultQuantity() != null && product.getDefaultQuantity() != 0) {
                pw.print(format.format(product.getDefaultQuantity()));
            }
            pw.print(',');
            if (product.getUnit() != null) {
                pw.print(csvField(product.getUnit()));
            }
            pw.print(',');
            if (product.getPrice() != null && product.getPrice() != 0) {
                pw.print(format.format(product.getPrice()));
            }
            pw.println();
        }
        pw.flush();
        // As in exportShoppingList, the writer is closed before the descriptor and its error flag
        // is checked afterwards.
        pw.close();
        pfd.close();
        if (pw.checkError()) {
            throw new IOException("Failed to write " + uri);
        }
        Logger.debug("Exported to " + uri.getPath());
    }

    /**
     * Splits with no field limit, so "Tea,,,box,3.5" gives five fields and any field after the
     * fifth is ignored. Blank fields, zeros and text that is not a number leave the product's
     * value unset.
     */
    static List<Product> getProducts(final BufferedReader br) throws IOException {
        final List<Product> products = new ArrayList<>();
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            // Limit 0 still keeps a quoted description or unit with commas inside as one field.
            final String[] tokens = splitFields(line, 0);
            if (tokens.length <= 0 || tokens[0].trim().length() <= 0) {
                continue;
            }
            final Product product = new Product();
            products.add(product);
            product.setItemName(removeQuotes(tokens[0].trim()));
            if (tokens.length > 1 && tokens[1] != null && tokens[1].trim().length() > 0) {
                product.setDescription(removeQuotes(tokens[1].trim()));
            }
            if (tokens.length > 2 && tokens[2] != null && tokens[2].trim().length() > 0) {
                try {
                    final double quantity = Double.parseDouble(tokens[2].trim());
                    // Zero is dropped so that a 0 read back matches the empty field
                    // exportProductList writes for it.
                    if (quantity != 0) {
                        product.setDefaultQuantity(quantity);
                    }
                } catch (final NumberFormatException e) {
                    Logger.warn(e);
                }
            }
            if (tokens.length > 3 && tokens[3] != null && tokens[3].trim().length() > 0) {
                product.setUnit(removeQuotes(tokens[3].trim()));
            }
            if (tokens.length > 4 && tokens[4] != null && tokens[4].trim().length() > 0) {
                try {
                    final double price = Double.parseDouble(tokens[4].trim());
                    if (price != 0) {
                        product.setPrice(price);
                    }
                } catch (final NumberFormatException e) {
                    Logger.warn(e);
                }
            }
        }
        return products;
    }

    /**
     * Returns a product built from the first search result for barcode, or null when online lookup
     * is turned off, the body is empty, or a network or JSON error occurs, which is logged. It
     * blocks on network input, so it has to be called off the main thread.
     */
    static Product lookupByBarcode(final String barcode, final String apiKey, final Context context) {
        final SharedPreferences prefs = ShoppingListUtil.getPreferences(context);
        // Lookup is on unless the user has turned it off; the default true matches the one
        // upgradePreferences uses.
        boolean onlineBarcodeLookup = prefs.getBoolean("onlineBarcodeLookup", true);
        if (!onlineBarcodeLookup) {
            return null;
        }

        Logger.debug("Will look up barcode on Google");
        String url = "https://www.googleapis.com/shopping/search/v1/public/products?key=YOUR_API_KEY&country=US&restrictBy=gtin:"
                + barcode;
        URLConnection connection;
        try {
            connection = new URL(url).openConnection();
            connection.setDoInput(true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // The first line is read on its own so that an empty body returns null before any
            // parsing.
            String response = reader.readLine();
            if (response == null) {
                reader.close();
                return null;
            }
            StringBuffer jsonText = new StringBuffer(response);
            response = reader.readLine();
            while (response != null) {
                // Lines are joined back with the newlines readLine strips off.
                jsonText.append("\n").append(response);
                response = reader.readLine();
            }
            reader.close();
            JSONObject jsonObject = new JSONObject(jsonText.toString());
            // getInt and the getJSONArray call below throw JSONException when totalItems or items
            // is absent, which ends in the catch below and a null result.
            Logger.debug("Found " + jsonObject.getInt("totalItems") + " results");
            final JSONArray items = jsonObject.getJSONArray("items");
            if (items.length() < 1) {
                return null;
            }
            final Product product = new Product();
            Logger.debug("Will use the first item");
            // Only the first result's product object is used; its title is required, while
            // description is optional.
            jsonObject = items.getJSONObject(0).getJSONObject("product");
            product.setItemName(jsonObject.getString("title"));
            response = jsonObject.optString("description", null);
            if (response != null) {
                product.setDescription(response);
            }
            // The price comes from the first inventory entry as text; a missing price key throws
            // JSONException past the inner catch and so drops the whole product.
            final JSONArray inventory = jsonObject.optJSONArray("inventories");
            if (inventory != null && inventory.length() > 0) {
                try {
                    final double price = Double.parseDouble(inventory.getJSONObject(0).getString("price"));
                    product.setPrice(price);
                } catch (final NumberFormatException e) {
                    // an unparsable price leaves the product without one
                }
            }
            return product;
        } catch (MalformedURLException e) {
            Logger.error("Failed to look up item by barcode", e);
        } catch (IOException e) {
            Logger.error("Failed to look up item by barcode", e);
        } catch (JSONException e) {
            Logger.error("Failed to look up item by barcode", e);
        }
        return null;
    }

    /**
     * Moves three settings from the old per-activity files into the file from getPreferences. Each
     * value is read before its old file is cleared, and a missing one takes the default shown. A
     * second call reads the emptied files and writes those defaults over the moved values, so this
     * belongs in a one-time upgrade step.
     */
    static void upgradePreferences(final Context context) {
        final SharedPreferences oldViewListPrefs = context.getSharedPreferences("ViewShoppingListActivity", Context.MODE_PRIVATE);
        boolean oldRemoveItems = oldViewListPrefs.getBoolean("removeItems", true);
        int oldSortMethod = oldViewListPrefs.getInt("sortMethod", ViewShoppingListActivity.SORT_METHOD_NONE);
        // commit writes to storage at once and blocks until done, so the old values are gone
        // before the new file is written.
        oldViewListPrefs.edit().clear().commit();
        final SharedPreferences oldMainPrefs = context.getSharedPreferences("MainShoppingListActivity", Context.MODE_PRIVATE);
        boolean oldOnlineBarcodeLookup = oldMainPrefs.getBoolean("onlineBarcodeLookup", true);
        oldMainPrefs.edit().clear().commit();
        final SharedPreferences prefs = ShoppingListUtil.getPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("removeItems", oldRemoveItems);
        editor.putInt("sortMethod", oldSortMethod);
        editor.putBoolean("onlineBarcodeLookup", oldOnlineBarcodeLookup);
        editor.commit();
    }

    /**
     * The file is named after the package of ShoppingListContentProvider, and MODE_PRIVATE keeps it
     * private to the app. Barcode lookup and the preference upgrade both read this file.
     */
    static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(ShoppingListContentProvider.class.getPackage().getName(), Context.MODE_PRIVATE);
    }


    /** Quotes a text field that holds a comma, so that splitFields reads it back whole. */
    private static String csvField(final String s) {
        // Text with a comma is wrapped in double quotes; any other text, quotes included, is
        // written as it is.
        return s.contains(",") ? "\"" + s + "\"" : s;
    }

    /** A field: quoted up to a quote before a comma or the line's end, or else up to a comma. */
    private static final Pattern CSV_FIELD = Pattern.compile("\\G(\".*?\"(?=,|$)|[^,]*)(,|$)");

    /**
     * Splits a line at its commas as line.split(",", limit) does, keeping trailing empty fields,
     * but a quoted field keeps its commas. With a positive limit the last field takes the rest.
     */
    private static String[] splitFields(final String line, final int limit) {
        final List<String> fields = new ArrayList<>();
        final Matcher matcher = CSV_FIELD.matcher(line);
        int start = 0;
        // With limit 3 and "Milk,2,x,y" the loop takes "Milk" and "2" and stops at two fields;
        // with limit 0 it runs to the end of the line.
        while ((limit <= 0 || fields.size() < limit - 1) && matcher.find()) {
            fields.add(matcher.group(1));
            // An empty group 2 means the match reached the line's end, so the fields are complete;
            // for "a," that last match is the empty field after the comma.
            if (matcher.group(2).isEmpty()) {
                return fields.toArray(new String[0]);
            }
            start = matcher.end();
        }
        // Once the limit stops the loop, the unsplit rest of the line becomes the last field,
        // "x,y" in the example above.
        fields.add(line.substring(start));
        return fields.toArray(new String[0]);
    }

    private static String removeQuotes(String s) {
        // Strips one pair of enclosing quotes, so a quoted "a,b" gives a,b; the length check
        // leaves a lone quote character as it is.
        if (s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length()-1);
        }
        return s;
    }

    /**
     * Broadcasts a request for the launcher to remove the home-screen shortcut with this name that
     * opens ViewShoppingListActivity; a null name sends nothing. Whether a shortcut actually goes
     * away rests with the launcher that receives the broadcast.
     */
    public static void removeShortcut(final String shoppingListName, final Context context) {
        if (shoppingListName != null) {
            final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
            shortcutIntent.setClass(context, ViewShoppingListActivity.class);
            final Intent removeIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shoppingListName);
            context.sendBroadcast(removeIntent);
            Logger.debug("requested shortcut be removed");
        }
    }
    
    public static void showKeyboard(final Context context, final View view) {
        // The keyboard request runs on the view's UI thread 200 ms later rather than at once;
        // flags 0 ask for the keyboard without forcing it.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(view, 0);
                Logger.debug("Showing keyboard in 200ms for " + view);
            }
        }, 200);
    }

    public static void showDialog(Activity activity, int message, int text,
            DialogInterface.OnClickListener onClickListener) {
        // Looks up text as a string resource and passes it on as the dialog's starting text.
        showDialog(activity, message, activity.getResources().getString(text), onClickListener);
    }

    /**
     * Shows a dialog with message as its prompt and an edit box filled with text; onClickListener
     * gets the OK click and can read the box through getDialogEditText.
     */
    public static void showDialog(Activity activity, final int message, CharSequence text,
            DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        builder.setView(v);
        builder.setMessage(message);
        final EditText editText = v.findViewById(R.id.dialog_text);
        editText.setText(text);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        // The dialog is created before the editor listener is set, since that listener clicks its
        // OK button.
        AlertDialog dialog = builder.create();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                Logger.debug("Got action Id " + actionId);
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // getButton works here because editor actions come only after show;
                    // performClick runs onClickListener and closes the dialog just as a tap on OK
                    // does.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }

                return false;
            }
        });
        dialog.show();
        // The keyboard is asked for 200 ms after show, once the dialog holding the edit box has
        // been shown.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editText, 0);
                Logger.debug("Showing keyboard");
            }
        }, 200);
    }


    /**
     * A listener for buttons that only need to close the dialog, which AlertDialog does by itself
     * after a button click.
     */
    public static DialogInterface.OnClickListener noOpDialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Finds the edit box of a dialog built by showDialog; the cast fails for anything but an
     * AlertDialog, and a dialog with another layout gives null.
     */
    public static EditText getDialogEditText(DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        return dialog.findViewById(R.id.dialog_text);
    }

    public static void showAlertDialog(Context context, View view, int message,
            DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnClickListener onCancelClickListener) {
        showAlertDialog(context, view, context.getResources().getString(message), onOkClickListener, onCancelClickListener);
    }

    /**
     * OK is always shown, Cancel only when onCancelClickListener is given, and view, when given,
     * becomes the dialog's content view.
     */
    public static void showAlertDialog(Context context, View view, final CharSequence message,
            DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnClickListener onCancelClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onOkClickListener);
        if (onCancelClickListener != null) {
            builder.setNegativeButton(android.R.string.cancel, onCancelClickListener);
        }
        if (view != null) {
            builder.setView(view);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
