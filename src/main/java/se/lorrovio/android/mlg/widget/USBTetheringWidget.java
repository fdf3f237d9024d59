/*
 * Draws a widget image for whether USB tethering is active and pushes it to every instance of this
 * provider. updateWidget finds ConnectivityManager's getTetheredIfaces by reflection and treats
 * any tethered interface whose name starts with "usb" as active. It then has ResourceManager draw
 * layer 19 with state 1-usb. A tap opens MakeLookGood when a notice is due, and otherwise sends
 * USBTETHERING_CLICKED to USBTetheringClicked.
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
import android.net.ConnectivityManager;
import android.widget.RemoteViews;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import se.lorrovio.android.launcher.R;
import se.lorrovio.android.launcher.ResourceManager;
import se.lorrovio.android.mlg.clicked.USBTetheringClicked;
import se.lorrovio.android.mlg.main.MakeLookGood;

public class USBTetheringWidget extends AppWidgetProvider {

	private static int state = 1;
	public static boolean enabled = false;

	public static void setState(int new_state) {
		state = new_state;
	}

	public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {
		
		RemoteViews views;
		Bitmap bitmap;
		
		// Set to 1 when a USB interface is tethered, else 0. It is drawn as state 1-usb, so
		// tethered gives state 0 and untethered gives state 1.
		int usb = 0;
		
		if (ResourceManager.isFullSizeLayer(context, 19)){
			views = new RemoteViews(context.getPackageName(), R.layout.init);
			bitmap = Bitmap.createBitmap(120, 150, Bitmap.Config.ARGB_8888);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.init_settings);
			bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
		}
		
		// getTetheredIfaces is hidden, so it is looked up by reflection
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getDeclaredMethods lists only methods declared on the manager's runtime class itself,
		// not inherited ones.
		Method[] methods = cm.getClass().getDeclaredMethods();
		boolean isError = true;

		for (Method method : methods) {
		    // The first method with this name is invoked with no arguments, and the loop then
		    // stops.
		    if (method.getName().equals("getTetheredIfaces")) {
		        isError = false;
		        try {
					String[] tetheredIfaces = (String[])method.invoke(cm);
					if (tetheredIfaces.length > 0) {
						for (int i = 0; i < tetheredIfaces.length; i ++) {
							// Case is ignored, so "usb0" and "USB0" both set usb to 1; one match
							// is enough.
							if (tetheredIfaces[i].substring(0, 3).equalsIgnoreCase("usb"))
								usb = 1;
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					// If the call fails, updateWidget returns here and the widget keeps its
					// previous views.
					return;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					return;
				}
		        break;
		    }
		}
		
		// isError stays true when no getTetheredIfaces method exists, and usb is then 0.
		if (isError)
			usb = 0;
		
		ResourceManager.getBackgroundDimensions(context, 19);
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas canvas = new Canvas(bitmap);
		ResourceManager.drawLayerWithFlag(context, canvas, 19, 1-usb, enabled);
		views.setImageViewBitmap(R.id.widget_img, bitmap);
		
		if (!ResourceManager.isFullSizeLayer(context, 19)){
			views.setTextViewText(R.id.label, context.getResources().getText(R.string.usbtethering));
		}

		if (ResourceManager.shouldShowNotice(19)) {
			Intent applyIntent = new Intent(context, MakeLookGood.class);
			PendingIntent applyPending = PendingIntent.getActivity(context, 0, applyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_base, applyPending);
		} else {
			Intent intent = new Intent(context, USBTetheringClicked.class);
			intent.setAction("se.lorrovio.android.mlg.USBTETHERING_CLICKED");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,	PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_base, pendingIntent);
		}
		
		// Updating by ComponentName replaces the views of every instance of this provider.
		ComponentName thisWidget = new ComponentName(context, USBTetheringWidget.class);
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
