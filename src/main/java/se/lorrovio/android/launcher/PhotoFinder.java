package se.lorrovio.android.launcher;

import android.os.Environment;

import java.io.File;

import se.lorrovio.android.mlg.service.PhotoService;

public final class PhotoFinder {

	/**
	 * Finds the photo directory, starting at DCIM and descending as long as
	 * a directory holds a single subdirectory and no matching files.
	 * @return the photo directory from which photos ought to be taken, or null
	 * if it is unavailable or could not be listed.
	 */
	public static File findPhotoDirectory() {
		File file = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (file != null && file.exists()) {
			// See if we only have a single directory!
			try {
				File[] subdirs = file
						.listFiles(PhotoService.directoryFilter);
				File[] files = file
						.listFiles(PhotoService.nameFilter);
				// Descends through chains of directories that hold one subdirectory and no
				// matching files, e.g. DCIM holding only Camera yields Camera. An unlistable
				// directory makes listFiles return null, and the resulting exception gives null.
				while (subdirs.length == 1 && files.length == 0) {
					file = subdirs[0];
					subdirs = file
							.listFiles(PhotoService.directoryFilter);
					files = file
							.listFiles(PhotoService.nameFilter);
				}
			} catch (Exception e) {
				file = null;
			}
		}
		else
			file = null;
		return file;
	}
}
