/*
 * Resolves the launcher activity from the manifest through the package manager, starts it with
 * setup using the resolved intent, then draws its decor view into a bitmap that is saved as a PNG.
 */
package com.ixmetia.droid;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a device would, under Robolectric: run with mvn -B test -Dtest=StartApp.
 * It plays only the host's part: finds the MAIN/LAUNCHER activity in the manifest, starts it and
 * saves what its screen shows as target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// resolveActivity gives null when no activity in this package declares MAIN and LAUNCHER,
		// and the assert turns that into a clear failure.
		ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
		assertNotNull("no MAIN/LAUNCHER activity", launcher);
		launch.setClassName(context, launcher.activityInfo.name);
		// The class is loaded by its name, so the test needs no compile-time link to the launcher;
		// asSubclass throws ClassCastException if that class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		// The decor view has its size from setup's layout pass; a width or height of zero would
		// make createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and getAbsoluteFile only makes
		// the printed path complete.
		File png = new File("target/launcher.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.activityInfo.name + "; its screen: " + png);
	}
}
