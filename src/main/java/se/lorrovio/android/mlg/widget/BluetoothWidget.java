/*
 * Draws the Bluetooth toggle widget and sends it to every instance of this provider. refresh picks
 * a full-size or settings layout and bitmap for layer 8, and maps the adapter state to a drawing
 * state. It draws the layer with the static highlight flag and attaches a click action. When
 * ResourceManager says a notice should show, the click opens MakeLookGood; otherwise it broadcasts
 * to BluetoothClicked. onUpdate just calls refresh.
 */
package se.lorrovio.android.mlg.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.widget.RemoteViews;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.BluetoothClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class BluetoothWidget extends AppWidgetProvider {
	/**
	 * A public static flag passed into drawLayerWithFlag on each refresh, so its value at refresh
	 * time decides how the layer is drawn.
	 */
	public static boolean highlight = false;
	
	public static void refresh(Context context, AppWidgetManager appWidgetManager) {
		// A null context returns early before any view is built.
		if(context == null) return;
		
		Log.d("BluetoothWidget", "Context is " + context);
		
		RemoteViews views;
        Bitmap bitmap;
		// A full-size layer uses the 120x150 init layout; otherwise the 72x72 settings layout is
		// used, which also gets a text label below.
		if(ResourceManager.isFullSizeLayer(context, 8)) {
			views = new RemoteViews(context.getPackageName(), R.layout.init);
			bitmap = Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888);
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.init_settings);
        	bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
		}
		
		// The state passed to the drawing code is 0 for on, 1 for off and 2 for turning on or off.
		// It stays 1 when there is no adapter or when the state is not one of the four handled.
		int state = 1;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter != null) {
			int bluetoothState = bluetoothAdapter.getState();
			switch(bluetoothState) {
			case BluetoothAdapter.STATE_OFF:
				state = 1;
				break;
			case BluetoothAdapter.STATE_ON:
				state = 0;
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
			case BluetoothAdapter.STATE_TURNING_ON:
				state = 2;
				break;
			}
		}
		
		// The returned dimensions are not used here; the bitmap size was already fixed above.
		ResourceManager.getBackgroundDimensions(context, 8);
		
		// DENSITY_NONE keeps the bitmap from being rescaled by screen density.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
        Canvas c = new Canvas(bitmap);
        ResourceManager.drawLayerWithFlag(context, c, 8, state, highlight);
        
        views.setImageViewBitmap(R.id.widget_img, bitmap);
        
		// Only the settings layout gets a label, the same choice made when the layout was picked.
		if (!ResourceManager.isFullSizeLayer(context, 8)) {
			views.setTextViewText(R.id.label, context.getResources().getText(R.string.bluetooth));
		}
		
		if(ResourceManager.shouldShowNotice(8)) {
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, new Intent(context, MakeLookGood.class), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else {
			// The explicit action lets the broadcast be told apart by BluetoothClicked.
			Intent bluetoothClickIntent = new Intent(context, BluetoothClicked.class);
			bluetoothClickIntent.setAction("se.lorrovio.android.mlg.BLUETOOTH_CLICKED");
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getBroadcast(context, 0, bluetoothClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		// Updating by ComponentName gives every placed instance of this provider the same views,
		// so the appWidgetIds from onUpdate are not needed.
		ComponentName me = new ComponentName(context, BluetoothWidget.class);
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
