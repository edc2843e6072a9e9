/*
 * Launcher screen: five image buttons open Help, Store, StoreLocator, BarCodeScanner and Freebies,
 * each with FLAG_ACTIVITY_CLEAR_TOP. The options menu offers the same screens plus exit. Each run
 * of onCreate starts RegistrationAsyncTask, which tries C2DM registration on a background thread
 * when the API level is 8 or higher. It only logs failures and never tells the user. Back and the
 * exit item both finish this activity.
 */
package com.ixmetia.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.ixmetia.droid.c2dm.C2DMHandler;

/**
 * 
 * This is the application launcher. It's the first thing the user
 * sees when they open the app. It's also the Activity they'll
 * return to eventually.
 * 
 * It contains graphics and C2DM registration.
 */
public class IxmeTia extends Activity {
	/**
	 * Registration starts from onCreate, so it runs again whenever this activity is created anew.
	 * With the default launch mode, an intent with FLAG_ACTIVITY_CLEAR_TOP also recreates this
	 * activity.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.main);
        
        // Add the "How to use this app" button.
        ImageView help = (ImageView) findViewById(R.id.help);
        help.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
                Intent intent = new Intent(IxmeTia.this, Help.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing Help in the task and finishes any
                // activities above it, instead of pushing a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
    		}
    	});
        
        // Add the "Store" button.
        ImageView store = (ImageView) findViewById(R.id.store);
        store.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
                Intent intent = new Intent(IxmeTia.this, Store.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
    		}
    	});
        
        // Add the "Store Locator" button.
        ImageView storeLocator = (ImageView) findViewById(R.id.store_locator);
        storeLocator.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
                Intent intent = new Intent(IxmeTia.this, StoreLocator.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
    		}
    	});
        
        // Add the "Bar Code Scanner" button.
        ImageView barCodeScanner = (ImageView) findViewById(R.id.bar_code_scanner);
        barCodeScanner.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
                Intent intent = new Intent(IxmeTia.this, BarCodeScanner.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
    		}
    	});
        
        // Add the "Freebies" button.
        ImageView freebies = (ImageView) findViewById(R.id.freebies);
        freebies.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
                Intent intent = new Intent(IxmeTia.this, Freebies.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
    		}
    	});
        
        // Set up my async task...
		RegistrationAsyncTask registration = new RegistrationAsyncTask();
		registration.execute();
    }
    
    /**
	 * Make the back button finish this activity...
	 */
	@Override
	public void onBackPressed() {
	    // Back finishes this activity directly and does not call the superclass handler.
	    this.finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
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
	    	case R.id.m_help:
	            Intent help = new Intent(this, Help.class);
	            help.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(help);
	    	    
	    		break;
	    	case R.id.m_bar_code_scanner:
	            Intent barCodeScanner = new Intent(this, BarCodeScanner.class);
	            barCodeScanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(barCodeScanner);
	    		
	    		break;
	    	case R.id.m_exit:
	            // Only this activity is finished; activities elsewhere in the task are not closed
	            // here.
	            IxmeTia.this.finish();
	            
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
	 * Runs registration off the UI thread and returns no result, so there is no onPostExecute
	 * work.
	 */
	private class RegistrationAsyncTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... arg0) {
	        /**
	         * Device must be running Android 2.2 (API Level 8) or higher...
	         * We'll try registering with C2DM - outside the UI thread.
	         */
	        int current_sdk = Build.VERSION.SDK_INT;
	        // Below API level 8 the code only logs and skips registration.
	        if(current_sdk >= 8) {
	        	try {
	        		Log.d("com.ixmetia.droid.IxmeTia", "Device SDK version: " +
	        				current_sdk+" Trying C2DM registration.");
	        		// The activity itself is passed as the Context, so the task keeps a reference
	        		// to it until registration returns. Any Throwable is caught and only logged,
	        		// so a failed registration does not end the app.
	        		C2DMHandler.C2DMRegister(IxmeTia.this);
	        	}
	        	catch(Throwable t) {
	        		Log.e("com.ixmetia.droid.IxmeTia", "C2DM registration failed.");
	        	}
	        }
	        else {
	        	Log.d("com.ixmetia.droid.IxmeTia", "Device SDK version: " +
	        			current_sdk+" C2DM not supported. Not trying C2DM registration.");
	        }
    	
			return null;
		}	
	}
}
