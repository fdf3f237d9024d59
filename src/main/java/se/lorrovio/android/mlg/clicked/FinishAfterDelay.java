/*
 * Sleeps 200 ms on a background thread, then finishes the activity reached through the handler; an
 * interrupted sleep only makes it finish early.
 */
package se.lorrovio.android.mlg.clicked;

final class FinishAfterDelay implements Runnable {

    private BrightnessHandler handler;

    FinishAfterDelay(BrightnessHandler handler) {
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
