/*
 * Tracks whether the display surface exists and drives playback from it. Creation marks the
 * surface ready and starts the decoder if the activity is resumed. Destruction marks it gone and
 * queues teardown action 0 on the worker. Size changes are ignored.
 */
package app.airplay;

import android.view.SurfaceHolder;

import it.garsano.tv.MainActivity;

/** Surface 生命周期回调；销毁时交给 worker 停止播放。 */
public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final MainActivity activity;

    public SurfaceCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        activity.surfaceReady = true;
        if (activity.resumed) activity.startDecoder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        activity.surfaceReady = false;
        // Skipped once the worker is shut down, so no teardown is queued in that case.
        if (!activity.worker.isShutdown()) activity.worker.execute(new MainActions(activity, 0));
    }
}
