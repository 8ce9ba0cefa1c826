/*
 * Shows one shopping-list item for editing and writes the edits back through the shared database
 * helper. Everything arrives in the launching intent: the item, an optional product and the list
 * name. Whether a product is present picks the layout and the title format. refreshDisplay fills
 * the fields, applying item values after product defaults, and wires the buttons. The save
 * listener reads the fields back into the same item object, hands it to updateShoppingListItem and
 * closes the screen, and pressing enter in the name field runs that same save path.
 */
package com.dalnenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class EditShoppingListItemActivity extends AppCompatActivity {
	private ShoppingListDatabaseHelper databaseHelper;
	private ShoppingListItem shoppingListItem;
	private Product product;
	private String shoppingListName;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);

		refreshDisplay();
	}

	/**
	 * Rebuilds the whole screen from the intent on each call; the shoppingListItem extra has to be
	 * present, since its name is read unconditionally below.
	 */
	private void refreshDisplay() {
		shoppingListItem = (ShoppingListItem) this.getIntent().getSerializableExtra("shoppingListItem");
		product = (Product) this.getIntent().getSerializableExtra("product");
		shoppingListName = this.getIntent().getStringExtra("shoppingListName");
		// Without a product, the plain item layout is used and enter-to-save is attached to the
		// name field; with one, the product layout is used and the title also carries the item's
		// product list name.
		if (product == null) {
			setTitle(shoppingListName);
			this.setContentView(R.layout.edit_shopping_list_item);

			final EditText itemName = findViewById(R.id.editShoppingListItemItemEditText);
			itemName.setOnKeyListener(getOnKeyListener());
		} else {
			setTitle(shoppingListName + " - " + shoppingListItem.getProductListName());
			this.setContentView(R.layout.edit_shopping_list_product_item);
		}

		// Looked up as a TextView after either branch, so both layouts must carry this id.
		final TextView itemName = findViewById(R.id.editShoppingListItemItemEditText);
		itemName.setText(shoppingListItem.getItemName());

		if (product != null) {
		if (product.getDescription() != null) {
			final TextView description = findViewById(R.id.editShoppingListItemDescriptionTextView);
			description.setText(product.getDescription());
		}

		if (product.getUnit() != null) {
			final TextView unit = findViewById(R.id.editShoppingListItemUnitTextView);
			unit.setText(product.getUnit());
		}

		// Product values fill fields only when they look set: null and zero both count as no
		// default.
		if (product.getDefaultQuantity() != null && product.getDefaultQuantity() != 0) {
			final EditText quantity = findViewById(R.id.editShoppingListItemQuantityEditText);
			quantity.setText(product.getDefaultQuantity().toString());
		}

		if (product.getPrice() != null && product.getPrice() != 0) {
			final TextView price = findViewById(R.id.editShoppingListItemPriceTextView);
			price.setText(product.getPrice().toString());
		}
		}

		// Runs after the product default, so a nonzero item quantity wins: a product default of 2
		// with an item quantity of 5 shows 5, while an item quantity of 0 leaves the 2.
		if (shoppingListItem.getQuantity() != null && shoppingListItem.getQuantity() != 0) {
			final EditText quantity = findViewById(R.id.editShoppingListItemQuantityEditText);
			quantity.setText(shoppingListItem.getQuantity().toString());
		}

		if (shoppingListItem.getNotes() != null) {
			final EditText notes = findViewById(R.id.editShoppingListItemNotesEditText);
			notes.setText(shoppingListItem.getNotes());
		}

		Button saveButton = findViewById(R.id.editShoppingListItemSaveButton);
		saveButton.setOnClickListener(getSaveOnClickListener());

		Button cancelButton = findViewById(R.id.editShoppingListItemCancelButton);
		cancelButton.setOnClickListener(getCancelOnClickListener());
	}

	private View.OnClickListener getSaveOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The quantity field itself is handed to the item to read, while the notes are
				// copied as plain text.
				shoppingListItem.setQuantity((EditText) findViewById(R.id.editShoppingListItemQuantityEditText));
				shoppingListItem.setNotes(((EditText) findViewById(R.id.editShoppingListItemNotesEditText)).getText().toString());
				String itemName = ((TextView) findViewById(R.id.editShoppingListItemItemEditText)).getText().toString();
                // A new name is passed only when it differs beyond letter case; renaming 'milk' to
                // 'Milk' counts as unchanged, so null is sent instead.
                if (! shoppingListItem.getItemName().equalsIgnoreCase(itemName)) {
                    databaseHelper.updateShoppingListItem(shoppingListName, itemName, shoppingListItem);
                } else {
                    databaseHelper.updateShoppingListItem(shoppingListName, null, shoppingListItem);
                }


                finish();
			}
		};
	}

	private View.OnClickListener getCancelOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.add(0, 0, 0, R.string.help);
		menuItem.setIcon(R.drawable.question);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				Intent intent = new Intent();
				intent.setClass(this, HelpScreenActivity.class);
				intent.putExtra("help_page", R.string.help_edit_shopping_list_item_screen);
				startActivity(intent);
				// Returns false after launching help; any other id throws, so every new menu entry
				// needs a case here.
				return false;
			default:
				throw new IllegalStateException("Options Menu selection of " + item.getItemId() + " not expected.");
		}
	}
	
	  private View.OnKeyListener getOnKeyListener() {
	    return new View.OnKeyListener() {
	        public boolean onKey(final View v, final int keyCode,
	            final KeyEvent event) {
	          // If the event is a key-down event on the "enter" button
	        if ((v.getId() == R.id.editShoppingListItemItemEditText) &&
	            (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
	            (event.getAction() == KeyEvent.ACTION_DOWN)) {
	      	  // On a key-down of enter in the name field, this reuses the save listener so that
	      	  // keyboard save and button save behave the same; returning true consumes the key so
	      	  // the field does not also handle it.
	      	  getSaveOnClickListener().onClick(findViewById(R.id.editShoppingListItemSaveButton));
	          	return true;
	        }
	        return false;
	      }
	    };
	  }
}
