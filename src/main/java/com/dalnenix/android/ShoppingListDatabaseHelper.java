/*
 * Stores shopping lists, their items, completed items and reusable product lists in one SQLite
 * database, and turns rows into ShoppingListItem and Product objects. Tables are linked by name,
 * not by id. An item points at its list through ListName and at a product through ProductList plus
 * Item, so renames and deletions must rewrite or null those columns in every table by hand. Most
 * lookups compare names with collate nocase, while the joins that attach a product to an item
 * compare exactly. A barcode is kept inside Notes or Description as a bracketed format:number tag,
 * appended whenever a barcode is written and split back out by fixBarcodeData whenever objects are
 * built from rows. Each data method opens the database, does its work and closes it in a finally
 * block.
 */
package com.dalnenix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dalnenix.android.shoppinglistplus.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only one instance exists per process, built on the first getShoppingListDatabaseHelper call. Its
 * Context is the one used later for resource strings when seeding and for the preference upgrade.
 */
public class ShoppingListDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "ShoppingList.db";
	/**
	 * onUpgrade compares the version stored on the device with this value, so raising it is what
	 * runs the upgrade branches.
	 */
	private static final int DATABASE_VERSION = 4;
	/**
	 * Shared instance; once it is set, the contexts passed on later calls are ignored.
	 */
	private static ShoppingListDatabaseHelper databaseHelper = null;
	/**
	 * Needed outside the constructor: populateProductLists reads list titles and items from
	 * resources, and onUpgrade passes it to the preference upgrade.
	 */
	private Context context;
	
	/**
	 * Matches a bracketed format:number barcode tag. Both groups are greedy, so in "[A:B:C]" the
	 * format is "A:B" and the number is "C".
	 */
	private Pattern pattern = Pattern.compile("\\[(.*):(.*)\\]");

	private ShoppingListDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		Logger.debug("Created database helper");
	}
	
	/**
	 * Returns the shared helper and creates it only on the first call, so the Context given then
	 * is kept for the life of the process.
	 */
	public static ShoppingListDatabaseHelper getShoppingListDatabaseHelper(Context context) {
		if(databaseHelper == null) {
			databaseHelper = new ShoppingListDatabaseHelper(context);
		}
		return databaseHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No table has a primary key or unique constraint, so names stay unique only through the
		// query-before-insert checks in the add and rename methods.
		db.execSQL("CREATE TABLE IF NOT EXISTS SHOPPING_LISTS (ListName VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS SHOPPING_LIST_ITEMS (ListName VARCHAR, "
						+ "ProductList VARCHAR, "
						+ "Item VARCHAR, "
						+ "Quantity INT(5), "
						+ "Notes VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS PRODUCT_LISTS (ProductList VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS PRODUCT_LIST_ITEMS (ProductList VARCHAR, "
						+ "Item VARCHAR, "
						+ "Description VARCHAR, "
						+ "DefaultQuantity INT(5.2), "
						+ "Unit VARCHAR, "
						+ "Price INT(5.2));");
		db.execSQL("CREATE TABLE IF NOT EXISTS COMPLETED_LIST_ITEMS (ListName VARCHAR, "
						+ "ProductList VARCHAR, "
						+ "Item VARCHAR, "
						+ "Quantity INT(5), "
						+ "Notes VARCHAR);");
		db.execSQL("CREATE TABLE IF NOT EXISTS USER_PREFERENCES (property VARCHAR, value VARCHAR);");
		// Seeding runs after every table exists, because it inserts into PRODUCT_LISTS and
		// PRODUCT_LIST_ITEMS.
		populateProductLists(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug("upgrade");
		// The branch depends on the stored version. From 1, the two tables added later are
		// created; from 2, completed items whose product no longer exists are detached. The second
		// test is an else branch, so an upgrade runs at most one of the two.
		if(oldVersion == 1 && newVersion > 1) {
			db.execSQL("CREATE TABLE IF NOT EXISTS COMPLETED_LIST_ITEMS (ListName VARCHAR, "
					+ "ProductList VARCHAR, "
					+ "Item VARCHAR, "
					+ "Quantity INT(5), "
					+ "Notes VARCHAR);");
			db.execSQL("CREATE TABLE IF NOT EXISTS USER_PREFERENCES (property VARCHAR, value VARCHAR);");
		} else if(oldVersion == 2 && newVersion > 2) {
			Logger.debug("Will look for orphaned completed items");
			// The left join keeps every completed row. A NULL PRODUCT_LIST_ITEMS.ProductList means
			// no product matched the exact list and item name, and rows that are already detached
			// are excluded by the IS NOT NULL test.
			Cursor orphanedCompletedItems = db.rawQuery("SELECT COMPLETED_LIST_ITEMS.ProductList, COMPLETED_LIST_ITEMS.Item " +
					"FROM COMPLETED_LIST_ITEMS " +
					"LEFT OUTER JOIN PRODUCT_LIST_ITEMS " +
					"ON COMPLETED_LIST_ITEMS.ProductList = PRODUCT_LIST_ITEMS.ProductList " +
					"AND COMPLETED_LIST_ITEMS.Item = PRODUCT_LIST_ITEMS.Item " +
					"WHERE COMPLETED_LIST_ITEMS.ProductList IS NOT NULL " +
					"AND PRODUCT_LIST_ITEMS.ProductList IS NULL", null);
			Logger.debug("Found " + orphanedCompletedItems.getCount() + " orphaned items");
			// Keys are collected first, so the updates below run only after the cursor reading the
			// same table has been closed.
			List<String[]> orphanedItemKeys = new ArrayList<String[]>();
			while(orphanedCompletedItems.moveToNext()) {
				int j = 0;
				String[] key = new String[2];
				orphanedItemKeys.add(key);
				key[j++] = orphanedCompletedItems.getString(0);
				key[j++] = orphanedCompletedItems.getString(1);
			}
			orphanedCompletedItems.close();
			for(String[] orphanedItemKey : orphanedItemKeys) {
				String productList = orphanedItemKey[0];
				String item = orphanedItemKey[1];
				Logger.debug("Orphaned completed item " + item + " pointing to list " + productList + " will be detached");
				ContentValues cv = new ContentValues(1);
				cv.putNull("ProductList");
				// The match here uses collate nocase, so it also detaches completed rows whose
				// list and item names differ from the orphan's only in case.
				db.update("COMPLETED_LIST_ITEMS", cv, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productList, item});
			}
		}
		// Separate from the branches above, any upgrade from below version 4 also runs the
		// preference upgrade, with the Context kept at construction.
		if(oldVersion < 4 && newVersion >= 4) {
			ShoppingListUtil.upgradePreferences(context);
		}
	}

	/**
	 * Seeds the three built-in product lists, and only when PRODUCT_LISTS is empty. The two
	 * resource arrays are paired by index: a title resource names a list, and the matching item
	 * resource is one comma-separated string, so a value such as "Soap,Shampoo" gives two product
	 * rows. split keeps any spaces around the names and drops trailing empty entries.
	 */
	private void populateProductLists(SQLiteDatabase db) {
		SQLiteStatement countProductLists = db.compileStatement("SELECT COUNT(*) FROM PRODUCT_LISTS");
		long count = countProductLists.simpleQueryForLong();
		countProductLists.close();
		if(count == 0) {
			int[] titleResources = {R.string.drugstore, R.string.groceries, R.string.travel_checklist};
			int[] itemResources = {R.string.product_list_drugstore, R.string.product_list_groceries, R.string.product_list_travel_checklist};
			for(int i = 0; i < titleResources.length; i++) {
				String listName = context.getString(titleResources[i]);
				ContentValues listNameContentValues = new ContentValues(1);
				listNameContentValues.put("ProductList", listName);
				db.insert("PRODUCT_LISTS", null, listNameContentValues);
				String[] listItems = context.getString(itemResources[i]).split(",");
				for(String listItem : listItems) {
					ContentValues listItemContentValues = new ContentValues(1);
					listItemContentValues.put("ProductList", listName);
					listItemContentValues.put("Item", listItem);
					// Every seeded product gets a default quantity of 1, and Description, Unit and
					// Price are left NULL.
					listItemContentValues.put("DefaultQuantity", 1);
					db.insert("PRODUCT_LIST_ITEMS", null, listItemContentValues);
				}				
			}
		}
	}
	
	/**
	 * Returns every list name in table order. getWritableDatabase may create or upgrade the
	 * database on first use, so onCreate or onUpgrade can run inside this call.
	 */
	public ArrayList<String> getShoppingLists() {
		ArrayList<String> shoppingListNames = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.query("SHOPPING_LISTS", new String[] {"ListName"}, null, null, null, null, null, null);
			while(cursor.moveToNext()) {
				shoppingListNames.add(cursor.getString(0));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return shoppingListNames;
	}
	
	/**
	 * Item names for one list, matched ignoring case; an unknown list gives an empty result.
	 */
	public ArrayList<String> getShoppingListItemNames(String shoppingListName) {
		ArrayList<String> itemNames = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.query("SHOPPING_LIST_ITEMS", new String[] {"Item"}, "ListName = ? collate nocase", new String[] {shoppingListName}, null, null, null);
			while(cursor.moveToNext()) {
				itemNames.add(cursor.getString(0));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return itemNames;		
	}
	
	/**
	 * Builds one ShoppingListItem per row of the list and attaches a Product when the left join
	 * finds a matching product row.
	 */
	public List<ShoppingListItem> getShoppingListItems(String shoppingListName) {
		Logger.debug("Will get items for shopping list called '" + shoppingListName + "'");
		List<ShoppingListItem> items = new ArrayList<ShoppingListItem>();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// select * returns the five SHOPPING_LIST_ITEMS columns (ListName, ProductList, Item,
			// Quantity, Notes) and then the six PRODUCT_LIST_ITEMS columns. The indexes read below
			// therefore depend on the column order in onCreate, and adding a column to either
			// table shifts them.
			Cursor cursor = db.rawQuery("select * from SHOPPING_LIST_ITEMS as ITEM left join PRODUCT_LIST_ITEMS as PRODUCT on ITEM.ProductList=PRODUCT.ProductList and ITEM.Item=PRODUCT.Item where ITEM.ListName = ? collate nocase", new String[] {shoppingListName});
			while(cursor.moveToNext()) {
				ShoppingListItem item = new ShoppingListItem();
				// Column 0 is the list name
				int j = 1;
				// Shopping List Item
				item.setProductListName(cursor.getString(j++));
				item.setItemName(cursor.getString(j++));
				item.setQuantity(cursor.getDouble(j++));
				item.setNotes(cursor.getString(j++));
				// Product
				if(cursor.getString(j++) != null) {
					// Index 5 is the product's ProductList, NULL when no product matched. The test
					// above has already used it, so the product fields are read from index 6
					// (Item) through 10 (Price).
					Product product = new Product();
					product.setItemName(cursor.getString(j++));
					product.setDescription(cursor.getString(j++));
					product.setDefaultQuantity(cursor.getDouble(j++));
					product.setUnit(cursor.getString(j++));
					product.setPrice(cursor.getDouble(j++));
					item.setProduct(product);
				}
				// Splits any barcode tag out of the notes, and out of the attached product's
				// description, once both have been loaded.
				fixBarcodeData(item);
				items.add(item);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return items;
	}
	
	/**
	 * An empty name does nothing; a null name throws on the length call.
	 */
	public void addShoppingList(String shoppingListName) {
		if(shoppingListName.length() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// Names are compared ignoring ASCII case, with % and _ taken as they are. "Milk"
				// therefore counts as already present when "milk" exists.
				Cursor cursor = db.query("SHOPPING_LISTS", null, "ListName = ? collate nocase", new String[] {shoppingListName}, null, null, null);
				if(!cursor.moveToNext()) {
					ContentValues cv = new ContentValues(1);
					cv.put("ListName", shoppingListName);
					db.insert("SHOPPING_LISTS", null, cv);
				}
				cursor.close();
			} finally {
				db.close();
			}
		}
	}
	
	public void addShoppingListItem(String shoppingListName,
			ShoppingListItem item) {
		Logger.debug("Will add item [" + item.getItemName() + "] to list [" + shoppingListName + "] linked to product list [" + item.getProductListName() + "]");
		// An empty list or item name means nothing is written.
		if(shoppingListName.length() > 0 && item.getItemName().length() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor cursor = db.query("SHOPPING_LIST_ITEMS", null, "ListName = ? collate nocase AND Item = ? collate nocase", new String[] {shoppingListName, item.getItemName()}, null, null, null);
				// If the list already holds an item of that name ignoring case, the call does
				// nothing; the new values are not merged into the existing row.
				if(!cursor.moveToNext()) {
					// Any completed entry with the same name in this list is deleted first, so the
					// item is not shown as both open and completed.
					db.delete("COMPLETED_LIST_ITEMS", "ListName = ? collate nocase AND Item = ? collate nocase", new String[] {shoppingListName, item.getItemName()});
					ContentValues cv = new ContentValues(1);
					cv.put("ListName", shoppingListName);
					cv.put("Item", item.getItemName());
					// When no product of that name is found in the named product list, no
					// ProductList is stored and the item is saved unlinked.
					if(item.getProductListName() != null) {
						String productListName = item.getProductListName();
						Cursor productListItemsCursor = db.query("PRODUCT_LIST_ITEMS", null, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productListName, item.getItemName()}, null, null, null);
						if(productListItemsCursor.moveToNext()) {
							Logger.debug("Found " + item.getItemName() + " in " + productListName);
							// The names are stored as the product row holds them, so the
							// case-sensitive join in getShoppingListItems finds the product.
							cv.put("ProductList", productListItemsCursor.getString(productListItemsCursor.getColumnIndexOrThrow("ProductList")));
							cv.put("Item", productListItemsCursor.getString(productListItemsCursor.getColumnIndexOrThrow("Item")));
						}
						productListItemsCursor.close();
					}
					if(item.getQuantity() != null) {
						cv.put("Quantity", item.getQuantity());
					}
					// A barcode is appended to the notes as a bracketed tag, after a space when
					// there are notes. For example, notes "2 packs" with format "EAN_13" and
					// number "4001" are stored as "2 packs [EAN_13:4001]", and fixBarcodeData
					// splits them apart again on read.
					StringBuffer notes = new StringBuffer();
					if(item.getNotes() != null) {
						notes.append(item.getNotes());
					}
					if(item.getBarcodeNumber() != null) {
						if(notes.length() > 0) {
							notes.append(" ");
						}
						notes.append("[").append(item.getBarcodeFormat()).append(":").append(item.getBarcodeNumber()).append("]");
					}
					// With neither notes nor a barcode, Notes is left NULL.
					if(notes.length() > 0) {
						cv.put("Notes", notes.toString());
					}
					db.insert("SHOPPING_LIST_ITEMS", null, cv);
				}
				cursor.close();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Batch form of addShoppingListItem on one open database. It applies the same duplicate check,
	 * completed-entry removal and barcode tagging to each item, but stores the product list name
	 * exactly as given, without looking up the product row. Items with empty names are skipped.
	 * There is no transaction, so rows inserted before an exception stay in the database.
	 */
	public void addShoppingListItems(String shoppingListName,
			List<ShoppingListItem> items) {
		if(shoppingListName.length() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				for(ShoppingListItem item : items) {
					if(item.getItemName().length() > 0) {
						Cursor cursor = db.query("SHOPPING_LIST_ITEMS", null, "ListName = ? collate nocase AND Item = ? collate nocase", new String[] {shoppingListName, item.getItemName()}, null, null, null);
						if(!cursor.moveToNext()) {
							db.delete("COMPLETED_LIST_ITEMS", "ListName = ? collate nocase AND Item = ? collate nocase", new String[] {shoppingListName, item.getItemName()});
							ContentValues cv = new ContentValues(1);
							cv.put("ListName", shoppingListName);
							cv.put("Item", item.getItemName());
							if(item.getProductListName() != null) {
								cv.put("ProductList", item.getProductListName());
							}
							if(item.getQuantity() != null) {
								cv.put("Quantity", item.getQuantity());
							}
							StringBuffer notes = new StringBuffer();
							if(item.getNotes() != null) {
								notes.append(item.getNotes());
							}
							if(item.getBarcodeNumber() != null) {
								if(notes.length() > 0) {
									notes.append(" ");
								}
								notes.append("[").append(item.getBarcodeFormat()).append(":").append(item.getBarcodeNumber()).append("]");
							}
							if(notes.length() > 0) {
								cv.put("Notes", notes.toString());
							}
							db.insert("SHOPPING_LIST_ITEMS", null, cv);
						}
						cursor.close();
					}
				}
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Deletes ignoring case and throws IllegalStateException unless exactly one row was removed.
	 * The delete is not undone, so if several rows matched they are already gone when the
	 * exception is thrown.
	 */
	public void removeShoppingListItem(String shoppingListName, String item) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Logger.debug("will delete " + item + " from " + shoppingListName);
			int rowsDeleted = db.delete("SHOPPING_LIST_ITEMS", "ListName = ? collate nocase AND Item = ? collate nocase", new String[] {shoppingListName, item});
			if(rowsDeleted != 1) {
				IllegalStateException e = new IllegalStateException("Expected 1 row to be deleted but instead found number of rows deleted to be: " + rowsDeleted);
				Logger.error(e);
				throw e;
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Deletes the list's open and completed items before the list row itself. A list-row count
	 * other than one is only logged, not thrown, and the item rows are removed in either case.
	 */
	public void removeShoppingList(String shoppingListName) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			int rowsDeleted = db.delete("SHOPPING_LIST_ITEMS", "ListName = ? collate nocase", new String[] {shoppingListName});
			Logger.debug("Deleted " + rowsDeleted + " from " + shoppingListName);
			rowsDeleted = db.delete("COMPLETED_LIST_ITEMS", "ListName = ? collate nocase", new String[] {shoppingListName});
			Logger.debug("Deleted " + rowsDeleted + " completed from " + shoppingListName);
			rowsDeleted = db.delete("SHOPPING_LISTS", "ListName = ? collate nocase", new String[] {shoppingListName});
			if(rowsDeleted == 1) {
				Logger.debug("Deleted list: " + shoppingListName);
			} else {
				Logger.error("Deleted " + rowsDeleted + " rows from list table when trying to delete " + shoppingListName);
			}
		} finally {
			db.close();
		}
	}

	/**
	 * All product list names in table order.
	 */
	public List<String> getProductLists() {
		List<String> productListNames = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.query("PRODUCT_LISTS", new String[] {"ProductList"}, null, null, null, null, null, null);
			while(cursor.moveToNext()) {
				productListNames.add(cursor.getString(0));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return productListNames;
	}

	/**
	 * Same duplicate rule as addShoppingList, applied to product lists: an existing name that
	 * matches ignoring case blocks the insert.
	 */
	public void addProductList(String productListName) {
		if(productListName.length() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor cursor = db.query("PRODUCT_LISTS", null, "ProductList = ? collate nocase", new String[] {productListName}, null, null, null);
				if(!cursor.moveToNext()) {
					ContentValues cv = new ContentValues(1);
					cv.put("ProductList", productListName);
					db.insert("PRODUCT_LISTS", null, cv);
				}
				cursor.close();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Adds a product unless the list already holds one with that name ignoring case. The barcode
	 * is tagged onto Description in the same way notes are tagged for items, and null optional
	 * fields are left out, so those columns stay NULL.
	 */
	public void addProduct(String productListName, Product item) {
		if(productListName.length() > 0 && item.getItemName().length() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor cursor = db.query("PRODUCT_LIST_ITEMS", null, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productListName, item.getItemName()}, null, null, null);
				if(!cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					cv.put("ProductList", productListName);
					cv.put("Item", item.getItemName());
					StringBuffer description = new StringBuffer();
					if(item.getDescription() != null) {
						description.append(item.getDescription());
					}
					if(item.getBarcodeNumber() != null) {
						if(description.length() > 0) {
							description.append(" ");
						}
						description.append("[").append(item.getBarcodeFormat()).append(":").append(item.getBarcodeNumber()).append("]");
					}
					if(description.length() > 0) {
						cv.put("Description", description.toString());
					}
					if(item.getDefaultQuantity() != null) {
						cv.put("DefaultQuantity", item.getDefaultQuantity());
					}
					if(item.getUnit() != null) {
						cv.put("Unit", item.getUnit());
					}
					if(item.getPrice() != null) {
						cv.put("Price", item.getPrice());
					}
					db.insert("PRODUCT_LIST_ITEMS", null, cv);
				}
				cursor.close();
			} finally {
				db.close();
			}
		}
	}
	
	/**
	 * Batch form of addProduct on one open database. Products with empty names are skipped, and
	 * each one is checked against the rows that exist before it is inserted.
	 */
	public void addProducts(String productListName, List<Product> items) {
		if(productListName.length() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				for(Product item : items) {
					if(item.getItemName().length() > 0) {
						Cursor cursor = db.query("PRODUCT_LIST_ITEMS", null, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productListName, item.getItemName()}, null, null, null);
						if (!cursor.moveToNext()) {
							ContentValues cv = new ContentValues();
							cv.put("ProductList", productListName);
							cv.put("Item", item.getItemName());
							StringBuffer description = new StringBuffer();
							if (item.getDescription() != null) {
								description.append(item.getDescription());
							}
							if (item.getBarcodeNumber() != null) {
								if (description.length() > 0) {
									description.append(" ");
								}
								description.append("[").append(item.getBarcodeFormat()).append(":").append(item.getBarcodeNumber()).append("]");
							}
							if (description.length() > 0) {
								cv.put("Description", description.toString());
							}
							if (item.getDefaultQuantity() != null) {
								cv.put("DefaultQuantity", item.getDefaultQuantity());
							}
							if (item.getUnit() != null) {
								cv.put("Unit", item.getUnit());
							}
							if (item.getPrice() != null) {
								cv.put("Price", item.getPrice());
							}
							db.insert("PRODUCT_LIST_ITEMS", null, cv);
						}
						cursor.close();
					}
				}	
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Product names in one product list, matched ignoring case.
	 */
	public List<String> getProductListItems(String productListName) {
		List<String> itemNames = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.query("PRODUCT_LIST_ITEMS", new String[] {"Item"}, "ProductList = ? collate nocase", new String[] {productListName}, null, null, null, null);
			while(cursor.moveToNext()) {
				itemNames.add(cursor.getString(0));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return itemNames;		
	}
	
	public List<Product> getProducts(String productListName) {
		List<Product> products = new ArrayList<Product>();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.query("PRODUCT_LIST_ITEMS", null, "ProductList = ? collate nocase", new String[] {productListName}, null, null, null, null);
			while(cursor.moveToNext()) {
				// With no projection, columns come in table order: ProductList, Item, Description,
				// DefaultQuantity, Unit, Price. Starting at index 1 skips ProductList, so it is
				// not read into the products.
				int i = 1;
				Product item = new Product();
				item.setItemName(cursor.getString(i++));
				item.setDescription(cursor.getString(i++));
				item.setDefaultQuantity(cursor.getDouble(i++));
				item.setUnit(cursor.getString(i++));
				item.setPrice(cursor.getDouble(i++));
				fixBarcodeData(item);
				products.add(item);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return products;		
	}

	/**
	 * Removes the product rows and the list row, then sets ProductList to NULL in open and
	 * completed items, so those items are kept unlinked instead of deleted. A list-row count other
	 * than one is only logged.
	 */
	public void removeProductList(String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			int rowsDeleted = db.delete("PRODUCT_LIST_ITEMS", "ProductList = ? collate nocase", new String[] {name});
			Logger.debug("Deleted " + rowsDeleted + " from " + name);
			rowsDeleted = db.delete("PRODUCT_LISTS", "ProductList = ? collate nocase", new String[] {name});
			if(rowsDeleted == 1) {
				Logger.debug("Deleted list: " + name);
			} else {
				Logger.error("Deleted " + rowsDeleted + " rows from list table when trying to delete " + name);
			}
			ContentValues cv = new ContentValues(1);
			cv.put("ProductList", (String) null);
			db.update("SHOPPING_LIST_ITEMS", cv, "ProductList = ? collate nocase", new String[] {name});
			db.update("COMPLETED_LIST_ITEMS", cv, "ProductList = ? collate nocase", new String[] {name});
		} finally {
			db.close();
		}
	}

	public void removeProductListItem(String productList, String itemName) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			int rowsDeleted = db.delete("PRODUCT_LIST_ITEMS", "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productList, itemName});
			// The exception is thrown before the detach step, so when the count is not one, items
			// that reference this product keep its names.
			if(rowsDeleted != 1) {
				IllegalStateException e = new IllegalStateException("Expected 1 row to be deleted but instead found number of rows deleted to be: " + rowsDeleted);
				Logger.error(e);
				throw e;
			}
			ContentValues cv = new ContentValues(1);
			cv.put("ProductList", (String) null);
			db.update("SHOPPING_LIST_ITEMS", cv, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productList, itemName});
			db.update("COMPLETED_LIST_ITEMS", cv, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productList, itemName});
		} finally {
			db.close();
		}
	}

	/**
	 * Loads one product and throws IllegalStateException when zero or several rows match. The four
	 * names in the single projection string become the four result columns, which are read as
	 * indexes 0 to 3.
	 */
	public Product getProduct(String productList, String itemName) {
		SQLiteDatabase db = this.getWritableDatabase();
		Product item = null;
		Cursor cursor = null;
		try {
			cursor = db.query("PRODUCT_LIST_ITEMS", new String[] {"Description, "
										+ "DefaultQuantity, "
										+ "Unit, "
										+ "Price"}, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productList, itemName}, null, null, null, null);
			if(cursor.getCount() != 1) {
				IllegalStateException e = new IllegalStateException("Expected 1 row to be returned but instead found number of rows to be: " + cursor.getCount());
				Logger.error(e);
				throw e;
			}
			cursor.moveToFirst();
			int i = 0;
			item = new Product();
			// The name is taken from the argument, so its case is the caller's and may differ from
			// the stored one.
			item.setItemName(itemName);
			item.setDescription(cursor.getString(i++));
			item.setDefaultQuantity(cursor.getDouble(i++));
			item.setUnit(cursor.getString(i++));
			item.setPrice(cursor.getDouble(i++));
			fixBarcodeData(item);
		} finally {
			cursor.close();
			db.close();
		}
		return item;
	}

	/**
	 * Rows are located by item.getItemName(), and newItemName, when non-null, is what gets
	 * written into Item. Description, DefaultQuantity, Unit and Price are always written, so null
	 * values clear the stored ones; addProduct instead leaves them out.
	 */
	public void updateProduct(String productList, String newItemName, Product item) {
		// Both the product update and the rename of referencing items match the old name in this
		// product list, so the caller must pass the stored name, with case ignored, in
		// item.getItemName().
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues(1);
			if(newItemName != null) {
				cv.put("Item", newItemName);
			}
			StringBuffer description = new StringBuffer();
			if(item.getDescription() != null) {
				description.append(item.getDescription());
			}
			if(item.getBarcodeNumber() != null) {
				if(description.length() > 0) {
					description.append(" ");
				}
				description.append("[").append(item.getBarcodeFormat()).append(":").append(item.getBarcodeNumber()).append("]");
			}
			if(description.length() > 0) {
				cv.put("Description", description.toString());
			} else {
				cv.put("Description", (String) null);
			}
			cv.put("DefaultQuantity", item.getDefaultQuantity());
			cv.put("Unit", item.getUnit());
			cv.put("Price", item.getPrice());
			db.update("PRODUCT_LIST_ITEMS", cv, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productList, item.getItemName()});
			// If we're renaming, then we'll change everything that references this product
			if(newItemName != null && !item.getItemName().equals(newItemName)) {
				// equals is case-sensitive, so a change of case alone counts as a rename and is
				// copied to the items. Only items linked to this product list are changed, so
				// same-named items in other product lists keep their names.
				cv = new ContentValues(1);
				cv.put("Item", newItemName);
				db.update("SHOPPING_LIST_ITEMS", cv, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productList, item.getItemName()});
				db.update("COMPLETED_LIST_ITEMS", cv, "ProductList = ? collate nocase AND Item = ? collate nocase", new String[] {productList, item.getItemName()});
			}
		} finally {
			db.close();
		}
	}

	/**
	 * Quantity and Notes are always written, so null or empty values clear them. Item is replaced
	 * by newItemName only when no completed entry in the same list already has that name.
	 */
	public void updateShoppingListItem(String shoppingList, String newItemName, ShoppingListItem item) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues(1);
			if(newItemName != null) {
				// When a completed entry in this list already has newItemName, Item is left out of
				// the update. The row keeps its old name, but Notes and Quantity are still
				// written.
				Cursor cursor = db.query("COMPLETED_LIST_ITEMS", null, "ListName = ? collate nocase AND Item = ? collate nocase", new String[] {shoppingList, newItemName}, null, null, null);
				if(!cursor.moveToNext()) {
					cv.put("Item", newItemName);
				}
				cursor.close();
			}
			StringBuffer notes = new StringBuffer();
			if(item.getNotes() != null) {
				notes.append(item.getNotes());
			}
			if(item.getBarcodeNumber() != null) {
				if(notes.length() > 0) {
					notes.append(" ");
				}
				notes.append("[").append(item.getBarcodeFormat()).append(":").append(item.getBarcodeNumber()).append("]");
			}
			if(notes.length() > 0) {
				cv.put("Notes", notes.toString());
			} else {
				cv.put("Notes", (String) null);
			}
			cv.put("Quantity", item.getQuantity());
			// The row is found by the item's current name, not by newItemName, so
			// item.getItemName() must hold the stored name, with case ignored.
			db.update("SHOPPING_LIST_ITEMS", cv, "ListName = ? collate nocase AND Item = ? collate nocase", new String[] {shoppingList, item.getItemName()});
		} finally {
			db.close();
		}
	}

	/**
	 * Same column layout and product attachment as getShoppingListItems, because
	 * COMPLETED_LIST_ITEMS has the same five columns in the same order.
	 */
	public List<ShoppingListItem> getCompletedListItems(String shoppingListName) {
		List<ShoppingListItem> items = new ArrayList<ShoppingListItem>();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery("select * from COMPLETED_LIST_ITEMS as ITEM left join PRODUCT_LIST_ITEMS as PRODUCT on ITEM.ProductList=PRODUCT.ProductList and ITEM.Item=PRODUCT.Item where ITEM.ListName = ? collate nocase", new String[] {shoppingListName});
			while(cursor.moveToNext()) {
				ShoppingListItem item = new ShoppingListItem();
				// Column 0 is the list name
				int j = 1;
				// Shopping List Item
				item.setProductListName(cursor.getString(j++));
				item.setItemName(cursor.getString(j++));
				item.setQuantity(cursor.getDouble(j++));
				item.setNotes(cursor.getString(j++));
				// Product
				if(cursor.getString(j++) != null) {
					Product product = new Product();
					product.setItemName(cursor.getString(j++));
					product.setDescription(cursor.getString(j++));
					product.setDefaultQuantity(cursor.getDouble(j++));
					product.setUnit(cursor.getString(j++));
					product.setPrice(cursor.getDouble(j++));
					item.setProduct(product);
				}
				fixBarcodeData(item);
				items.add(item);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return items;
	}

	/**
	 * Names of the completed entries for one list, matched ignoring case.
	 */
	public List<String> getCompletedListItemNames(String completedListName) {
		List<String> itemNames = new ArrayList<String>();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.query("COMPLETED_LIST_ITEMS", new String[] {"Item"}, "ListName = ? collate nocase", new String[] {completedListName}, null, null, null);
			while(cursor.moveToNext()) {
				itemNames.add(cursor.getString(0));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return itemNames;
	}

	/**
	 * Inserts a completed entry unless the list already has one of that name. Unlike
	 * addShoppingListItem, it leaves SHOPPING_LIST_ITEMS alone and stores the product list name as
	 * given, with the same notes and barcode tagging.
	 */
	public void addCompletedListItem(String completedList, ShoppingListItem item) {
		if(completedList.length() > 0 && item.getItemName().length() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				Cursor cursor = db.query("COMPLETED_LIST_ITEMS", null, "ListName = ? collate nocase AND Item = ? collate nocase", new String[] {completedList, item.getItemName()}, null, null, null);
				if(!cursor.moveToNext()) {
					ContentValues cv = new ContentValues(1);
					cv.put("ListName", completedList);
					cv.put("Item", item.getItemName());
					if(item.getProductListName() != null) {
						cv.put("ProductList", item.getProductListName());
					}
					if(item.getQuantity() != null) {
						cv.put("Quantity", item.getQuantity());
					}
					StringBuffer notes = new StringBuffer();
					if(item.getNotes() != null) {
						notes.append(item.getNotes());
					}
					if(item.getBarcodeNumber() != null) {
						if(notes.length() > 0) {
							notes.append(" ");
						}
						notes.append("[").append(item.getBarcodeFormat()).append(":").append(item.getBarcodeNumber()).append("]");
					}
					if(notes.length() > 0) {
						cv.put("Notes", notes.toString());
					}
					db.insert("COMPLETED_LIST_ITEMS", null, cv);
				}
				cursor.close();
			} finally {
				db.close();
			}
		}
	}

	public ShoppingListItem getCompletedListItem(String shoppingListName, String itemName) {
		ShoppingListItem item = new ShoppingListItem();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Cursor cursor = db.rawQuery("select * from COMPLETED_LIST_ITEMS as ITEM left join PRODUCT_LIST_ITEMS as PRODUCT on ITEM.ProductList=PRODUCT.ProductList and ITEM.Item=PRODUCT.Item where ITEM.ListName = ? collate nocase AND ITEM.Item = ? collate nocase", new String[] {shoppingListName, itemName});
			// Exactly one completed row must match.
			if(cursor.getCount() != 1) {
				IllegalStateException e = new IllegalStateException("Expected 1 row to be returned but instead found number of rows to be: " + cursor.getCount());
				Logger.error(e);
				cursor.close();
				throw e;
			}
			cursor.moveToFirst();
			// Column 0 is the list name
			int j = 1;
			// Completed Shopping List Item
			item.setProductListName(cursor.getString(j++));
			item.setItemName(cursor.getString(j++));
			item.setQuantity(cursor.getDouble(j++));
			item.setNotes(cursor.getString(j++));
			// Product
			if(cursor.getString(j++) != null) {
				// As in getShoppingListItems, index 5 is the product's ProductList, and the
				// product fields run from index 6 to 10.
				Product product = new Product();
				product.setItemName(cursor.getString(j++));
				product.setDescription(cursor.getString(j++));
				product.setDefaultQuantity(cursor.getDouble(j++));
				product.setUnit(cursor.getString(j++));
				product.setPrice(cursor.getDouble(j++));
				item.setProduct(product);
			}
			fixBarcodeData(item);
			cursor.close();
		} finally {
			db.close();
		}
		return item;
	}

	/**
	 * Same exactly-one-row rule as removeShoppingListItem: extra matches are deleted before the
	 * exception is thrown.
	 */
	public void removeCompletedListItem(String completedList, String itemName) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			Logger.debug("will delete " + itemName + " from " + completedList);
			int rowsDeleted = db.delete("COMPLETED_LIST_ITEMS", "ListName = ? collate nocase AND Item = ? collate nocase", new String[] {completedList, itemName});
			if(rowsDeleted != 1) {
				IllegalStateException e = new IllegalStateException("Expected 1 row to be deleted but instead found number of rows deleted to be: " + rowsDeleted);
				Logger.error(e);
				throw e;
			}
		} finally {
			db.close();
		}
	}

	public void renameShoppingList(String originalListName, String newListName) {
		Logger.debug("Rename shopping list from '" + originalListName + "' to '" + newListName + "'");
		// An empty new name is ignored.
		if(newListName.length() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// The rename goes ahead only when no list already has the new name ignoring case.
				// The original list also passes that test, so a case-only rename such as "milk" to
				// "Milk" finds the list itself and does nothing.
				Cursor cursor = db.query("SHOPPING_LISTS", null, "ListName = ? collate nocase", new String[] {newListName}, null, null, null);
				if(!cursor.moveToNext()) {
					ContentValues cv = new ContentValues(1);
					cv.put("ListName", newListName);
					// The list row, its open items and its completed items are renamed together,
					// so the ListName links stay in step. If no list has originalListName, the
					// updates change no rows.
					db.update("SHOPPING_LISTS", cv, "ListName = ? collate nocase", new String[] {originalListName});
					db.update("SHOPPING_LIST_ITEMS", cv, "ListName = ? collate nocase", new String[] {originalListName});
					db.update("COMPLETED_LIST_ITEMS", cv, "ListName = ? collate nocase", new String[] {originalListName});
				}
				cursor.close();
			} finally {
				db.close();
			}
		}
	}

	public void renameProductList(String originalListName, String newListName) {
		Logger.debug("Rename product list from '" + originalListName + "' to '" + newListName + "'");
		if(newListName.length() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			try {
				// Same duplicate rule as renameShoppingList, so a case-only rename is refused here
				// as well.
				Cursor cursor = db.query("PRODUCT_LISTS", null, "ProductList = ? collate nocase", new String[] {newListName}, null, null, null);
				if(!cursor.moveToNext()) {
					ContentValues cv = new ContentValues(1);
					cv.put("ProductList", newListName);
					// The new name goes to the list, its products, and every open or completed
					// item that links to it, so product joins still match after the rename.
					db.update("PRODUCT_LISTS", cv, "ProductList = ? collate nocase", new String[] {originalListName});
					db.update("PRODUCT_LIST_ITEMS", cv, "ProductList = ? collate nocase", new String[] {originalListName});
					db.update("SHOPPING_LIST_ITEMS", cv, "ProductList = ? collate nocase", new String[] {originalListName});
					db.update("COMPLETED_LIST_ITEMS", cv, "ProductList = ? collate nocase", new String[] {originalListName});
				}
				cursor.close();
			} finally {
				db.close();
			}
		}
	}	

	/**
	 * Moves a bracketed barcode tag out of the notes into the item's barcode fields, then does the
	 * same for an attached product's description. Notes without a tag are left unchanged.
	 */
	private void fixBarcodeData(ShoppingListItem item) {
		String notes = item.getNotes();
		if(notes != null) {
			Matcher matcher = pattern.matcher(notes);
			if(matcher.find()) {
				item.setBarcodeFormat(matcher.group(1));
				item.setBarcodeNumber(matcher.group(2));
				// start is the index of '[' in the original text. Removing the tag leaves the
				// characters before it unchanged, so start - 1 still points at the space the
				// writers put before the tag. For "Buy two [EAN_13:123]", start is 8; removal
				// leaves "Buy two " of length 8, and the else branch trims it to "Buy two". For "x
				// [A:1] y", removal leaves "x  y", and the first branch joins "x" and " y" into "x
				// y".
				int start = matcher.start(0);
				notes = matcher.replaceAll("");
				// A tag at the very start (start 0) has no space before it, so only the tag itself
				// is removed.
				if(start > 0) {
					if(notes.charAt(start - 1) == ' ') {
						if(notes.length() > start) {
							notes = notes.substring(0, start - 1) + notes.substring(start);						
						} else {
							notes = notes.substring(0, start - 1);						
						}
					}
				}
				item.setNotes(notes);
			}
		}
		Product product = item.getProduct();
		if(product != null) {
			fixBarcodeData(product);
		}
	}

	/**
	 * Same extraction as for items, applied to a product's Description: the tag moves into the
	 * barcode fields, and one space before it is dropped.
	 */
	private void fixBarcodeData(Product product) {
		String description = product.getDescription();
		if(description != null) {
			Matcher matcher = pattern.matcher(description);
			if(matcher.find()) {
				product.setBarcodeFormat(matcher.group(1));
				product.setBarcodeNumber(matcher.group(2));
				int start = matcher.start(0);
				description = matcher.replaceAll("");
				if(start > 0) {
					if(description.charAt(start - 1) == ' ') {
						if(description.length() > start) {
							description = description.substring(0, start - 1) + description.substring(start);						
						} else {
							description = description.substring(0, start - 1);						
						}
					}
				}
				product.setDescription(description);
			}
		}
	}
}
