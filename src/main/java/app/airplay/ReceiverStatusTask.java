/*
 * Applies a receiver state code and message to the control layer on the main thread; it does
 * nothing while the activity is not resumed.
 */
package app.airplay;

import it.garsano.tv.MainActivity;

/**
 * 在主线程把接收器状态显示到控制层。
 */
public final class ReceiverStatusTask implements Runnable {
    public final MainActivity activity;
    public final int state;
    public final String message;

    public ReceiverStatusTask(MainActivity activity, int state, String message) {
        this.activity = activity;
        this.state = state;
        this.message = message;
    }

    @Override
    public final void run() {
        if (activity.resumed) {
            // State 2 sets the first flag and state 3 sets the second; any other code, such as 0,
            // clears both.
            activity.controlView.setStatus(state == 2,
                    state == 3,
                    message);
        }
    }
}
