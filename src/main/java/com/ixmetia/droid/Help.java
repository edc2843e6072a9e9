/*
 * Shows a fixed help layout and offers the shared options menu. Each menu choice opens another
 * screen with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing instance forward and finishes the
 * activities above it.
 */
package com.ixmetia.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * 
 * Help section. It's really just a quick "how to use this app"
 * description.
 *
 */
public class Help extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.help);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.help_menu, menu);
	    return true;
	}

	/**
	 * Returns true for every item, including ids with no case here, so selection never passes on
	 * to the superclass.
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
	    	case R.id.m_bar_code_scanner:
	            Intent barCodeScanner = new Intent(this, BarCodeScanner.class);
	            barCodeScanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(barCodeScanner);
	    		
	    		break;
	        // Unknown ids reopen the launcher instead of being ignored.
	        default:
	            Intent home = new Intent(this, IxmeTia.class);
	            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(home);
	            
	            break;
	    }
	    
	    return true;
	}
    
    
}
