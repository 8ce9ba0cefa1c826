/*
 * Shows one product: the list name and item name come from the starting intent, the other fields
 * from ShoppingListDatabaseHelper, and OK closes the screen. A help menu entry opens
 * HelpScreenActivity on this screen's help page.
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

/**
 * Show details of the specified product
 */
public class ViewProductItemActivity extends AppCompatActivity {
    private ShoppingListDatabaseHelper database;
    private String productList;
    private String itemName;
    private Product product;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);
        // getExtras must not be null, so the starting intent has to carry both productListName and
        // productListItem.
        productList = getIntent().getExtras().getString("productListName");
        itemName = getIntent().getExtras().getString("productListItem");
        setTitle(productList + " - " + itemName);

        setContentView(R.layout.view_product_item);
        refreshDisplay();
    }

    private void refreshDisplay() {
        // The product is looked up again on each call; a null text or a null or zero number leaves
        // its view showing the layout's own text.
        product = database.getProduct(productList, itemName);
        ((TextView) findViewById(R.id.viewProductProductListTextView)).setText(productList);
        ((TextView) findViewById(R.id.viewProductItemTextView)).setText(itemName);
        if (product.getDescription() != null) {
            ((TextView) findViewById(R.id.viewProductDescriptionTextView)).setText(product.getDescription());
        }
        if (product.getUnit() != null) {
            ((TextView) findViewById(R.id.viewProductUnitTextView)).setText(product.getUnit());
        }
        if (product.getDefaultQuantity() != null && product.getDefaultQuantity().doubleValue() != 0.0) {
            ((TextView) findViewById(R.id.viewProductDefaultQuantityTextView)).setText(product.getDefaultQuantity().toString());
        }
        if (product.getPrice() != null && product.getPrice().doubleValue() != 0.0) {
            ((TextView) findViewById(R.id.viewProductPriceTextView)).setText(product.getPrice().toString());
        }
        ((Button) findViewById(R.id.viewProductOkButton)).setOnClickListener(getOkOnClickListener());
    }

    private View.OnClickListener getOkOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The help item gets id Menu.NONE, which is 0, and onOptionsItemSelected treats that id as
        // help.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.help);
        item.setIcon(R.drawable.question);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any item id other than 0 throws IllegalStateException.
        switch (item.getItemId()) {
        case Menu.NONE:
            final Intent i = new Intent();
            i.setClass(this, HelpScreenActivity.class);
            i.putExtra("help_page", R.string.help_view_product_item_screen);
            startActivity(i);
            break;
        default:
            throw new IllegalStateException("Options Menu selection of " + item.getItemId() + " not expected.");
        }
        // Returning false after starting the help screen lets the normal menu handling go on.
        return false;
    }

}
