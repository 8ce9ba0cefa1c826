/*
 * Exposes shopping list items and product list entries to other components through a content
 * provider backed by the shared ShoppingListDatabaseHelper. The static UriMatcher classifies each
 * request URI as either a whole table or a single row named by list and item, and every operation
 * switches on that code; unmatched URIs throw IllegalArgumentException. Row URIs become escaped,
 * case-insensitive WHERE clauses on the list and item columns. Shopping item inserts republish to
 * the wearable. Whole-table deletes also empty the list-name table, product deletes detach
 * shopping items from the removed products, and each delete notifies observers of the URI.
 */
package com.dalnenix.android.shoppinglistplus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dalnenix.android.Product;
import com.dalnenix.android.ShoppingListDatabaseHelper;
import com.dalnenix.android.ShoppingListItem;

public class ShoppingListContentProvider extends ContentProvider {

    /**
     * Codes returned by uriMatcher; only their distinctness matters to the switches below.
     */
    private static final int URI_SHOPPING_LIST_ALL = 110;
    private static final int URI_SHOPPING_LIST_ITEM = 111;
    private static final int URI_PRODUCT_LIST_ALL = 120;
    private static final int URI_PRODUCT_LIST_ITEM = 121;

    /**
     * Built once when the class loads and shared by all instances.
     */
    private static final UriMatcher uriMatcher = getUriMatcher();

    /**
     * Set once in onCreate and left null if obtaining the helper failed.
     */
    ShoppingListDatabaseHelper databaseHelper;

    private static UriMatcher getUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(ShoppingListEntry.AUTHORITY, ShoppingListEntry.PATH, URI_SHOPPING_LIST_ALL);

        matcher.addURI(ShoppingListEntry.AUTHORITY, ShoppingListEntry.PATH + "/*/*", URI_SHOPPING_LIST_ITEM);

        matcher.addURI(ProductListEntry.AUTHORITY, ProductListEntry.PATH, URI_PRODUCT_LIST_ALL);

        matcher.addURI(ProductListEntry.AUTHORITY, ProductListEntry.PATH + "/*/*", URI_PRODUCT_LIST_ITEM);

