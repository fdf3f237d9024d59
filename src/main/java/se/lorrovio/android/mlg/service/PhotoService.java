/*
 * Picks the newest image in a photo directory and hands it to the photo frame widget. The
 * directory comes from the "photoDir" preference in "ThemePreferences", or is looked up through
 * PhotoFinder when that preference is absent. Each failure path reports a status code to
 * PhotoWidget.updateSource and refreshes widget 17 only when that call returns true. On success
 * the chosen file goes to PhotoWidget.updateSource with code 3, and PhotoListener is broadcast to
 * only when that call returns true.
 */
package se.lorrovio.android.mlg.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

import se.lorrovio.android.launcher.PhotoFinder;
import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.listener.PhotoListener;
import se.lorrovio.android.mlg.widget.PhotoWidget;

public class PhotoService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		SharedPreferences preferences = getSharedPreferences("ThemePreferences", MODE_PRIVATE);
		
		// A null path means no directory was chosen, so the code falls back to automatic lookup.
		String path = preferences.getString("photoDir", null);
		File dir = null;
		if(path == null) {
			// The lookup runs only on API level 8 or later; on older levels dir stays null and the
			// no-directory path below is taken.
			if(Build.VERSION.SDK_INT >= 8) {
				dir = PhotoFinder.findPhotoDirectory();
			}
			
			if(dir == null || !dir.exists()) {
				if(PhotoWidget.updateSource(null, 1)) {
					WidgetRefresher.refreshWidget(this, 17);
				}
				return;
			}
		}
		else {
			try {
				dir = new File(path);
				// Throwing sends a missing directory down the same catch path as a failure from
				// the File constructor.
				if(!dir.exists()) throw new Exception();
			}
			catch(Exception e) {
				if(PhotoWidget.updateSource(null, 1)) {
					WidgetRefresher.refreshWidget(this, 17);
				}
				return;
			}
		}
		
		// listFiles returns null when dir cannot be listed, so the null check below is needed as
		// well as the empty check.
		File[] files = dir.listFiles(nameFilter);
		if(files == null || files.length == 0) {
			if(PhotoWidget.updateSource(null, 2)) {
				WidgetRefresher.refreshWidget(this, 17);
			}
			return;
		}
		else {
			File newestFile = files[0];
			
			// This is a linear scan for the largest lastModified value; on a tie the earlier file
			// in listing order is kept.
			for(int i = 1; i < files.length; i++) {
				if(files[i].lastModified() > newestFile.lastModified()) {
					newestFile = files[i];
				}
			}
			
			// A newer photo is handed to PhotoListener as the camera hands a new picture, so the
			// frame and its tap read it, and PhotoListener refreshes the frame.
			if(PhotoWidget.updateSource(newestFile, 3)) {
				sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", Uri.fromFile(newestFile), this, PhotoListener.class));
			}
		}
	}
	
	/**
	 * Shared filters that other classes can reach through PhotoService.
	 */
	public static final FilenameFilter nameFilter = new ImageFilenameFilter();
	
	public static final FileFilter directoryFilter = new DirectoryFilter();
}
