/*
 * Turns USB tethering on or off from power broadcasts, then redraws its widget. Battery-change
 * broadcasts act on the plugged source, while power connected and disconnected broadcasts act
 * directly; every broadcast ends by clearing the widget's enabled flag and requesting a refresh.
 */
package se.lorrovio.android.mlg.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import se.lorrovio.android.mlg.clicked.USBTetheringClicked;
import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.USBTetheringWidget;

/**
 * Listens for power connection changes and updates
 * USB tethering and its widget accordingly.
 *
 */
public class USBTetheringListener extends BroadcastReceiver {
	
		@Override
	    public void onReceive(Context context, Intent intent) {						
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)){	
				// A missing extra yields -1, which matches no case and leaves tethering unchanged.
				int chargingState= intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				switch (chargingState) {
					// AC power leaves tethering as it is; only USB power enables it.
					case BatteryManager.BATTERY_PLUGGED_AC:
						break;
					case BatteryManager.BATTERY_PLUGGED_USB:
						USBTetheringClicked.enableTethering();
						break;
					case 0:
						/* Not plugged in */
						USBTetheringClicked.disableTethering();
						break;
				}				
			}
				
			Log.d(intent.getAction(),"check action");
			if(intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_CONNECTED)){
				USBTetheringClicked.enableTethering();
				Log.d(intent.getAction(),"Power is connected");
				}
			else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_POWER_DISCONNECTED)){
				USBTetheringClicked.disableTethering();
				Log.d(intent.getAction(),"power disconnected");
				// Disconnecting also sets the widget state to 1 before the refresh below.
				USBTetheringWidget.setState(1);
			}
			USBTetheringWidget.enabled = false;
			WidgetRefresher.refreshWidget(context,19);
		}
}
