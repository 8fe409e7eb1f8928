/*
 * Polls once a second on the main handler while the activity is resumed. It hides the control
 * layer once any video frame has rendered and shows it while none has. It stops rescheduling
 * itself once the activity is no longer resumed.
 */
package app.airplay;

import android.view.View;

import it.garsano.tv.MainActivity;
import it.garsano.tv.NativeBridge;

/** 界面状态轮询：有帧渲染后隐藏控制层。 */
public final class OverlayUpdater implements Runnable {
    public final MainActivity activity;

    public OverlayUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.resumed) return;
        VideoSink videoSink = NativeBridge.getVideoSink();
        activity.controlView.setVisibility(
                videoSink.renderedFrames > 0 ? View.GONE : View.VISIBLE);
        // Not reposted when resumed is false, so restarting the polling needs a new post.
        activity.mainHandler.postDelayed(this, 1000);
    }
}
