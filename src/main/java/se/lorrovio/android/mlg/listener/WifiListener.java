/*
 * Handles every broadcast alike, without reading the intent: clears the Wi-Fi widget's
 * showIndicator flag, then asks WidgetRefresher to redraw it.
 */
package se.lorrovio.android.mlg.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.WifiWidget;

public class WifiListener extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		WifiWidget.showIndicator = false;
		WidgetRefresher.refreshWidget(context,4);
	}
}
