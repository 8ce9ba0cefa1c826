/*
 * Shows the names of all product lists, sorted alphabetically, and lets the user open, add,
 * rename, remove or copy a list. refreshDisplay reloads the names from the database helper and
 * rebuilds the list adapter. It runs on create, on restart, and after each rename or remove.
 * Tapping a row, choosing Edit from the context menu, or confirming the add dialog all go through
 * goToEditProductListActivity. That method reads the name from a TextView and starts
 * EditProductListActivity with it. The name chosen for renaming is kept in selectedProductListName
 * and carried across instance-state saves.
 */
package com.dalnenix.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnenix.android.shoppinglistplus.Logger;

import java.util.Collections;
import java.util.List;

public class ManageProductListsActivity extends AppCompatActivity {
	
    private Handler handler = new Handler();

	/**
	 * Set in onCreate before the first refreshDisplay, because every database action in this class
	 * goes through it.
	 */
	private ShoppingListDatabaseHelper databaseHelper;
	
	/**
	 * Holds the list name captured when Rename is picked; the rename dialog listener reads it
	 * later, when the user confirms.
	 */
	private String selectedProductListName;
	
	/**
	 * Rows come from android.R.layout.simple_list_item_1, which is a TextView, so the cast holds;
	 * false means the list already exists and nothing is inserted.
	 */
	private AdapterView.OnItemClickListener productListClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			goToEditProductListActivity((TextView) view, false);
			
		} 
	};
	
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // Null on a fresh launch; only a recreated activity has a saved name to restore.
        if (savedInstanceState != null) {
        	selectedProductListName = savedInstanceState.getString("selectedProductListName");
        	Logger.debug("Recovered selectedProductListName from saved bundle as " + selectedProductListName);
        }
        
        this.databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);

        setTitle(R.string.manage_product_lists);
        
        setContentView(R.layout.manage_product_lists);

        refreshDisplay();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("selectedProductListName", selectedProductListName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestart() {
		// Reloads names when the user comes back from another screen, so lists added, renamed or
		// removed elsewhere show up.
		refreshDisplay();
		super.onRestart();
	}

	private void refreshDisplay() {
    	
    	List<String> productListNames = databaseHelper.getProductLists();
    	// Sorts the returned list in place using String natural order, which is case-sensitive:
    	// "Zoo" sorts before "apple" because uppercase letters come first.
    	Collections.sort(productListNames);

		ListView listView = findViewById(R.id.manageProductListsListView);

	   // A new adapter is built on every refresh rather than updating the old one, so the view
	   // always mirrors the current database rows.
	   listView.setAdapter( new ArrayAdapter(this, android.R.layout.simple_list_item_1, productListNames));

	   listView.setOnCreateContextMenuListener(getOnCreateContextMenuListener());
       listView.setOnItemClickListener(this.productListClickListener);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// Item ids 0 and 1 must match the cases in onOptionsItemSelected, whose default branch
    	// throws for any other id.
    	menu.add( Menu.NONE, 0, 0, R.string.add_product_list).setIcon(R.drawable.add);
    	menu.add( Menu.NONE, 1, 1, R.string.help).setIcon(R.drawable.question);
    	
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    	case 0:
    		DialogInterface.OnClickListener addProductListListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog's EditText is a TextView, so its typed text becomes the name;
					// true makes the list get added to the database before the editor opens.
					goToEditProductListActivity(ShoppingListUtil.getDialogEditText(dialog), true);
				}
    		};
    		ShoppingListUtil.showDialog(this, R.string.add_product_list, R.string.my_product_list, addProductListListener);
    		break;
    	case 1:
    		Intent helpIntent = new Intent();
			helpIntent.setClass(this, HelpScreenActivity.class);
			// The extra carries a string resource id, an int, not the help text itself.
			helpIntent.putExtra("help_page", R.string.help_manage_product_lists_screen);
			startActivity(helpIntent);
    		break;
        	default: throw new IllegalStateException("Options Menu selection of " + item.getItemId() + " not expected.");
		}
		return false;
	}

	/**
	 * Takes the list name from the view's text as it stands. When putNewProductList is true, the
	 * list is added first, so the editor receives a name that already exists in the database.
	 */
	private void goToEditProductListActivity(TextView productListTextView, boolean putNewProductList) {
	   String productListName = productListTextView.getText().toString();
	   if (putNewProductList) {
		   databaseHelper.addProductList(productListName);
	   }
	   Intent goToEditProductListActivityIntent = new Intent();
	   goToEditProductListActivityIntent.setClass(this, EditProductListActivity.class);
	   goToEditProductListActivityIntent.putExtra("productListName", productListName);
	   startActivity(goToEditProductListActivityIntent);
	}
    

    
    private View.OnCreateContextMenuListener getOnCreateContextMenuListener() {
    	
        return new View.OnCreateContextMenuListener() {
        	
        	@Override
        	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        		// Ids 0 to 3 must match the cases in onContextItemSelected; the order argument
        		// also sets their position in the menu.
        		menu.add(ContextMenu.NONE, 0, 0, R.string.edit_product_list);
        		menu.add(ContextMenu.NONE, 1, 1, R.string.rename_product_list);
        		menu.add(ContextMenu.NONE, 2, 2, R.string.remove_product_list);
        		menu.add(ContextMenu.NONE, 3, 3, R.string.copy_to_clipboard);
        	}
        };
    }
    
    
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Only menus raised from an adapter row carry the row in targetView; any other menu item
		// falls through and returns false.
		if(menuItem.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
			switch (menuItem.getItemId()) {
			case 0:
				goToEditProductListActivity((TextView)menuInfo.targetView, false);
				break;
			case 1:
				// Stored in the field rather than a local, because the listener below runs only
				// when the dialog is confirmed.
				this.selectedProductListName = ((TextView)menuInfo.targetView).getText().toString();
	    		DialogInterface.OnClickListener renameProductListListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String productListName = ShoppingListUtil.getDialogEditText(dialog).getText().toString();
						// Renames from the name captured at menu time to the newly typed name,
						// then refreshes so the row shows the new name.
						databaseHelper.renameProductList(selectedProductListName, productListName);
						refreshDisplay();
					}
	    		};
	    		ShoppingListUtil.showDialog(this, R.string.rename_product_list, this.selectedProductListName, renameProductListListener);
				break;
			case 2:
				// Removes by the displayed name, so the row text must equal the stored list name.
				databaseHelper.removeProductList(((TextView)menuInfo.targetView).getText().toString());
				refreshDisplay();
				break;
			case 3:
				String productListName = ((TextView)menuInfo.targetView).getText().toString();
				List<String> itemList = databaseHelper.getProductListItems(productListName);
				StringBuffer clipboardBuffer = new StringBuffer();
				for (String productListItem : itemList) {
					// Every item gets a trailing newline. For example, "milk" and "eggs" become
					// "milk\neggs\n", and an empty list copies an empty string.
					clipboardBuffer.append(productListItem).append("\n");
				}
				ClipboardManager cm = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(clipboardBuffer.toString());
				break;
			default:
				throw new IllegalStateException("Context Menu selection of " + menuItem.getItemId() + " not expected.");
			}
		}
		return false;
	}

    

    
    
    /**
     * Returns a key listener that turns an Enter key-down into a click on the given button. Only
     * the down event is consumed; the matching key-up returns false and passes on.
     */
    private View.OnKeyListener getOnKeyPressButtonListener(final Button button) {
    	
    	return new View.OnKeyListener() {
	    	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
	    			button.performClick();
	    			return true;
	    		}
    			return false;
    		}
    	};
    }
    
    

    
    private View.OnClickListener getCancelDialogListener(final int dialogId) {
    	return new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Uses the activity-managed dialog API, so dialogId must be an id this activity
	    		// shows through showDialog.
	    		ManageProductListsActivity.this.dismissDialog(dialogId);
	    	}
	    };
    }

    
    
    private DialogInterface.OnKeyListener getDialogOnKeyListener(final Dialog dialog) {
    	
    	return new DialogInterface.OnKeyListener() {
    		@Override
    		public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
    			// Enter key-down closes whichever dialog the listener is attached to. Other keys
    			// return false, so normal handling continues.
    			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&  event.getAction() == KeyEvent.ACTION_DOWN) {
    				dialogInterface.dismiss();
    				return true;
    			} else {
    				return false;
    			}
    		}
    	};
    }
    
    
}
