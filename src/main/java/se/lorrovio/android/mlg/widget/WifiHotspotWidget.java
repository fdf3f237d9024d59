/*
 * Draws the Wi-Fi hotspot tile and sets what a tap does. refreshWidget reads the hotspot state by
 * reflection, turns it into one of three draw codes and paints layer 20 onto a new bitmap. The
 * bitmap is 120x150 or 72x72, and the views go to every placed instance of this provider. onUpdate
 * only forwards to refreshWidget. Because refreshWidget is static, other code can redraw the tile
 * without a provider instance.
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
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.WifiHotspotClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class WifiHotspotWidget extends AppWidgetProvider {
	
	private static int stateCode = 1;
	/**
	 * Public and mutable: its value at the moment of a refresh is passed as the drawing flag, so a
	 * change shows only after the next refreshWidget call.
	 */
	public static boolean showIndicator = false;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The given ids go unused because refreshWidget updates all instances at once.
		refreshWidget(context, appWidgetManager);
	}
	
	@Override
	public void onDeleted(Context context, int[] i) {
		super.onDeleted(context, i);
	}
	
	public static void refreshWidget(Context context, AppWidgetManager appWidgetManager) {
		
		Bitmap bmp;
		RemoteViews views;
        // With layer 20 full size, a 120x150 image fills the init layout; otherwise a 72x72 image
        // sits beside a text label.
        if(ResourceManager.isFullSizeLayer(context, 20)) {
            views = new RemoteViews(context.getPackageName(), R.layout.init);
            int height = 150;
            int width = 120;
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.init_settings);
            int height = 72;
            int width = 72;
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas c = new Canvas(bmp);
		WifiManager wifim = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The hotspot's own state, from the hidden getWifiApState. Its codes, less the 10 that
		// newer platforms add, match the WIFI_STATE_ codes below; without the call it draws off.
		int state = WifiManager.WIFI_STATE_DISABLED;
		try {
			// For example, a result of 13 becomes 3, which is WIFI_STATE_ENABLED and so draw code
			// 1. Any exception from the lookup, the call or the Integer cast is swallowed, and
			// state keeps its default.
			state = (Integer) wifim.getClass().getMethod("getWifiApState").invoke(wifim) % 10;
		} catch (Exception e) {
		}
		int stateCode;
		
		// Draw codes: 1 for on, 0 for off and for any value not listed, and 2 for each in-between
		// or unknown state.
		switch (state) {
		case WifiManager.WIFI_STATE_ENABLED:
			stateCode = 1;
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			stateCode = 0;
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			stateCode = 2;
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			stateCode = 2;
			break;
		case WifiManager.WIFI_STATE_UNKNOWN:
			stateCode = 2;
			break;
		default:
			stateCode = 0;
			break;
		}
		
		ResourceManager.getBackgroundDimensions(context, 20);
		// DENSITY_NONE keeps the bitmap from being rescaled for the screen density, so its pixel
		// size stays as chosen above.
		bmp.setDensity(Bitmap.DENSITY_NONE);
		ResourceManager.drawLayerWithFlag(context, c, 20, stateCode, showIndicator);
		
		views.setImageViewBitmap(R.id.widget_img, bmp);
		if (!ResourceManager.isFullSizeLayer(context, 20)) {
			views.setTextViewText(R.id.label,
					context.getResources().getText(R.string.wifihotspot));
		}
		
		// While a notice is due for layer 20, a tap opens the MakeLookGood activity instead of
		// sending the hotspot broadcast.
		if(ResourceManager.shouldShowNotice(20))
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, new Intent(context, MakeLookGood.class), PendingIntent.FLAG_UPDATE_CURRENT));
		else {
			Intent wifiClickIntent = new Intent(context, WifiHotspotClicked.class);
			wifiClickIntent.setAction("se.lorrovio.android.mlg.WIFIHOTSPOT_CLICKED");
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getBroadcast(context, 0, wifiClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		ComponentName thisWidget = new ComponentName(context, WifiHotspotWidget.class);
		// Updating by ComponentName sends these same views to every instance of this widget.
		appWidgetManager.updateAppWidget(thisWidget, views);
	}

}
