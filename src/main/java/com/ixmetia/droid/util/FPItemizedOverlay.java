/*
 * Keeps map markers in a list and hands them to the maps ItemizedOverlay base class, which reads
 * them back through size and createItem after each populate call. A tap on a marker's index opens
 * an alert dialog titled with the item's title and showing its snippet.
 */
package com.ixmetia.droid.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The store markers on the store locator's map. Tapping a marker shows the store's name and
 * address in a dialog on the Context handed in.
 */
public class FPItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private Context context;

	public FPItemizedOverlay(Drawable defaultMarker, Context context) {
		super(defaultMarker);
		this.context = context;
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate must follow every add so the base class re-reads size and createItem; otherwise
		// the new marker is neither drawn nor tappable.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = overlays.get(index);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(item.getTitle());
		dialog.setMessage(item.getSnippet());
		dialog.show();
		// Returning true tells the map that this tap was handled.
		return true;
	}
}
