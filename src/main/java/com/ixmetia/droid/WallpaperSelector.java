/*
 * Shows one image chosen by the launching intent and lets the user set it as the device wallpaper.
 * onCreate copies the intent extras into params and starts a LoadWallpaperTask. That task shows a
 * cancellable progress dialog, builds the bitmap off the UI thread and puts it in the ImageView.
 * doSetWallpaper then reads that bitmap back out of the view, crops it to the wallpaper size and
 * hands it to WallpaperManager. The dialog field is shared by the task and onDestroy, and the
 * refresh menu item reruns the task with the same params map.
 */
package com.ixmetia.droid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixmetia.droid.api.Wallpaper;
import com.ixmetia.droid.util.IOUtils;
import com.ixmetia.droid.util.Networking;
import com.ixmetia.droid.util.ScalingUtilities;

import java.io.IOException;
import java.util.HashMap;

public class WallpaperSelector extends Activity {
	/**
	 * Set by each task's onPreExecute, so a second load replaces the reference; onPostExecute and
	 * onDestroy dismiss whatever it holds, and onDestroy also nulls it.
	 */
	private ProgressDialog dialog;
	/**
	 * Load arguments read by doInBackground. Keys exist only for extras that were present, and the
	 * refresh entry, once added from the menu, stays for every later load.
	 */
	private HashMap<String, String> params;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        
        // A missing network only produces a warning; the load still starts, because the image may
        // come from the cache, assets or resources.
        if(!Networking.isNetworkAvailable(this)) {
        	Toast.makeText(this, "You don't currently have a network connection.\n"+"It may not be possible to load the required data.", Toast.LENGTH_SHORT).show();
        }
        
        params = new HashMap<String,String>();
        
        Intent intent = getIntent();
        
        // Each extra is copied only when non-null, so doInBackground can test presence with
        // containsKey.
        if(intent.getStringExtra("fname") != null)
        	params.put("fname", getIntent().getStringExtra("fname").toString());
        if(intent.getStringExtra("cache_image") != null)
        	params.put("cache_image", getIntent().getStringExtra("cache_image").toString());
        if(intent.getStringExtra("image_url") != null)
        	params.put("image_url", getIntent().getStringExtra("image_url").toString());
        
        // Configure cache directory for wallpaper objects
		new Wallpaper(getFilesDir().toString());

