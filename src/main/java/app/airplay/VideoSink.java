/*
 * Turns incoming video frames into input for a hardware MediaCodec decoder that renders straight
 * to a Surface. prepareFrame rewrites length-prefixed NAL units as Annex B. collectParameterSets
 * keeps the latest VPS, SPS and PPS, and sendParameters hands them to the codec once per decoder.
 * startDecoder and release share the object lock and own codec and thread. The decode loop drains
 * frameQueue into the codec while decoding is true and reports size changes through adjustLayout.
 * release clears decoding and joins the thread before freeing the codec, so the loop never uses a
 * released codec.
 */
package app.airplay;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import it.garsano.tv.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 视频解码：硬件解码器直接渲染到 Surface；解码线程见 {@link DecodeTask}。
 */
public final class VideoSink {
    private static final String TAG = "VideoSink";

    /** 当前界面，用于在主线程调整画面比例 */
    public static volatile StatusListener host;
    public volatile Surface surface;
    /**
     * Picks the MIME type in startDecoder and how collectParameterSets reads NAL types; switching
     * it drops the stored parameter sets.
     */
    public volatile boolean h265;
    /**
     * Read by the decode loop on every pass; startDecoder sets it only once the codec is running,
     * and release clears it before joining.
     */
    public volatile boolean decoding;
    /** 参数集（含起始码），每个解码器发送一次 */
    public byte[] vps, sps, pps;
    /**
     * Reset by release, so every newly started decoder gets the parameter sets once.
     */
    public boolean parametersSent;
    /**
     * Bounded to 120 frames; release clears it so frames meant for an old decoder never reach the
     * next one.
     */
    public final LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<>(120);
    /**
     * Counts output buffers rendered to the surface, codec-config outputs excluded; only the
     * decode loop increments it.
     */
    public volatile int renderedFrames;
    public MediaCodec codec;
    public Thread thread;

    /** Stops any running decoder, then starts one for the codec on the surface. */
    public final synchronized void startDecoder(boolean h265, Surface surface) {
        // release runs first under the same reentrant lock, so the old thread is joined and the
        // old codec freed before new ones exist.
        release();
        // Parameter sets of the other codec are of no use to this decoder.
        if (this.h265 != h265) vps = sps = pps = null;
        this.h265 = h265;
        this.surface = surface;
        String mime = h265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        try {
            codec = MediaCodec.createDecoderByType(mime);
            // 1920x1080 is only the starting size; the size the decoder reports later reaches
            // adjustLayout as an output format change.
            codec.configure(MediaFormat.createVideoFormat(mime, 1920, 1080), surface, null, 0);
            codec.start();
            // decoding must be true before the thread starts, or the loop exits at once.
            decoding = true;
            thread = new Thread(new DecodeTask(this, 1), "videosink");
            thread.start();
            Log.i(TAG, "启动: " + mime);
        } catch (Exception e) {
            Log.e(TAG, "启动失败", e);
            release();
        }
    }

