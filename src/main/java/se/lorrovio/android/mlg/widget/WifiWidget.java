/*
 * Draws the Wi-Fi tile from layer 4 and sets what a tap does. refreshWidget reads
 * WifiManager.getWifiState directly and maps it to a draw code. It then paints a bitmap sized by
 * whether layer 4 is full size and sends the views to every instance of this provider. A tap
 * either opens MakeLookGood or broadcasts to WifiClicked with the state seen at draw time.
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
import se.lorrovio.android.mlg.clicked.WifiClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class WifiWidget extends AppWidgetProvider {
	
	/**
	 * Public and mutable: it is read on each refresh and passed as the drawing flag, so a change
	 * shows only after the next refreshWidget call.
	 */
	public static boolean showIndicator = false;
	private static boolean enabled = true;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		refreshWidget(context, appWidgetManager);
	}
	
	@Override
	public void onDeleted(Context context, int[] i) {
		super.onDeleted(context, i);
	}
	
	public static void refreshWidget(Context context, AppWidgetManager appWidgetManager) {

		Bitmap bmp;
		RemoteViews views;
		
		ResourceManager.getBackgroundDimensions(context, 4);
		
		if (ResourceManager.isFullSizeLayer(context, 4)) {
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
		int state = wifim.getWifiState();
		// The initial 0 covers any state value the switch below does not list.
		int stateCode = 0;

		// Here enabled maps to 0 and disabled to 1, the reverse of the hotspot tile's codes. The
		// in-between and unknown states map to 2.
		switch (state) {
		case WifiManager.WIFI_STATE_ENABLED:
			stateCode = 0;
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			stateCode = 1;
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
		}
		
		bmp.setDensity(Bitmap.DENSITY_NONE);
		ResourceManager.drawLayerWithFlag(context, c, 4, stateCode, showIndicator);
		
		views.setImageViewBitmap(R.id.widget_img, bmp);
		// The label is only shown with the small 72x72 image, when layer 4 is not full size.
		if(!ResourceManager.isFullSizeLayer(context, 4))
			views.setTextViewText(R.id.label, context.getResources().getText(R.string.wifi));
		
		if(ResourceManager.shouldShowNotice(4))
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, new Intent(context, MakeLookGood.class), PendingIntent.FLAG_UPDATE_CURRENT));
		else {
			Intent wifiClickIntent = new Intent(context, WifiClicked.class);
			wifiClickIntent.setAction("se.lorrovio.android.mlg.WIFI_CLICKED");
			// The extra carries the raw state seen at draw time. Request code 0 with
			// FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras, so the latest
			// refresh decides the value a tap sends.
			wifiClickIntent.putExtra("new", state);
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getBroadcast(context, 0, wifiClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		ComponentName thisWidget = new ComponentName(context, WifiWidget.class);
		// Updating by ComponentName pushes these views to all placed instances.
		appWidgetManager.updateAppWidget(thisWidget, views);
	}

}
