/*
 * Thread body for the playback pipelines: kind 0 runs the audio decode loop on an AudioSink, and
 * any other kind hands a VideoSink to VideoSink.runLoop. The audio loop takes compressed frames
 * from the sink's queue, feeds them to the MediaCodec, drains every ready output buffer, tracks
 * the peak sample, starts the AudioTrack once the prebuffer is full and writes PCM through
 * writePcm. It exits when running is cleared or the thread is interrupted, and logs stats at most
 * once every 5 s while data flows.
 */
package app.airplay;

import android.media.MediaCodec;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * 按 {@code kind} 分派的线程体：0 为音频解码循环，其余交给视频输出。
 */
public final class DecodeTask implements Runnable {
    public final int kind;
    public final Object target;

    public DecodeTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {  // AudioSink: 解码循环
                final AudioSink self = (AudioSink) target;
                {
            // Raises the thread to urgent-audio priority; if that fails, decoding continues
            // anyway.
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (Exception ignored) {}
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            // Reused output buffer, grown when a decoded chunk is larger than 8192 bytes.
            byte[] pcm = new byte[8192];
            byte[] pending = null;           // 因输入缓冲满而未送入的帧，下轮优先送
            long lastLogTime = 0;
            boolean prebuffering = true;      // 预缓冲：攒到阈值再 play()
            int prebufferedBytes = 0;
            while (self.running) {
                try {
                    // A held frame is retried before any new frame is polled, which keeps frames
                    // in order; the 50 ms poll timeout lets the loop recheck running.
                    byte[] frame = pending != null ? pending : self.queue.poll(50, TimeUnit.MILLISECONDS);
                    boolean fed = false;
                    if (frame != null) {
                        // 先尝试送入，成功后才清除暂存帧
                        int idx = self.decoder.dequeueInputBuffer(0);
                        if (idx >= 0) {
                            pending = null; fed = true;
                            ByteBuffer in = self.decoder.getInputBuffer(idx);
                            ((Buffer) in).clear();
                            in.put(frame);
                            // The presentation time is the current System.nanoTime value converted
                            // to microseconds.
                            self.decoder.queueInputBuffer(idx, 0, frame.length, System.nanoTime() / 1000L, 0);
                        } else {
                            pending = frame;  // 暂存，下轮优先送入
                            Thread.sleep(2);  // 输入缓冲满，稍等
                        }
                    }
                    boolean wrote = false;
                    // 尽量多取已解出的帧
                    while (self.running) {
                        // After a frame was fed, only buffers that are already ready are taken;
                        // when nothing was fed, it waits up to 10 ms for output so an idle loop
                        // does not spin.
                        int oi = self.decoder.dequeueOutputBuffer(bi, fed ? 0 : 10000);
                        if (oi >= 0) {
                            ByteBuffer out = self.decoder.getOutputBuffer(oi);
                            if (out != null && bi.size > 0) {
                                if (pcm.length < bi.size) pcm = new byte[bi.size];
                                ((Buffer) out).position(bi.offset);
                                out.get(pcm, 0, bi.size);
                                // 峰值统计（小端 16-bit）
                                int m = self.peak;
                                // Reads byte pairs as little-endian signed 16-bit samples; a
                                // trailing odd byte is skipped.
                                for (int i = 0; i + 1 < bi.size; i += 2) {
                                    int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                                    if (s < 0) s = -s;
                                    if (s > m) m = s;
                                }
                                self.peak = m;
                                if (prebuffering) {
                                    // 攒满预缓冲再开播
                                    prebufferedBytes += bi.size;
                                    // 15360 bytes of 16-bit stereo is 3840 frames, about 87 ms at
                                    // 44100 Hz.
                                    if (prebufferedBytes >= 15360) {
                                        self.resumeTrack();
                                        prebuffering = false;
                                        Log.i("AudioSink", "预缓冲完成 " + prebufferedBytes + "B，开始播放");
                                    }
                                }
                                // Returns only when the chunk is fully written, the track reports
                                // an error or running is cleared.
                                self.writePcm(pcm, bi.size);
                                // 记录解码输出尺寸，长度有上限
                                if ((" " + self.sizeLog + " ").indexOf(" " + bi.size + " ") < 0 && self.sizeLog.length() < 80) {
                                    if (self.sizeLog.length() > 0) self.sizeLog.append(' ');
                                    self.sizeLog.append(bi.size);
                                }
                                wrote = true;
                            }
                            // Every dequeued buffer goes back to the codec, whether or not it held
                            // data.
                            self.decoder.releaseOutputBuffer(oi, false);
                        } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            Log.i("AudioSink", "输出格式: " + self.decoder.getOutputFormat());
                        } else {
                            break; // TRY_AGAIN_LATER / BUFFERS_CHANGED：等下轮
                        }
                    }
                    // 5 秒一行统计：队列积压 / 累计收发 / underrun / 播放头推进 / 本段峰值
                    if (fed || wrote) {
                        long now = System.currentTimeMillis();
                        if (now - lastLogTime > 5000) {
                            lastLogTime = now;
                            self.logStats();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    if (self.running) Log.e("AudioSink", "解码异常", e);
                }
            }
                }
                return;
            }
            default:
                VideoSink.runLoop((VideoSink) target);
                return;
        }
    }
}
