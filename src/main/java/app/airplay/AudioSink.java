/*
 * Owns the AAC decoder, the PCM AudioTrack and the frame queue that feeds the decode thread.
 * StartupTask fills in decoder, track and thread. The DecodeTask loop polls the queue, calls
 * resumeTrack once enough audio is prebuffered, writes through writePcm and calls logStats.
 * trackLock guards every access to track, so release() can null it while the decode thread writes;
 * the object's own monitor serialises flush, release and the rebuild in StartupTask.
 */
package app.airplay;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 音频解码与播放：解码线程见 {@link DecodeTask}。
 */
public final class AudioSink {
    private static final String TAG = "AudioSink";

    /**
     * Passed to the decoder as its csd-0 codec-specific data.
     */
    public static final byte[] AAC_CONFIG = {(byte) 0xF8, (byte) 0xE8, 0x50, 0x00};

    /** 待解码的音频帧 */
    public final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(512);
    /** 保护 track 的锁 */
    public final Object trackLock = new Object();
    public MediaCodec decoder;
    public volatile AudioTrack track;
    public volatile boolean running;
    public Thread thread;
    /** 5s 统计窗口内的解码输出峰值（读完清零） */
    public int peak;
    /**
     * Playback-head position and underrun count from the previous logStats call, so each log line
     * reports the change over one window.
     */
    public long lastPlayHead;
    public long lastUnderrunCount;
    public volatile long droppedCount;
    public volatile long receivedCount;
    /**
     * Space-separated distinct decoder output sizes for the current stats window; logStats clears
     * it.
     */
    public final StringBuilder sizeLog = new StringBuilder();

    public final synchronized void flush() {
        queue.clear();
        synchronized (trackLock) {
            // Only a playing track is paused, flushed and restarted, which discards its buffered
            // PCM; a paused or missing track is left alone.
            if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.pause(); track.flush(); track.play();
            }
        }
        Log.i(TAG, "FLUSH: 已清空音频队列与缓冲");
    }

    public final void logStats() {
        long ur; long ph;
        synchronized (trackLock) {
            if (track == null) return;
            try { ur = track.getUnderrunCount(); } catch (Exception ignored) { ur = 0; }
            // The head position is an unsigned 32-bit frame count returned as an int; masking
            // keeps it positive past 2^31, so the difference below stays correct.
            ph = track.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        }
        // At 44100 Hz a full 5 s window should advance about 220500 frames.
        long dph = ph - lastPlayHead; lastPlayHead = ph;
        Log.i(TAG, "统计: 队列=" + queue.size() + " 收=" + receivedCount
                + " 丢=" + droppedCount + " underrun=" + ur + " (+" + (ur - lastUnderrunCount) + ")"
                + " 播放头+" + dph + "帧/5s(应≈220500) 峰值=" + peak + "/32767"
                + " 尺寸[" + sizeLog + "]");
        peak = 0;
        lastUnderrunCount = ur;
        sizeLog.setLength(0);
    }

    /** 由解码线程在预缓冲攒够后调用：开始播放 */
    public final void resumeTrack() {
        synchronized (trackLock) {
            if (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                track.play();
            }
        }
    }

    public final synchronized void release() {
        // Cleared first so the decode loop and writePcm exit; the thread is joined before the
        // codec is stopped, so the decoder is not in use while it is released.
        running = false;
        ThreadJoiner.joinThread(thread);
        thread = null;
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (IllegalStateException e) {
                // stop 失败时照常释放。
            } finally {
                decoder.release();
                decoder = null;
            }
        }
        synchronized (trackLock) {
            if (track != null) { track.stop(); track.release(); track = null; }
        }
        queue.clear();
    }

    /** 写满为止；AudioTrack 出错或线程停止时立即返回。 */
    public final void writePcm(byte[] data, int length) {
        int offset = 0;
        while (running && offset < length) {
            int w;
            synchronized (trackLock) {
                if (track == null) return;
                // Non-blocking write under the lock; the lock is held for only one call, so
                // release can take it between writes.
                w = track.write(data, offset, length - offset, AudioTrack.WRITE_NON_BLOCKING);
            }
            if (w < 0) {
                Log.w(TAG, "PCM 写入失败: " + w);
                return;
            }
            // The track buffer is full: wait 2 ms, then retry with the remaining bytes.
            if (w == 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag so the decode loop can see it.
                    Thread.currentThread().interrupt();
                    return;
                }
                continue;
            }
            offset += w;
        }
    }
}
