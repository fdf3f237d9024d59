package se.lorrovio.android.mlg.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.FlightmodeWidget;

/**
 * This class is supposed to check if flightmode state has changed.
 *
 */
public class FlightmodeListener extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		/*Simply change flags and refresh the widget*/
		FlightmodeWidget.highlight = false;
		// The flag is cleared before the refresh, so the redraw already sees the new value.
		WidgetRefresher.refreshWidget(context, 3);
	}
}
