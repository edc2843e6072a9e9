/*
 * Handles C2DM broadcasts: registration intents are reported to a backend server on a background
 * thread, and incoming messages become a status-bar notification. handleRegistration picks
 * register or unregister from the intent extras and calls doPostBack until the reply text holds an
 * expected marker. On success it writes the registration id to the app's private file
 * "registration_id", or deletes that file. Message intents carry a "message" text and an optional
 * "activity" class name, which picks the screen the notification opens.
 */
package com.ixmetia.droid.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmetia.droid.IxmeTia;
import com.ixmetia.droid.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class C2DMReceiver extends BroadcastReceiver {

	/**
	 * Only the two C2DM actions are acted on; any other action falls through and does nothing.
	 */
	public void onReceive(final Context context, final Intent intent) {
	    if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
	        // The post backs go over the network, so they run off the main thread.
	        new Thread() {
	        	public void run() {
	        		handleRegistration(context, intent);
	        	}
	        }.start();
	    } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
	        // draw a notification bar with this message
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

			int icon = R.drawable.ic_notification;
			String message = intent.getStringExtra("message");
			CharSequence tickerText = "Forbidden Planet - "+message;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			CharSequence contentTitle = "Forbidden Planet";
			CharSequence contentText = message;
			Intent notificationIntent;
			String activity = intent.getStringExtra("activity");
			// A message that names no screen opens the launcher.
			if(activity == null){ activity = IxmeTia.class.getName(); }
			// Names without the package prefix are treated as relative, so "Foo" becomes
			// com.ixmetia.droid.Foo, while a name already starting with the prefix is kept
			// unchanged.
			if(!activity.startsWith("com.ixmetia.droid.")){ activity = "com.ixmetia.droid."+activity; };
			try{
				// Class.forName loads the class by name; an unknown or unloadable name falls back
				// to IxmeTia in the handlers below.
				notificationIntent = new Intent(context, Class.forName(activity)); 
			}catch (ClassNotFoundException ce) {
				// if someone has messed up and we have a bad class get back to the IxmeTia class ...
				notificationIntent = new Intent(context, IxmeTia.class);
			}catch (LinkageError le){
				// if someone has messed up and we have a bad classLinkage get back to the IxmeTia class ...
				notificationIntent = new Intent(context, IxmeTia.class);
			}
			// These extras let the opened screen read the message text and the time the
			// notification was built.
			notificationIntent.putExtra( "refresh", "refresh"); 
			notificationIntent.putExtra( "c2dm_message", message);
			notificationIntent.putExtra( "c2dm_time", when);
			
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
			// replaced by those of the latest message.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			// The fixed id 1 makes each new message replace the notification already shown rather
			// than add another.
			mNotificationManager.notify(1, notification);
	    }
	}
	
	/**
	 * Sends registration_id and action as a form POST and returns the whole response body, or null
	 * when the URL is malformed or any I/O step fails.
	 */
	private String doPostBack(String regId, String action){
		StringBuilder bld = new StringBuilder();
		byte[] data;
		bld.append("registration_id").append("=").append(regId);
		bld.append("&").append("action").append("=").append(action);
		try {data = bld.toString().getBytes("UTF-8");}catch (UnsupportedEncodingException e) {data = bld.toString().getBytes();}
		URL url = null;
		String targetUrl 	= "https://app-backend.example/mobile/android-handler/";
		String response 	= null;
		try { 
			url = new URL(targetUrl); 
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		if(null!=url){
			HttpsURLConnection conn = null;
			try { 
				Log.d("com.ixmetia.droid.c2dm","Performing C2DM registration post back to "+url.toString()); 
				conn = (HttpsURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 Forbidden Planet Android App ( compatible ) ");
				conn.setRequestProperty("Accept","*/*");
				// Content-Length is the byte count of the encoded body, not its character count.
				conn.setRequestProperty("Content-Length", Integer.toString(data.length));
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.close();

				// Lines are joined without separators, so the callers' substring checks see one
				// continuous string.
				BufferedReader dis = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	            StringBuilder builder = new StringBuilder();
	            String line;
	            while ((line = dis.readLine()) != null) {
	                builder.append(line);
	            }
	            dis.close();
				response = builder.toString();
				
			} catch (IOException e) {
				Log.e("com.ixmetia.droid.c2dm","Error performing C2DM registration post back to "+url.toString()+"\n"+e.getMessage()); 
				response = null;
			}finally{
				conn.disconnect();
			}
		}
		return response;
	}
	
	private void handleRegistration(Context context, Intent intent) {
		final String registrationId = intent.getStringExtra("registration_id"); 
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		// A registration error ends handling with no server call and no file change.
		if(null!=error) return;
		
		if (unregistered != null) {
			Boolean success 	= false;
			// tell the server, retrying up to 10 times
			Integer interval 	= 0;
			String response;
			do{
				response 	= doPostBack(registrationId,"unregister"); 
				// Either marker counts as success; a null response from a failed post just uses up
				// one of the ten attempts, which run back to back with no pause between them.
				if(null!=response && (response.indexOf("Not registered")>-1 || response.indexOf("Unregistered")>-1)){
					success = true;
					break;	
				}
				interval++;
			}while(interval<10);
			
			if(success){
				// Removes the id that a successful registration stored.
				context.deleteFile("registration_id");
				Log.d("com.ixmetia.droid.c2dm","Device successfully unregistered from C2DM service");
			}else {
				Log.e("com.ixmetia.droid.c2dm","Couldn't unregister device from C2DM service");
			}
		} else {
			if(registrationId!=null){
				Boolean success 	= false;
				Integer interval 	= 0;
				String response 	= null;
				do{
					response 	= doPostBack(registrationId,"register"); 
					Log.d("com.ixmetia.droid.c2dm","Registration server response: "+response); 
					// Success needs the exact-case text "Registered" anywhere in the body; "Not
					// registered" and "Unregistered" don't match it because their r is lower case.
					if(null!=response && response.indexOf("Registered")>-1){
						success = true;
						break;	
					}
					interval++;
				}while(interval<10);
				
				if(success){
					try {
						FileOutputStream fos = context.openFileOutput("registration_id", Context.MODE_PRIVATE);
						DataOutputStream out = new DataOutputStream( fos );
						// writeUTF stores a two-byte length followed by modified UTF-8, so the
						// file has to be read back with DataInputStream.readUTF.
						out.writeUTF( registrationId);
						out.close();
					}catch (IOException e){
						Log.e("com.ixmetia.droid.c2dm","Error writing C2DM registration_id to file...");
					}
					Log.d("com.ixmetia.droid.c2dm","Device successfully registered with C2DM service");
				}else {
					Log.e("com.ixmetia.droid.c2dm","Couldn't register device with C2DM service.");
				}
			}
		}
	}

}