    /**
     * Ends the decode thread, then frees the codec. The thread never takes this lock, so callers
     * holding it can wait for the thread.
     */
    public final synchronized void release() {
        decoding = false;
        // With decoding already false, the loop ends within its 10 ms poll and 10 ms dequeue
        // waits, so this join returns.
        ThreadJoiner.joinThread(thread);
        thread = null;
        frameQueue.clear();
        parametersSent = false;
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                // stop 失败时照常释放。
            } finally {
                codec.release();
                codec = null;
            }
        }
    }

    /**
     * Turns NAL units with 4-byte big-endian length prefixes into Annex B start codes. A frame
     * that already starts with a start code, or whose lengths do not add up, is returned as is.
     */
    public static byte[] prepareFrame(byte[] data) {
        // A leading 3- or 4-byte start code means the frame is already Annex B, and the same array
        // comes back.
        if (startCodeLength(data, 0) > 0) return data;
        int offset = 0;
        // First pass only validates: each 4-byte length must be positive and fit in the bytes
        // left, so a frame is never half converted.
        while (offset + 4 <= data.length) {
            int length = ByteBuffer.wrap(data, offset, 4).getInt();
            if (length <= 0 || length > data.length - offset - 4) return data;
            offset += 4 + length;
        }
        // Leftover bytes too short for another prefix also keep the frame as is. Example:
        // {0,0,0,2,0x67,1,0,0,0,1,0x68} advances to 6, then 11, equal to the length, so it is
        // converted.
        if (offset != data.length) return data;
        // The copy leaves the caller's array untouched; lengths are read from data because the
        // copy's prefixes are overwritten as the loop goes.
        byte[] frame = data.clone();
        for (offset = 0; offset < frame.length; ) {
            int length = ByteBuffer.wrap(data, offset, 4).getInt();
            frame[offset] = 0; frame[offset + 1] = 0; frame[offset + 2] = 0; frame[offset + 3] = 1;
            offset += 4 + length;
        }
        return frame;
    }

    /** Keeps the latest VPS (H.265 only), SPS and PPS found in an Annex B frame. */
    public final void collectParameterSets(byte[] frame) {
        int start = nextStartCode(frame, 0);
        while (start >= 0) {
            int payload = start + startCodeLength(frame, start);
            int next = nextStartCode(frame, payload);
            // A unit runs to the next start code or the frame end and keeps its own start code, so
            // sendParameters can join units as they are.
            int end = next < 0 ? frame.length : next;
            if (payload < end) {
                // H.264 keeps the type in the low 5 bits (7 SPS, 8 PPS); H.265 in bits 1-6
                // (32 VPS, 33 SPS, 34 PPS).
                int type = h265 ? (frame[payload] >> 1) & 0x3F : frame[payload] & 0x1F;
                // Example: H.265 byte 0x40 >> 1 is 32 (VPS), 0x42 gives 33, 0x44 gives 34; H.264
                // byte 0x67 & 0x1F is 7. A later unit of a type replaces the earlier one.
                byte[] unit = Arrays.copyOfRange(frame, start, end);
                if (h265 && type == 32) vps = unit;
                else if (type == (h265 ? 33 : 7)) sps = unit;
                else if (type == (h265 ? 34 : 8)) pps = unit;
            }
            start = next;
        }
    }

    /** Queues the parameter sets as codec config; left unsent to retry with the next frame. */
    public final void sendParameters() {
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        // All sets go out in one config buffer, in VPS, SPS, PPS order.
        if (h265) config.write(vps, 0, vps.length);
        config.write(sps, 0, sps.length);
        config.write(pps, 0, pps.length);
        byte[] bytes = config.toByteArray();
        try {
            // Waits up to 100 000 µs (100 ms) for an input buffer.
            int index = codec.dequeueInputBuffer(100000);
            if (index < 0) return;
            ByteBuffer in = codec.getInputBuffer(index);
            ((Buffer) in).clear();
            in.put(bytes);
            codec.queueInputBuffer(index, 0, bytes.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            // Set only after queueing succeeds, so an exception leaves the sets to be sent again.
            parametersSent = true;
        } catch (Exception e) {
            Log.e(TAG, "参数集发送失败", e);
        }
    }

    /** 解码线程：送入排队的帧，把输出渲染到 Surface。 */
    public static void runLoop(VideoSink sink) {
        // Read once; release joins this thread before freeing the codec, so the reference stays
        // usable for the whole loop.
        MediaCodec codec = sink.codec;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (sink.decoding) {
            try {
                // The 10 ms poll timeout lets the loop recheck decoding while no frame arrives.
                byte[] frame = sink.frameQueue.poll(10, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    int index = codec.dequeueInputBuffer(10000);
                    // Without a free input buffer the frame is dropped, so latency stays low.
                    if (index >= 0) {
                        ByteBuffer in = codec.getInputBuffer(index);
                        ((Buffer) in).clear();
                        in.put(frame);
                        // Presentation time is monotonic time in microseconds.
                        codec.queueInputBuffer(index, 0, frame.length, System.nanoTime() / 1000L, 0);
                    }
                }
                int out;
                // Timeout 0 drains every ready output without blocking; other negative codes are
                // skipped.
                while ((out = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (out >= 0) {
                        codec.releaseOutputBuffer(out, true);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) sink.renderedFrames++;
                    } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        adjustLayout(codec.getOutputFormat());
                    }
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                // Other errors end only this pass; during shutdown they are not logged.
                if (sink.decoding) Log.e(TAG, "解码异常", e);
            }
        }
    }

    /** Posts the video size to the activity, using the crop rectangle when the decoder gives one. */
    public static void adjustLayout(MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (format.containsKey("crop-right") && format.containsKey("crop-bottom")) {
            // Crop bounds are inclusive, hence + 1: crop-left 0 and crop-right 1919 give a width
            // of 1920.
            width = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
            height = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
        }
        // Read once into a local, as another thread may change host between check and use.
        StatusListener listener = host;
        if (listener instanceof StatusReporter) {
            MainActivity activity = ((StatusReporter) listener).activity;
            // The decode thread must not touch views, so the resize is posted to the main thread.
            activity.mainHandler.post(new LayoutAdjuster(activity, width, height));
        }
    }

    /** Length of the start code at offset (3 or 4), or 0 when there is none. */
    public static int startCodeLength(byte[] data, int offset) {
        // Example: {0,0,1} gives 3 and {0,0,0,1} gives 4; the bounds checks keep reads inside the
        // array.
        if (offset + 3 <= data.length && data[offset] == 0 && data[offset + 1] == 0) {
            if (data[offset + 2] == 1) return 3;
            if (offset + 4 <= data.length && data[offset + 2] == 0 && data[offset + 3] == 1) return 4;
        }
        return 0;
    }

    /**
     * Returns the first start code index at or after from, or -1; a 4-byte code is found at its
     * first zero.
     */
    public static int nextStartCode(byte[] data, int from) {
        for (int i = from; i + 3 <= data.length; i++) {
            if (startCodeLength(data, i) > 0) return i;
        }
        return -1;
    }
}
