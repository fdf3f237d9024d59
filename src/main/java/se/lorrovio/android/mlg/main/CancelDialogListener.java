/*
 * Listener for dialog buttons that cancels the dialog it is attached to and leaves the browser
 * activity untouched.
 */
package se.lorrovio.android.mlg.main;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
	private WallpaperBrowser browser;
	CancelDialogListener(WallpaperBrowser browser) {
		super();
		this.browser = browser;
	}
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
