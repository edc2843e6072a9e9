/*
 * Sends one registration request to the platform push service: a REGISTER intent addressed to the
 * service's package, carrying a PendingIntent that identifies the calling app and the sender
 * account, started as a service.
 */
package com.ixmetia.droid.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks the C2DM push service to register this app. The service answers with a REGISTRATION
 * broadcast, which C2DMReceiver handles.
 */
public class C2DMHandler {
	// The account the app's push messages are sent from.
	private static final String SENDER = "push@ixmetia.com";

	public static void C2DMRegister(Context context) {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The push service runs in the Google Services Framework's package.
		registrationIntent.setPackage("com.google.android.gsf");
		// The PendingIntent tells the service which app is registering.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", SENDER);
		// startService returns at once, so nothing here waits for the reply.
		context.startService(registrationIntent);
	}
}
