package android.app.wallpaper;

/**
 * Not part of the app. Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its
 * method signatures; on SDK 35, whose Android classes lack it, WallpaperManager then fails to load
 * (NoClassDefFoundError). An empty class of this name on the test class path lets the shadow load,
 * as a newer compile SDK on the class path would.
 */
public final class WallpaperDescription {
}
