/*
 * Edits one product in a product list. The list and item names come from intent extras, and
 * refreshDisplay loads the Product and fills the form. Save copies the form into that Product and
 * writes it with updateProduct. Scan launches an external barcode scanner. When its reply arrives,
 * the barcode and the form values go into the Product, a background thread looks the barcode up
 * and fills only empty values, then it saves and finishes. The product field is shared by the UI
 * callbacks and that thread, and every listener assumes refreshDisplay has already loaded it.
 */
package com.dalnenix.android;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnenix.android.shoppinglistplus.Logger;

public class EditProductItemActivity extends AppCompatActivity
{
	private ShoppingListDatabaseHelper databaseHelper;
	/**
	 * Created on the main thread while the activity is constructed, so posted runnables run there.
	 */
	private Handler handler = new Handler();
	private String productList;
	private String itemName;
	private Product product;
	
	/**
	 * Lets onActivityResult recognise the scanner's reply.
	 */
	private static final int REQUEST_SCAN_BARCODE = 201;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		databaseHelper = ShoppingListDatabaseHelper.getShoppingListDatabaseHelper(this);
		// Assumes getExtras() is non-null, so the launching intent must carry both names.
		productList = this.getIntent().getExtras().getString("productListName");
		itemName = this.getIntent().getExtras().getString("productListItem");
		setTitle(productList + " - " + itemName);
		setContentView(R.layout.edit_product_item);
		refreshDisplay();
	}

    private void refreshDisplay()
    {
    	// Every later listener reads and changes this same object.
    	product = databaseHelper.getProduct(productList, itemName);

    	((EditText)findViewById(R.id.editProductItemEditText)).setText(product.getItemName());
        ((EditText)findViewById(R.id.editProductItemEditText)).setOnKeyListener(getOnKeyListener());

        // A null description or unit leaves the field at its layout default.
        if (product.getDescription() != null)
    	{
        	((EditText)findViewById(R.id.editProductDescriptionEditText)).setText(product.getDescription());
    	}

        if (product.getUnit() != null)
    	{
        	((EditText)findViewById(R.id.editProductUnitEditText)).setText(product.getUnit());
    	}

        // Zero is treated as unset: a quantity of 0 leaves the field blank, while 2.5 shows as its
        // toString text.
        if (	product.getDefaultQuantity() != null && 
        		product.getDefaultQuantity().doubleValue() != 0.0d)
    	{
        	((EditText)findViewById(R.id.editProductDefaultQuantityEditText)).setText(product.getDefaultQuantity().toString());
    	}
    
        if (	product.getPrice() != null &&
        		product.getPrice().doubleValue() != 0.0d)
        {
        	((EditText)findViewById(R.id.editProductPriceEditText)).setText(product.getPrice().toString());
        }
        
        ((Button)findViewById(R.id.editProductSaveButton)).setOnClickListener(getSaveOnClickListener());
        ((Button)findViewById(R.id.editProductCancelButton)).setOnClickListener(getCancelOnClickListener());
        ((Button)findViewById(R.id.editProductScanButton)).setOnClickListener(getScanButtonListener());
    }
    
    
    private View.OnClickListener getSaveOnClickListener()
    {
        return new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// The whole form is copied into the product at click time, not as the user types.
				product.setDescription(((EditText)findViewById(R.id.editProductDescriptionEditText)).getText().toString());
				product.setUnit(((EditText)findViewById(R.id.editProductUnitEditText)).getText().toString());
				product.setDefaultQuantity((EditText)findViewById(R.id.editProductDefaultQuantityEditText));
				product.setPrice((EditText)findViewById(R.id.editProductPriceEditText));
		    	// The name is read back from the field, so an edited name goes to updateProduct.
		    	// The list name stays as it was passed in.
		    	String itemName = ((EditText)findViewById(R.id.editProductItemEditText)).getText().toString();
				databaseHelper.updateProduct(productList, itemName, product);
				finish();
			}
		};
    }

    private View.OnClickListener getCancelOnClickListener()
    {
        return new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		};
    }

    private View.OnClickListener getScanButtonListener()
    {
    	return new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					// Requests an implicit scan action with product-style barcodes, handled by the
					// ZXing scanner app if it is installed.
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
					try
					{
						// Launch scan activity
						startActivityForResult(intent, REQUEST_SCAN_BARCODE);
					}
					catch (ActivityNotFoundException e)
					{
						// Ask the user to install the ZXing Barcode Scanner
						Logger.error("Scan Activity Not Found", e);
						Runnable runner = new Runnable() 
						{
							@Override
							public void run()
							{
								Toast
									.makeText(
										EditProductItemActivity.this, 
										R.string.install_barcode_reader, 
										Toast.LENGTH_LONG)
									.show();
							}
						};
						// The toast is posted through the handler rather than shown inline.
						handler.post(runner);
					}
				}
			};
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Id 0 is the only item added, and onOptionsItemSelected relies on that.
		menu
			.add(0, 0, Menu.NONE, R.string.help)
			.setIcon(R.drawable.question);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 0: 
			{
				Intent intent = new Intent();
				intent.setClass(this, HelpScreenActivity.class);
				intent.putExtra("help_page", R.string.help_edit_product_item_screen);
				startActivity(intent);
				break;
			}
			default:
			{
				// Any other id is treated as a programming error.
				throw new IllegalStateException("Options Menu selection of " + item.getItemId() + " not expected.");
			}
		}
	    // Returns false even after handling the help item.
	    return false;
	}

	private View.OnKeyListener getOnKeyListener()
	{
        return new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// Only the item-name field is handled. Enter on key-down saves as the button does
				// and consumes the event. Key-up and other keys return false so normal editing
				// continues.
				if (v.getId() == R.id.editProductItemEditText)
				{
					if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						getSaveOnClickListener().onClick(findViewById(R.id.editProductSaveButton));
						return true;
					}
				}
				return false;
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) 
	{
	    // Other request codes and cancelled scans are ignored.
	    if (requestCode == REQUEST_SCAN_BARCODE)
	    {
	        if (resultCode == RESULT_OK) 
	        {
	        	final String contents = intent.getStringExtra("SCAN_RESULT");
	        	final String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
	        	
				// Shown before the lookup has finished.
				Toast.makeText(EditProductItemActivity.this, R.string.barcode_added, Toast.LENGTH_SHORT).show();
				product.setBarcodeFormat(format);
	        	product.setBarcodeNumber(contents);
				// The fields are copied before the thread starts, so description and unit hold
				// field strings rather than null, which the length checks below depend on.
				product.setDescription(((EditText)findViewById(R.id.editProductDescriptionEditText)).getText().toString());
				product.setUnit(((EditText)findViewById(R.id.editProductUnitEditText)).getText().toString());
				product.setDefaultQuantity((EditText)findViewById(R.id.editProductDefaultQuantityEditText));
				product.setPrice((EditText)findViewById(R.id.editProductPriceEditText));
		    	final String enteredProductName = ((EditText)findViewById(R.id.editProductItemEditText)).getText().toString();

		    	// Stays up until the posted runnable dismisses it after the save.
		    	final ProgressDialog progressDialog = 
	    			ProgressDialog.show(
		    				this, 
		    				getString(R.string.please_wait),
		    				getString(R.string.looking_up_barcode));
		    	
	        	Thread thread = new Thread()
	        	{
        			@Override
        			public void run()
        			{
        				// Uses the name captured on the UI thread, so the worker never reads
        				// views.
        				String itemName = enteredProductName;
        				Product product = 
        					ShoppingListUtil.lookupByBarcode(
        						contents, 
        						format,
        						EditProductItemActivity.this);
        				// When the lookup returns null, nothing is filled, but the name fallback
        				// below still applies.
        				if (product != null)
        				{
		        			// An empty typed name takes the looked-up name, and an empty
		        			// description the looked-up one. Unit is filled only when
		        			// empty and price only when null, so values the user entered are kept.
		        			if (itemName.length() == 0)
		        			{
		        				itemName = product.getItemName();	
		        			}
		        			if (    		
        							EditProductItemActivity.this.product.getDescription().length() == 0)
		        			{
		        				EditProductItemActivity.this.product.setDescription(product.getDescription());
		        			}
        					if (EditProductItemActivity.this.product.getUnit().length() == 0)
        					{
        						EditProductItemActivity.this.product.setUnit(product.getUnit());
        					}
        					if (EditProductItemActivity.this.product.getPrice() == null)
        					{
        						EditProductItemActivity.this.product.setPrice(product.getPrice());
        					}
        				}
        				// Still no name: scanned contents "012345" give "Item 012345".
        				if (itemName.length() == 0)
	        			{
	        				itemName = "Item " + contents;
	        			}
						// The database write runs on the worker thread. Only the dismiss and
						// finish go back through the handler.
						databaseHelper.updateProduct(productList, itemName, EditProductItemActivity.this.product);
						Runnable runner = new Runnable() 
						{
							@Override
							public void run()
							{
								progressDialog.dismiss();
								EditProductItemActivity.this.finish();
							}
						};
						handler.post(runner);
        			}
	        	};
	        	thread.start();
	        }
		}
	}

}
