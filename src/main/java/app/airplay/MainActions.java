/*
 * Runnable actions for MainActivity, chosen by an integer code; the comment on each case says
 * whether it targets the main thread or the worker. Action 0 (surface teardown) stops the receiver
 * and releases the video and audio sinks. Action 2 only stops the receiver. Action 5 resets the
 * status, queues action 2 on the worker and restarts decoding when the surface exists. The other
 * actions show the control layer or a help dialog, or run the updater check.
 */
package app.airplay;

import android.app.AlertDialog;
import android.view.View;

import it.garsano.tv.MainActivity;
import it.garsano.tv.NativeBridge;

/**
 * MainActivity 的若干 {@code Runnable} 动作，按 {@code action} 分派。
 */
public final class MainActions implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActions(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:  // worker: Surface 销毁
                activity.airPlayServer.stop();
                // The native side is detached from the surface before the video sink releases its
                // codec.
                NativeBridge.setSurface(null);
                {
            VideoSink videoSink = NativeBridge.getVideoSink();
            synchronized (videoSink) {
                videoSink.release();
                // 清关键帧缓存
                videoSink.renderedFrames = 0; videoSink.vps = videoSink.sps = videoSink.pps = null; videoSink.parametersSent = false;
            }
        }
                {
            VideoSink videoSink = NativeBridge.getVideoSink();
            synchronized (videoSink) {
                // The surface reference is cleared in a separate locked step, after the release.
                videoSink.surface = null;
            }
        }
                // Release stops the audio thread and the codec and closes the track.
                NativeBridge.getAudioSink().release();
                return;
            case 1: {  // main: 显示控制层
                if (activity.resumed) {
                    activity.controlView.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 2:  // worker: 停止接收器
                activity.airPlayServer.stop();
                return;
            case 3: {  // main: Mac 设置弹窗
                new AlertDialog.Builder(activity)
                        .setTitle("Dal Mac alla TV")
                        .setMessage("1. Collega Mac e Fire TV alla stessa Wi-Fi.\n\n"
                                + "2. Sul Mac apri Centro di Controllo → Duplica schermo.\n\n"
                                + "3. Scegli garsaNo e, se richiesto, lo schermo da condividere.\n\n"
                                + "Per terminare, disconnetti dal Mac o premi Indietro sulla TV.")
                        .setPositiveButton("Ho capito", null).show();
                return;
            }
            case 4: {
                // Explicit check with true; the default case calls check(false), and only while
                // the control layer is visible.
                activity.updater.check(true);
                return;
            }
            case 5:
                activity.controlView.setStatus(false, false, "");
                // The stop is queued on the worker, as the teardown in action 0 is; startDecoder
                // then begins a fresh session if the surface is ready.
                activity.worker.execute(new MainActions(activity, 2));
                if (activity.surfaceReady) activity.startDecoder();
                return;
            default: {
                if (activity.resumed && activity.controlView.getVisibility() == View.VISIBLE) {
                    activity.updater.check(false);
                }
                return;
            }
        }
    }
}
