/*
 * Applies the next step of a three-level brightness cycle when BrightnessClickedActivity's delayed
 * message arrives. It then refreshes the widget and closes the activity after a further 200 ms.
 */
package se.lorrovio.android.mlg.clicked;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;

import se.lorrovio.android.launcher.WidgetRefresher;

final class BrightnessHandler extends Handler {

    /**
     * Package-visible so that FinishAfterDelay can finish this activity.
     */
    final BrightnessClickedActivity activity;

    BrightnessHandler(BrightnessClickedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        ContentResolver cr = activity.getContentResolver();
        // The window's own brightness is set too, as a fraction from 0 to 1 kept in step with the
        // stored 0 to 255 level, such as 0.55f beside 140.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        int current = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, 1);
        // Traced cycle: 28 is below 55 and becomes 140, 140 falls through to 255, and 255 is above
        // 200 and becomes 28.
        if (current < 55) {
            // Set to MEDIUM
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 140);
            lp.screenBrightness = 0.55f;
            activity.getWindow().setAttributes(lp);
        } else if (current > 200) {
            // Set to LOW
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 28);
            lp.screenBrightness = 0.11f;
            activity.getWindow().setAttributes(lp);
        } else {
            // Set to HIGH
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, 255);
            lp.screenBrightness = 1f;
            activity.getWindow().setAttributes(lp);
        }

        // Refresh widget
        WidgetRefresher.refreshWidget(activity, 9);

        // Close the activity when done
        new Thread(new FinishAfterDelay(this)).start();
    }
}
