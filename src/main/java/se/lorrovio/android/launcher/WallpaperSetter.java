package se.lorrovio.android.launcher;

import android.app.WallpaperManager;
import android.content.Context;

import java.io.InputStream;

public final class WallpaperSetter {

	/**
	 * Sets the wallpaper from the given image stream.
	 * 
	 * @param context context for the wallpaper manager
	 * @param stream input stream for the image to set wallpaper to
	 * @return true if the wallpaper was set, otherwise false
	 */
	public static boolean setWallpaper(Context context, InputStream stream) {
		// Any failure, such as an unreadable stream, is logged and reported as false rather than
		// thrown. The stream is not closed here, so the caller still owns it.
		boolean success;
		try {
			WallpaperManager wallpaperManager =
				(WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);

			wallpaperManager.setStream(stream);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
}
