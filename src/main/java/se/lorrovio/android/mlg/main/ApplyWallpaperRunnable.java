/*
 * Opens the stream for the wallpaper the browser has selected and passes it to WallpaperSetter. On
 * success the browser activity finishes. Otherwise the progress indicator is dismissed and an
 * error dialog is shown.
 */
package se.lorrovio.android.mlg.main;

import android.app.AlertDialog;

import java.io.InputStream;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.launcher.WallpaperSetter;

final class ApplyWallpaperRunnable implements Runnable {
	private WallpaperBrowser browser;
	ApplyWallpaperRunnable (WallpaperBrowser browser) {
		super();
		this.browser = browser;
	}
	public final void run() {
		final InputStream is = ResourceManager.openWallpaperStream(browser.getBaseContext(), (String) browser.wallpapers.elementAt(browser.selectedPosition));
		// The error branch covers two cases: the stream is null, or setWallpaper returns false.
		// setWallpaper is never called with a null stream.
		if (!(is != null && WallpaperSetter.setWallpaper(browser.getBaseContext(), is))) {
			// error: shown from the UI thread, as a dialog cannot be built on this one
			browser.runOnUiThread(new Runnable() { public void run() {
			browser.dismissProgress();
			AlertDialog.Builder builder = new AlertDialog.Builder(browser);
			builder.setMessage(R.string.wallpaper_set_error)
				   .setCancelable(false)
				   .setPositiveButton(R.string.ok, browser.dialogClickListener);
			AlertDialog alert = builder.create();
			alert.show();
			}});
		}
		else {
			browser.finish();
		}
	}
}
