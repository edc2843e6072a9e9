/*
 * Lists downloadable wallpapers. onCreate gives the Wallpaper API the app's files directory,
 * empties the table and starts LoadWallpapersTask, which gets the wallpaper list and each
 * thumbnail on a background thread and publishes each wallpaper as progress. onProgressUpdate
 * builds one table row per wallpaper on the UI thread, scaled to the screen width measured in
 * onPreExecute. Each row opens WallpaperSelector with that wallpaper's cache name and image URL.
 * The refresh menu item empties the table and reruns the task with "refresh", which calls the
 * Wallpaper refresh methods first; the dialog field is shared by the task and onDestroy.
 */
package com.ixmetia.droid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmetia.droid.api.Wallpaper;
import com.ixmetia.droid.util.Networking;
import com.ixmetia.droid.util.ScalingUtilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 
 * This is for hosting any of our stuff that we want to give away for 
 * free...
 * 
 * At the moment it's for Wallpapers
 * 
 */
public class Freebies extends Activity {
	/**
	 * Progress dialog shown during a load; null before the first load and again after onDestroy.
	 */
	private ProgressDialog dialog;
	
	/**
	 * The steps run in order: the Wallpaper directory is set and the table emptied before the task
	 * starts adding rows, so a recreated activity does not show old rows.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.freebies);
        
        /**
         * Hand the files directory to the wallpaper API, which uses it
         * to store the wallpaper json data and any thumbnails.
         */
        new Wallpaper(Freebies.this.getFilesDir().toString());
        
        /** Clear the table */
    	((TableLayout) findViewById(R.id.wallpapers)).removeAllViews();
    	
    	// The warning does not stop the load; a failure is reported later through the task's
    	// result message.
    	if(! Networking.isNetworkAvailable(this)) {
        	Toast.makeText(this, "You don't currently have a network connection.\n" +
        			"It may not be possible to load the required data.", Toast.LENGTH_SHORT).show();
        }
        
