/*
 * Toggles the ringer between vibrate and normal when the vibrate widget is clicked, then flags and
 * refreshes that widget.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.VibrateWidget;

public class VibrateClicked extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // Get audio manager
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // RINGER_MODE_VIBRATE= 1, RINGER_MODE_NORMAL=2
        int currentRingerMode = audioManager.getRingerMode();
        // Only vibrate returns to normal; normal and silent both become vibrate, so a click while
        // silent turns vibration on.
        if (currentRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        }
        
        // Refresh widget
        VibrateWidget.enabled = true;
        WidgetRefresher.refreshWidget(context, 15);
    }
}
