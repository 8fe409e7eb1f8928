/*
 * Dispatches on kind: 0 treats payload as the Surface and starts a playback session, and any other
 * kind shows an about dialog titled with payload. A session starts only when the activity is
 * resumed and the surface is valid. It hands the surface to the native side and the video sink,
 * rebuilds the audio sink from scratch, then starts the native receiver if it is not already
 * running. That start bumps the server generation, so callbacks from an earlier start are ignored,
 * and arms a 15 s registration timeout.
 */
package app.airplay;

import android.app.AlertDialog;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import it.garsano.tv.MainActivity;
import it.garsano.tv.NativeBridge;

import java.nio.ByteBuffer;

/**
 * 按 {@code kind} 分派：0 启动播放与接收器，其余显示版本说明。
 */
public final class StartupTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;  // 按 kind 转型

    public StartupTask(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: { // 启动视频、音频与接收器（payload 为 surface）
                Surface surface = (Surface) payload;
                if (activity.resumed) {
                if (surface.isValid()) {
                    NativeBridge.setSurface(surface);
                    NativeBridge.getVideoSink().startDecoder(false, surface);
                    {
            AudioSink audioSink = NativeBridge.getAudioSink();
            // The sink's monitor keeps this rebuild from overlapping flush or release.
            synchronized (audioSink) {
                // Releases any previous decoder, track and thread first, so repeated starts do not
                // leave two decode threads running.
                audioSink.release();
                try {
                    int rate = 44100;
                    MediaFormat format = MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_AAC, rate, 2);
                    format.setInteger(
                            MediaFormat.KEY_AAC_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AACObjectELD);
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(AudioSink.AAC_CONFIG));
                    audioSink.decoder = MediaCodec.createDecoderByType(
                            MediaFormat.MIMETYPE_AUDIO_AAC);
                    audioSink.decoder.configure(format, null, null, 0);
                    audioSink.decoder.start();

                    int channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                    int bytesPerFrame = 4;
                    int trackBuffer = AudioTrack.getMinBufferSize(
                            rate, channelMask, AudioFormat.ENCODING_PCM_16BIT) * 8;
                    // The track is built but not played here; the decode thread calls resumeTrack
                    // after prebuffering.
                    audioSink.track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setSampleRate(rate)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setChannelMask(channelMask)
                                    .build())
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .setBufferSizeInBytes(trackBuffer)
                            .build();
                    // Set before the thread starts; otherwise the decode loop would see false and
                    // exit at once.
                    audioSink.running = true;
                    audioSink.droppedCount = 0;
                    audioSink.receivedCount = 0;
                    audioSink.thread = new Thread(new DecodeTask(audioSink, 0), "audiosink");
                    audioSink.thread.start();
                    Log.i(
                            "AudioSink",
                            "启动: trackBuffer=" + trackBuffer + "B ("
                                    + (trackBuffer / bytesPerFrame * 1000 / rate) + "ms)");
                } catch (Exception e) {
                    // On any failure, releases whatever was created so the sink is not left with a
                    // decoder but no track or thread.
                    audioSink.release(); // 防半开状态
                    Log.e("AudioSink", "启动失败", e);
                }
            }
        }
                    AirPlayServer server = activity.airPlayServer;
                    // A receiver that is already running is kept, so a new surface only restarts
                    // the sinks.
                    if (!server.running) {
                        server.running = true;
                        synchronized (server) {
                            // Incremented under the server lock that the callbacks check, which
                            // invalidates any listener or timeout from an earlier start.
                            server.generation++;
                            server.registeredCount = 0;
                        }
                        // The server is set as the native listener before the native start.
                        NativeBridge.setListener(server);
                        NativeBridge.nativeSetInfo(
                                "garsaNo", server.deviceId, false);
                        NativeBridge.nativeSetFilesDir(
                                server.context.getFilesDir().getAbsolutePath());
                        // A nonzero result is a failure: state 3 is reported and running is
                        // cleared so a later start can try again.
                        if (NativeBridge.nativeStart() != 0) {
                            server.listener.showStatus(
                                    3,
                                    "Il ricevitore non è partito. Riprova.");
                            server.running = false;
                        } else {
                            server.handler.postDelayed(
                                    new RegistrationTimeout(server, server.generation), 15000);
                        }
                    }
                }
            }
            return;
            }
            default: { // 版本说明弹窗
                // About dialog; payload appears in the title through string concatenation.
                new AlertDialog.Builder(activity)
                        .setTitle("garsaNo · " + payload)
                        .setMessage("Un progetto Northwind, nella stessa famiglia di streaMDC.\n\n"
                                + "Ricevitore AirPlay per Fire TV con Fire OS. Non compatibile con Vega OS.\n\n"
                                + "Nessuna registrazione dello schermo o dell’audio. "
                                + "Ricevitore senza PIN, attivo mentre l’app è aperta.\n\n"
                                + "Software GPL-3.0 basato su UxPlay. Sorgenti e licenze: receiver.example/#opensource")
                        .setPositiveButton("Chiudi", null)
                        .show();
                return;
            }
        }
    }
}
