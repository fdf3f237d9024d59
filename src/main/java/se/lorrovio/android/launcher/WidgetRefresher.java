/*
 * Refreshes home-screen widgets by numeric code. refreshWidget maps each code to a widget provider
 * class, asks AppWidgetManager whether any instance of it is placed, and only then calls that
 * provider's static refresh or update method. refreshAll runs refreshWidget once for every code
 * that has a case, in a fixed order, so a caller can redraw one widget, as WeatherUpdater does, or
 * all of them. The public size and version tables are not read here.
 */
package se.lorrovio.android.launcher;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import se.lorrovio.android.mlg.widget.BluetoothWidget;
import se.lorrovio.android.mlg.widget.BrightnessWidget;
import se.lorrovio.android.mlg.widget.ClockWidget;
import se.lorrovio.android.mlg.widget.FlightmodeWidget;
import se.lorrovio.android.mlg.widget.GPSWidget;
import se.lorrovio.android.mlg.widget.OrientationWidget;
import se.lorrovio.android.mlg.widget.PhotoWidget;
import se.lorrovio.android.mlg.widget.SilentWidget;
import se.lorrovio.android.mlg.widget.SmallClockWidget;
import se.lorrovio.android.mlg.widget.USBTetheringWidget;
import se.lorrovio.android.mlg.widget.VibrateWidget;
import se.lorrovio.android.mlg.widget.WeatherWidget;
import se.lorrovio.android.mlg.widget.WifiHotspotWidget;
import se.lorrovio.android.mlg.widget.WifiWidget;

public final class WidgetRefresher {
	
	private static boolean refreshing = false;
	/**
	 * Widths and heights pair up by position; for example, position 0 is 480 by 300 and position
	 * 17 is 400 by 325. These two tables hold 21 entries each, while requiredVersions holds 22.
	 */
	public static final int[] requiredVersions = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int[] widths = { 480, 480, 72, 72, 72, 480, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 400, 72, 72,
			72 };
	public static final int[] heights = { 300, 150, 72, 72, 72, 150, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 325, 72, 72,
			72 };
	
	/**
	 * Fourteen calls, one per case in refreshWidget; each is independent, so a code with no placed
	 * widget just returns.
	 */
	public static void refreshAll(Context context) {
		refreshWidget(context, 8);
		refreshWidget(context, 0);
		refreshWidget(context, 4);
		refreshWidget(context, 3);
		refreshWidget(context, 1);
		refreshWidget(context, 5);
		refreshWidget(context, 9);
		refreshWidget(context, 13);
		refreshWidget(context, 15);
		refreshWidget(context, 10);
		refreshWidget(context, 18);
		refreshWidget(context, 19);
		refreshWidget(context, 20);
		refreshWidget(context, 17);
	}

	public static void refreshWidget(Context context, int widget) {
		// The manager is looked up on every call; it supplies both the placed-id query and the
		// argument passed to the provider.
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		switch (widget) {
		case 0:
			// An empty id array means no instance of this provider is on a home screen, so its
			// refresh is skipped.
			if (manager.getAppWidgetIds(new ComponentName(context, ClockWidget.class)).length > 0) 
			   ClockWidget.refresh(context, manager);
			break;
		// WeatherUpdater requests this code after its feed retries give up.
		case 1:
			if (manager.getAppWidgetIds(new ComponentName(context, WeatherWidget.class)).length > 0)
			   WeatherWidget.updateWidget(context, manager);
			break;
		case 3:
			if (manager.getAppWidgetIds(new ComponentName(context, FlightmodeWidget.class)).length > 0) 
				FlightmodeWidget.refresh(context, manager);
			break;
		case 4:
			if (manager.getAppWidgetIds(new ComponentName(context, WifiWidget.class)).length > 0)
				WifiWidget.refreshWidget(context, manager);
			break;
		case 5:
			if (manager.getAppWidgetIds(new ComponentName(context, SmallClockWidget.class)).length > 0)
				SmallClockWidget.updateWidget(context, manager);
			break;
		case 8:
			if (manager.getAppWidgetIds(new ComponentName(context, BluetoothWidget.class)).length > 0)
				BluetoothWidget.refresh(context, manager);
			break;
		case 9:
			if (manager.getAppWidgetIds(new ComponentName(context, BrightnessWidget.class)).length > 0)
				BrightnessWidget.refresh(context, manager);
			break;
		case 10:
			if (manager.getAppWidgetIds(new ComponentName(context, GPSWidget.class)).length > 0)
				GPSWidget.refresh(context, manager);
			break;
		case 13:
			if (manager.getAppWidgetIds(new ComponentName(context, SilentWidget.class)).length > 0)
				SilentWidget.updateWidget(context, manager);
			break;
		case 15:
			if (manager.getAppWidgetIds(new ComponentName(context, VibrateWidget.class)).length > 0)
				VibrateWidget.updateWidget(context, manager);
			break;
		case 17:
			if (manager.getAppWidgetIds(new ComponentName(context, PhotoWidget.class)).length > 0)
				PhotoWidget.updateWidget(context, manager);
			break;
		case 18:
			if (manager.getAppWidgetIds(new ComponentName(context, OrientationWidget.class)).length > 0)
				OrientationWidget.updateWidget(context, manager);
			break;
		case 19:
			if (manager.getAppWidgetIds(new ComponentName(context, USBTetheringWidget.class)).length > 0)
				USBTetheringWidget.updateWidget(context, manager);
			break;
		case 20:
			if (manager.getAppWidgetIds(new ComponentName(context, WifiHotspotWidget.class)).length > 0)
				WifiHotspotWidget.refreshWidget(context, manager);
			break;
		// Codes with no case, such as 2, 6, 7, 11, 12, 14 and 16, and any value below 0 or above
		// 20, do nothing.
		default:
			break;
		}
	}
}
