/*
 * Renders a photo-frame widget whose picture source is a URI string kept in
 * MLGSettings/ImageUri.txt on external storage. updateWidget reads that file, draws the frame for
 * the stored index and the enabled flag onto a 480x325 bitmap, and pushes it with a tap action to
 * every instance. The static file and index are the current source that updateSource compares
 * against and then replaces. onEnabled starts PhotoService.
 */
package se.lorrovio.android.mlg.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.PhotoClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;
import se.lorrovio.android.mlg.service.PhotoService;

public class PhotoWidget extends AppWidgetProvider {
	
	public static boolean enabled = false;
	
	private static Bitmap bitmap;
	private static RemoteViews views;
	private static Uri imageUri;
	private static File file = null;
	/**
	 * index and file hold the last source given to updateSource; index is also passed to
	 * drawPhotoFrame.
	 */
	private static int index = 0;
	/**
	 * Starts empty and keeps the last URI text read from ImageUri.txt.
	 */
	private static String imageUriText = "";
	
	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager) {
		
		File directory;
		File fileIn;
		
		directory = (new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MLGSettings"));
		// mkdirs creates MLGSettings if it is absent and does nothing if it already exists.
		directory.mkdirs();
		fileIn = new File(directory, "ImageUri.txt");
		// Any exception, such as a missing file, is swallowed, so the previous imageUriText is
		// drawn again.
		try {
			FileInputStream fis = new FileInputStream(fileIn);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String line;
			// Lines are joined with no separator, so a URI split over several lines comes back as
			// one string.
			String result = "";
			while ((line = in.readLine()) != null) result += line;
			imageUriText = result;
			in.close();
		} catch (Exception ioe) {}
        		
		// Both branches use a 480x325 bitmap; only the layout differs.
		if (ResourceManager.isFullSizeLayer(context, 17)){
			views = new RemoteViews(context.getPackageName(), R.layout.init);
			bitmap = Bitmap.createBitmap(480, 325, Bitmap.Config.ARGB_8888);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.init_settings);
			bitmap = Bitmap.createBitmap(480, 325, Bitmap.Config.ARGB_8888);
		}
		ResourceManager.getBackgroundDimensions(context, 17);

		bitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas canvas = new Canvas(bitmap);
		ResourceManager.drawPhotoFrame(context, canvas, index, enabled, imageUriText);
		views.setImageViewBitmap(R.id.widget_img, bitmap);
		
		ResourceManager.isFullSizeLayer(context, 17);

		if (ResourceManager.shouldShowNotice(17)) {
			Intent applyIntent = new Intent(context, MakeLookGood.class);
			PendingIntent applyPending = PendingIntent.getActivity(context, 0, applyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_base, applyPending);
		} else {
			Intent intent = new Intent(context, PhotoClicked.class);
			intent.setAction("se.lorrovio.android.mlg.PHOTO_CLICKED");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,	PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_base, pendingIntent);
		}
		
		ComponentName thisWidget = new ComponentName(context, PhotoWidget.class);
		appWidgetManager.updateAppWidget(thisWidget, views);
	}
	
	public static void setImageUri(Uri uri) {
		imageUri = uri;
	}
	
	/**
	 * Reports whether the source changed, then stores f and i either way. Files are compared only
	 * when both the new and the stored file are non-null; otherwise the indices decide. With
	 * stored file A and index 0, updateSource(B, 0) returns true, and updateSource(null, 1)
	 * returns true because 1 differs from 0.
	 */
	public static boolean updateSource(File f, int i) {
		boolean result = false;
		
		if (f != null && file != null) result = !f.equals(file);
		else result = (i != index);
		
		file = f;
		index = i;
		
		return result;
	}
	
	/**
	 * Starts PhotoService, which finds the newest photo for the frame.
	 */
	@Override
	public void onEnabled(Context context) {
		context.startService(new Intent(context, PhotoService.class));
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		updateWidget(context, appWidgetManager);
	}
}
