/*
 * Static helpers that fetch URLs, assets and drawable resources as streams, files, bitmaps or
 * strings. Each logs its failure and returns null, or 1 for the file helpers, rather than
 * throwing. The String overloads parse the URL and delegate to the URL versions, so a malformed
 * URL gives the same failure result.
 */
package com.ixmetia.droid.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class IOUtils {
	public static InputStream getUrlAsInputStream(URL url){
		InputStream is = null;
		try { is = url.openConnection().getInputStream(); }catch (IOException ioe) {Log.e("com.ixmetia.droid",ioe.toString());}
		return is;
	}
	public static InputStream getUrlAsInputStream(String url){
		InputStream is = null;
		try { is = getUrlAsInputStream(new URL(url)); }catch (MalformedURLException mue) {Log.e("com.ixmetia.droid",mue.toString());}
		return is;
	}
	/**
	 * Copies the URL body byte by byte into fos and returns 0 on success, or 1 when the stream
	 * can't be opened or a read fails. fos is never closed here, so the caller owns it, and bytes
	 * written before an error stay in it.
	 */
	public static Integer getUrlAsFile(URL url, FileOutputStream fos){
		InputStream is = getUrlAsInputStream(url);
		if(is == null) return 1;
		try {
			int b;
			while((b = is.read()) != -1){
				fos.write(b);
			}
		} catch (IOException e) {
			Log.e("com.ixmetia.droid","IOException while processing URL: "+url.toString());
			return 1;
		} finally {
			try { is.close(); }catch (IOException ioe) {Log.e("com.ixmetia.droid",ioe.toString());}
		}
		return 0;
	}
	public static Integer getUrlAsFile(String url, FileOutputStream fos){
		// Starts at 1 so that a malformed URL reports failure.
		Integer ret = 1;
		try { ret = getUrlAsFile(new URL(url),fos); }catch (MalformedURLException mue) {Log.e("com.ixmetia.droid",mue.toString());}
		return ret;
	}
	public static Bitmap getAssetAsBitmap(String asset, Context ctx){
		Bitmap img 			= null;
		AssetManager mngr 	= ctx.getAssets();
		InputStream in;
		try {
			in = mngr.open(asset);
			BufferedInputStream buf = new BufferedInputStream(in);
			// decodeStream returns null for data it can't decode, so a null bitmap can come back
			// with no error logged.
			img = BitmapFactory.decodeStream(buf);
			buf.close();
		} catch (IOException e) {Log.e("com.ixmetia.droid",e.toString());}
		return img;
	}
	public static Bitmap getUrlAsBitmap(URL url){
		Bitmap img = null;
		try {
			URLConnection conn = url.openConnection();
			InputStream in = conn.getInputStream();
			img = BitmapFactory.decodeStream(in);
			in.close();
		}catch (IOException ioe) {Log.e("com.ixmetia.droid",ioe.toString());}
		return img;
	}
	public static Bitmap getUrlAsBitmap(String url){
		Bitmap img = null;
		URL mUrl   = null;
		try { mUrl = new URL(url); }catch (MalformedURLException mue) {Log.e("com.ixmetia.droid",mue.toString());}
		if(mUrl != null) img = getUrlAsBitmap(mUrl);
		return img;
	}
	public static Bitmap getResourceAsBitmap(String res, Context ctx){
		Bitmap bmp = null;
		int id = 0;
		try {
			Resources mngr = ctx.getResources();
			// Looks the drawable up by name in the com.ixmetia.droid package; getIdentifier
			// returns 0 for an unknown name. Catching Throwable turns any failure, errors
			// included, into a null result.
			id = mngr.getIdentifier(res, "drawable", "com.ixmetia.droid");
			bmp = BitmapFactory.decodeResource(ctx.getResources(), id);
		} catch (Throwable e) {
			Log.e("com.ixmetia.droid",e.toString());
		}
		return bmp;
	}
	/**
	 * Reads the stream to its end and turns the bytes into text with the platform default charset.
	 * Returns null for a null stream or a read error, and leaves the stream open.
	 */
	public static String readStream(InputStream in){
		int i;
		try{	
			if (in != null) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				i = in.read();
				while(i != -1){
					bo.write(i);
					i = in.read();
				}
				return bo.toString();
			}
		}
		catch (IOException ioe) {Log.e("com.ixmetia.droid",ioe.toString());}
		return null;
	}
}
