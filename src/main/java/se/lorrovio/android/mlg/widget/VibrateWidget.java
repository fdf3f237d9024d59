/*
 * Draws a widget image for whether the phone ringer is set to vibrate and pushes it to every
 * instance of this provider. updateWidget reads the ringer mode from AudioManager, maps it to
 * state 0 or 1, and has ResourceManager draw layer 15 for that state. A tap opens MakeLookGood
 * when a notice is due. Otherwise it sends VIBRATE_CLICKED to VibrateClicked, carrying the ringer
 * mode seen at draw time.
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
import android.media.AudioManager;
import android.widget.RemoteViews;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.VibrateClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class VibrateWidget extends AppWidgetProvider {

	/**
	 * Static flag read on each redraw and handed to drawLayerWithFlag; nothing in this class
	 * changes it.
	 */
	public static boolean enabled = false;

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {
		
		RemoteViews views;
		Bitmap bitmap;
				
		// A full-size layer means the init layout and a 120x150 image. Otherwise the widget uses
		// init_settings with a 72x72 image and a label.
		if (ResourceManager.isFullSizeLayer(context, 15)){
			views = new RemoteViews(context.getPackageName(), R.layout.init);
			bitmap = Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.init_settings);
			bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
		}
		
		AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Only RINGER_MODE_VIBRATE gives state 0; silent and normal both give state 1.
		int ringerMode = audiomanager.getRingerMode();
		int state = 0;
		/**   0: vibrate
		 * 	  1: not vibrate
		 */
		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			state = 0;
		} else {
			state = 1;
		}
		ResourceManager.getBackgroundDimensions(context, 15);
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas canvas = new Canvas(bitmap);
		ResourceManager.drawLayerWithFlag(context, canvas, 15, state, enabled);
		views.setImageViewBitmap(R.id.widget_img, bitmap);
		
		if (!ResourceManager.isFullSizeLayer(context, 15)){
			views.setTextViewText(R.id.label, context.getResources().getText(R.string.vibrate));
		}

		if (ResourceManager.shouldShowNotice(15)) {
			Intent applyIntent = new Intent(context, MakeLookGood.class);
			PendingIntent applyPending = PendingIntent.getActivity(context, 0, applyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_base, applyPending);
		} else {
			Intent intent = new Intent(context, VibrateClicked.class);
			intent.setAction("se.lorrovio.android.mlg.VIBRATE_CLICKED");
			// The extra holds the ringer mode as it was when this image was drawn.
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// the value follows each redraw.
			intent.putExtra("new", ringerMode);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_base, pendingIntent);
		}
				
		// Updating by ComponentName replaces the views of every instance of this provider.
		ComponentName thisWidget = new ComponentName(context, VibrateWidget.class);
		appWidgetManager.updateAppWidget(thisWidget, views);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidget(context, appWidgetManager);
	}
}
