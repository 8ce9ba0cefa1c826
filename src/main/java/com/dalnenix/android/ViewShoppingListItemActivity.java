/*
 * Shows read-only details of one shopping list item taken from the launching intent's extras, then
 * closes on OK. The presence of a product extra picks the layout and title: with a product, its
 * description, unit, default quantity and price fill the product layout. The item's own quantity
 * is written after the product default into the same view, so it takes precedence when set. The
 * options menu offers only a help screen.
 */
package com.dalnenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ViewShoppingListItemActivity extends AppCompatActivity {
	
    Product product;
    ShoppingListItem shoppingListItem;
	String shoppingListName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The display is built once, from the intent, when the activity is created.
		refreshDisplay();
	}

	private void refreshDisplay() {
		shoppingListItem = (ShoppingListItem) getIntent().getSerializableExtra("shoppingListItem");
		product = (Product) getIntent().getSerializableExtra("product");
		shoppingListName = getIntent().getStringExtra("shoppingListName");

		// A missing product extra means a plain item, so the product fields are never looked up.
		if (product == null) {
			setTitle(shoppingListName);
			setContentView(R.layout.view_shopping_list_item);
		} else {
			setTitle(shoppingListName + " - " + shoppingListItem.getProductListName());
			setContentView(R.layout.view_shopping_list_product_item);
		}

		TextView itemName = findViewById(R.id.viewShoppingListItemItemTextView);
		itemName.setText(shoppingListItem.getItemName());

		if (product != null) {
			if (product.getDescription() != null) {
				TextView description = findViewById(R.id.viewShoppingListItemDescriptionTextView);
				description.setText(product.getDescription());
			}
			if (product.getUnit() != null) {
				TextView unit = findViewById(R.id.viewShoppingListItemUnitTextView);
				unit.setText(product.getUnit());
			}
			// Zero and null are both treated as no default quantity and leave the view unchanged.
			if (product.getDefaultQuantity() != null && product.getDefaultQuantity() != 0.0f) {
				TextView quantity = findViewById(R.id.viewShoppingListItemQuantityTextView);
				quantity.setText(product.getDefaultQuantity().toString());
			}
			if (product.getPrice() != null && product.getPrice() != 0.0f) {
				TextView price = findViewById(R.id.viewShoppingListItemPriceTextView);
				price.setText(product.getPrice().toString());
			}
		}
		// Runs after the product default, so a non-zero item quantity replaces it in the same text
		// view.
		if (shoppingListItem.getQuantity() != null && shoppingListItem.getQuantity() != 0.0f) {
			TextView quantity = findViewById(R.id.viewShoppingListItemQuantityTextView);
			quantity.setText(shoppingListItem.getQuantity().toString());
		}
		if (shoppingListItem.getNotes() != null) {
			TextView notes = findViewById(R.id.viewShoppingListItemNotesTextView);
			notes.setText(shoppingListItem.getNotes());
		}

		Button okButton = findViewById(R.id.viewShoppingListItemOkButton);
		okButton.setOnClickListener(getOkOnClickListener());
	}

	private View.OnClickListener getOkOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 0 is the only id onOptionsItemSelected accepts; any other id throws.
		menu.add(0, 0, 0, R.string.help).setIcon(R.drawable.question);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 0:
    		Intent intent = new Intent();
    		intent.setClass(this, HelpScreenActivity.class);
    		intent.putExtra("help_page", R.string.help_view_shopping_list_item_screen);
    		startActivity(intent);
    		break;
		default:
    		throw new IllegalStateException("Options Menu selection of " + item.getItemId() + " not expected.");
		}

		return false;
	}
}
