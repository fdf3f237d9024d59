/*
 * Toggles the ringer between silent and normal when the silent widget is clicked, then flags and
 * refreshes that widget.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import se.lorrovio.android.launcher.WidgetRefresher;
import se.lorrovio.android.mlg.widget.SilentWidget;

public class SilentClicked extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // Get audio manager
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // NORMAL = 2, SILENT = 0
        int currentRingerMode = audioManager.getRingerMode();
        // Only silent goes back to normal; normal and vibrate both become silent, so a click while
        // vibrating silences the phone.
        if (currentRingerMode == AudioManager.RINGER_MODE_SILENT) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } else {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        
        // Refresh widget
        SilentWidget.enabled = true;
        WidgetRefresher.refreshWidget(context, 13);
    }
}