		// Start task to load wallpaper
		LoadWallpaperTask wpTask = new LoadWallpaperTask();
		// The task starts only after params is filled and the Wallpaper cache directory is set,
		// since the background lookup depends on both.
		wpTask.execute(params);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog goes with this activity. Clearing the field makes a load that finishes after
		// that skip dismissing it.
		if(dialog != null)
			dialog.dismiss();
		dialog = null;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wallpaper_selector_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        
        // Every navigation item uses FLAG_ACTIVITY_CLEAR_TOP, so an existing instance of the
        // target in this task is brought forward and the activities above it are closed. Unknown
        // items fall back to the main screen, and true is returned for every item.
        switch (item.getItemId()) {
        case R.id.m_freebies:
        	intent = new Intent(this,Freebies.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        	break;
        // Refresh starts a new task on the same params map with the refresh flag set, so
        // doInBackground renews the cached image before reading it.
        case R.id.m_refresh:
            LoadWallpaperTask loadwp = new LoadWallpaperTask();
        	params.put("refresh", "refresh");
        	loadwp.execute(params);
            break;
        case R.id.m_main_menu:
        	intent = new Intent(this,IxmeTia.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
            break;
        case R.id.m_store:
        	intent = new Intent(this,Store.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        	break;
        case R.id.m_store_locator:
        	intent = new Intent(this,StoreLocator.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        	break;
        case R.id.m_bar_code_scanner:
        	intent = new Intent(this,BarCodeScanner.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        	break;
        case R.id.m_set_as_wallpaper:
        	doSetWallpaper();
        	break;
        default:
        	intent = new Intent(this,IxmeTia.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        }
        return true;
    }
    
	/**
	 * Takes the bitmap the load task placed in the ImageView, so a BitmapDrawable must already be
	 * showing there.
	 */
	private void doSetWallpaper() {
		// Get the ImageView to find the image
		ImageView iv = (ImageView) findViewById(R.id.image_id);
		
		// Get the drawable from the imageView
		BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
		
		// Get the bitmap from the drawable
		Bitmap bitmap = drawable.getBitmap();

		// Get the application context and Wallpaper Manager
		Context context = getApplicationContext();
		WallpaperManager wpm = WallpaperManager.getInstance(context);
		
		// Get the minimum dimensions acceptable as a wallpaper image
		int width = wpm.getDesiredMinimumWidth();
		int height = wpm.getDesiredMinimumHeight();
		Log.d("com.ixmetia.droid.WallpaperSelector", "Desired Width: "+width+" Desired Height: "+height);
		
		// If minimums could not be found,
		// use the display size instead
		if(width <= 0 || height <= 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		
		// Create a scaled version of the bitmap we want to set as the
		// wallpaper.
		bitmap = ScalingUtilities.createScaledBitmap(bitmap, width, height, ScalingUtilities.ScalingLogic.CROP);
		
		// The failure text is the default and is changed only after setBitmap returns, so the
		// finally block shows exactly one toast either way.
		CharSequence text = "Could not change wallpaper";
		int duration = Toast.LENGTH_LONG;
		
		try {
			wpm.setBitmap(bitmap);
			text = "Wallpaper changed";
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		}
	}

	/**
	 * Runs one load: onPreExecute on the UI thread sets the dialog and context, doInBackground
	 * picks the bitmap, and onPostExecute shows it. An AsyncTask runs only once, so each load
	 * needs a new instance, as the refresh case creates.
	 */
	private class LoadWallpaperTask extends AsyncTask<HashMap<String,String>, HashMap<String,String>, Bitmap> {
		private Bitmap image = null;
		private String directory;
		private Context context;
		
		@Override
		protected Bitmap doInBackground(HashMap<String, String>... paramhashes) {
			// Only the first map passed to execute is used.
			HashMap<String,String> params = paramhashes[0];
			
			Bitmap image = null;
			
			// The cache route needs both cache_image and image_url; with refresh set, the cached
			// copy is renewed from image_url before it is read.
			if(params.containsKey("cache_image") && (params.get("cache_image") != null) && params.containsKey("image_url") && (params.get("image_url") != null)) {
				if(params.containsKey("refresh") && (params.get("refresh") == "refresh"))
					Wallpaper.refreshImageCache(params.get("cache_image"), params.get("image_url"));
				
				image = Wallpaper.getCachedImage(params.get("image_url"), params.get("cache_image"));
			} 
			
			// fname is tried only when the cache route gave no image, in the order assets,
			// resources, then URL.
			if(params.containsKey("fname") && (params.get("fname") != null) && (image == null)) {
				// Try assets, then resources, then the network
				if(IOUtils.getAssetAsBitmap(params.get("fname"), context) != null)
					image = IOUtils.getAssetAsBitmap(params.get("fname"), context);	
				else if (IOUtils.getResourceAsBitmap(params.get("fname"), context) != null)
					image = IOUtils.getResourceAsBitmap(params.get("fname"), context);
				else if (IOUtils.getUrlAsBitmap(params.get("fname")) != null)
					image = IOUtils.getUrlAsBitmap(params.get("fname"));
			}
			
			// Null means every source failed; onPostExecute turns that into the retry toast.
			return image;
		}

		@Override
		protected void onProgressUpdate(HashMap<String, String>... progresses) {
			HashMap<String, String> args = progresses[0];
			
			if(args.containsKey("cache_image") && (args.get("cache_img") != null) && args.containsKey("image_url") && (args.get("image_url") != null))
				if(image == null)
					Wallpaper.getCachedImage(directory + args.get("image_url"), args.get("cache_image"));
		}
		
		@Override
		protected void onPreExecute() {
			// Cancelling the dialog cancels the task and closes the activity; a cancelled
			// AsyncTask does not reach onPostExecute.
			dialog = ProgressDialog.show(WallpaperSelector.this, "Loading...", "Please wait. Loading image...", true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LoadWallpaperTask.this.cancel(true);
					finish();
				}
			});
			
			// Set here because onPreExecute runs before doInBackground, which reads context for
			// the asset and resource lookups.
			context = getApplicationContext();

			directory = Environment.getDataDirectory().toString();
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Null when onDestroy ran while the load was in progress.
			if(dialog != null)
				dialog.dismiss();
			if(bitmap != null) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.wrapper);
				ImageView imageView = (ImageView) ll.findViewById(R.id.image_id);
				imageView.setContentDescription("Wallpaper");
				imageView.setImageBitmap(bitmap);
				Toast.makeText(WallpaperSelector.this, "Image loaded...", Toast.LENGTH_SHORT).show();
				
				// The button gets its listener only once a bitmap is showing, which doSetWallpaper
				// relies on.
				Button setAsWallpaper = (Button) findViewById(R.id.set_as_wallpaper);
				setAsWallpaper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doSetWallpaper();						
					}
				});
			} else {
				Toast.makeText(WallpaperSelector.this, "Couldn't load image...\n"+"Try refreshing again from the menu.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
