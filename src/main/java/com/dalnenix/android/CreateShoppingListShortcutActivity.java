/*
 * Lists the user's shopping lists and builds a home-screen shortcut that opens
 * ViewShoppingListActivity on the chosen list. If the launching intent already names a list in the
 * "shoppingListName" extra, the shortcut is broadcast with the launcher's install action without
 * waiting for a pick. Otherwise refreshDisplay fills a sorted list, and tapping a row returns the
 * shortcut as the activity result. Both paths get the shortcut from getShortcut.
 */
package com.dalnenix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnenix.android.shoppinglistplus.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class CreateShoppingListShortcutActivity extends AppCompatActivity {

    /**
     * Set in onCreate before refreshDisplay runs, because refreshDisplay reads the lists through
     * it.
     */
    ShoppingListDatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	Logger.debug("CreateShoppingListShortcutActivity Created");
        super.onCreate(savedInstanceState);
        
        // Look for specific shopping list name; if present, install the
        // shortcut for that list directly.
        Intent intent = getIntent();
        Logger.debug("got intent: " + intent);
        Logger.debug("got action: " + intent.getAction());
        Logger.debug("got class: " + intent.getClass());
        String shoppingListName = intent.getStringExtra("shoppingListName");
        Logger.debug("got list: " + intent.getStringExtra("shoppingListName"));
        
        // With a name supplied, the shortcut is broadcast with the legacy launcher install action
        // instead of being handed back through setResult.
        if (shoppingListName != null) {
        	Intent shortcut = getShortcut(shoppingListName);
        	shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        	sendBroadcast(shortcut);
        	finish();
        }
        
        databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);
        setContentView(R.layout.pick_shopping_list_screen);
        refreshDisplay();
        setTitle(R.string.app_name);
    }

    @Override
    protected void onRestart() 
    {
        // Re-reads the lists, so lists added or renamed while the activity was stopped appear.
        refreshDisplay();
        super.onRestart();
    }

    private void refreshDisplay() 
    {
        ArrayList<String> shoppingLists = databaseHelper.getShoppingLists();
        // Natural String order is case-sensitive, so "Zoo" sorts before "apples".
        Collections.sort(shoppingLists);
        
        ListView listView = findViewById(R.id.pickShoppingListScreenListView);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shoppingLists);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(getShoppingListNameClickListener());
    }

    AdapterView.OnItemClickListener getShoppingListNameClickListener() 
    {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                // Rows use simple_list_item_1, which is a TextView, so the name is taken from the
                // row text rather than from the position.
                TextView nameTextView = (TextView)view;
                String shoppingList = nameTextView.getText().toString();

                Intent shortcut = getShortcut(shoppingList);
                // The result is set before finish so the caller receives the shortcut intent.
                CreateShoppingListShortcutActivity.this.setResult(RESULT_OK, shortcut);
                
                finish();
            }
        };
    }

	/**
	 * Builds two intents: the inner one is what the shortcut fires, and the outer one carries it
	 * together with the label and the icon.
	 */
	private Intent getShortcut(String shoppingList)
	{
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		shortcutIntent.setClass(this, ViewShoppingListActivity.class);
		// Uses the same extra key that onCreate reads.
		shortcutIntent.putExtra("shoppingListName", shoppingList);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shoppingList);
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.shortcut);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

		Logger.debug("Returned shortcut intent");
		return intent;
	}
    
}
