/*
 * Forwards status callbacks from any thread to the main thread by posting a ReceiverStatusTask; no
 * UI work is done on the caller's thread.
 */
package app.airplay;

import it.garsano.tv.MainActivity;

/** 把状态回调转到主线程更新界面。 */
public final class StatusReporter implements StatusListener {
    public final MainActivity activity;

    public StatusReporter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showStatus(final int state, final String message) {
        activity.mainHandler.post(new ReceiverStatusTask(activity, state, message));
    }
}
