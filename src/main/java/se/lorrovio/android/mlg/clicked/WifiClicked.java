/*
 * Turns Wi-Fi on or off according to the state the clicked widget sends in the "new" extra, and
 * refreshes the widget only when the request is accepted.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.WifiWidget;

public class WifiClicked extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        // Toogle wifi and set enabling boolean
        boolean enabling = false;
        // A missing extra counts as enabled and so turns Wi-Fi off; transitional or unknown states
        // match no case, and nothing happens.
        switch (intent.getIntExtra("new", WifiManager.WIFI_STATE_ENABLED)){
        case WifiManager.WIFI_STATE_DISABLED:
            enabling = wifiManager.setWifiEnabled(true);
            break;
        case WifiManager.WIFI_STATE_ENABLED:
            enabling = wifiManager.setWifiEnabled(false);
            break;
        }

        // Refresh widget if the state changed
        if (enabling) {
            WifiWidget.showIndicator = true;
            WidgetRefresher.refreshWidget(context, 4);
        }
    }
}
