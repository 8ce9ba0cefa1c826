/*
 * Shows one shopping list as a checkable list: remaining items first, then (when completed items
 * are not hidden) the completed items already checked, with a remaining-cost and total-cost panel.
 * updateListContent rebuilds everything from the database. It runs on create, on resume, after
 * each tap, context-menu removal, barcode scan or sort change, and when a wearable reload arrives
 * through the callback registered in onStart. The list positions follow one rule: positions below
 * shoppingListItems.size() are remaining items, and the rest index completedItemNames. Sort method
 * and the hide-completed flag persist in shared preferences; the keep-screen-on toggle does not.
 */
package com.dalnenix.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnenix.android.shoppinglistplus.DataLayerWearListenerService;
import com.dalnenix.android.shoppinglistplus.Logger;
import com.dalnenix.android.shoppinglistplus.WearableHandler;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewShoppingListActivity extends AppCompatActivity {
	
	/**
	 * Formats in the default locale's currency; used only for the two cost labels.
	 */
	private static final NumberFormat priceFormat = NumberFormat.getCurrencyInstance();
	/**
	 * Keeps at most two fraction digits and drops trailing zeros, so 0.333 shows as "0.33" and 2.0
	 * as "2".
	 */
	private static final NumberFormat quantityFormat = new DecimalFormat("###.##");

	/**
	 * Request code that onActivityResult uses to tell a scan result apart from
	 * ShoppingListUtil.REQUEST_CSV_EXPORT.
	 */
	private static final int REQUEST_SCAN_BARCODE = 201;

	// Preference keys and sort methods.
	public static final String SORT_METHOD_KEY = "sortMethod";
	/**
	 * True hides completed items; false appends them after the remaining ones.
	 */
	public static final String REMOVE_ITEMS_KEY = "removeItems";
	/**
	 * The sort constants are also indexes into sortMethodResourceIds and
	 * R.array.sort_method_array, and the sort dialog's row position is stored as the constant
	 * directly, so all three orders must match.
	 */
	public static final int SORT_METHOD_NONE = 0;
	public static final int SORT_METHOD_ALPHA = 1;
	public static final int SORT_METHOD_NOTES = 2;
	public static final int SORT_METHOD_PRODUCT_LIST = 3;

	// Menu item ids.
	private static final int MENU_ITEM_SHOW_HIDE = 101;
	private static final int MENU_ITEM_EDIT = 102;
	private static final int MENU_ITEM_HELP = 103;
	private static final int MENU_ITEM_SORT = 104;
	private static final int MENU_ITEM_SCREEN_ON = 105;
	private static final int MENU_ITEM_EXPORT_CSV = 106;

	// Sort method string resources.
	private static final int[] sortMethodResourceIds =
		{ R.string.sort_method_none, R.string.sort_method_alpha,
		  R.string.sort_method_notes, R.string.sort_method_product_list };

    private ShoppingListDatabaseHelper databaseHelper;
    private String shoppingListName;
    private boolean keepScreenOn;
    /**
     * One of the SORT_METHOD_* values, read from preferences in onCreate and changed only by
     * setSortMethod.
     */
    private int sortMethod;

    /**
     * Remaining items in display order; replaced with a new list on each updateListContent call,
     * so indexes into it are valid only until the next rebuild.
     */
    private List<ShoppingListItem> shoppingListItems;
    /**
     * Raw names of the completed items, filled only when removeItems is false; list position p
     * maps to index p - shoppingListItems.size().
     */
    private List<String> completedItemNames = new ArrayList<String>();

    private boolean removeItems = true;
    /**
     * Cost of remaining items plus priced completed items; a non-zero value is what shows the cost
     * panel.
     */
    private double totalCost = 0.0f;
    private double remainingCost = 0.0f;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread; used to
     * move work from service callbacks and error paths onto it.
     */
    private Handler handler = new Handler();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);
		removeItems = ShoppingListUtil.getPreferences(this).getBoolean(REMOVE_ITEMS_KEY, true);
		sortMethod = ShoppingListUtil.getPreferences(this).getInt(SORT_METHOD_KEY, SORT_METHOD_NONE);

		setContentView(R.layout.view_shopping_list);

		// Builds the list here and again in onResume, so changes made in the item or edit screens
		// show when returning.
		setupDisplay();

		// Screen-on state is not persisted; each new instance starts with the screen allowed to
		// sleep.
		keepScreenOn = false;
    }

	@Override
	protected void onStart() {
		super.onStart();

		// The service holds one static callback slot, so the screen started most recently receives
		// reloads; shoppingListName is already set here because onCreate ran updateListContent
		// first.
		DataLayerWearListenerService.callback = callback;
	}

	@Override
	protected void onStop() {
		// Clears the slot unless a screen started since has taken it.
		if (DataLayerWearListenerService.callback == callback) {
			DataLayerWearListenerService.callback = null;
		}
		super.onStop();
	}

	@Override
	protected void onResume() {

		setupDisplay();

		super.onResume();
	}

	private void setupDisplay() {
		ListView shoppingListItemsListView = findViewById(R.id.viewShoppingListListView);
		// Multiple-choice mode is what lets completed rows show as checked.
		shoppingListItemsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    shoppingListItemsListView.setOnItemClickListener(getListItemClickedListener());
	    shoppingListItemsListView.setOnCreateContextMenuListener(getOnCreateContextMenuListener());

	    Button scanButton = findViewById(R.id.scanButton);
	    scanButton.setOnClickListener(getScanButtonListener());

		updateListContent();
	}

	private final DataLayerWearListenerService.Callback callback = new DataLayerWearListenerService.Callback() {
		@Override
		public void reload(String shoppingListName) {
			// Ignores reloads for other lists.
			if (ViewShoppingListActivity.this.shoppingListName.equals(shoppingListName)) {
				Runnable runnable = () -> {
					updateListContent();

					// Finish if the shopping list no longer has any items.
					List<ShoppingListItem> storedShoppingListItems = databaseHelper.getShoppingListItems(ViewShoppingListActivity.this.shoppingListName);
					if (storedShoppingListItems.isEmpty()) {
						ViewShoppingListActivity.this.finish();
					}
				};
				// The runnable touches views and may finish the activity, so it is posted to the
				// handler instead of running on the caller's thread.
				handler.post(runnable);
			}
		}
	};

	private void updateListContent() {
		// Re-read from the launching intent on each rebuild.
		shoppingListName = getIntent().getExtras().getString("shoppingListName");

		// Get the shopping list items from the database and display them.
		shoppingListItems = databaseHelper.getShoppingListItems(shoppingListName);
		switch(sortMethod) {
			case SORT_METHOD_ALPHA:
				Collections.sort(shoppingListItems);
				break;
			case SORT_METHOD_NOTES:
				Collections.sort(shoppingListItems, ShoppingListItem.getNotesComparator());
				break;
			case SORT_METHOD_PRODUCT_LIST:
				Collections.sort(shoppingListItems, ShoppingListItem.getProductListComparator());
				break;
			// SORT_METHOD_NONE and any other value keep the database order.
			default:
		}
		setTitle(shoppingListName);

		List<String> shoppingListItemNames = new ArrayList<String>();
		// Reset here because this method runs many times and accumulates into the field.
		remainingCost = 0.0f;
		for (ShoppingListItem shoppingListItem : shoppingListItems) {
			double itemCost = 0.0f;
			String itemName = shoppingListItem.getItemName();
			String productListName = shoppingListItem.getProductListName();
			// Items with no product list show their bare name and add no cost.
			if (productListName != null) {
				Product product = shoppingListItem.getProduct();
				Double quantity = shoppingListItem.getQuantity();

				// If there is no quantity for the shopping list item, use the default
				// quantity from the list.
				if (quantity == null || quantity == 0.0f) {
					// The product default may itself be null or zero, in which case no label or
					// cost is added below.
					quantity = product.getDefaultQuantity();
				}

				// If we have a quantity, calculate the cost for the item and add
				// it to the remaining cost.
				if (quantity != null && quantity != 0.0f) {
					// Only items with a product list and a price add to the cost. For example,
					// quantity 2.5 at price 1.20 gives 3.00 and the label "Milk (2.5)".
					// quantityFormat drops trailing zeros, so 2.0 shows as "(2)".
					itemCost = product.getPrice() == null ? 0.0f : quantity * product.getPrice();
					remainingCost += itemCost;

					itemName = itemName + " (" + quantityFormat.format(quantity) + ")";
				}
			}
			shoppingListItemNames.add(itemName);
		}

		// Completed items always use natural order, the same as SORT_METHOD_ALPHA, whatever
		// sortMethod is.
		List<ShoppingListItem> completedListItems = databaseHelper.getCompletedListItems(shoppingListName);
		Collections.sort(completedListItems);
		completedItemNames.clear();
		// Totals start from the remaining cost, so completed costs count even when completed items
		// are hidden.
		totalCost = remainingCost;
		for (ShoppingListItem completedListItem : completedListItems) {
			double itemCost = 0.0f;
			String itemName = completedListItem.getItemName();
			String productListName = completedListItem.getProductListName();
			if (productListName != null) {
				Product product = completedListItem.getProduct();

				// Unlike remaining items, a completed item with no price gets no quantity label
				// either.
				if (product.getPrice() != null && product.getPrice() != 0.0f) {
					Double quantity = completedListItem.getQuantity();

					// If there is no quantity for the completed item, use the default
					// quantity from the list.
					if (quantity == null || quantity == 0.0f) {
						quantity = product.getDefaultQuantity();
					}

					// If we have price and quantity, calculate the cost for the item and add
					// it to the shopping list total cost.
					if (quantity != null && quantity != 0.0f) {
						itemCost = quantity * product.getPrice();
						totalCost += itemCost;

						itemName = itemName + " (" + quantityFormat.format(quantity) + ")";
					}
				}
			}
			if (!removeItems) {
				// Stores the raw name, not the labelled one, because the click handler looks the
				// item up by name.
				completedItemNames.add(completedListItem.getItemName());
				// Appended after every remaining name, which keeps completed rows at positions
				// shoppingListItems.size() and above.
				shoppingListItemNames.add(itemName);
			}
		}

		View emptyShoppingListView = findViewById(R.id.emptyShoppingList);
        ListView shoppingListItemsListView = findViewById(R.id.viewShoppingListListView);
		shoppingListItemsListView.setAdapter(new ArrayAdapter<String>(this,
			android.R.layout.simple_list_item_multiple_choice, shoppingListItemNames));

		// Zero rows can still mean the list exists with nothing in it, which shows the empty
		// message instead of closing.
		if (shoppingListItemNames.size() == 0) {
			shoppingListItemsListView.setVisibility(View.GONE);
			findViewById(R.id.scanButton).setVisibility(View.GONE);
			if (databaseHelper.getShoppingLists().contains(shoppingListName)) {
				emptyShoppingListView.setVisibility(View.VISIBLE);
			} else {
				// If the shopping list no longer exists in the database, finish the activity.
				finish();
				return;
			}
		} else {
			shoppingListItemsListView.setVisibility(View.VISIBLE);
			findViewById(R.id.scanButton).setVisibility(View.VISIBLE);
			emptyShoppingListView.setVisibility(View.GONE);
		}

		View costLayout = findViewById(R.id.viewShoppingListCostLayout);
		// Example: remaining items costing 3.00 and completed items costing 2.00 show 3.00
		// remaining and 5.00 total in the local currency; a total of exactly zero hides the panel.
		if (totalCost != 0.0f) {
			costLayout.setVisibility(View.VISIBLE);

			TextView remainingText = findViewById(R.id.viewShoppingListRemainingCostValueTextView);
			remainingText.setText(priceFormat.format(remainingCost));
			
			TextView totalText = findViewById(R.id.viewShoppingListTotalCostValueTextView);
			totalText.setText(priceFormat.format(totalCost));
		} else {
			costLayout.setVisibility(View.GONE);
		}

		// Check all completed list items.
		for (int i = shoppingListItems.size(); i < shoppingListItemNames.size(); i++) {
			shoppingListItemsListView.setItemChecked(i, true);
		}
	}

    private AdapterView.OnItemClickListener getListItemClickedListener() {
        return new AdapterView.OnItemClickListener() {

        	// Move the item between the shopping list and the completed items.
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a remaining row moves it to the completed table; a tap on a completed
                // row looks it up by name and moves it back.
                if (position < shoppingListItems.size()) {
                	databaseHelper.removeShoppingListItem(shoppingListName, shoppingListItems.get(position).getItemName());
                	databaseHelper.addCompletedListItem(shoppingListName, shoppingListItems.get(position));
        			// Each database change is followed by a wearable update so the watch list
        			// matches.
        			WearableHandler.update(ViewShoppingListActivity.this, databaseHelper);
                } else {
                	ShoppingListItem completedListItem = databaseHelper.
						getCompletedListItem(shoppingListName, completedItemNames.get(position - shoppingListItems.size()));
					databaseHelper.removeCompletedListItem(shoppingListName, completedListItem.getItemName());
					databaseHelper.addShoppingListItem(shoppingListName, completedListItem);
        			WearableHandler.update(ViewShoppingListActivity.this, databaseHelper);
                }

				ListView listView = (ListView) parent;
				// Captures the scroll position before the adapter is replaced, so the list does
				// not jump back to the top.
				int selectedPosition = listView.getFirstVisiblePosition();
				if (position > listView.getCount()) {
					selectedPosition = listView.getCount();
				}

				updateListContent();

                listView.setSelection(selectedPosition);

				// Offers deletion once no remaining items are left, even if completed items exist.
				if (shoppingListItems.size() == 0) {
					deleteEmptyShoppingList();
				}
            }
        };
    }

	private View.OnClickListener getScanButtonListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts an external scanner by action string; if none is installed, a toast asks
				// the user to install one.
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
				try {
					startActivityForResult(intent, REQUEST_SCAN_BARCODE);
				} catch (ActivityNotFoundException e) {
					Logger.error("Scan Activity Not Found", e);
					Runnable runnable = new Runnable() {
						public void run() {
							Toast.makeText(ViewShoppingListActivity.this, R.string.install_barcode_reader,
								Toast.LENGTH_LONG).show();
						}
					};
					handler.post(runnable);
				}
			}
		};
	}

	private View.OnCreateContextMenuListener getOnCreateContextMenuListener() {
		return new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					// Only remaining items get a context menu.
					if (info.position < shoppingListItems.size()) {
						// Item ids 0, 1 and 2 are matched in onContextItemSelected.
						menu.add(0, 0, 0, R.string.view_item);
						menu.add(0, 1, 1, R.string.edit_item);
						menu.add(0, 2, 2, R.string.remove_item);
					}
				}
			}
		};
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ShoppingListItem shoppingListItem;
    	if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
    	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	    shoppingListItem = shoppingListItems.get(info.position);
    	} else {
    		return false;
    	}

    	switch(item.getItemId()) {
    	case 0:
			goToViewOrEditShoppingListItemActivity(shoppingListItem, ViewShoppingListItemActivity.class);
			break;
    	case 1:
			goToViewOrEditShoppingListItemActivity(shoppingListItem, EditShoppingListItemActivity.class);
			break;
    	case 2:
    		// Removal deletes the item outright; it is not added to the completed items.
    		databaseHelper.removeShoppingListItem(shoppingListName, shoppingListItem.getItemName());
    		updateListContent();
			WearableHandler.update(ViewShoppingListActivity.this, databaseHelper);
			if (shoppingListItems.size() == 0) {
				deleteEmptyShoppingList();
			}
    		break;
    	default:
    		// Any id outside 0 to 2 fails loudly, since only those three are ever added.
    		throw new IllegalStateException("Context Menu selection of " + item.getItemId() + " not expected.");
    	}

		return false;
	}

	private void goToViewOrEditShoppingListItemActivity(ShoppingListItem shoppingListItem, Class<?> destinationActivity) {
		// Start the view or edit shopping list item activity.
		Intent intent = new Intent();
		intent.setClass(this, destinationActivity);
		intent.putExtra("shoppingListItem", shoppingListItem);
		intent.putExtra("shoppingListName", shoppingListName);

		String productListName = shoppingListItem.getProductListName();
		// The product extra is sent only for product-list items; the detail screen picks its
		// layout by whether it is present.
		if (productListName != null) {
			intent.putExtra("product", shoppingListItem.getProduct());
		}

		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Sort Order
		createMenuItem(menu, MENU_ITEM_SORT, 0, sortMethodResourceIds[sortMethod],
				android.R.drawable.ic_menu_sort_by_size, true);

		// Show/Hide Item
		if (removeItems) {
			createMenuItem(menu, MENU_ITEM_SHOW_HIDE, 1, R.string.show_all,
					android.R.drawable.checkbox_off_background, true);
		} else {
			createMenuItem(menu, MENU_ITEM_SHOW_HIDE, 1, R.string.show_remaining,
					android.R.drawable.checkbox_on_background, true);
		}

		// Edit List
		createMenuItem(menu, MENU_ITEM_EDIT, 2, R.string.edit_list, android.R.drawable.ic_menu_edit, true);

		// Keep Screen On/Allow Screen Sleep
		if (keepScreenOn) {
			createMenuItem(menu, MENU_ITEM_SCREEN_ON, 3, R.string.allow_screen_sleep, -1, false);
		} else {
			createMenuItem(menu, MENU_ITEM_SCREEN_ON, 3, R.string.keep_screen_on, -1, false);
		}

		// Export Shopping List
		if (!databaseHelper.getShoppingListItems(shoppingListName).isEmpty()) {
			createMenuItem(menu, MENU_ITEM_EXPORT_CSV, 4, R.string.export_shopping_list, -1, false);
		}

		// Help
		createMenuItem(menu, MENU_ITEM_HELP, 5, R.string.help, R.drawable.question, false);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * A -1 title or icon means none; showAsAction true keeps the item always in the action bar
	 * instead of only if room.
	 */
	private void createMenuItem(Menu menu, int menuId, int order, int titleResId, int iconResId, boolean showAsAction) {
		MenuItem menuItem;
		if (titleResId != -1) {
			menuItem = menu.add(0, menuId, order, titleResId);
		} else {
			menuItem = menu.add(0, menuId, order, "");
		}

		if (iconResId != -1) {
			menuItem.setIcon(iconResId);
		}
		if (showAsAction) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		} else {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// sortMethod must be a valid index into the array, which holds while it comes from the
		// SORT_METHOD_* constants or a dialog row.
		String text = getResources().getStringArray(R.array.sort_method_array)[sortMethod];
		MenuItem item = menu.findItem(MENU_ITEM_SORT);
		item.setTitle(text);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	    case MENU_ITEM_SHOW_HIDE:
	    	removeItems = !removeItems;
	    	SharedPreferences.Editor editor = ShoppingListUtil.getPreferences(this).edit();
	    	editor.putBoolean(REMOVE_ITEMS_KEY, removeItems);
	    	// commit writes synchronously, so the preference is saved before the list is rebuilt.
	    	editor.commit();

	    	if (removeItems) {
	    		item.setTitle(R.string.show_all);
        		item.setIcon(android.R.drawable.checkbox_off_background);
	    	} else {
	    		item.setTitle(R.string.show_remaining);
        		item.setIcon(android.R.drawable.checkbox_on_background);
	    	}
	    	updateListContent();
	    	break;
	    case MENU_ITEM_EDIT:
			// Finishes first so that leaving the edit screen does not return to this one.
			finish();

	    	Intent intent = new Intent();
			intent.setClass(this, EditShoppingListActivity.class);
			intent.putExtra("shoppingListName", shoppingListName);
			startActivity(intent);
			break;
	    case MENU_ITEM_HELP:
    		intent = new Intent();
    		intent.setClass(this, HelpScreenActivity.class);
    		intent.putExtra("help_page", R.string.help_view_shopping_list_screen);
    		startActivity(intent);
    		break;
		case MENU_ITEM_SORT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(R.array.sort_method_array, getSortMethodListener());
			builder.show();
			break;
		case MENU_ITEM_SCREEN_ON:
			keepScreenOn = !keepScreenOn;
			if (keepScreenOn) {
				item.setTitle(R.string.allow_screen_sleep);
			} else {
				item.setTitle(R.string.keep_screen_on);
			}
			// Applied to the root layout view, not stored, so it lasts only as long as this
			// instance.
			findViewById(R.id.viewShoppingListVerticalLayout).setKeepScreenOn(keepScreenOn);
			break;
		case MENU_ITEM_EXPORT_CSV:
			// The export itself happens when the result returns in onActivityResult under
			// REQUEST_CSV_EXPORT.
			ShoppingListUtil.requestShoppingListExport(this, shoppingListName + ".csv");
			break;
	    default:
    		throw new IllegalStateException("Options Menu selection of " + item.getItemId() + " not expected.");
		}

		return false;
	}

	private DialogInterface.OnClickListener getSortMethodListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selectedSortMethod) {
				setSortMethod(selectedSortMethod);
				updateListContent();
			}
		};
	}

	private void setSortMethod(int sortMethod) {
		this.sortMethod = sortMethod;
		SharedPreferences.Editor editor = ShoppingListUtil.getPreferences(this).edit();
		editor.putInt(SORT_METHOD_KEY, sortMethod);
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		case REQUEST_SCAN_BARCODE:
			if (resultCode == RESULT_OK) {
				String barcodeNumber = intent.getStringExtra("SCAN_RESULT");
				String barcodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
				// Only the first remaining item whose barcode number and format both match is
				// moved; when nothing matches, the scan does nothing.
				for (int index = 0; index < shoppingListItems.size(); index++) {
					ShoppingListItem shoppingListItem = shoppingListItems.get(index);
					if (barcodeNumber.equals(shoppingListItem.getBarcodeNumber()) &&
					    barcodeFormat.equals(shoppingListItem.getBarcodeFormat())) {

						databaseHelper.removeShoppingListItem(shoppingListName, shoppingListItem.getItemName());
						databaseHelper.addCompletedListItem(shoppingListName, shoppingListItem);

						updateListContent();
						WearableHandler.update(this, databaseHelper);
						// updateListContent has replaced shoppingListItems, so the loop must stop
						// here.
						break;
					}
				}

				// If all items in the list have been scanned, offer to delete the
				// empty shopping list.
				if (shoppingListItems.size() == 0) {
					deleteEmptyShoppingList();
				}
			}
			break;
		// REQUEST_CSV_EXPORT carries the result of the export request. The items are re-read from
		// the database, so the file does not follow the on-screen sort.
		case ShoppingListUtil.REQUEST_CSV_EXPORT:
			// Result of the shopping list export request.
			if (intent != null) {
				try {
					List<ShoppingListItem> shoppingListItems = databaseHelper.getShoppingListItems(shoppingListName);
					ShoppingListUtil.exportShoppingList(this, intent.getData(), shoppingListItems);
				} catch (IOException e) {
					Runnable runnable = () -> {
						ShoppingListUtil.showAlertDialog(ViewShoppingListActivity.this, null, e.getMessage(),
								ShoppingListUtil.noOpDialogClickListener, null);
					};
					// The IOException message is shown in a dialog posted to the handler.
					handler.post(runnable);
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void deleteEmptyShoppingList() {
		// Both answers close the screen: accepting also deletes the list, updates the wearable and
		// removes the shortcut, while declining just finishes.
		ShoppingListUtil.showAlertDialog(ViewShoppingListActivity.this, null, R.string.delete_empty_shopping_list,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						databaseHelper.removeShoppingList(shoppingListName);
						WearableHandler.update(ViewShoppingListActivity.this, databaseHelper);
						ShoppingListUtil.removeShortcut(shoppingListName, ViewShoppingListActivity.this);
						finish();
					}
				},
				(dialog, which) -> finish());
	}
}
