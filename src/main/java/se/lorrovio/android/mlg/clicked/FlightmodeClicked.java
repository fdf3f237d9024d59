/*
 * Toggles airplane mode when the widget is clicked. It flips the stored setting, marks the widget
 * for highlighting and refreshes it, then broadcasts the change with the new state.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.FlightmodeWidget;

public class FlightmodeClicked extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {

        boolean newState = true;
        String airplaneMode = Settings.System.getString(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);

        // The setting is read as text and only "0" counts as off, so any other stored value, such
        // as "1", switches airplane mode off.
        if (airplaneMode.equals("0")){
            newState = true;
            Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        } else {
            newState = false;
            Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        }

        // Refresh widget
        FlightmodeWidget.highlight = true;
        WidgetRefresher.refreshWidget(context, 3);

        //Broadcast that state has changed
        Intent intentStateChange = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The boolean "state" extra carries the value just written, with true meaning on.
        intentStateChange.putExtra("state", newState);
        context.sendBroadcast(intentStateChange);
    }
}
