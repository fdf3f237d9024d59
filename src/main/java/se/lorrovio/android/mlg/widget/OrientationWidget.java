/*
 * Draws a widget image for the system auto-rotation setting and pushes it to every instance of
 * this provider. updateWidget reads Settings.System.ACCELEROMETER_ROTATION, turns it into state 0
 * or 1, and has ResourceManager draw layer 18 for that state onto a new bitmap. A tap opens
 * MakeLookGood when ResourceManager says a notice is due, and otherwise sends an
 * ORIENTATION_CLICKED broadcast to OrientationClicked. onUpdate and outside callers both go
 * through updateWidget.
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
import se.lorrovio.android.mlg.clicked.OrientationClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class OrientationWidget extends AppWidgetProvider {

	/**
	 * Static flag read on each redraw and handed to drawLayerWithFlag; nothing in this class
	 * changes it.
	 */
	public static boolean enabled = false;

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {
		
		RemoteViews views;
		Bitmap bitmap;	
        		
		// With layer 18 full size, the widget uses the init layout and a 120x150 image. Otherwise it
		// uses init_settings with a 72x72 image and a text label.
		if (ResourceManager.isFullSizeLayer(context, 18)){
			views = new RemoteViews(context.getPackageName(), R.layout.init);
			bitmap = Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.init_settings);
			bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
		}

		// The setting is read as a string, so only the exact value "0" counts as off; any other
		// value gives state 0.
		int state = 0;
		/**   0: auto-rotation on
		 * 	  1: auto-rotation off
		 */
		if (Settings.System.getString(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION).equals("0"))
			state = 1;
		else
			state = 0;
		ResourceManager.getBackgroundDimensions(context, 18);
		
		// DENSITY_NONE keeps the bitmap from being rescaled for the screen density when the widget
		// shows it.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas canvas = new Canvas(bitmap);
		ResourceManager.drawLayerWithFlag(context, canvas, 18, state, enabled);
		views.setImageViewBitmap(R.id.widget_img, bitmap);
		
		// The label is set only for the init_settings layout chosen above.
		if (!ResourceManager.isFullSizeLayer(context, 18)){
			views.setTextViewText(R.id.label, context.getResources().getText(R.string.orientation));
		}

		if (ResourceManager.shouldShowNotice(18)) {
			Intent applyIntent = new Intent(context, MakeLookGood.class);
			PendingIntent applyPending = PendingIntent.getActivity(context, 0, applyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_base, applyPending);
		} else {
			Intent intent = new Intent(context, OrientationClicked.class);
			intent.setAction("se.lorrovio.android.mlg.ORIENTATION_CLICKED");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,	intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_base, pendingIntent);
		}
		
		ComponentName thisWidget = new ComponentName(context, OrientationWidget.class);
		appWidgetManager.updateAppWidget(thisWidget, views);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The given ids are ignored, because updateWidget updates every instance at once.
		updateWidget(context, appWidgetManager);
	}
}
