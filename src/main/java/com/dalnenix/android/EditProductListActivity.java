package com.dalnenix.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnenix.android.shoppinglistplus.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity for editing a product list. Displays a text field where users can enter new items to the product list.
 * Displays the list of items already in the product list.
 */
public class EditProductListActivity extends AppCompatActivity {

	private ShoppingListDatabaseHelper databaseHelper;

	private String productList;

	private int sortMethod;

	private Handler handler = new Handler();

	private static final int REQUEST_SCAN_BARCODE = 201;
	private static final int REQUEST_CSV_IMPORT = 202;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);

		setContentView(R.layout.edit_product_list);

		SharedPreferences prefs = ShoppingListUtil.getPreferences(this);
		sortMethod = prefs.getInt("sortMethod", ViewShoppingListActivity.SORT_METHOD_NONE);

		refreshDisplay();
	}

	@Override
	protected void onResume() {
		refreshDisplay();
		super.onResume();
	}


	/**
	 * Cause the screen to be repainted.
	 */
	private void refreshDisplay() {
		// Runs from both onCreate and onResume, so it runs twice on first start. The list name
		// always comes from the launching intent's "productListName" extra, and a missing extras
		// bundle throws here.
		Bundle extras = getIntent().getExtras();
		productList = extras.getString("productListName");
		setTitle(productList);

		List<Product> products = databaseHelper.getProducts(productList);
		// SORT_METHOD_ALPHA sorts by Product's natural ordering; any other value keeps the order
		// the database returns. It is read only in onCreate, so a changed preference shows on the
		// next create, not on resume.
		if (sortMethod == ViewShoppingListActivity.SORT_METHOD_ALPHA) {
			Collections.sort(products);
		}

		ListView lv = findViewById(R.id.list);

		// With simple_list_item_1 the row text is Product.toString(), and the remove, view and
		// edit actions use that text as the item key.
		ArrayAdapter<Product> aa = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, products);

		// assign the list adapter
		lv.setAdapter(aa);

		final Button addButton = findViewById(R.id.editProductListAddButton);
		addButton.setOnClickListener(getAddButtonListener());

		Button scanButton = findViewById(R.id.editProductListScanButton);
		scanButton.setOnClickListener(getScanButtonListener());

		final EditText newProductEditText = findViewById(R.id.editProductListNewItemEditText);
		newProductEditText.setOnKeyListener(getOnKeyListener());

		final EditText descriptionEditText = findViewById(R.id.editProductListDescriptionEditText);
		// Pressing Done on the description field, the last input, adds the item as the Add button
		// would.
		descriptionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					addButton.performClick();

					return true;
				}

				return false;
			}
		});

		// Listeners are attached again on every refresh, so each refresh replaces the previous
		// ones.
		lv.setOnCreateContextMenuListener(getOnCreateContextMenuListener());
		lv.setOnItemClickListener(getProductListClickListener());
	}

	private OnClickListener getAddButtonListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				final EditText newProductEditText = findViewById(R.id.editProductListNewItemEditText);
				String itemName = newProductEditText.getText().toString();

				// Only the item name is required; unit, quantity, price and description may be
				// blank.
				if (itemName.length() > 0) {
					EditText unitEditText = findViewById(R.id.editProductListUnitEditText);
					EditText quantityEditText = findViewById(R.id.editProductListDefaultQuantityEditText);
					EditText priceEditText = findViewById(R.id.editProductListPriceEditText);
					EditText descriptionEditText = findViewById(R.id.editProductListDescriptionEditText);

					Product product = new Product();
					product.setItemName(itemName);
					product.setUnit(unitEditText.getEditableText().toString());
					product.setDefaultQuantity(quantityEditText);
					product.setPrice(priceEditText);
					product.setDescription(descriptionEditText.getText().toString());

					// add the new item to the database...
					databaseHelper.addProduct(productList, product);

					// clear input fields and set focus back to item name field
					newProductEditText.getEditableText().clear();
					// Fields are cleared only after the database write, so a failed add keeps the
					// input.
					unitEditText.getEditableText().clear();
					quantityEditText.getEditableText().clear();
					priceEditText.getEditableText().clear();
					descriptionEditText.getEditableText().clear();

					newProductEditText.requestFocus();

					// refresh the list to include the item we just added
					refreshDisplay();
				}
			}
		};
	}


	private OnClickListener getScanButtonListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
				try {
					startActivityForResult(intent, REQUEST_SCAN_BARCODE);
				} catch (ActivityNotFoundException anf) {
					Logger.error("Scan Activity Not Found", anf);
					Runnable r = new Runnable() {
						public void run() {
							Toast.makeText(EditProductListActivity.this, R.string.install_barcode_reader, Toast.LENGTH_LONG).show();
						}
					};
					// The toast is posted through the handler, which was created on the main
					// thread with the activity.
					handler.post(r);
				}
			}
		};
	}

	private OnCreateContextMenuListener getOnCreateContextMenuListener() {
		return new OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				// These ids 0, 1 and 2 must match the branches in onContextItemSelected; any other
				// id throws there.
				menu.add(Menu.NONE, 0, 0, R.string.view_product);
				menu.add(Menu.NONE, 1, 1, R.string.edit_product);
				menu.add(Menu.NONE, 2, 2, R.string.remove_product);
			}
		};
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ContextMenuInfo menuInfo = item.getMenuInfo();
		if (menuInfo instanceof AdapterContextMenuInfo) {
			AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();

			int itemId = item.getItemId();
			if (itemId == 0) {
				goToViewProductItemActivity((TextView) adapterMenuInfo.targetView);
			} else if (itemId == 1) {
				goToEditProductItemActivity((TextView) adapterMenuInfo.targetView);
			} else if (itemId == 2) {
				// remove the product list item
				databaseHelper.removeProductListItem(productList, ((TextView) adapterMenuInfo.targetView).getText().toString());
				
				// refresh the list to remove the item
				refreshDisplay();
			} else {
				throw new IllegalStateException("Context Menu selection of " + itemId + " not expected.");
			}
		}
		// Returns false even when the selection was handled.
		return false;
	}


	/**
	 * Listener that is called when a key is pressed. We look for the ENTER key and if we see it, we add the item as we would
	 * if the Add button were pressed.
	 */
	private OnKeyListener getOnKeyListener() {
		return new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only ACTION_DOWN is handled, so one ENTER press adds the item once rather than
				// on both down and up. Returning true consumes the key so no newline is typed into
				// the field.
				if (v.getId() == R.id.editProductListNewItemEditText && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					getAddButtonListener().onClick(findViewById(R.id.editProductListAddButton));
					handled = true;
				}

				return handled;
			}
		};
	}

	/**
	 * Listener that is called when a product list item is clicked. We open an EditProductItemActivity for the item that
	 * was clicked.
	 */
	private AdapterView.OnItemClickListener getProductListClickListener() {
		return new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				goToEditProductItemActivity((TextView) view);
			}
		};
	}

	/**
	 * Start up the EditProductItemActivity.
	 *
	 * @param textView the TextView containing the name of the product list item
	 */
	private void goToEditProductItemActivity(TextView textView) {
		String itemName = textView.getText().toString();

		Intent nextScreen = new Intent();
		nextScreen.setClass(this, EditProductItemActivity.class);
		nextScreen.putExtra("productListName", productList);
		nextScreen.putExtra("productListItem", itemName);
		startActivity(nextScreen);
	}

	private void goToViewProductItemActivity(TextView textView) {
		String itemName = textView.getText().toString();

		Intent nextScreen = new Intent();
		nextScreen.setClass(this, ViewProductItemActivity.class);
		nextScreen.putExtra("productListName", productList);
		nextScreen.putExtra("productListItem", itemName);
		startActivity(nextScreen);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add CSV import Menu Item
		MenuItem mi = menu.add(Menu.NONE, 0, 0, R.string.csv_import);
		mi.setIcon(android.R.drawable.stat_sys_upload);

		// Add clipboard import Menu Item
		mi = menu.add(Menu.NONE, 1, 1, R.string.clipboard_import);
		mi.setIcon(android.R.drawable.ic_menu_upload);
		
		// Add export product list Menu Item
		mi = menu.add(Menu.NONE, 2, 2, R.string.export_product_list);
		mi.setIcon(android.R.drawable.ic_menu_save);

		// Add help Menu Item
		mi = menu.add(Menu.NONE, 3, 3, R.string.help);
		mi.setIcon(R.drawable.question);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == 0) {
			// A read-only mount is accepted because the import only reads the file.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
					Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
			    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, ShoppingListUtil.CSV_FOLDER);
				startActivityForResult(intent, REQUEST_CSV_IMPORT);
			} else {
				ShoppingListUtil.showAlertDialog(this, null, R.string.no_sd_card_found, ShoppingListUtil.noOpDialogClickListener, null);
			}
		} else if (id == 1) { //Import from Clipboard
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard.hasText()) {
				final ProgressDialog progressDialog =
				ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.importing_from_clipboard));
				new Thread() {
					public void run() {
						try {
							// Each clipboard line becomes one product name, blank lines included.
							// Unit, price and the other fields stay at Product's defaults.
							BufferedReader bufferedReader = new BufferedReader(new StringReader(clipboard.getText().toString()));
							String nextLine;
							List<Product> productListItems = new ArrayList<Product>();
							while ((nextLine = bufferedReader.readLine()) != null) {
								Product product = new Product();
								product.setItemName(nextLine);
								productListItems.add(product);
							}

							// add the list of items to the database...
							databaseHelper.addProducts(productList, productListItems);

							// refresh the list with the newly added items
							Runnable r = new Runnable() {
								public void run() {
									progressDialog.dismiss();
									refreshDisplay();
								}
							};
							// Dialog dismissal and the list refresh must run on the main thread,
							// so they are posted back through the handler.
							handler.post(r);
						} catch (final IOException e) {
							Logger.error("Failed to import shopping list from clipboard", e);
							Runnable r = new Runnable() {
								public void run() {
									progressDialog.dismiss();
									ShoppingListUtil.showAlertDialog(EditProductListActivity.this, null, e.getMessage(), ShoppingListUtil.noOpDialogClickListener, null);
								}
							};
							handler.post(r);
						}
					}
				}.start();
			}
		} else if (id == 2){
			// The export file is named after the list, so "Groceries" becomes "Groceries.csv".
			ShoppingListUtil.requestProductListExport(this, productList + ".csv");
		} else if (id == 3) {
			Intent helpScreenActivity = new Intent();
			helpScreenActivity.setClass(this, HelpScreenActivity.class);
			helpScreenActivity.putExtra("help_page", R.string.help_edit_product_list_screen);
			startActivity(helpScreenActivity);
		} else {
			throw new IllegalStateException("Options Menu selection of " + id + " not expected.");
		}
		return false;
	}

	/**
	 * Return a DialogInterface.OnKeyListener that can be used as a key listener for a Dialog so that pressing the ENTER key
	 * dismisses the dialog.
	 *
	 * @param dialog the dialog itself
	 */
	private DialogInterface.OnKeyListener getDialogOnKeyListener(final Dialog dialog) {
		return new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface localDialog, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					localDialog.dismiss();

					// signal that we processed the key.
					return true;
				}
				return false;
			}
		};
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_SCAN_BARCODE) {
			// A cancelled or failed scan adds nothing.
			if (resultCode == RESULT_OK) {
				final String barcodeNumber = intent.getStringExtra("SCAN_RESULT");
				final String barcodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Toast.makeText(this, R.string.barcode_added, Toast.LENGTH_SHORT).show();

				final EditText newProductEditText = findViewById(R.id.editProductListNewItemEditText);
				// The typed name is read here on the main thread, before the lookup thread starts.
				String enteredProductName = newProductEditText.getText().toString();
				final EditText unitEditText = findViewById(R.id.editProductListUnitEditText);
				final EditText quantityEditText = findViewById(R.id.editProductListDefaultQuantityEditText);
				final EditText priceEditText = findViewById(R.id.editProductListPriceEditText);
				final EditText descriptionEditText = findViewById(R.id.editProductListDescriptionEditText);
				final Product product = new Product();
				product.setItemName(enteredProductName);
				product.setUnit(unitEditText.getEditableText().toString());
				product.setDefaultQuantity(quantityEditText);
				product.setPrice(priceEditText);
				product.setDescription(descriptionEditText.getText().toString());
				product.setBarcodeFormat(barcodeFormat);
				product.setBarcodeNumber(barcodeNumber);

				final ProgressDialog progressDialog =
				ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.looking_up_barcode));

				new Thread() {
					public void run() {
						// The barcode lookup runs off the main thread; a null result keeps only
						// what the user typed.
						Product barcodeProduct = ShoppingListUtil.lookupByBarcode(barcodeNumber, barcodeFormat, EditProductListActivity.this);
						String productName = enteredProductName;
						if (barcodeProduct != null) {
							// Looked-up values fill only fields the user left blank, and a price
							// is taken only when none was entered.
							if (product.getItemName().length() == 0) {
								productName = barcodeProduct.getItemName();
							}
							if (product.getDescription().length() == 0)
								product.setDescription(barcodeProduct.getDescription());
							if (product.getUnit().length() == 0)
								product.setUnit(barcodeProduct.getUnit());
							if (product.getPrice() == null)
								product.setPrice(barcodeProduct.getPrice());
						}

						// fall back to a name built from the barcode number
						if (productName.length() == 0) productName = "Item " + barcodeNumber;
						// If neither the user nor the lookup gave a name, the barcode number is
						// used, so "0123456789" becomes "Item 0123456789".
						product.setItemName(productName);

						// The database write and the clearing of the input fields after it run on
						// the main thread.
						Runnable r = new Runnable() {
							public void run() {
								// add the new item to the database...
								databaseHelper.addProduct(productList, product);
								progressDialog.dismiss();

								// clear input field and set focus back to item name field
								newProductEditText.getEditableText().clear();
								unitEditText.getEditableText().clear();
								quantityEditText.getEditableText().clear();
								priceEditText.getEditableText().clear();
								descriptionEditText.getEditableText().clear();

								newProductEditText.requestFocus();

								// refresh the list to include the item we just added
								refreshDisplay();
							}
						};
						handler.post(r);
					}
				}.start();
			}
        } else if (requestCode == REQUEST_CSV_IMPORT) {
			// The intent is null when the document picker is cancelled, and then nothing is
			// imported.
			if (intent != null) {
				Uri csvUri = intent.getData();
				final ProgressDialog dialog = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.Import));

				Thread t = new Thread(() -> {
					try {
						InputStream inputStream = getContentResolver().openInputStream(csvUri);
						// ShoppingListUtil.getProducts does the CSV parsing. All parsed rows are
						// added in one addProducts call.
						List<Product> items = ShoppingListUtil.getProducts(new BufferedReader(new InputStreamReader(inputStream)));
						inputStream.close();

						// add the list of items to the database and refresh the list with them,
						// on the main thread
						Runnable r = () -> {
							databaseHelper.addProducts(productList, items);
							dialog.dismiss();
							refreshDisplay();
						};

						handler.post(r);
					} catch (final IOException e) {
						Runnable r = () -> {
							dialog.dismiss();
							ShoppingListUtil.showAlertDialog(this, null, e.getMessage(), ShoppingListUtil.noOpDialogClickListener, null);
						};
						handler.post(r);
					}
				});
				t.start();
			}
		} else if (requestCode == ShoppingListUtil.REQUEST_CSV_EXPORT) {
			// result of the product list export document request
			if (intent != null) {
				try {
					// The export runs on the main thread. Only the error dialog is posted through
					// the handler.
					List<Product> products = databaseHelper.getProducts(productList);
					ShoppingListUtil.exportProductList(this, intent.getData(), products);
				} catch (final IOException e) {
					Runnable r = () -> ShoppingListUtil.showAlertDialog(this, null, e.getMessage(), ShoppingListUtil.noOpDialogClickListener, null);
					handler.post(r);
				}
			}
		} else {
			// Any other request code goes to the superclass.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

}
