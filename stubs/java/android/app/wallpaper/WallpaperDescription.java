/*
 * Stand-in for a host class: Robolectric 4.18.1's WallpaperManager shadow names
 * android.app.wallpaper.WallpaperDescription, which its android-all 15 lacks, so WallpaperManager
 * cannot load without it. Nothing in the app uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
