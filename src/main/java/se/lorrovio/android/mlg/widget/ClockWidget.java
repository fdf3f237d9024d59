/*
 * Renders the clock widget for layer 0 and starts TimeService when the first instance is added.
 * Each refresh may start a weather update, draws the layer for the current time into a PNG in
 * app-private storage, and points the widget image at that file by URI. When the tile is ready and
 * no notice is due, it also writes a tile PNG and fills a grid of up to 3 rows by 6 cells. Each
 * cell gets its own click broadcast to GridClicked. A static frame counter switches between two
 * file names on successive refreshes.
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
import se.lorrovio.android.launcher.WeatherManager;
import se.lorrovio.android.mlg.clicked.GridClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;
import se.lorrovio.android.mlg.service.TimeService;

public class ClockWidget extends AppWidgetProvider {
	
	/**
	 * Switches between 0 and 1, so the files alternate, for example between clockwidget0.png and
	 * clockwidget1.png, and each refresh points the image at a different URI from the one before.
	 */
	private static int frame = 0;
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onEnabled(Context context) {
		context.startService(new Intent(context, TimeService.class));
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		refresh(context, appWidgetManager);
	}
	
	private static boolean ready = true;
	public static void refresh(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews views;
		
		String fileName = "clockwidget" + frame + ".png";
		WeatherManager wm = WeatherManager.getInstance();
		// The weather fetch is only started here; this refresh draws with whatever data is already
		// available.
		if(wm.shouldUpdate(context)) {
			wm.startUpdate(context);
		}
		
		String tileName = "tile0" + frame + ".png";
		
		
		Rect rect = ResourceManager.getBackgroundDimensions(context, 0);
		// When no dimensions come back, no new frame file is written, and the URI set below refers
		// to whatever file of that name already exists.
		if(rect != null) {
			Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
			bitmap.setDensity(Bitmap.DENSITY_NONE);
	        Canvas c = new Canvas(bitmap);
	        ResourceManager.drawLayer(context, c, 0, System.currentTimeMillis());
	        
			try {
				// Write errors are only logged, so the widget can still be updated and point at an
				// older or missing file.
				OutputStream fos = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
			}
			catch(Exception e) {
				Log.d("ClockWidget", e.toString());
			}
		}
		
		// The grid layout is used only when the tile is ready and no notice is due; any other case
		// uses the plain init layout.
		if (ResourceManager.isTileReady(0) && !ResourceManager.shouldShowNotice(0)) {
			views = new RemoteViews(context.getPackageName(),R.layout.clickgrid);
		} else {
			views = new RemoteViews(context.getPackageName(),R.layout.init);
		}
		
    	Uri frameUri = Uri.fromFile(context.getFileStreamPath(fileName));
		if(Build.VERSION.SDK_INT < 8) {
			frameUri = Uri.parse(frameUri.toString().substring(8));
		}
		
        views.setImageViewUri(R.id.widget_img, frameUri);

        if (ResourceManager.isTileReady(0) && !ResourceManager.shouldShowNotice(0)) {
        	Bitmap bitmap = ResourceManager.getTileBitmap(0);
        	
        	try {
    			OutputStream fos = context.openFileOutput(tileName, Context.MODE_WORLD_READABLE);
    			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    			fos.flush();
    			fos.close();
    			Uri tileUri = Uri.fromFile(context.getFileStreamPath(tileName));
    			if(Build.VERSION.SDK_INT < 8) {
    				tileUri = Uri.parse(tileUri.toString().substring(8));
    			}
    			views.setViewVisibility(R.id.r,View.VISIBLE);
    			// count runs row by row across the visible cells and indexes the click values.
    			// With 2 rows of 3 cells, count covers 0 to 5 and the third row is hidden.
    			int count = 0;
    			// For the row... should be max 3 rows
    			for (int i = 0; i < 3; i++) { 
    				if (i < ResourceManager.getClickRows(0)) {
    					views.setViewVisibility(GridClicked.rowIds[i],View.VISIBLE);
    				} else {
    					views.setViewVisibility(GridClicked.rowIds[i],View.GONE);
    					continue;
    				}
    				for (int y = 0; y < 6; y++) { // For the column... should be max 6 columns
    					if (y < ResourceManager.getClickSize(0)) {
    						views.setImageViewUri(GridClicked.cellIds[i][y], tileUri);
    	    				views.setViewVisibility(GridClicked.cellIds[i][y],View.VISIBLE);
			        		int id = ResourceManager.getClickValueAt(0,count);
							// A click value of -1 leaves the cell visible but without a click
							// action.
							if (id != -1) {
								Intent clockWidgetIntent = new Intent();
								clockWidgetIntent.setAction("se.lorrovio.android.mlg.ALARM_CLICKED");
								clockWidgetIntent.setClass(context, GridClicked.class);
								// The data "0:" plus the id makes each cell's Intent distinct, so
								// the PendingIntents do not replace one another even though they
								// all use request code 0.
								clockWidgetIntent.setData(Uri.parse("0:"+id));
								PendingIntent pi = PendingIntent.getBroadcast(context, 0, clockWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					        	views.setOnClickPendingIntent(GridClicked.cellIds[i][y], pi);
							}
							count++;
    					} else {
    						views.setViewVisibility(GridClicked.cellIds[i][y],View.GONE);
    					}
    				}
    			}
        	}
        	catch(Exception e) {
        		Log.d("ClockWidget", e.toString());
        	}
		}
		else if(ResourceManager.shouldShowNotice(0)) {
			views.setOnClickPendingIntent(R.id.widget_base, PendingIntent.getActivity(context, 0, new Intent(context, MakeLookGood.class), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else {
			// Without a grid, the whole widget sends the same broadcast with cell id 0.
			Intent clockWidgetIntent = new Intent();
			clockWidgetIntent.setAction("se.lorrovio.android.mlg.ALARM_CLICKED");
			clockWidgetIntent.setClass(context, GridClicked.class);
			clockWidgetIntent.setData(Uri.parse("0:"+0));
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, clockWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        	
			views.setOnClickPendingIntent(R.id.widget_base, pi);
		}
		
        ComponentName me = new ComponentName(context, ClockWidget.class);
		appWidgetManager.updateAppWidget(me, views);
				
		// The frame is advanced only after the update, so the next refresh writes the other file.
		frame++;
		frame %= 2;
	}

}
