/*
 * Resizes the activity's surface view to the largest size with the video's aspect ratio that fits
 * the window, centred. For example, a 1920x1080 window and a 1440x1080 video give scale =
 * min(1.333, 1.0) = 1.0, so the view becomes 1440x1080.
 */
package app.airplay;

import android.view.Gravity;
import android.widget.FrameLayout;

import it.garsano.tv.MainActivity;

/** 按视频比例居中缩放显示视图。 */
public final class LayoutAdjuster implements Runnable {
    public final MainActivity activity;
    public final int videoWidth, videoHeight;

    public LayoutAdjuster(MainActivity activity, int videoWidth, int videoHeight) {
        this.activity = activity;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    public void run() {
        // Skipped while the activity is paused or before the video size is known; the next check
        // also skips it when the window has no size yet.
        if (!activity.resumed || videoWidth <= 0 || videoHeight <= 0) return;
        int viewWidth = activity.getWindow().getDecorView().getWidth();
        int viewHeight = activity.getWindow().getDecorView().getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;
        double scale = Math.min(
                (double) viewWidth / videoWidth,
                (double) viewHeight / videoHeight);
        // The cast truncates, so the result never exceeds the window.
        int width = (int) (videoWidth * scale);
        int height = (int) (videoHeight * scale);
        activity.surfaceView.setLayoutParams(
                new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }
}
