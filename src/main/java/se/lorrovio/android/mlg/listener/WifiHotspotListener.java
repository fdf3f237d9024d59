/*
 * On any broadcast, ignoring its contents, clears the hotspot widget's showIndicator flag and asks
 * WidgetRefresher to redraw that widget.
 */
package se.lorrovio.android.mlg.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.WifiHotspotWidget;

public class WifiHotspotListener extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {

		WifiHotspotWidget.showIndicator = false;
		WidgetRefresher.refreshWidget(context,20);
	}
}
