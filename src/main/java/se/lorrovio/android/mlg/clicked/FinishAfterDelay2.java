/*
 * Waits 200 ms off the main thread and then finishes BrightnessClickedActivity2 through its
 * handler; an interruption only shortens the wait.
 */
package se.lorrovio.android.mlg.clicked;

final class FinishAfterDelay2 implements Runnable {

    private BrightnessHandler2 handler;

    FinishAfterDelay2(BrightnessHandler2 handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        try{
            Thread.sleep(200);
        } catch (Exception e) {
            // Nothing to do
        }
        handler.activity.finish();
    }
}
