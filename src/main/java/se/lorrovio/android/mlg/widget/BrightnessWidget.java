/*
 * Draws the brightness widget for layer 9 and sends it to every instance of this provider. refresh
 * reads the system brightness setting, maps it to one of three drawing states, and picks a
 * full-size or settings layout. The click opens MakeLookGood when a notice should show; otherwise
 * it opens one of two brightness activities chosen by API level. When the last instance is
 * removed, onDisabled sets the system brightness mode back to automatic on API level 8 or later.
 */
package se.lorrovio.android.mlg.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.provider.Settings;
import android.widget.RemoteViews;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.BrightnessClickedActivity;
import se.lorrovio.android.mlg.clicked.BrightnessClickedActivity2;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class BrightnessWidget extends AppWidgetProvider {
	public static void refresh(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews views;
        Bitmap bitmap;
		// A full-size layer uses the 120x150 init layout; otherwise the 72x72 settings layout is
		// used, which also gets a text label.
		if(ResourceManager.isFullSizeLayer(context, 9)) {
			views = new RemoteViews(context.getPackageName(), R.layout.init);
			bitmap = Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888);
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.init_settings);
        	bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
		}
		
		// A value of 1 is used when the setting is missing, which maps to the low state.
		int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
		
		//0 = low, 1 = mid, 2 = high
		int state = 1;
		// On the 0 to 255 brightness scale: 54 gives 0 (low), 55 through 200 give 1 (mid), and 201
		// gives 2 (high).
		if(brightness < 55) state = 0;
		else if(brightness > 200) state = 2;
		
		// The returned dimensions are not used here.
		ResourceManager.getBackgroundDimensions(context, 9);
		
		// DENSITY_NONE keeps the bitmap from being rescaled by screen density.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
        Canvas c = new Canvas(bitmap);
        ResourceManager.drawLayerWithFlag(context, c, 9, state, false);
        
        views.setImageViewBitmap(R.id.widget_img, bitmap);
        
		if (!ResourceManager.isFullSizeLayer(context, 9)) {
			views.setTextViewText(R.id.label, context.getResources().getText(R.string.brightness));
		}
		
		if(ResourceManager.shouldShowNotice(9)) {
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, new Intent(context, MakeLookGood.class), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else {
			// Both branches open an activity rather than sending a broadcast; only the target
			// class and action differ by API level.
			if(Build.VERSION.SDK_INT >= 8) {
				Intent brightnessClickIntent = new Intent(context, BrightnessClickedActivity.class);
				brightnessClickIntent.setAction("se.lorrovio.android.mlg.BRIGHTNESS_CLICKED");
				views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, brightnessClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			else {
				Intent brightnessClickIntent = new Intent(context, BrightnessClickedActivity2.class);
				brightnessClickIntent.setAction("se.lorrovio.android.mlg.BRIGHTNESS_CLICKED2");
				views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, brightnessClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		
		ComponentName me = new ComponentName(context, BrightnessWidget.class);
		appWidgetManager.updateAppWidget(me, views);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		// SCREEN_BRIGHTNESS_MODE and its automatic value exist only from API level 8, so older
		// devices are left unchanged.
		if(Build.VERSION.SDK_INT >= 8) {
			ContentResolver contentResolver = context.getContentResolver();
			Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		}
	}
	
	/**
	 * Nothing needs to happen when the first instance is added.
	 */
	@Override
	public void onEnabled(Context context) {
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		refresh(context, appWidgetManager);
	}
}
