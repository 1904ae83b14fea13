package android.app.wallpaper;

/**
 * The host's part: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class, which
 * the SDK 35 runtime lacks, so loading WallpaperManager (the app's API probe) fails without it.
 */
public final class WallpaperDescription {
}
