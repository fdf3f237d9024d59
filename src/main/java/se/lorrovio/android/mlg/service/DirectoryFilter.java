/*
 * Accepts a file only when it is a directory, for use as a listing filter.
 */
package se.lorrovio.android.mlg.service;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {
	@Override
	public final boolean accept(File f) {
		return f.isDirectory();
	}
}
