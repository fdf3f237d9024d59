/*
 * Draws the airplane-mode widget for layer 3 and sends it to every instance of this provider.
 * refresh reads AIRPLANE_MODE_ON, turns it into a drawing state, and draws the layer with the
 * static highlight flag. The click opens MakeLookGood when a notice should show; otherwise it
 * broadcasts to FlightmodeClicked. onUpdate just calls refresh.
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
import android.provider.Settings;
import android.widget.RemoteViews;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.FlightmodeClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class FlightmodeWidget extends AppWidgetProvider {
	/**
	 * A public static flag passed into drawLayerWithFlag, so its value at refresh time decides how
	 * the layer is drawn.
	 */
	public static boolean highlight = false;
	
	public static void refresh(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews views;
        Bitmap bitmap;
        // A full-size layer uses the 120x150 init layout; otherwise the 72x72 settings layout is
        // used, with a text label.
        if (ResourceManager.isFullSizeLayer(context, 3)) {
        	views = new RemoteViews(context.getPackageName(), R.layout.init);
        	bitmap = Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888);
        }
        else {
        	views = new RemoteViews(context.getPackageName(), R.layout.init_settings);
        	bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        }
        
		String airplaneMode = Settings.System.getString(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
		// The setting "0" (airplane mode off) gives state 1, and any other string gives state 0,
		// the same on/off numbering the other toggle widgets use.
		int state = airplaneMode.equals("0") ? 1 : 0;
		
		// The returned dimensions are not used here.
		ResourceManager.getBackgroundDimensions(context, 3);
		
		// DENSITY_NONE keeps the bitmap from being rescaled by screen density.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas c = new Canvas(bitmap);
		ResourceManager.drawLayerWithFlag(context, c, 3, state, highlight);
        
        views.setImageViewBitmap(R.id.widget_img, bitmap);
        
		// Only the settings layout gets a label, the same choice made when the layout was picked.
		if(!ResourceManager.isFullSizeLayer(context, 3)) {
			views.setTextViewText(R.id.label, context.getResources().getText(R.string.flightmode));
		}
		
		// A pending notice takes priority over the toggle: the tap opens MakeLookGood instead.
		if(ResourceManager.shouldShowNotice(3)) {
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, new Intent(context, MakeLookGood.class), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else {
			Intent flightmodeClickIntent = new Intent(context, FlightmodeClicked.class);
			flightmodeClickIntent.setAction("se.lorrovio.android.mlg.FLIGHTMODE_CLICKED");
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getBroadcast(context, 0, flightmodeClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		// Updating by ComponentName applies these views to every instance of this provider.
		ComponentName me = new ComponentName(context, FlightmodeWidget.class);
		appWidgetManager.updateAppWidget(me, views);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		refresh(context, appWidgetManager);
	}
}
