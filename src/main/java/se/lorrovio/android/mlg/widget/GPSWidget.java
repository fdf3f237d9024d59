/*
 * Draws the GPS widget for layer 10 and sends it to every instance of this provider. refresh asks
 * LocationManager whether the GPS provider is enabled and draws the matching state. The click
 * opens MakeLookGood when a notice should show; otherwise it broadcasts to GPSClicked. Adding the
 * first instance starts TimeService.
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
import android.location.LocationManager;
import android.widget.RemoteViews;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.GPSClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;
import se.lorrovio.android.mlg.service.TimeService;

public class GPSWidget extends AppWidgetProvider {
	/**
	 * This flag is never assigned in this class, so the layer is always drawn with false here.
	 */
	private static boolean highlight = false;
	
	public static void refresh(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews views;
        Bitmap bitmap;
		// A full-size layer uses the 120x150 init layout; otherwise the 72x72 settings layout is
		// used, with a text label.
		if(ResourceManager.isFullSizeLayer(context, 10)) {
			views = new RemoteViews(context.getPackageName(), R.layout.init);
			bitmap = Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888);
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.init_settings);
        	bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
		}
		
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// An enabled provider gives state 0 and a disabled one gives state 1.
		int state = enabled ? 0 : 1;
		
		// The returned dimensions are not used here.
		ResourceManager.getBackgroundDimensions(context, 10);
		
		// DENSITY_NONE keeps the bitmap from being rescaled by screen density.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas c = new Canvas(bitmap);
		ResourceManager.drawLayerWithFlag(context, c, 10, state, highlight);

		views.setImageViewBitmap(R.id.widget_img, bitmap);
		
		// Only the settings layout gets a label, the same choice made when the layout was picked.
		if(!ResourceManager.isFullSizeLayer(context, 10)) {
			views.setTextViewText(R.id.label, context.getResources().getText(R.string.gps));
		}
		
		// A pending notice takes priority over the toggle: the tap opens MakeLookGood instead.
		if(ResourceManager.shouldShowNotice(10)) {
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, new Intent(context, MakeLookGood.class), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else {
			Intent gpsClickIntent = new Intent(context, GPSClicked.class);
			gpsClickIntent.setAction("se.lorrovio.android.mlg.GPS_CLICKED");
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getBroadcast(context, 0, gpsClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		// Updating by ComponentName applies these views to every instance of this provider.
		ComponentName me = new ComponentName(context, GPSWidget.class);
		appWidgetManager.updateAppWidget(me, views);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onDisabled(Context context) {
	}
	
	/**
	 * Starting TimeService here gives this widget the same background time and screen handling the
	 * clock widget starts.
	 */
	@Override
	public void onEnabled(Context context) {
		context.startService(new Intent(context, TimeService.class));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		refresh(context, appWidgetManager);
	}
}
