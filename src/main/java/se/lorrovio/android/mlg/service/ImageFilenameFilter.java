/*
 * A FilenameFilter that keeps names ending in .jpg, .jpeg or .png.
 */
package se.lorrovio.android.mlg.service;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts image file names, whatever the case of their extension.
 */
final class ImageFilenameFilter implements FilenameFilter {
	@Override
	public final boolean accept(File dir, String name) {
		// Lowercasing first lets a name such as PHOTO.JPG match; the directory argument is not
		// used.
		String lowerName = name.toLowerCase();
		return lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png");
	}
}
