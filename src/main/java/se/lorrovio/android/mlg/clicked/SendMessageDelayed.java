/*
 * Waits 200 ms on a background thread and then posts an empty message to the activity's handler,
 * whose handleMessage runs on the main thread.
 */
package se.lorrovio.android.mlg.clicked;

final class SendMessageDelayed implements Runnable {

    private BrightnessClickedActivity activity;

    SendMessageDelayed(BrightnessClickedActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        try{
            Thread.sleep(200);
        } catch (Exception e) {
            // Nothing to do
        }
        activity.handler.sendEmptyMessage(0);
    }
}