    	LoadWallpapersTask loadWallpapers = new LoadWallpapersTask();
    	loadWallpapers.execute();

    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog goes with this activity, and a load that completes later does not touch it.
		if(dialog != null) {
			dialog.dismiss();
		}
		dialog = null;
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.freebies_menu, menu);
	    return true;
	}

	/**
	 * Navigation entries open their activity with FLAG_ACTIVITY_CLEAR_TOP, refresh reloads in
	 * place, and unknown ids return to the launcher; every item counts as handled.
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
	    	case R.id.m_bar_code_scanner:
	            Intent barCodeScanner = new Intent(this, BarCodeScanner.class);
	            barCodeScanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(barCodeScanner);
	            
	    		break;
	        case R.id.m_refresh:
	        	/** Refresh the wallpapers */
	        	/** Clear the table */
	        	((TableLayout) findViewById(R.id.wallpapers)).removeAllViews();
	        	
	        	/** Start the task to load stuff */
	        	LoadWallpapersTask loadwp = new LoadWallpapersTask();
	        	// Passing "refresh" makes doInBackground call the refresh methods before loading.
	        	// A new instance is needed because an AsyncTask runs only once, and the old rows
	        	// are removed first so the list is not doubled.
	        	loadwp.execute("refresh");
	        	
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
     * layout and displayWidth are set in onPreExecute and read in onProgressUpdate, all on the UI
     * thread; onPostExecute clears layout once the run ends.
     */
    private class LoadWallpapersTask extends AsyncTask<String, Wallpaper, String> {
    	private TableLayout layout;
    	private int displayWidth;
    	
    	@Override
    	protected String doInBackground(String... strings) {
    		// The message starts as the success text and is replaced only when the wallpaper list
    		// is null or empty.
    		Boolean refresh = false;
    		String message = "Freebies loaded...";
    		
    		if(strings.length > 0 && strings[0] == "refresh") {
    			refresh = true;
    		}

    		/** First, load the json index of wallpapers */
        	if(refresh) {
        		Wallpaper.refreshJsonCache();
        	}
    		ArrayList<Wallpaper> wallpapers = Wallpaper.getWallpapers();
    		if(wallpapers != null && wallpapers.size() > 0) {
        		Log.d("com.ixmetia.droid.Freebies", "Loaded list of "+wallpapers.size()+" wallpapers.");
        		for( Wallpaper wallpaper : wallpapers ) {
        			if(refresh) {
        				wallpaper.refreshThumbnailCache();
        			}
        			// Each wallpaper is published right after its thumbnail call, so rows appear
        			// one at a time while the rest are still loading.
        			wallpaper.getThumbnail();
        			publishProgress(wallpaper);
        		}
        	}
        	else {
        		Log.e("com.ixmetia.droid.Freebies", "Failed to load list of wallpapers.");
        		message = "Error loading freebies...\nTry refreshing again from the menu.";
        	}
    		
    		return message;
    	}
    	
    	
    	/**
    	 * Only wallpapers[0] is read, because doInBackground publishes exactly one wallpaper per
    	 * call.
    	 */
    	@Override
    	protected void onProgressUpdate(Wallpaper... wallpapers) {
    		Wallpaper wallpaper = wallpapers[0];
    		// These values are copied into final locals so the click listener below can capture
    		// them after this method returns.
    		final String cache_name = wallpaper.getImageCacheName();
    		final String image_url = wallpaper.getImageURL();
    		
    		View row = getLayoutInflater().inflate(R.layout.wallpaper_row_layout, null, false);
    		ImageView image = (ImageView) row.findViewById(R.id.wallpaper_img);
    		image.setContentDescription(wallpaper.getName());
    		Bitmap bitmap = wallpaper.getThumbnail();
    		
    		/** Scale the image */
    		if(bitmap != null) {
    			/** Scale to 30% of display width */
    			final Bitmap bmp = ScalingUtilities.createScaledBitmap(bitmap, (int) Math.round(displayWidth * .30), 150, ScalingUtilities.ScalingLogic.CROP);
    			image.setImageBitmap(bmp);
    		}
    		
    		/** Launch wallpaper selector */
    		row.setOnClickListener(new OnClickListener() {
    			public void onClick(View v) {
                    Intent intent = new Intent(Freebies.this, WallpaperSelector.class);
                    intent.putExtra("cache_image", cache_name);
                    intent.putExtra("image_url", image_url);

            		startActivity(intent);
        		}
        	});
    		
			// The title falls back to a fixed label, while the author and date views keep their
			// layout text when the value is missing.
			TextView titleView = (TextView) row.findViewById(R.id.meta_title);
			if (wallpaper.getName() != null) {				
				titleView.setText(wallpaper.getName());
			} else {
				titleView.setText("Wallpaper");
			}
			
			if (wallpaper.getAuthor() != null) {
				TextView authorView = (TextView) row.findViewById(R.id.meta_author);
				authorView.setText("Author: " + wallpaper.getAuthor());
			}
			
			if (wallpaper.getDateAdded() != null) {
				TextView dateView = (TextView) row.findViewById(R.id.meta_date);
		        // The pattern gives the day with no leading zero, a short month name and a
		        // four-digit year, in the device's default locale.
		        DateFormat jsondfmt = new SimpleDateFormat("d MMM yyyy");
		        
				dateView.setText("Date Added: "+ jsondfmt.format(wallpaper.getDateAdded()));
			}
			
    		this.layout.addView(row);
    	}
    	
		/**
		 * The screen width is measured here, on the UI thread, before any row is built, because
		 * onProgressUpdate needs it for scaling. Cancelling the dialog cancels the task and
		 * finishes the activity.
		 */
		@Override
		protected void onPreExecute() {
			/** Get the width of the screen to scale the bitmaps */
			DisplayMetrics dm = new DisplayMetrics();
			Freebies.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			displayWidth = dm.widthPixels;
			this.layout = (TableLayout) findViewById(R.id.wallpapers);
			
			dialog = ProgressDialog.show(Freebies.this, "Loading...", "Please wait. Loading data...", true, true, new OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
			    	// User cancelled... Abort the loading.
			        LoadWallpapersTask.this.cancel(true);
			        
			        // Close the freebies activity...
			        Freebies.this.finish();
			    }
			});
		}
    	
    	
		/**
		 * The message is the success or error text chosen in doInBackground; it is shown as a
		 * toast after the dialog is closed.
		 */
		@Override
		protected void onPostExecute(String message) {
			this.layout = null;
			
			// onDestroy clears dialog, so a load that finishes after the activity is gone skips the
			// dismiss.
			if(dialog != null) {
				dialog.dismiss();
			}
			Toast.makeText(Freebies.this, message, Toast.LENGTH_SHORT).show();
		}
	}
}
