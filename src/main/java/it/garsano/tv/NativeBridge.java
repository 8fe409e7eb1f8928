/*
 * Static bridge between the native library loaded in the static block and the Java side. Native
 * code calls the c-prefixed methods to publish NSD services, push video and audio buffers, flush
 * audio, end a session and set the volume. Shared state lives in volatile static fields and in two
 * static sinks. Video work is serialized by locking the VideoSink, and service registration by
 * locking the AirPlayServer that is held as the listener. Each pushed buffer is copied into a new
 * array of exactly len bytes before use.
 */
package it.garsano.tv;

import app.airplay.AirPlayServer;
import app.airplay.AudioSink;
import app.airplay.MainActions;
import app.airplay.NativeListener;
import app.airplay.RegistrationCallback;
import airplay.SessionListener;
import app.airplay.StatusListener;
import app.airplay.StatusReporter;
import app.airplay.VideoSink;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;
import android.view.Surface;

public class NativeBridge {
    /**
     * cRegister casts this to AirPlayServer and registers nothing while it is null.
     */
    private static volatile NativeListener listener;
    /**
     * MainActivity sets this in onStart and clears it in onStop; cSessionEnd casts it to
     * StatusReporter to reach the activity.
     */
    private static volatile StatusListener sessionEndListener;
    private static volatile SessionListener sessionListener;
    /**
     * Holds one of STATE_STARTING, STATE_READY or STATE_FAILED, starting as STATE_STARTING.
     */
    private static volatile int serviceState = 0;
    private static final VideoSink videoSink = new VideoSink();
    private static final AudioSink audioSink = new AudioSink();
    private static volatile Surface surface = null;
    private static volatile boolean videoH265 = false;
    /**
     * Wall-clock time of the last accepted video frame in milliseconds; 0 means no frame has
     * arrived since the class loaded or since cSessionEnd reset it.
     */
    private static volatile long lastVideoFrame = 0;

    static {
        // Loaded once when the class initializes, before any native method can be called.
        System.loadLibrary("airplay-jni");
    }

    /** Milliseconds since the last video frame, or Long.MAX_VALUE if none has arrived. */
    public static long videoIdleMs() {
        // For example, a frame stored at 10000 and read at 10250 gives 250.
        return lastVideoFrame == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastVideoFrame;
    }

    public static Surface getSurface() { return surface; }
    public static boolean isVideoH265() { return videoH265; }
    public static final int STATE_STARTING = 0;
    public static final int STATE_READY    = 1;
    public static final int STATE_FAILED   = 2;
    public static int getServiceState() { return serviceState; }
    public static void setServiceState(int state) { serviceState = state; }
    public static void setSurface(Surface surf) { surface = surf; }

    // ---- Native methods ----
    public static native int  nativeStart();
    public static native void nativeStop();
    public static native void nativeSetInfo(String name, String deviceId, boolean h265Supported);
    public static native void nativeSetFilesDir(String dir);
    public static native void nativeConnectSurface(Surface surf);
    public static native void nativeDisconnectSurface();

    public static void setListener(NativeListener l) { listener = l; }
    public static void setSessionListener(SessionListener l) { }
    public static void setSessionEndListener(StatusListener l) { sessionEndListener = l; }
    /**
     * Clears the listener only if l is still the current one, so a listener that has already been
     * replaced cannot remove the newer one.
     */
    public static void clearSessionEndListener(StatusListener l) {
        if (sessionEndListener == l) sessionEndListener = null;
    }
    public static VideoSink getVideoSink() { return videoSink; }
    public static AudioSink getAudioSink() { return audioSink; }

    /**
     * Uses the AirPlay service type; cRegisterRaop takes the same path with the RAOP type and TXT
     * set.
     */
    public static void cRegisterAirplay(String name, String hostname, String mac, int port, String pk) { cRegister(name, hostname, mac, port, pk, true); }
    public static void cRegisterRaop(String name, String hostname, String mac, int port, String pk) { cRegister(name, hostname, mac, port, pk, false); }

