package se.lorrovio.android.mlg.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.BluetoothWidget;

/**
 * This class is supposed to check if bluetooth state has changed.
 *
 */
public class BluetoothListener extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		/*Simply change flags and refresh the widget*/
		BluetoothWidget.highlight = false;
		// The flag is cleared before the refresh, so the redraw already sees the new value.
		WidgetRefresher.refreshWidget(context, 8);
	}
}
