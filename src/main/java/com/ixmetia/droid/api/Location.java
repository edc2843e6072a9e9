/*
 * Holds one store location and fetches the list of store locations as JSON from a fixed API,
 * keeping a copy in a cache file. getLocations gets its text through getJsonData, which prefers
 * the cache file and otherwise downloads the data and writes it back. It then builds one Location
 * per entry of the objects array. The cache directory is static state shared by all instances and
 * set only by the constructors that take it, so one of them must run before the static cache
 * methods. The Context variant first deletes a cache older than a day when the network is up.
 */
package com.ixmetia.droid.api;

import android.content.Context;
import android.util.Log;

import com.ixmetia.droid.util.IOUtils;
import com.ixmetia.droid.util.Networking;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Location {
	
	/**
	 * Address fields may be null when the JSON lacks them; telephone is set only by the explicit
	 * constructors.
	 */
	String name;
	String line1;
	String line2;
	String city;
	String postcode;
	String state;
	String telephone;
	// Null when the JSON gives no coordinate.
	Integer latitude;
	Integer longitude;
	
	/**
	 * Null until a constructor that takes a directory runs; while it is null, new File(null, name)
	 * treats the file name as a path on its own, relative to the working directory.
	 */
	private static String APPLICATION_DATA_DIR = null;
	
	private static final String JSON_DATA_FILE = "locations.json";
	private static final String API_LIST_URL = "https://shop.example/api/public/locations/location/?format=json&display=true&is_store=true";
	
	public Location(String name, String line1, String line2, String city, String postcode, String state, String telephone, int latitude, int longitude) {
		this.name = name;
		this.line1 = line1;
		this.line2 = line2;
		this.city = city;
		this.postcode = postcode;
		this.state = state;
		this.telephone = telephone;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Besides the fields, this replaces the shared cache directory for every Location.
	 */
	public Location(String name, String line1, String line2, String city, String postcode, String state, String telephone, int latitude, int longitude, String ApplicationDataDir) {
		this.name = name;
		this.line1 = line1;
		this.line2 = line2;
		this.city = city;
		this.postcode = postcode;
		this.state = state;
		this.telephone = telephone;
		this.latitude = latitude;
		this.longitude = longitude;
		APPLICATION_DATA_DIR = ApplicationDataDir;
	}
	
	public Location(String ApplicationDataDir) {
		APPLICATION_DATA_DIR = ApplicationDataDir;
	}
	
	/**
	 * Only name is required: a missing name throws out of the constructor, while every other field
	 * falls back to null and the error is logged.
	 */
	public Location(JSONObject json) throws JSONException {
		name = json.getString("name");
		try {
			line1 = json.getString("line1");
		} catch (JSONException e) {
			Log.e("com.ixmetia.droid.api", e.toString());
			line1 = null;
		}
		try {
			line2 = json.getString("line2");
		} catch (JSONException e) {
			Log.e("com.ixmetia.droid.api", e.toString());
			line2 = null;
		}
		try {
			city = json.getString("city");
		} catch (JSONException e) {
			Log.e("com.ixmetia.droid.api", e.toString());
			city = null;
		}
		try {
			postcode = json.getString("postcode");
		} catch (JSONException e) {
			Log.e("com.ixmetia.droid.api", e.toString());
			postcode = null;
		}
		try {
			state = json.getString("state");
		} catch (JSONException e) {
			Log.e("com.ixmetia.droid.api", e.toString());
			state = null;
		}
		try {
			// Degrees are stored as whole millionths, truncated toward zero: 12.3456789 becomes
			// 12345678 and -0.1234567 becomes -123456.
			latitude = (int)(json.getDouble("latitude")*1e6);
		} catch (JSONException e) {
			Log.e("com.ixmetia.droid.api", e.toString());
			latitude = null;
		}
		try {
			longitude = (int)(json.getDouble("longitude")*1e6);
		} catch (JSONException e) {
			Log.e("com.ixmetia.droid.api", e.toString());
			longitude = null;
		}
	}
	
	public Location() {
	
	}
	
	public static Location fromJSON(JSONObject json) throws JSONException {
		return new Location(json);
	}
	
	/**
	 * Refresh the cached locations json data.
	 */
	public static void refreshJsonCache() {
		Log.d("com.ixmetia.droid.api", "Refreshing location JSON data cache.");
		
		InputStream newJsonIs = IOUtils.getUrlAsInputStream(API_LIST_URL);
		String newJsonData = IOUtils.readStream(newJsonIs);
		
		// The old cache is kept when the download yields nothing. Once data arrives, the file is
		// deleted before writing, and deleted again if the write fails, so a failed write leaves no
		// cache.
		if(newJsonData != null) {
			Log.d("com.ixmetia.droid.api", "Downloaded new location JSON data.");
			
			try {
				File f = new File(APPLICATION_DATA_DIR, JSON_DATA_FILE);
				f.delete();
				f.createNewFile();
				try (BufferedWriter out = new BufferedWriter(new FileWriter(f))) {
					out.write(newJsonData);
					out.flush();
				}
				
				Log.d("com.ixmetia.droid.api", "Wrote new location JSON data to cache file.");
			} catch(IOException e) {
				Log.e("com.ixmetia.droid.api", "Failed to write new location JSON data to file.");
				clearJsonCache();
			}
		}
	}
	
	/**
	 * Clear the cached locations data
	 */
	public static void clearJsonCache() {
		File f = new File(APPLICATION_DATA_DIR, JSON_DATA_FILE);
		f.delete();
	}
	
	/**
	 * Get JSON data for locations, from the cache file or else from the API
	 */
	public static String getJsonData() {
		Log.d("com.ixmetia.droid.api", "Attempting to load JSON data.");
		String jsonData = null;
		
		File f = new File(APPLICATION_DATA_DIR, JSON_DATA_FILE);
		
		if(f.exists()) {
			Log.d("com.ixmetia.droid.api", "JSON data cache file exists...");
			
			// Any read error leaves jsonData null, because it is assigned only after the whole
			// file is read, so the download below runs instead.
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
				int ch;
				StringBuffer strContent = new StringBuffer("");
				while( (ch = reader.read()) != -1)
					strContent.append((char)ch);
				jsonData = strContent.toString();
				
				Log.d("com.ixmetia.droid.api", "Loaded location JSON data from cache file.");
			} catch (IOException e) {
				
			}
		}
		
		if(jsonData == null) {
			Log.d("com.ixmetia.droid.api", "Downloading JSON data from " + API_LIST_URL);
			InputStream in = IOUtils.getUrlAsInputStream(API_LIST_URL);

			if(in != null) {
				Log.d("com.ixmetia.droid.api", "Reading JSON data from URL.");
				jsonData = IOUtils.readStream(in);

				Log.d("com.ixmetia.droid.api", "Loaded JSON data from URL.");

				// The downloaded data is written back so that the next call reads it from the
				// file; a failed read writes nothing, and a failed write leaves no cache.
				if(jsonData != null) {
					try (BufferedWriter out = new BufferedWriter(new FileWriter(f))) {
						out.write(jsonData);
						out.flush();
					} catch (IOException e) {
						Log.e("com.ixmetia.droid.api", "Failed to save jsonData cache.");
						clearJsonCache();
					}
				}
			}
		}
		
		return jsonData;
	}

	/**
	 * Get JSON data for locations, dropping a cache older than a day
	 * when a network connection is available
	 * @param context
	 */
	public static String getJsonData(Context context) {
		String jsonData = null;

		File f = new File(APPLICATION_DATA_DIR, JSON_DATA_FILE);
		int day = 86400000; // length of a day in milliseconds

		// With day = 86400000, a file last written 25 hours ago counts as stale. It is deleted
		// only when the network is up, so offline callers still get the old data.
		if (f.exists() && f.lastModified() < (System.currentTimeMillis() - day)) {
			if (Networking.isNetworkAvailable(context))
				f.delete();
		}

		jsonData = getJsonData();
		
		return jsonData;
	}
	
	
    /**
	 * Get list of locations from JSON data
	 * @param jsonData
	 */
	public static ArrayList<Location> getLocations(String jsonData) {
		// Returns null for null text, for unparsable JSON, or when there is no objects array
		// (getJSONArray throws then); otherwise it returns a list that may be empty.
		ArrayList<Location> locations = new ArrayList<Location>();
		if(jsonData != null) {
			
			JSONArray jsonLocations = null;
			try {
				jsonLocations = new JSONObject(new JSONTokener(jsonData)).getJSONArray("objects");
				
				if(jsonLocations == null)
					return null;
			} catch(JSONException e) {
				Log.e("com.ixmetia.droid.api", "Couldn't parse JSON data into object: " + e.getMessage());
				return null;
			} catch (Throwable e) {
				Log.e("com.ixmetia.droid.api", "Couldn't parse JSON data into object: " + e.getMessage());
				return null;
			}
			
			Log.d("com.ixmetia.droid.api", "Got list of " + jsonLocations.length() + " locations.");

			// A bad entry is logged and skipped so the rest of the list still loads.
			for (int i = 0; i < jsonLocations.length(); i++) {
				Log.d("com.ixmetia.droid.api", "Processing location " + i);
				try {
	                JSONObject jsonLocation = jsonLocations.getJSONObject(i);
	                Location location = Location.fromJSON(jsonLocation);
	                if(location != null)
	                	locations.add(location);
				} catch (Throwable e) {
					Log.e("com.ixmetia.droid.api", e.toString());
				}
			}
			
			return locations;
		} else {
			Log.e("com.ixmetia.droid.api", "No JSON data received");
		}
		return null;
	}
	
	/**
	 * Get list of locations from JSON data
	 * @param context
	 */
	public static ArrayList<Location> getLocations(Context context) {
		// Goes through the age check in getJsonData(Context); the no-argument form below reads any
		// existing cache regardless of age.
		String jsonData = getJsonData(context);
		return getLocations(jsonData);
	}
	
	/**
	 * Get list of locations from JSON data
	 */
	public static ArrayList<Location> getLocations() {
		String jsonData = getJsonData();
		return getLocations(jsonData);
	}
	
	public String getName() {
		return name;
	}
	
	public Integer getLatitude() {
		return latitude;
	}
	
	public Integer getLongitude() {
		return longitude;
	}
	
	/**
	 * Joins the non-empty parts in the order line1, line2, city, state, postcode, with ", "
	 * between them: line1 "A" and city "B" give "A, B", and no parts give an empty string.
	 */
	public String getAddress() {
		StringBuilder address = new StringBuilder();
		ArrayList<String> parts = new ArrayList<String>();
		
		if(line1 != null && line1.length() >0) parts.add(line1);
		if(line2 != null && line2.length() >0) parts.add(line2);
		if(city != null && city.length() >0) parts.add(city);
		if(state != null && state.length() >0) parts.add(state);
		if(postcode != null && postcode.length() >0) parts.add(postcode);
		
		for(int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			address.append(part);
			if (i != parts.size()-1)
				address.append(", ");
		}
		return address.toString();
	}
}
