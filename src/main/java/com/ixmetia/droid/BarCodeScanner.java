/*
 * Drives a barcode lookup: the scan button or menu item sends a SCAN intent to an external scanner
 * activity, and onActivityResult reads the SCAN_RESULT extra. If the network is up, it starts
 * ProductSearchTask, which queries the store's product search API by GTIN on a background thread.
 * The task turns the JSON reply into a store URL or null, and onPostExecute either opens Store
 * with that URL or swaps in the error layout through sendToRescan. The dialog field is shared by
 * the activity and the task: onPreExecute sets it, onPostExecute dismisses it, and onDestroy
 * dismisses and clears it. Request code 0 links each result back to startScan.
 */
package com.ixmetia.droid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.ixmetia.droid.util.Networking;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *
 * This bar code scanner implementation works around the scanner 
 * app made available by ZXing. 
 * 
 *
 */
public class BarCodeScanner extends Activity {
	/**
	 * Progress dialog shown while a ProductSearchTask runs; null before the first search and again
	 * after onDestroy.
	 */
	private ProgressDialog dialog;
	// The scan button's listener; the error screen sets it again on the main layout it restores.
	private OnClickListener scanListener;
	
	/**
	 * A missing network only triggers a warning toast here and scanning still goes ahead;
	 * onActivityResult checks the network again before any lookup.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bar_code_scanner);
        
        if(! Networking.isNetworkAvailable(this)) {
        	Toast.makeText(this, "You don't currently have a network connection.\n" +
        			"It may not be possible to access scan results.", Toast.LENGTH_SHORT).show();
        }
        
        /**
         * Start a scan when the scanner button is clicked...
         */
    	Button bcs = (Button) findViewById(R.id.scan);
    	// The listener only shows a toast and launches the scanner; the scanned value arrives
    	// later and separately, in onActivityResult.
    	scanListener = new OnClickListener() {
    		public void onClick(View v) {
    			Toast toast = Toast.makeText(BarCodeScanner.this, "Loading scanner...", Toast.LENGTH_SHORT);
    			toast.show();
    			startScan();
    		}
    	};
    	bcs.setOnClickListener(scanListener);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog goes with this activity, and a search that completes later does not touch it.
		if(dialog != null) {
			dialog.dismiss();
		}
		this.dialog = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.bcs_menu, menu);
	    return true;
	}

	/**
	 * Each entry opens its activity with FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the
	 * task is brought forward and the activities above it are finished instead of stacking copies.
	 * m_scan scans in place, and any other id falls back to the launcher. Every item is reported
	 * as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.m_main_menu:
	            Intent main = new Intent(this, IxmeTia.class);
	            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(main);
	            
	    		break;
	    	case R.id.m_store:
	            Intent store = new Intent(this, Store.class);
	            store.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(store);
	    		
	    		break;
	    	case R.id.m_store_locator:
	            Intent storeLocator = new Intent(this, StoreLocator.class);
	            storeLocator.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(storeLocator);
	    		
	    		break;
	    	case R.id.m_freebies:
	            Intent freebies = new Intent(this, Freebies.class);
	            freebies.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(freebies);
	    		
	    		break;
	    	case R.id.m_scan:
	    		startScan();
	    		
	        	break;
	    	case R.id.m_help:
	            Intent help = new Intent(this, Help.class);
	            help.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(help);
	    	    
	    		break;
	        default:
	            Intent home = new Intent(this, IxmeTia.class);
	            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(home);
	            
	            break;
	    }
	    
	    return true;
	}
	
	/**
	 * Implicit intent with a custom SCAN action in product mode; request code 0 is the only value
	 * onActivityResult acts on.
	 */
	public void startScan(){
		Intent intent = new Intent(
			    "com.ixmetia.zxing.client.android.SCAN");
			    intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
			    startActivityForResult(intent, 0);
	}
	
	/**
	 * This swaps in the error layout. Its scan button restores the normal layout, with its scan
	 * listener, before scanning again. Find-in-store opens Store without a url extra.
	 */
	private void sendToRescan() {
    	// Inflating a new layout replaces every view, so listeners from the previous layout are
    	// gone and both buttons here must be wired again.
    	setContentView(R.layout.bar_code_scanner_error);
    	Button bcs = (Button) findViewById(R.id.scan);
		bcs.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The main layout is restored and its scan button rewired before scanning,
				// otherwise the scan button would have no listener when the user comes back.
				setContentView(R.layout.bar_code_scanner);
				findViewById(R.id.scan).setOnClickListener(scanListener);
				startScan();
			}
		});
		Button fis = (Button) findViewById(R.id.find_in_store);
		fis.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setContentView(R.layout.bar_code_scanner);
				findViewById(R.id.scan).setOnClickListener(scanListener);
				Intent store = new Intent(BarCodeScanner.this, Store.class);
				startActivity(store);
			}
		});
    }
	
	/**
	 * Results are handled only for request code 0. RESULT_OK with a barcode and a network starts
	 * the search. A missing barcode, no network, or any code other than OK or CANCELED leads to
	 * the error layout. A cancel only shows a toast and keeps the current layout.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d("com.ixmetia.droid.BarCodeScanner", "Scan result:"+resultCode);

		if (requestCode == 0) {
		if (resultCode == RESULT_OK) {
		    String barcode = null;
		    // Anything thrown while reading the intent or its extras, such as a null intent or a
		    // null extras bundle, is caught and handled as a missing barcode.
		    try {
		    	barcode = intent.getStringExtra("SCAN_RESULT");
		    	
		    	// Log extras for debugging...
		    	Bundle bundle=intent.getExtras();
		    	Set<String> keys=bundle.keySet();
		    	Iterator<String> iter=keys.iterator();
		    	while(iter.hasNext()){
		    	String key=iter.next();

		    	Log.d("com.ixmetia.droid.BarCodeScanner", "Intent has extra - "+key+": "+bundle.get(key));
		    	 
		    	}
		    	
		    	// Log barcode etc for debugging...
		    	Log.d("com.ixmetia.droid.BarCodeScanner", "Got barcode from scan result: "+barcode);
		    	Log.d("com.ixmetia.droid.BarCodeScanner", "Got barcode format from scan result: " +
		    			intent.getStringExtra("SCAN_RESULT_FORMAT"));
		    }
		    catch(Throwable t) {
		    	barcode = null;
		    	Log.e("com.ixmetia.droid.BarCodeScanner", "Couldn't get barcode from scan result: " +
		    			barcode);
		    }
		    
		    if(barcode != null) {
		    	// The network is checked again here because it may have dropped while the scanner
		    	// was open.
		    	if(Networking.isNetworkAvailable(this)) {
		    		// A new task is created for every scan, because an AsyncTask instance can be
		    		// executed only once.
		    		ProductSearchTask productSearch = new ProductSearchTask();
		    		productSearch.execute(barcode);
		    	}
		    	else {
		    		Toast.makeText(this, "Please ensure you have an internet connection before scanning.",
		    				Toast.LENGTH_LONG).show();
		    		sendToRescan();
		    	}
		    }
		    else {
		    	Toast.makeText(this, "Error scanning barcode...", Toast.LENGTH_SHORT).show();
		    	sendToRescan();
		    }
		    
		} else if (resultCode == RESULT_CANCELED) {
		    // Handle cancel
			Toast.makeText(this, "Scan cancelled...", Toast.LENGTH_SHORT).show();
		} else {
			Log.d("com.ixmetia.droid.BarCodeScanner", "Scan Error: "+resultCode+" Sending user to re-scan...");
			Toast.makeText(this, "Error scanning barcode...", Toast.LENGTH_SHORT).show();
			sendToRescan();
		}
		}
	}
	
	/**
	 * Takes the barcode as its only parameter and returns a store URL or null. doInBackground runs
	 * on a worker thread; onPreExecute and onPostExecute run on the UI thread.
	 */
	private class ProductSearchTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... barcode) {
			InputStream is = null;
			JSONTokener jsonTokener;
			JSONObject obj;
			// url stays null on every path that fails or finds nothing, and onPostExecute relies
			// on that null.
			String url = null;
			String jsonData = null;
			
			// Get JSON data...
			try {
				// Only barcode[0] is used; it becomes the gtin query parameter of the search
				// request.
				URL u = new URL("https://store.example/api/public/catalog/product/search/?format=json&gtin=" +
						barcode[0]);
				is = u.openStream(); 						 
				DataInputStream dis = new DataInputStream(new BufferedInputStream(is));
				String s = "";
	
				// jsonData becomes non-null only once the stream has opened, so a failed
				// connection skips parsing. readLine drops line endings, so the lines are joined
				// with nothing between them.
				jsonData = "";
				while ((s = dis.readLine()) != null) {
					jsonData = jsonData + s;
				}
				Log.d("com.ixmetia.droid.BarCodeScanner", jsonData);
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} finally {
				// The stream is closed in every outcome, including a failed read.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
			
			// Parse JSON Data into JSON Object...
			if(jsonData != null) {
				// The reply must hold meta.total_count and, for one match, an objects array. Any
				// missing key, wrong type or malformed text throws, is caught below, and leaves
				// url null.
				try {
					jsonTokener = new JSONTokener(jsonData);
					obj = new JSONObject(jsonTokener);
			
					Log.d("com.ixmetia.droid.BarCodeScanner","Parse JSON Data into: " + obj.toString());
					
					/**
					 * The indexes and object names we look for here are
					 * determined by the structure of return product 
					 * data from the server, and may need updating in 
					 * case of API changes.
					 */
					JSONObject meta = (JSONObject) obj.get("meta");
					Integer numResults = meta.getInt("total_count");
					
					Log.d("com.ixmetia.droid.BarCodeScanner", "Scan produced "+numResults+"results...");
					
					// Example: total_count 0 gives null. A count of 1 takes the first object's
					// relative absolute_url and prefixes the store host. Counts above 1 give the
					// store's listing filtered by the same gtin. A negative count matches no
					// branch and leaves url null.
					if(numResults == 0) {
						Log.d("com.ixmetia.droid.BarCodeScanner", "Couldn't find product.");
						url = null;
					}
					else if(numResults == 1) {
						JSONArray objects = obj.getJSONArray("objects");
						JSONObject product = (JSONObject) objects.get(0);
					
						Log.d("com.ixmetia.droid.BarCodeScanner", "Extracted a single product: "+product.toString());
				
						/**
						 * The URL recovered from the JSON data is relative.
						 * We need to use it to create an absolute URL here.
						 */
						url = "http://store.example"+(String) product.get("absolute_url");
					}
					else if(numResults > 1) {
						Log.d("com.ixmetia.droid.BarCodeScanner", "Got multiple products.");
						url = "http://store.example/?gtin="+barcode[0];
					}
				}catch(Throwable t) {
					Log.e("com.ixmetia.droid.BarCodeScanner", "Couldn't parse JSON data into object: "+ t.getMessage());
				}
			}
			
			// The URL of the product found - Or null...
			return(url);
		}
		
		/**
		 * Runs on the UI thread before the background work. The indeterminate dialog can be
		 * cancelled; cancelling it cancels the task with interruption and finishes this activity,
		 * so onPostExecute is not called for that run.
		 */
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(BarCodeScanner.this, "Searching...", "Please wait. Searching for product...", true, true, new OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
			    	// User cancelled... Abort the search.
			        ProductSearchTask.this.cancel(true);
			        
			        // Close the scanner activity...
			        BarCodeScanner.this.finish();
			    }
			});
		}
		
		/**
		 * A non-null URL goes to Store as the url extra. Null covers no match, network failure and
		 * parse errors alike, and leads to the error layout.
		 */
		@Override
		protected void onPostExecute(String url) {
			// onDestroy clears dialog, so a search that finishes after the activity is gone skips
			// the dismiss.
			if(dialog != null) {
				dialog.dismiss();
			}
			if(url != null ) {
				Log.d("com.ixmetia.droid.BarCodeScanner", "Sending user to store...");
				Intent toStore = new Intent(BarCodeScanner.this, Store.class);
				toStore.putExtra("url", url);
				Toast.makeText(BarCodeScanner.this, "Product(s) found...", Toast.LENGTH_SHORT).show();
				startActivity(toStore);
			}
			else {
				Log.d("com.ixmetia.droid.BarCodeScanner", "Sending user to re-scan...");
				Toast.makeText(BarCodeScanner.this, "No products found...", Toast.LENGTH_SHORT).show();
				sendToRescan();
			}
		}
	}
}
