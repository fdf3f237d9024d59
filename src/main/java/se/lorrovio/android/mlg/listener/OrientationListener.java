package se.lorrovio.android.mlg.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.OrientationWidget;

/**
 * This class is supposed to check if auto orientation state has changed.
 *
 */
public class OrientationListener extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		/*Simply change flags and refresh the widget*/
		OrientationWidget.enabled = false;
		// The flag is cleared before the refresh, so the redraw already sees the new value.
		WidgetRefresher.refreshWidget(context,18);
	}
}
