package se.lorrovio.android.mlg.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.SilentWidget;
import se.lorrovio.android.mlg.widget.VibrateWidget;

/**
 * This class listens for an action when the ringer mode changes,
 * and then refresh the widgets for silent- and vibrate-mode.
 *
 */
public class RingerListener extends BroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		// One ringer change affects both modes, so both flags are cleared and both widgets
		// refreshed, each flag before its own refresh.
		SilentWidget.enabled = false;
		WidgetRefresher.refreshWidget(context,13);
		VibrateWidget.enabled = false;
		WidgetRefresher.refreshWidget(context, 15);
	}
}
