/*
 * Lets the user tick entries of one named product list and returns the ticked names to the caller
 * as an activity result. onCreate reads the list name from the intent and the sort preference.
 * refreshDisplay then loads the items into productListItems and shows them in a multiple-choice
 * list view. Because the Add button maps checked positions back through that same list, the
 * adapter order and productListItems must stay in step. The options menu ticks or unticks every
 * row, or opens help.
 */
package com.dalnenix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LookUpListProductsActivity extends AppCompatActivity {
    private ShoppingListDatabaseHelper databaseHelper;
    private int sortMethod;
    String productListName;
    /**
     * The same list object backs the adapter, so index i here is row i on screen, including after
     * the alphabetical sort.
     */
    private List<String> productListItems;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);


        final SharedPreferences prefs = ShoppingListUtil.getPreferences(this);
        // Only SORT_METHOD_ALPHA sorts alphabetically; any other value keeps the order the database
        // returns.
        sortMethod = prefs.getInt("sortMethod", ViewShoppingListActivity.SORT_METHOD_NONE);

        // getExtras() must be non-null, so the caller has to supply productListName.
        productListName = this.getIntent().getExtras().getString("productListName");
        setTitle(productListName);

        refreshDisplay();
    }

    private void refreshDisplay() {
        productListItems = databaseHelper.getProductListItems(productListName);

        if (sortMethod == ViewShoppingListActivity.SORT_METHOD_ALPHA) {
            // Sorts in place before the adapter is built, which keeps list indexes and row
            // positions aligned.
            Collections.sort(productListItems);
        }

        // setContentView runs on every refresh, so the views are replaced and any earlier ticks
        // are lost.
        setContentView(R.layout.lookup_listed_products);

        final ListView productListLookupList = findViewById(R.id.productListLookupList);
        productListLookupList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        productListLookupList.setAdapter(new ArrayAdapter<String>(
                LookUpListProductsActivity.this, android.R.layout.simple_list_item_multiple_choice,
                productListItems));

        final Button addButton = findViewById(R.id.productListLookupButtonAddButton);
        addButton.setOnClickListener(getAddButtonListener());

        final Button cancelButton = findViewById(R.id.productListLookupButtonCancelButton);
        cancelButton.setOnClickListener(getCancelButtonListener());
    }

    private View.OnClickListener getAddButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selectedItems = new ArrayList<String>();

                final ListView productListLookupList =
                        findViewById(R.id.productListLookupList);

                // Walks every index; getCheckedItemPositions reports unticked and never-touched
                // rows as false. With items [Bread, Eggs, Milk] and rows 0 and 2 ticked,
                // selectedItems becomes [Bread, Milk].
                for (int i = 0; i < productListItems.size(); i++) {
                    if (productListLookupList.getCheckedItemPositions().get(i)) {
                        selectedItems.add(productListItems.get(i));
                    }
                }

                // The result carries both the ticked names and the product list name, so the
                // caller can tell which list they came from.
                final Intent intent = new Intent();
                intent.putStringArrayListExtra("selectedItems", selectedItems);
                intent.putExtra("productList", productListName);
                LookUpListProductsActivity.this.setResult(Activity.RESULT_OK, intent);

                finish();
            }
        };
    }

    private View.OnClickListener getCancelButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets RESULT_CANCELED with no data intent.
                LookUpListProductsActivity.this.setResult(Activity.RESULT_CANCELED);

                finish();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.add(0, 0, 0, R.string.mark_all);
        menuItem.setIcon(android.R.drawable.checkbox_on_background);

        menuItem = menu.add(0, 1, 1, R.string.unmark_all);
        menuItem.setIcon(android.R.drawable.checkbox_off_background);

        menuItem = menu.add(0, 2, 2, R.string.help);
        menuItem.setIcon(R.drawable.question);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final ListView productListLookupList =
                findViewById(R.id.productListLookupList);

        switch (item.getItemId()) {
            case 0:
                // getCount covers all adapter rows, not only the visible ones, so marking and
                // unmarking apply to the whole list.
                for (int i = 0; i < productListLookupList.getCount(); i++) {
                    productListLookupList.setItemChecked(i, true);
                }
                break;
            case 1:
                for (int i = 0; i < productListLookupList.getCount(); i++) {
                    productListLookupList.setItemChecked(i, false);
                }
                break;
            case 2:
                Intent intent = new Intent();
                intent.setClass(this, HelpScreenActivity.class);
                intent.putExtra("help_page", R.string.help_lookup_listed_products_screen);
                startActivity(intent);
                break;
            default:
                throw new IllegalStateException("Options Menu selection of " + item.getItemId() + " not expected.");
        }

        // Every handled id ends here with false; unknown ids throw instead.
        return false;
    }
}
