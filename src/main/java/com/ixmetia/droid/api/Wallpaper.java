/*
 * Wraps a remote wallpaper list and its images with a file cache in one shared data directory.
 * getWallpapers reads the list JSON through getJsonData, which tries the cache file before
 * downloading and saving, then turns each array entry into a Wallpaper via fromJSON. Each instance
 * builds image and thumbnail URLs and cache file names from its relative file path, then loads
 * bitmaps through getCachedImage, which reads the cache first and downloads and saves on a miss. A
 * constructor that takes the data directory must run before any cache method, because every cache
 * path is resolved against that static directory.
 */
package com.ixmetia.droid.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixmetia.droid.util.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Wallpaper {
	private static final String API_LIST_URL = "https://shop.example/api/public/freebies/wallpaperlists/android/";
	private static final String IMAGE_DOMAIN = "https://dyn0.media.shop.example/";
	private static final String JSON_DATA_FILE = "wallpapers.json";
	// Directory in which we'll store downloaded JSON data and image cache
	private static String APPLICATION_DATA_DIR = null;
	
	String name;
	/**
	 * Path relative to IMAGE_DOMAIN, without extension; URLs and cache names append suffixes to
	 * it.
	 */
	String file;
	String author;
	Date dateAdded;
	
	public Wallpaper() {
	}
	
	/**
	 * Sets only the shared cache directory and leaves the instance fields null, so it serves as a
	 * setup call.
	 */
	public Wallpaper(String ApplicationDataDir) {
		Wallpaper.APPLICATION_DATA_DIR = ApplicationDataDir;
	}

	public Wallpaper(String name, String file, String author, Date dateAdded) {
		this.setName(name);
		this.file = file;
		this.setAuthor(author);
		this.setDateAdded(dateAdded);
	}
	
	public Wallpaper(String name, String file, String author, Date dateAdded, String ApplicationDataDir) {
		this.setName(name);
		this.file = file;
		this.setAuthor(author);
		this.setDateAdded(dateAdded);
		Wallpaper.APPLICATION_DATA_DIR = ApplicationDataDir;
	}
	
	public static Wallpaper fromJSON(JSONObject json) {
		Wallpaper wallpaper = null;
		try {
			// Strips the absolute media-host prefix so file keeps just the relative path that
			// IMAGE_DOMAIN is later prepended to.
			String file = json.getString("file").replace("https://media.shop.example/", "");
			String name = json.getString("name");
			String author = json.getString("author");
			String strDateAdded = json.getString("date_added");
			
			// Convert date string to Date object
			DateFormat jdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date dateAdded = null;
			// An unparseable date is swallowed and leaves dateAdded null, so the entry is still
			// built.
			try { dateAdded = jdate.parse(strDateAdded); }
			catch (ParseException e) {}
				
			wallpaper = new Wallpaper(name, file, author, dateAdded);
			
		}
		catch (JSONException e) {
		}
		
		return wallpaper;
	}
	
	/**
	 * Unlike getJsonData this always downloads first and touches the cache file only when the
	 * download produced data, so a failed fetch keeps the old cache.
	 */
	public static void refreshJsonCache() {
		Log.d("com.ixmetia.droid.api", "Refreshing wallpaper JSON data cache.");
		InputStream newJsonIs = IOUtils.getUrlAsInputStream(API_LIST_URL);
		String newJsonData = IOUtils.readStream(newJsonIs);
		if (newJsonData != null) {
			Log.d("com.ixmetia.droid.api", "Downloaded new wallpaper JSON data.");
			try {
				File f = new File(APPLICATION_DATA_DIR, JSON_DATA_FILE);
				// Deleting and recreating the file before writing replaces the old contents with
				// the new download.
				f.delete();
				f.createNewFile();
				BufferedWriter out = new BufferedWriter(new FileWriter(f));
				out.write(newJsonData);
				out.flush();
				out.close();
		    	Log.d("com.ixmetia.droid.api", "Wrote new wallpaper JSON data to cache file.");
			}
			catch (IOException e) {
				Log.e("com.ixmetia.droid.api", "Failed to write new wallpaper JSON data to file.");
			}
		}
	}

	/*
	 * Clears the downloaded JSON wallpaper data cache.
	 */
	public static void clearJsonCache() {
		File f = new File(APPLICATION_DATA_DIR, JSON_DATA_FILE);
		f.delete();
	}
	
	/*
	 * Returns the downloaded JSON data; if the data hasn't already been
	 * been fetched, remotely from the API, or locally from the cache.
	 */
	public static String getJsonData() {
		InputStream in = null;
	    BufferedWriter out = null;
	    String jsonData = null;
	    
	    Log.d("com.ixmetia.droid.api", "Attempting to load JSON data.");
	    
	    // Look for existing data in cache file first
	    File f = new File(APPLICATION_DATA_DIR, JSON_DATA_FILE);
	    // An existing cache file wins even when it is empty, because the read then yields ""
	    // rather than null and no download happens.
	    if (f.exists()) {
	    	Log.d("com.ixmetia.droid.api", "JSON data cache file exists...");
	    	try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
	    		StringBuffer strContent = new StringBuffer("");
	    		int ch;
	    		while ((ch = reader.read()) != -1) {
	    			strContent.append((char)ch);
	    		}
	    		jsonData = strContent.toString();
	    		Log.d("com.ixmetia.droid.api", "Loaded wallpaper JSON data from cache file.");
	    	}
	    	catch (IOException e) {}
	    }
	    
	    // Otherwise, grab fresh data from API
	    if (jsonData == null) {
	    	Log.d("com.ixmetia.droid.api", "Downloading JSON data from " + API_LIST_URL);
	    	in = IOUtils.getUrlAsInputStream(API_LIST_URL);
	    	if (in != null) {
	    		Log.d("com.ixmetia.droid.api", "Reading JSON data from URL.");
	    		jsonData = IOUtils.readStream(in);
	    		Log.d("com.ixmetia.droid.api", "Loaded JSON data from URL.");
	    		// Cache it for later; a failed read writes nothing
	    		if (jsonData != null) {
	    			try {
	    				if (out == null) out = new BufferedWriter(new FileWriter(f));
	    				out.write(jsonData);
	    				out.flush();
	    				out.close();
	    			}
	    			catch (IOException e) {
	    				Log.e("com.ixmetia.droid.api", "Failed to save jsonData cache.");
	    			}
	    		}
	    	}
	    }
	    
	    return jsonData;
	}
	
	/*
	 * Return an ArrayList of all available wallpapers; or null if the wallpaper
	 * list has not yet been cached, and no internet connection is available to get it.
	 */
	public static ArrayList<Wallpaper> getWallpapers() {
		// Stays empty when the array has no entries, so callers get an empty list for an empty
		// catalogue and null only for missing or unparseable data.
		ArrayList<Wallpaper> wallpapers = new ArrayList<Wallpaper>();
		String jsonData = getJsonData();
		if (jsonData != null) {
			JSONArray jsonWallpapers = null;
			try {
				// The top-level value must be an object holding a "wallpapers" array; any other
				// shape returns null before the loop.
				JSONObject data = new JSONObject(new JSONTokener(jsonData));
				jsonWallpapers = data.getJSONArray("wallpapers");
				if (jsonWallpapers == null) return null;
			}
			catch (JSONException e) {
				Log.e("com.ixmetia.droid.api", "Couldn't parse JSON data into object: " + e.getMessage());
				return null;
			}
			catch (Throwable e) {
				Log.e("com.ixmetia.droid.api", "Couldn't parse JSON data into object: " + e.getMessage());
				return null;
			}
			
			Log.d("com.ixmetia.droid.api", "Got list of " + jsonWallpapers.length() + " wallpapers.");
			
			// Bad entries are skipped one by one: a non-object element throws and is logged, and
			// fromJSON returning null is dropped, so the result can hold fewer items than the
			// array length.
			for (int i=0; i < jsonWallpapers.length(); i++) {
				Log.d("com.ixmetia.droid.api", "Processing wallpaper " + i);
				try {
					JSONObject jsonWallpaper = jsonWallpapers.getJSONObject(i);
					Wallpaper wallpaper = fromJSON(jsonWallpaper);
					if (wallpaper != null) {
						wallpapers.add(wallpaper);
					}
				}
				catch (Throwable e) {
					Log.e("com.ixmetia.droid.api", e.toString());
				}
			}
			
			return wallpapers;
		}
		else {
			Log.e("com.ixmetia.droid.api", "No JSON data received");
		}
		return null;
	}
	
	/**
	 * imgUrl is used only on a cache miss, and fname is resolved inside APPLICATION_DATA_DIR.
	 */
	public static Bitmap getCachedImage(String imgUrl, String fname) {
		FileOutputStream fos = null;
		Bitmap bitmap = null;
		
		// See if it's in the local cache first,
		File f = new File(APPLICATION_DATA_DIR, fname);
		if (f.exists()) {
			try {
		    	FileInputStream fis = new FileInputStream(f);
				// decodeStream returns null for a file it cannot decode, which also falls through
				// to the download below and overwrites the file.
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
				Log.d("com.ixmetia.droid.api", "Got image " + fname + " from cached file.");
			}
			catch (IOException e) {}
		}
		
		// If not, download it from the URL
		if (bitmap == null) {
			bitmap = IOUtils.getUrlAsBitmap(imgUrl);
			if (bitmap != null) {
				// Then, save it for later
				try { 
					fos = new FileOutputStream(f);
					// Always stored as PNG whatever the source format; PNG is lossless, so the
					// quality value 90 is ignored.
					bitmap.compress(Bitmap.CompressFormat.PNG,  90, fos);
					Log.d("com.ixmetia.droid.api", "Got image " + fname + " from URL.");
				}
				catch (IOException e) { e.printStackTrace(); }
				finally {
					// The Throwable catch also absorbs the case where opening the stream failed
					// and fos is still null.
					try { fos.close(); }
					catch (Throwable t) { t.printStackTrace(); }
				}
			}
		}
		
		if (bitmap != null) {
			return bitmap;
		}
		Log.e("com.ixmetia.droid.api", "Couldn't load bitmap " + fname);
		return null;
	}
	
	/**
	 * Overwrites the cache file only after a successful download; when the download fails, the old
	 * file stays in place.
	 */
	public static void refreshImageCache(String fname, String imageUrl) {
		Bitmap newImage = IOUtils.getUrlAsBitmap(imageUrl);
		if (newImage != null) {
			try {
				File f = new File(APPLICATION_DATA_DIR, fname);
				f.delete();
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				newImage.compress(Bitmap.CompressFormat.PNG,  90, fos);
				fos.close();
				Log.d("com.ixmetia.droid.api", "Refreshed cache for image " + fname);
			}
			catch(IOException e) {
				e.printStackTrace();
				Log.e("com.ixmetia.droid.api", "Failed to refresh cache for image " + fname);
			}
		}
	}
	
	public static void clearCachedImage(String fname) {
		File f = new File(APPLICATION_DATA_DIR,fname);
		if (f.exists()) f.delete();
	}

	public String getThumbnailURL(Integer size) {
		// For file "a/b" and size 200 this yields IMAGE_DOMAIN followed by "a/b.size-200.png".
		return IMAGE_DOMAIN + this.file + ".size-" + size + ".png";
	}
	
	Integer defaultThumbnailSize = 200;
	public String getThumbnailURL() {
		return getThumbnailURL(defaultThumbnailSize);
	}
	
	public String getThumbnailCacheName(Integer size) {
		// Slashes become underscores so the name sits directly in the data directory: "a/b" with
		// size 200 gives "a_b_thumb200.png".
		return file.replace('/', '_') + "_thumb" + size + ".png";
	}
	
	public String getThumbnailCacheName() {
		return getThumbnailCacheName(defaultThumbnailSize);
	}
	
	Bitmap thumbnail = null;
	
	/**
	 * The first result is memoized in thumbnail, so later calls return it whatever size they pass;
	 * the cache file name always uses the default size.
	 */
	public Bitmap getThumbnail(Integer size) {
		if (thumbnail != null) {
			return thumbnail;
		}
		else {
			String imgUrl = getThumbnailURL(size);
			String fname = getThumbnailCacheName();
			thumbnail = getCachedImage(imgUrl, fname);
			return thumbnail;
		}
	}

	public void clearThumbnailCache() {
		clearCachedImage(getThumbnailCacheName());
	}

	public void refreshThumbnailCache() {
		refreshImageCache(getThumbnailCacheName(), getThumbnailURL());
	}

	public void refreshThumbnailCache(Integer size) {
		refreshImageCache(getThumbnailCacheName(), getThumbnailURL(size));
	}

	public Bitmap getThumbnail() {
		return getThumbnail(defaultThumbnailSize);
	}
	
	public String getImageURL() {
		return IMAGE_DOMAIN + this.file + ".png";
	}
	
	public String getImageCacheName() {
		return file.replace('/', '_') + ".png";
	}
		
	Bitmap image = null;
	
	/**
	 * Memoized like getThumbnail; a null result is not stored as a hit, so the next call tries the
	 * cache and the network again.
	 */
	public Bitmap getImage() {
		if (image != null) {
			return image;
		}
		else {
			// Builds the same string as getImageURL, so the download and refreshImageCache point
			// at one location.
			String imgUrl = IMAGE_DOMAIN + file + ".png";
			String fname = getImageCacheName();
			image = getCachedImage(imgUrl, fname);
			return image;
		}
	}


	public void clearImageCache() {
		clearCachedImage(getImageCacheName());
	}

	public void refreshImageCache() {
		refreshImageCache(getImageCacheName(), getImageURL());		
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public Date getDateAdded() {
		return dateAdded;
	}
	public void setDateAdded(Date dateAdded) {
		this.dateAdded = dateAdded;
	}
}
