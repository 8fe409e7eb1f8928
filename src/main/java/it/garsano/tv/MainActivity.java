/*
 * Hosts a full-screen activity that keeps the screen on and lays a setup/status view over a
 * full-size SurfaceView. It also connects the AirPlay server and the native bridge to this
 * activity. onCreate builds the views and the server. onStart marks the activity resumed,
 * registers StatusReporter instances as the video host and the session-end listener, starts the
 * decoder if the surface is already ready, and posts the overlay and update-check runnables on the
 * main handler. onStop undoes those registrations and queues a MainActions task on the single
 * worker thread. onDestroy closes the updater and shuts the worker down.
 */
package it.garsano.tv;

import app.airplay.AirPlayServer;
import app.airplay.MainActions;
import app.airplay.OverlayUpdater;
import app.airplay.StartupTask;
import app.airplay.StatusReporter;
import app.airplay.SurfaceCallback;
import app.airplay.VideoSink;
import ui.SetupLayout;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import it.garsano.tv.update.OtaUpdater;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Main-thread handler that runs overlayUpdater and updateCheckTask; onDestroy clears every
     * callback and message still pending on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, so the decoder startup from startDecoder and the task queued in
     * onStop run one at a time, in the order they were submitted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final MainActions updateCheckTask = new MainActions(this, 6);
    public final OverlayUpdater overlayUpdater = new OverlayUpdater(this);
    public AirPlayServer airPlayServer;
    /**
     * When true, onStart starts the decoder at once instead of leaving it for later.
     */
    public boolean surfaceReady;
    /**
     * Volatile so other threads can read it; true from onStart until onStop, and
     * onWindowFocusChanged reschedules the update check only while it is true.
     */
    public volatile boolean resumed;
    public SurfaceView surfaceView;
    public SetupLayout controlView;
    public OtaUpdater updater;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(this);
        rootLayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        updater = new OtaUpdater(this);
        // Stays empty if the package lookup fails, and that empty name is passed on to SetupLayout
        // and StartupTask.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException unused) {
        }
        controlView = new SetupLayout(this, versionName, new MainActions(this, 3), new MainActions(this, 4), new StartupTask(this, versionName, 1), new MainActions(this, 5));
        rootLayout.addView(controlView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        airPlayServer = new AirPlayServer(this, new StatusReporter(this));
        surfaceView.getHolder().addCallback(new SurfaceCallback(this));
    }

    @Override
    public final void onStart() {
        super.onStart();
        resumed = true;
        VideoSink.host = new StatusReporter(this);
        NativeBridge.setSessionEndListener(new StatusReporter(this));
        // Resets controlView's status to both flags false and empty text each time the activity
        // starts.
        controlView.setStatus(false, false, "");
        if (surfaceReady) {
            startDecoder();
        }
        mainHandler.post(overlayUpdater);
        // The first run of updateCheckTask is 2.5 s after start. Focus changes can reschedule it
        // sooner.
        mainHandler.postDelayed(updateCheckTask, 2500L);
    }

    @Override
    public final void onStop() {
        resumed = false;
        // Pending main-thread runnables are removed first, so neither overlayUpdater nor the
        // update check runs after the activity has stopped.
        mainHandler.removeCallbacks(overlayUpdater);
        mainHandler.removeCallbacks(updateCheckTask);
        NativeBridge.setSessionEndListener(null);
        VideoSink.host = null;
        // onDestroy shuts the worker down, and execute on a shut-down executor throws
        // RejectedExecutionException, so the stop task is queued only while the worker still
        // accepts work.
        if (!worker.isShutdown()) {
            worker.execute(new MainActions(this, 0));
        }
        super.onStop();
    }

    /**
     * Reads the current Surface on the calling thread and hands it to a StartupTask on the worker,
     * which keeps decoder setup off the main thread.
     */
    public final void startDecoder() {
        Surface surface = surfaceView.getHolder().getSurface();
        worker.execute(new StartupTask(this, surface, 0));
    }

    @Override
    public final void onDestroy() {
        // The updater is closed first, which dismisses its dialog and stops its executor. shutdown
        // then still lets tasks already queued on the worker, such as the one from onStop, run.
        updater.close();
        worker.shutdown();
        // A null token removes every pending callback and message on this handler.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, reruns updateCheckTask 1 s later.
        // Removing it first keeps only one pending.
        if (hasFocus && resumed && updater != null) {
            mainHandler.removeCallbacks(updateCheckTask);
            mainHandler.postDelayed(updateCheckTask, 1000L);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so installPending decides whether to proceed.
        if (requestCode == OtaUpdater.INSTALL_PERMISSION) {
            updater.installPending();
        }
    }
}
