/*
 * Renders a clock widget, optionally overlaid with a grid of tappable cells, and pushes it to
 * every instance of this provider. updateWidget first asks WeatherManager to start a refresh when
 * one is due. It then draws layer 5 for the current time into a PNG in app-private storage and
 * points the widget image at that file's URI. When tile 5 is ready and no notice is due, it
 * switches to the clickgrid layout and wires each shown cell to a GridClicked broadcast; otherwise
 * the whole widget gets a single tap action. The static frame alternates between two file names
 * across calls.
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
import android.view.View;
import android.widget.RemoteViews;

import java.io.OutputStream;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.GridClicked;
import se.lorrovio.android.launcher.WeatherManager;
import se.lorrovio.android.mlg.main.MakeLookGood;
import se.lorrovio.android.mlg.service.TimeService;

public class SmallClockWidget extends AppWidgetProvider {
	
	/**
	 * Either 0 or 1. It selects which of two files each update writes, so consecutive updates hand
	 * the host different URIs.
	 */
	private static int frame = 0;

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {
		
		Rect size;
		String clockFilename = "smallclockwidget" + frame + ".png";

		if(WeatherManager.getInstance().shouldUpdate(context)) {
			WeatherManager.getInstance().startUpdate(context);
		}
		
		OutputStream fos = null;
		
		String filename = "smallclockwidget" + frame + ".png";
		Bitmap bitmap = null;
		size = ResourceManager.getBackgroundDimensions(context, 5);
		if (size != null) {
			bitmap = Bitmap.createBitmap(size.width(), size.height(), Bitmap.Config.ARGB_8888);
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			Canvas canvas = new Canvas(bitmap);
			ResourceManager.drawLayer(context, canvas, 5, System.currentTimeMillis());
		}
		
		try {
			// MODE_WORLD_READABLE lets processes outside this app, such as the widget host, open
			// the file behind the URI set below.
			fos = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.d("SmallClockWidget", e.toString());
		} finally {
			try { if (fos != null) fos.close(); } catch (Exception e) {}
		}
		
		RemoteViews views;
		
		// The clickgrid layout is used only when tile 5 is ready and no notice is due; the same
		// test picks the grid branch below.
		if (ResourceManager.isTileReady(5) && !ResourceManager.shouldShowNotice(5))
			views = new RemoteViews(context.getPackageName(), R.layout.clickgrid);
		else
			views = new RemoteViews(context.getPackageName(), R.layout.init);
		Uri uri = Uri.fromFile(context.getFileStreamPath(clockFilename));
		if (Build.VERSION.SDK_INT<8) {
			uri = Uri.parse(uri.toString().substring(8));
		}
		views.setImageViewUri(R.id.widget_img, uri);
		
		if (ResourceManager.isTileReady(5) && !ResourceManager.shouldShowNotice(5)) {
			
			// The tile image is written to its own tile5<frame>.png file, and that one URI is set
			// on every shown cell.
			Bitmap tile = ResourceManager.getTileBitmap(5);
			try {
				filename = "tile5" + frame + ".png";
				fos = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
				tile.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				uri = Uri.fromFile(context.getFileStreamPath(filename));
				if (Build.VERSION.SDK_INT<8) {
					uri = Uri.parse(uri.toString().substring(8));
				}
				views.setViewVisibility(R.id.r, View.VISIBLE);
				int index = 0;
				// The grid is up to 3 rows of 6 cells. getClickRows(5) rows and getClickSize(5)
				// cells per row are shown, and the rest are hidden. index counts only shown cells,
				// row by row: with 2 rows of 4, the cells get indices 0 to 7.
				for (int x = 0; x < 3; ++x) {
					if (x<ResourceManager.getClickRows(5)) {
						views.setViewVisibility(GridClicked.rowIds[x], View.VISIBLE);
						for (int y = 0; y < 6; ++y) {
							if (y<ResourceManager.getClickSize(5)) {
								views.setImageViewUri(GridClicked.cellIds[x][y], uri);
								views.setViewVisibility(GridClicked.cellIds[x][y], View.VISIBLE);
								// A value of -1 leaves the cell with no tap action. Other values
								// go into the intent data as "5:value". Intent data takes part in
								// PendingIntent matching, so each cell gets its own PendingIntent
								// even though every cell uses request code 0.
								int value = ResourceManager.getClickValueAt(5, index);
								if (value != -1) {
									Intent intent = new Intent();
									intent.setAction("se.lorrovio.android.mlg.ALARM_CLICKED");
						            intent.setClass(context, GridClicked.class);
						            intent.setData(Uri.parse("5:" + Integer.toString(value)));
									PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,	PendingIntent.FLAG_UPDATE_CURRENT);
									views.setOnClickPendingIntent(GridClicked.cellIds[x][y], pendingIntent);
								}
								++index;
							} else {
								views.setViewVisibility(GridClicked.cellIds[x][y], View.GONE);
							}
						}
					} else {
						views.setViewVisibility(GridClicked.rowIds[x], View.GONE);
					}
				}
			}catch (Exception e) {
				// Any failure while writing the tile or building the grid is logged, and the
				// widget is still pushed with whatever was set up to that point.
				Log.d("SmallClockWidget", e.toString());
			}
		} else {

			if (ResourceManager.shouldShowNotice(5)) {
				Intent applyIntent = new Intent(context, MakeLookGood.class);
				PendingIntent applyPending = PendingIntent.getActivity(context, 0, applyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget_base, applyPending);
			} else {
				Intent intent = new Intent();
				intent.setAction("se.lorrovio.android.mlg.ALARM_CLICKED");
	            intent.setClass(context, GridClicked.class);
	            // The data "0:0" is sent when no grid is shown.
	            intent.setData(Uri.parse("0:0"));
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,	PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget_base, pendingIntent);
			}
		}
		
		ComponentName thisWidget = new ComponentName(context, SmallClockWidget.class);
		appWidgetManager.updateAppWidget(thisWidget, views);
		
		// Pre-increment, then modulo 2: 0 becomes 1 and 1 becomes 0.
		frame = ++frame % 2;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		// TimeService is started when the first instance of this widget is added.
		context.startService(new Intent(context, TimeService.class));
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
