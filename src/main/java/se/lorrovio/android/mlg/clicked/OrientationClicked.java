/*
 * Flips the system auto-rotate setting each time the broadcast arrives, refreshes the orientation
 * widget, and then notifies OrientationListener of the change.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.listener.OrientationListener;
import se.lorrovio.android.mlg.widget.OrientationWidget;

public class OrientationClicked extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // 1 turns automatic rotation on, 0 turns it off
        int rotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // The read defaults to 0, so a missing setting counts as off and is written as 1; writing
        // system settings needs the WRITE_SETTINGS permission.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, rotation == 0 ? 1 : 0);

        // Refresh widget
        OrientationWidget.enabled = true;
        WidgetRefresher.refreshWidget(context, 18);

        // Broadcast that state has changed
        context.sendBroadcast(new Intent(context, OrientationListener.class));
    }
}
