/*
 * Stand-in for the Google Maps add-on, which lives on the device and is served by no registry.
 * It draws no map: it holds just what the app calls so that its store locator runs.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/**
	 * Stored but never drawn, while the add-on draws it for items without their own marker.
	 */
	private final Drawable defaultMarker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Reads the items in, as the map would before drawing them. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected boolean onTap(int index) {
		return false;
	}
}
