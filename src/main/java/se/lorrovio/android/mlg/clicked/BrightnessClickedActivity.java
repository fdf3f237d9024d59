/*
 * Shows a window naming the brightness level about to be applied. After a 200 ms pause on a
 * SendMessageDelayed thread, BrightnessHandler applies that level on the main thread.
 */
package se.lorrovio.android.mlg.clicked;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.TextView;

import se.lorrovio.android.launcher.R;

public class BrightnessClickedActivity extends Activity {

    // The main handler
    Handler handler = new BrightnessHandler(this);

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.brightness_window);

        // Show the level the brightness is about to be switched to
        int current = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
        // Uses the same thresholds as the handler, so the label matches the level it will pick: a
        // stored 140 shows HIGH, and an unset value reads as 1 and shows MEDIUM.
        if (current < 55) {
            // Set label to MEDIUM
            ((TextView)findViewById(R.id.label)).setText(R.string.medium);
        } else if (current > 200) {
            // Set label to LOW
            ((TextView)findViewById(R.id.label)).setText(R.string.low);
        } else {
            // Set label to HIGH
            ((TextView)findViewById(R.id.label)).setText(R.string.high);
        }
        
        // Send delayed message to handler
        new Thread(new SendMessageDelayed(this)).start();
    }
}
