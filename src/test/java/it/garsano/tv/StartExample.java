/*
 * Registers pass-through decoders, brings MainActivity to resumed and focused, makes its display
 * surface appear at 1920x1080, and lets queued work settle. It then prints every TextView text
 * under controlView and the service that the NsdManager shadow holds for each of airPlayServer's
 * registration listeners.
 */
package it.garsano.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.Display;

/**
 * The start: does the host's part for MainActivity as Android would, then prints what the
 * overlay shows and which services were announced. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
                MediaFormat.MIMETYPE_AUDIO_AAC}) {
            // Each CodecConfig gives 64 KiB (1 << 16) input and output buffers and a codec that
            // copies its input to its output unchanged, so a decoder lookup for any of these three
            // MIME types finds one.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs create, start, resume and visible but never delivers window focus, so focus
        // is given here.
        controller.windowFocusChanged(true);
        MainActivity activity = controller.get();
        ((Display) Shadow.extract(activity.surfaceView)).getFakeSurfaceHolder().show(1920, 1080);
        // Waiting on an empty task holds until tasks queued earlier on worker have run, provided
        // worker runs them in order; the idle after it runs whatever those tasks posted to the
        // main thread.
        activity.worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Overlay:");
        print(activity.controlView);
        System.out.println("Announced:");
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        for (NsdManager.RegistrationListener listener : activity.airPlayServer.listeners) {
            NsdServiceInfo info = shadowOf(nsd).getRegisteredServiceInfo(listener);
            System.out.println("  " + info.getServiceType() + " " + info.getServiceName() + " port " + info.getPort());
        }
        controller.pause().stop().destroy();
    }

    private static void print(View view) {
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
