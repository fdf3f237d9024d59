/*
 * Draws the weather widget image from WeatherManager.status into a PNG in app-private storage and
 * points every instance of this provider at that file's URI. updateWidget starts a weather refresh
 * when WeatherManager says one is due. It then draws layer 1 and writes it to one of three
 * rotating files named by the static frame. A tap always opens MakeLookGood with the
 * WEATHER_CLICKED action.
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
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.OutputStream;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.launcher.WeatherManager;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class WeatherWidget extends AppWidgetProvider {

	/**
	 * Cycles 0, 1, 2, so three consecutive updates write to and point at different files.
	 */
	private static int frame = 0;

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {
		
		Rect size;
		String filename = "weatherwidget" + frame + ".png";

		if(WeatherManager.getInstance().shouldUpdate(context)) {
			WeatherManager.getInstance().startUpdate(context);
		}
		
		filename = "weatherwidget" + frame + ".png";
			
		// When no size is returned, nothing is drawn or written. The URI below still names this
		// frame's file, which holds whatever an earlier update left there.
		size = ResourceManager.getBackgroundDimensions(context, 1);
		if (size != null) {
			Bitmap bitmap = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			Canvas canvas = new Canvas(bitmap);
			ResourceManager.drawLayer(context, canvas, 1, WeatherManager.status);	
		
			try {
				// MODE_WORLD_READABLE lets the widget host open the file through the URI set
				// below.
				OutputStream fos = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				Log.d("WeatherWidget", e.toString());
			}
		}
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.init);
		Uri uri = Uri.fromFile(context.getFileStreamPath(filename));
		if (Build.VERSION.SDK_INT<8) {
			uri = Uri.parse(uri.toString().substring(8));
		}
		views.setImageViewUri(R.id.widget_img, uri);
		Intent intent = new Intent(context, MakeLookGood.class);
		intent.setAction("se.lorrovio.android.mlg.WeatherWidget.WEATHER_CLICKED");
		views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, intent,	PendingIntent.FLAG_UPDATE_CURRENT));
		ComponentName thisWidget = new ComponentName(context, WeatherWidget.class);
		appWidgetManager.updateAppWidget(thisWidget, views);
		
		// Pre-increment, then modulo 3: 0 becomes 1, 1 becomes 2 and 2 becomes 0.
		frame = ++frame % 3;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		updateWidget(context, appWidgetManager);
	}
}