    // Publishes the AirPlay or RAOP service over NSD with its TXT records.
    private static void cRegister(String name, String hostname, String mac, int port, String pk, boolean isAirplay) {
        Log.i("NativeBridge", "注册 " + hostname + " " + name + ":" + port);
        if (listener != null) {
            AirPlayServer server = (AirPlayServer) listener;
            // Reading running and generation and adding the callback happen under the server's
            // lock.
            synchronized (server) {
                // When the server is not running, nothing is registered. The generation is read
                // under the same lock and handed to the callback together with the server.
                if (server.running) {
                    int generation = server.generation;
                    NsdServiceInfo info = new NsdServiceInfo();
                    info.setServiceName(name);
                    info.setServiceType(isAirplay ? "_airplay._tcp." : "_raop._tcp.");
                    info.setPort(port);
                    // The TXT attributes common to both service types are set first, and the
                    // type-specific ones follow.
                    info.setAttribute("deviceid", mac);
                    info.setAttribute("pk", pk);
                    info.setAttribute("srcvers", "220.68");
                    info.setAttribute("vv", "2");
                    info.setAttribute("pw", "false");
                    if (isAirplay) {
                        info.setAttribute("features", "0x527FFFF7,0x1E");
                        info.setAttribute("model", "AppleTV3,2");
                        info.setAttribute("flags", "0x4");
                        info.setAttribute("pi", server.pairingId);
                        info.setAttribute("vn", "65537");
                        info.setAttribute("protovers", "1.1");
                        info.setAttribute("acl", "0");
                        info.setAttribute("rsf", "0");
                        info.setAttribute("gcgl", "0");
                    } else {
                        // RAOP TXT pairs, set in table order; each inner array holds the key and
                        // then the value.
                        String[][] txtRecords = {{"ch", "2"}, {"cn", "0,1,2,3"}, {"da", "true"}, {"et", "0,3,5"},
                                {"ft", "0x5A7FFEE6,0x0"}, {"am", "AppleTV3,2"}, {"md", "0,1,2"}, {"sf", "0x4"},
                                {"sr", "44100"}, {"ss", "16"}, {"sv", "false"}, {"tp", "UDP"}, {"txtvers", "1"},
                                {"vs", "220.68"}, {"vn", "65537"}};
                        for (String[] record : txtRecords) {
                            info.setAttribute(record[0], record[1]);
                        }
                    }
                    RegistrationCallback callback = new RegistrationCallback(server, generation);
                    // The callback is stored in server.listeners before registering, so it stays
                    // recorded even if registerService throws.
                    server.listeners.add(callback);
                    try {
                        server.nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, callback);
                    } catch (RuntimeException e) {
                        // A registerService exception is reported to the same callback as a
                        // failure with error code -1, so both failure paths go through
                        // onRegistrationFailed.
                        callback.onRegistrationFailed(info, -1);
                    }
                }
            }
        }
    }

    public static void cPushVideo(byte[] data, int len, boolean h265) {
        // Rejects null data, non-positive lengths, lengths past the array, and anything over 4 <<
        // 20 = 4,194,304 bytes. A rejected frame leaves videoH265 and lastVideoFrame untouched.
        if (data == null || len <= 0 || len > data.length || len > 4 << 20) return;
        videoH265 = h265;
        // Updated before the decoder check, so a frame later dropped for lack of a valid surface
        // still counts as activity for videoIdleMs.
        lastVideoFrame = System.currentTimeMillis();
        byte[] buf = new byte[len];
        System.arraycopy(data, 0, buf, 0, len);
        // Every decoder state change below happens under the VideoSink lock, which cSessionEnd
        // also takes.
        synchronized (videoSink) {
            // (Re)start the decoder when the codec changes or it is not running yet.
            if (videoSink.h265 != h265 || !videoSink.decoding) {
                Surface output = videoSink.surface;
                // Without a valid output surface the frame is dropped rather than queued.
                if (output == null || !output.isValid()) return;
                videoSink.startDecoder(h265, videoSink.surface);
                // If startDecoder did not leave the sink decoding, the frame is dropped.
                if (!videoSink.decoding) return;
            }
            byte[] frame = VideoSink.prepareFrame(buf);
            videoSink.collectParameterSets(frame);
            // Parameter sets are sent once per decoder session, after both SPS and PPS have been
            // seen, plus VPS for H.265. cSessionEnd clears them and parametersSent for the next
            // session.
            if (!videoSink.parametersSent && videoSink.sps != null && videoSink.pps != null
                    && (!videoSink.h265 || videoSink.vps != null)) {
                videoSink.sendParameters();
            }
            if (videoSink.decoding) {
                videoSink.frameQueue.offer(frame);
            }
        }
    }

    public static void cPushAudio(byte[] data, int len, byte type) {
        // The limit is 64 * 1024 = 65,536 bytes per buffer.
        if (data == null || len <= 0 || len > data.length || len > 64 * 1024) return;
        byte[] buf = new byte[len];
        System.arraycopy(data, 0, buf, 0, len);
        // Type 0 is written directly once the track plays. Other types are queued, and a full queue counts
        // as a drop.
        if (type == 0) {
            // While the sink is not running, type 0 buffers are discarded.
            if (audioSink.running) {
                audioSink.resumeTrack();
                audioSink.writePcm(buf, len);
            }
        } else {
            if (audioSink.running) {
                // receivedCount counts every queued-type buffer that arrives while the sink runs,
                // so receivedCount minus droppedCount is the number actually queued.
                audioSink.receivedCount += 1;
                if (!audioSink.queue.offer(buf)) {
                    audioSink.droppedCount += 1;
                }
            }
        }
    }

    public static void cAudioFlush() {
        // Errors are logged and swallowed so that they do not propagate back to the native caller.
        try { audioSink.flush(); } catch (Exception e) { Log.e("AudioSink", "flush 失败", e); }
    }

    public static void cSessionEnd() {
        Log.i("NativeBridge", "镜像会话结束");
        // Resetting to 0 makes videoIdleMs report Long.MAX_VALUE until the next frame arrives.
        lastVideoFrame = 0;
        // Read once into a local, so a concurrent clear between the null check and the cast does
        // not affect this call.
        StatusListener endListener = sessionEndListener;
        if (endListener != null) {
            try {
                MainActivity act = ((StatusReporter) endListener).activity;
                VideoSink sink = getVideoSink();
                // Takes the same lock as cPushVideo, so a frame push cannot interleave with the
                // reset of the decoder state.
                synchronized (sink) {
                    sink.release();
                    sink.renderedFrames = 0;
                    sink.vps = null;
                    sink.sps = null;
                    sink.pps = null;
                    sink.parametersSent = false;
                }
                // The follow-up MainActions runs on the main thread through the activity's
                // handler.
                act.mainHandler.post(new MainActions(act, 1));
            } catch (Exception e) { Log.e("NativeBridge", "会话结束处理失败", e); }
        }
    }

    // Converts the volume in decibels to a linear gain.
    public static void cSetVolume(float db) {
        // For example, -6 dB gives 10^(-0.3) ≈ 0.5012, 0 dB gives 1.0, and -20 dB gives 0.1.
        double gain = Math.pow(10.0, db / 20.0);
        Log.i("AudioSink", "音量: " + db + "dB → 增益 " + String.format("%.4f", gain));
        // trackLock guards track, so the gain is applied only if a track exists at that moment;
        // otherwise the call only logs.
        synchronized (audioSink.trackLock) {
            if (audioSink.track != null) {
                audioSink.track.setVolume((float) gain);
            }
        }
    }
}
