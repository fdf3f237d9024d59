/*
 * Opens the system location source settings when the GPS widget is clicked.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GPSClicked extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {

        // Get the GPS intent
        Intent GPSIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed because a receiver's context is not an activity, so the settings screen has to
        // start in a new task.
        GPSIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Start it
        context.startActivity(GPSIntent);
        
    }
}
