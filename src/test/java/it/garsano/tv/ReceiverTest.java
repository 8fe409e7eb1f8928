/*
 * Robolectric tests that start the real activity and drive its receiver end to end. start builds
 * the activity, gives it window focus and shows a fake 1920x1080 surface. settle lets the worker
 * and the main looper finish. A plain socket plays the sender, writing typed messages to the
 * announced port. The tests then read NSD registrations, the decoder and audio sinks, and the
 * overlay's views to check startup, mirroring, sound, restart, listen failure and the dialogs.
 */
package it.garsano.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.airplay.AirPlayServer;
import app.airplay.AudioSink;
import app.airplay.RegistrationCallback;
import app.airplay.VideoSink;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import stubs.Display;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Every started activity is recorded so stopAll can shut it down; a test that stops one itself
     * removes it first.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void addDecoders() {
        // Registers fake AVC, HEVC and AAC decoders with 64 KiB buffers that copy input to output,
        // so MediaCodec works under Robolectric.
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
                MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        }
    }

    @After
    public void stopAll() throws Exception {
        for (ActivityController<MainActivity> controller : started) {
            // Pausing and stopping before settle lets the shutdown work on the worker finish
            // before destroy.
            controller.pause().stop();
            settle(controller.get());
            controller.destroy();
        }
        // Clears the port override so other tests listen on their default.
        System.clearProperty("airplay.port");
    }

    private MainActivity start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        // Window focus is given before the surface shows, mirroring a real start.
        controller.windowFocusChanged(true);
        MainActivity activity = controller.get();
        ((Display) Shadow.extract(activity.surfaceView)).getFakeSurfaceHolder().show(1920, 1080);
        settle(activity);
        return activity;
    }

    private static void settle(MainActivity activity) throws Exception {
        // Waiting for an empty task on worker lets earlier worker tasks finish first; a shut-down
        // worker is skipped because it would reject the task.
        if (!activity.worker.isShutdown()) activity.worker.submit(() -> { }).get();
        // Idling the main looper then runs the callbacks the worker posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, then asserts so a timeout fails with the
        // condition false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private static String status(MainActivity activity) {
        // Child 2 of the overlay is the status text.
        return ((TextView) activity.controlView.getChildAt(2)).getText().toString();
    }

    private static NsdServiceInfo announced(MainActivity activity, int index) {
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        // The shadow NSD manager maps a registration listener to its service info; listeners 0 and
        // 1 are the two announced services.
        return shadowOf(nsd).getRegisteredServiceInfo(activity.airPlayServer.listeners.get(index));
    }

    private static String txt(NsdServiceInfo info, String key) {
        return new String(info.getAttributes().get(key), StandardCharsets.UTF_8);
    }

    /**
     * Message framing: one type byte, a 4-byte big-endian length, then the data.
     */
    private static void send(DataOutputStream out, int type, byte[] data) throws Exception {
        out.writeByte(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /** Length-prefixed NAL units, as the sender stream carries them. */
    private static byte[] units(byte[]... units) {
        ByteBuffer frame = ByteBuffer.allocate(256);
        // Each unit gets a 4-byte big-endian length; the 256-byte buffer limits a frame's total
        // size.
        for (byte[] unit : units) frame.putInt(unit.length).put(unit);
        byte[] bytes = new byte[frame.position()];
        frame.flip().get(bytes);
        return bytes;
    }

    @Test
    public void startShowsOverlayAndAnnouncesReceiver() throws Exception {
        MainActivity activity = start();
        AirPlayServer server = activity.airPlayServer;
        ViewGroup buttons = (ViewGroup) activity.controlView.getChildAt(3);
        // Four buttons, with the first focused for the D-pad.
        assertEquals(4, buttons.getChildCount());
        assertTrue(buttons.getChildAt(0).isFocused());
        assertEquals("Versione 1.0.0", ((TextView) activity.controlView.getChildAt(1)).getText().toString());
        // The receiver must be ready after a plain start.
        assertEquals("● Pronto a ricevere", status(activity));
        assertEquals(2, server.listeners.size());
        NsdServiceInfo airplay = announced(activity, 0), raop = announced(activity, 1);
        assertEquals("_airplay._tcp.", airplay.getServiceType());
        assertEquals("garsaNo", airplay.getServiceName());
        assertEquals("_raop._tcp.", raop.getServiceType());
        // The TXT records carry the server's device id and pairing id, and the pk entry must equal
        // the pk file in the app's files directory.
        assertEquals(server.deviceId, txt(raop, "deviceid"));
        assertEquals(server.pairingId, txt(airplay, "pi"));
        String pk = new String(Files.readAllBytes(activity.getFilesDir().toPath().resolve("pk")), StandardCharsets.US_ASCII);
        assertEquals(pk, txt(airplay, "pk"));
        // Both the video decoder and the audio sink are running before any sender connects.
        assertTrue(NativeBridge.getVideoSink().decoding);
        assertTrue(NativeBridge.getAudioSink().running);
    }

    @Test
    public void identityIsLocalAndStable() throws Exception {
        AirPlayServer first = start().airPlayServer;
        // Six colon-separated upper-case hex pairs.
        assertTrue(first.deviceId.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        // Locally administered and unicast: the low two bits of the first byte are 10.
        assertEquals(2, Integer.parseInt(first.deviceId.substring(0, 2), 16) & 3);
        AirPlayServer second = start().airPlayServer;
        // A second activity reads the same identity back.
        assertEquals(first.deviceId, second.deviceId);
        assertEquals(first.pairingId, second.pairingId);
    }

    @Test
    public void mirroredVideoIsDecodedAndSessionEndShowsOverlay() throws Exception {
        MainActivity activity = start();
        VideoSink sink = NativeBridge.getVideoSink();
        byte[] sps = {0x67, 0x42, 0x00, 0x1f}, pps = {0x68, (byte) 0xce, 0x3c}, idr = {0x65, (byte) 0x88, 0x01};
        try (Socket sender = new Socket("127.0.0.1", announced(activity, 0).getPort())) {
            DataOutputStream out = new DataOutputStream(sender.getOutputStream());
            // Type 1 carries an H.264 frame with SPS, PPS and IDR as length-prefixed units.
            send(out, 1, units(sps, pps, idr));
            await(() -> sink.renderedFrames > 0);
            // Rendering implies the parameter sets went to the decoder first.
            assertTrue(sink.parametersSent);
            // Idling one second of main-looper time lets delayed UI work run, after which the
            // overlay is hidden.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, activity.controlView.getVisibility());
            ViewGroup.LayoutParams size = activity.surfaceView.getLayoutParams();
            // The surface is resized to the 1920:1080 aspect ratio within 0.01.
            assertEquals(1920.0 / 1080, (double) size.width / size.height, 0.01);

            // An H.265 frame switches the decoder; its parameter sets include a VPS.
            send(out, 2, units(new byte[] {0x40, 0x01, 0x0c}, new byte[] {0x42, 0x01, 0x01},
                    new byte[] {0x44, 0x01, (byte) 0xc1}, new byte[] {0x26, 0x01, (byte) 0xaf}));
            await(() -> sink.h265 && sink.parametersSent && sink.vps != null);

            // Type 6 ends the session: decoding stops, the SPS is cleared and the overlay shows
            // again.
            send(out, 6, new byte[0]);
            await(() -> !sink.decoding && sink.sps == null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.controlView.getVisibility());

            // Another type 1 frame starts H.264 decoding again after the session end.
            send(out, 1, units(sps, pps, idr));
            await(() -> sink.renderedFrames > 0 && !sink.h265);
        }
    }

    @Test
    public void mirroredSoundPlaysFollowsVolumeAndFlushes() throws Exception {
        MainActivity activity = start();
        AudioSink sink = NativeBridge.getAudioSink();
        List<Integer> written = new ArrayList<>();
        // The listener runs on the audio thread, so the list is locked.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (written) { written.add(data.length); }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try (Socket sender = new Socket("127.0.0.1", announced(activity, 0).getPort())) {
            DataOutputStream out = new DataOutputStream(sender.getOutputStream());
            byte[] packet = new byte[4097];
            // Every 4097-byte packet is expected to give 4096 bytes to the track, as the final
            // check on written shows.
            packet[0] = 96;
            for (int i = 0; i < 4; i++) send(out, 3, packet);
            // Four 4096-byte packets pass the 15360-byte prebuffer, so the track plays.
            await(() -> sink.receivedCount == 4 && sink.track.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING);
            // 4 packets x 4096 bytes is 16384 bytes, which at 4 bytes per frame puts the head at
            // 4096.
            await(() -> sink.track.getPlaybackHeadPosition() == 4 * 4096 / 4);

            // This short packet moves the head by one 4-byte frame but does not raise
            // receivedCount.
            send(out, 3, new byte[] {0, 1, 2, 3, 4});
            await(() -> sink.track.getPlaybackHeadPosition() == 4 * 4096 / 4 + 1);
            assertEquals(4, sink.receivedCount);

            // Type 4 carries a big-endian float; -20 is expected to set the left volume to 0.1.
            send(out, 4, ByteBuffer.allocate(4).putFloat(-20f).array());
            await(() -> Math.abs((float) ReflectionHelpers.getField(sink.track, "mLeftVolume") - 0.1f) < 1e-4);

            // Type 5 flushes: head position back to 0 and the queue emptied.
            send(out, 5, new byte[0]);
            await(() -> sink.track.getPlaybackHeadPosition() == 0 && sink.queue.isEmpty());
        } finally {
            // Removed in finally so the static listener list does not leak into other tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
        synchronized (written) { assertTrue(written.contains(4096)); }
    }

    @Test
    public void restartAndStopUnregisterAndRegisterAgain() throws Exception {
        MainActivity activity = start();
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        List<NsdManager.RegistrationListener> before = new ArrayList<>(activity.airPlayServer.listeners);
        ((ViewGroup) activity.controlView.getChildAt(3)).getChildAt(3).performClick();
        assertEquals("Avvio del ricevitore…", status(activity));
        settle(activity);
        // The old registration is gone and two new ones replace it.
        assertNull(shadowOf(nsd).getRegisteredServiceInfo(before.get(0)));
        assertEquals(2, activity.airPlayServer.listeners.size());
        assertEquals("● Pronto a ricevere", status(activity));

        // A confirmation or failure from before the restart belongs to an older generation.
        ((RegistrationCallback) before.get(1)).onRegistrationFailed(null, 0);
        settle(activity);
        assertEquals("● Pronto a ricevere", status(activity));
        ((RegistrationCallback) activity.airPlayServer.listeners.get(0)).onRegistrationFailed(null, 0);
        settle(activity);
        assertEquals("⚠ La TV non è visibile sulla rete. Verifica la connessione e riprova.", status(activity));

        List<NsdManager.RegistrationListener> registered = new ArrayList<>(activity.airPlayServer.listeners);
        // Removed from started so stopAll does not stop it a second time.
        ActivityController<MainActivity> controller = started.remove(0).pause().stop();
        settle(activity);
        controller.destroy();
        assertTrue(activity.airPlayServer.listeners.isEmpty());
        assertNull(shadowOf(nsd).getRegisteredServiceInfo(registered.get(0)));
        // Destroying the activity clears the listeners, unregisters the service, stops the decoder
        // and drops the audio track.
        assertTrue(!NativeBridge.getVideoSink().decoding && NativeBridge.getAudioSink().track == null);
    }

    @Test
    public void receiverThatCannotListenSaysSo() throws Exception {
        // Holding a loopback port, then pointing airplay.port at it, makes the receiver's listen
        // fail.
        try (ServerSocket taken = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            System.setProperty("airplay.port", String.valueOf(taken.getLocalPort()));
            MainActivity activity = start();
            assertEquals("⚠ Il ricevitore non è partito. Riprova.", status(activity));
            // No service is announced when listening fails.
            assertTrue(activity.airPlayServer.listeners.isEmpty());
        }
    }

    @Test
    public void helpAndAboutButtonsOpenTheirDialogs() throws Exception {
        MainActivity activity = start();
        ViewGroup buttons = (ViewGroup) activity.controlView.getChildAt(3);
        // Button 0 opens the help dialog and button 2 the about dialog, whose title joins the app
        // name and version.
        buttons.getChildAt(0).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dal Mac alla TV", shadowOf(help).getTitle().toString());
        buttons.getChildAt(2).performClick();
        assertEquals("garsaNo · 1.0.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
