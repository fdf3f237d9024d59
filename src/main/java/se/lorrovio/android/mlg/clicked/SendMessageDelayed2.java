/*
 * Waits 200 ms off the main thread, then sends message 0 to BrightnessHandler2 through the
 * activity's handler field; an interrupt only shortens the wait.
 */
package se.lorrovio.android.mlg.clicked;

final class SendMessageDelayed2 implements Runnable {

    private BrightnessClickedActivity2 activity;

    SendMessageDelayed2(BrightnessClickedActivity2 activity) {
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