        return matcher;
    }

    private static void error(String errorMessage, Throwable t) {
        Logger.error(errorMessage, t);
    }

    @Override
    public boolean onCreate() {
        try {
            // Any exception is logged and reported as false instead of propagating out of provider
            // startup.
            databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(getContext());
            return true;
        } catch (Exception e) {
            error("Error loading content provider", e);
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns directory MIME types for table URIs and item types for row URIs, taken from the
        // entry classes.
        switch (uriMatcher.match(uri)) {
            case URI_SHOPPING_LIST_ALL:
                return ShoppingListEntry.CONTENT_TYPE;
            case URI_SHOPPING_LIST_ITEM:
                return ShoppingListEntry.CONTENT_ITEM_TYPE;
            case URI_PRODUCT_LIST_ALL:
                return ProductListEntry.CONTENT_TYPE;
            case URI_PRODUCT_LIST_ITEM:
                return ProductListEntry.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String orderBy = "";

        switch (uriMatcher.match(uri)) {
            case URI_SHOPPING_LIST_ALL:
                queryBuilder.setTables("SHOPPING_LIST_ITEMS");
                orderBy = ShoppingListEntry.DEFAULT_SORT_ORDER;
                break;
            case URI_SHOPPING_LIST_ITEM:
                queryBuilder.setTables("SHOPPING_LIST_ITEMS");
                // Segment 0 is the path itself, so segments 1 and 2 are the list and item names.
                // Names are escaped and compared ignoring ASCII case; "%" and "_" match only
                // themselves.
                queryBuilder.appendWhere(ShoppingListEntry.LIST_NAME + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)) + " collate nocase ");
                // appendWhere concatenates text as-is, so the space at the end of the previous
                // piece keeps "nocase" and "AND" apart; the builder then ANDs the caller's
                // selection onto this clause.
                queryBuilder.appendWhere("AND " + ShoppingListEntry.ITEM + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) + " collate nocase");
                orderBy = ShoppingListEntry.DEFAULT_SORT_ORDER;
                break;
            case URI_PRODUCT_LIST_ALL:
                queryBuilder.setTables("PRODUCT_LIST_ITEMS");
                orderBy = ProductListEntry.DEFAULT_SORT_ORDER;
                break;
            case URI_PRODUCT_LIST_ITEM:
                queryBuilder.setTables("PRODUCT_LIST_ITEMS");
                // Same two-part match as the shopping list row case, on the product list and
                // product columns.
                queryBuilder.appendWhere(ProductListEntry.PRODUCT_LIST + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)) + " collate nocase ");
                queryBuilder.appendWhere("AND " + ProductListEntry.PRODUCT + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)) + " collate nocase");
                orderBy = ProductListEntry.DEFAULT_SORT_ORDER;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A caller's non-empty sortOrder replaces the default order entirely rather than adding to
        // it.
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }

        // Reads go through the helper's readable database; projection, selection and selectionArgs
        // pass through unchanged.
        Cursor cursor = queryBuilder.query(databaseHelper.getReadableDatabase(),
                projection, selection, selectionArgs, null, null, orderBy);

        // Registering the request URI lets the cursor's observers hear notifyChange calls on it,
        // such as the one delete makes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Key columns are dropped from the values so an update never renames a list or item.
        // Because ShoppingListEntry.PRODUCT_LIST has the same "ProductList" name, an update also
        // never relinks a shopping item's product list. The caller's ContentValues object is
        // modified in place.
        values.remove(ShoppingListEntry.LIST_NAME);
        values.remove(ShoppingListEntry.ITEM);
        values.remove(ProductListEntry.PRODUCT_LIST);
        values.remove(ProductListEntry.PRODUCT);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int rowsAffected;

        switch (uriMatcher.match(uri)) {
            case URI_SHOPPING_LIST_ALL:
                rowsAffected = db.update("SHOPPING_LIST_ITEMS", values, selection, selectionArgs);
                break;
            case URI_SHOPPING_LIST_ITEM:
                String listName = uri.getPathSegments().get(1);
                String itemName = uri.getPathSegments().get(2);

                // The row URI and the caller's selection are combined. The caller's clause is
                // parenthesized so an OR inside it cannot escape the list and item match, and
                // selectionArgs bind only placeholders in that clause.
                String where = ShoppingListEntry.LIST_NAME + " = " + DatabaseUtils.sqlEscapeString(listName) + " collate nocase" +
                        " AND " + ShoppingListEntry.ITEM + " = " + DatabaseUtils.sqlEscapeString(itemName) + " collate nocase"
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

                rowsAffected = db.update("SHOPPING_LIST_ITEMS",
                        values, where, selectionArgs);
                break;
            case URI_PRODUCT_LIST_ALL:
                rowsAffected = db.update("PRODUCT_LIST_ITEMS", values, selection, selectionArgs);
                break;
            case URI_PRODUCT_LIST_ITEM:
                String productListName = uri.getPathSegments().get(1);
                String productName = uri.getPathSegments().get(2);

                where = ProductListEntry.PRODUCT_LIST + " = " + DatabaseUtils.sqlEscapeString(productListName) + " collate nocase" +
                        " AND " + ProductListEntry.PRODUCT + " = " + DatabaseUtils.sqlEscapeString(productName) + " collate nocase"
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

                rowsAffected = db.update("PRODUCT_LIST_ITEMS",
                        values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return rowsAffected;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri itemUri;
        switch (uriMatcher.match(uri)) {
            case URI_SHOPPING_LIST_ALL:
                // Only ITEM, NOTES, PRODUCT_LIST, QUANTITY and LIST_NAME are read from the values;
                // other keys are ignored.
                ShoppingListItem item = new ShoppingListItem();
                item.setItemName(values.getAsString(ShoppingListEntry.ITEM));
                item.setNotes(values.getAsString(ShoppingListEntry.NOTES));
                item.setProductListName(values.getAsString(ShoppingListEntry.PRODUCT_LIST));
                item.setQuantity(values.getAsDouble(ShoppingListEntry.QUANTITY));
                String listName = values.getAsString(ShoppingListEntry.LIST_NAME);
                databaseHelper.addShoppingList(listName);
                databaseHelper.addShoppingListItem(listName, item);
                itemUri = Uri.parse(ShoppingListEntry.CONTENT_URI.toString() + "/" + listName + "/" + item.getItemName());
                // Only shopping list inserts republish to the wearable; product inserts do not.
                WearableHandler.update(getContext(), databaseHelper);
                break;
            case URI_PRODUCT_LIST_ALL:
                Product product = new Product();
                product.setDefaultQuantity(
                        values.getAsDouble(ProductListEntry.DEFAULT_QUANTITY));
                product.setDescription(
                        values.getAsString(ProductListEntry.DESCRIPTION));
                product.setItemName(values.getAsString(ProductListEntry.PRODUCT));
                product.setPrice(
                        values.getAsDouble(ProductListEntry.PRICE));
                product.setUnit(
                        values.getAsString(ProductListEntry.UNIT));
                String productListName = values.getAsString(ProductListEntry.PRODUCT_LIST);
                databaseHelper.addProductList(productListName);
                databaseHelper.addProduct(productListName, product);
                itemUri = Uri.parse(ProductListEntry.CONTENT_URI.toString() + "/" + productListName + "/" + product.getItemName());
                break;
            default:
                throw new IllegalArgumentException("Wrong URI " + uri);
        }
        return itemUri;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        // Any where text or selection argument is rejected up front, so each delete removes
        // exactly what its URI names.
        if (!TextUtils.isEmpty(where) || (selectionArgs != null && selectionArgs.length > 0)) {
            throw new IllegalArgumentException("This provider does not support conditional deletes");
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        int rowsAffected;

        switch (uriMatcher.match(uri)) {
            case URI_SHOPPING_LIST_ALL:
                // Passing "1" instead of null as the where clause makes SQLiteDatabase.delete
                // return the count of removed rows; the following delete of the list-name table
                // needs no count.
                rowsAffected = db.delete("SHOPPING_LIST_ITEMS", "1", null);
                db.delete("SHOPPING_LISTS", null, null);
                break;
            case URI_SHOPPING_LIST_ITEM:
                String listName = uri.getPathSegments().get(1);
                String item = uri.getPathSegments().get(2);
                // Names are escaped into the SQL and matched ignoring ASCII case, as in the query
                // path.
                String sel = ShoppingListEntry.LIST_NAME + " = " + DatabaseUtils.sqlEscapeString(listName) + " collate nocase AND " + ShoppingListEntry.ITEM + " = " + DatabaseUtils.sqlEscapeString(item) + " collate nocase";
                sel = !TextUtils.isEmpty(where)
                        ? sel + " AND " + where
                        : sel;
                rowsAffected = db.delete("SHOPPING_LIST_ITEMS", sel, selectionArgs);
                break;
            case URI_PRODUCT_LIST_ALL:
                rowsAffected = db.delete("PRODUCT_LIST_ITEMS", "1", null);
                db.delete("PRODUCT_LISTS", null, null);
                break;
            case URI_PRODUCT_LIST_ITEM:
                String productListName = uri.getPathSegments().get(1);
                String productItem = uri.getPathSegments().get(2);
                String sel2 = ProductListEntry.PRODUCT_LIST + " = " + DatabaseUtils.sqlEscapeString(productListName) + " collate nocase" +
                        " AND " + ProductListEntry.PRODUCT + " = " + DatabaseUtils.sqlEscapeString(productItem) + " collate nocase";
                sel2 = !TextUtils.isEmpty(where)
                        ? sel2 + " AND " + where
                        : sel2;
                // detach shopping list items from the products being deleted
                Cursor cursor = db.query("PRODUCT_LIST_ITEMS",
                        new String[]{ProductListEntry.PRODUCT_LIST, ProductListEntry.PRODUCT}, sel2,
                        selectionArgs, null, null, null);
                // For each product row about to be removed, shopping items with the same product
                // list and item name, compared without case, get their ProductList set to NULL.
                // The cursor is read before the delete below because the rows must still exist to
                // be found.
                while (cursor.moveToNext()) {
                    String pl = cursor.getString(0);
                    String pi = cursor.getString(1);
                    ContentValues values = new ContentValues(1);
                    values.put(ShoppingListEntry.PRODUCT_LIST, (String) null);
                    db.update("SHOPPING_LIST_ITEMS",
                            values,
                            ShoppingListEntry.PRODUCT_LIST + " = ? collate nocase AND " + ShoppingListEntry.ITEM + " = ? collate nocase",
                            new String[]{pl, pi});
                }
                // delete the product in the product list
                rowsAffected = db.delete("PRODUCT_LIST_ITEMS", sel2, selectionArgs);
                cursor.close();
                break;
            default:
                throw new IllegalArgumentException("Wrong URI " + uri);
        }

        // Notifies observers of the given URI even when no rows were removed.
        getContext().getContentResolver().notifyChange(uri, null);

        return rowsAffected;
    }

}
