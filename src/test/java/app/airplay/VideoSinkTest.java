/*
 * Unit tests for VideoSink's pure byte helpers, run without a decoder.
 */
package app.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class VideoSinkTest {
    @Test
    public void framesBecomeAnnexBOnlyWhenTheirLengthsAddUp() {
        byte[] prefixed = {0, 0, 0, 2, 0x67, 1, 0, 0, 0, 1, 0x68};
        // Lengths 2 and 1 add up to the 11 bytes, so both prefixes become 0,0,0,1.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68}, VideoSink.prepareFrame(prefixed));
        byte[] annexB = {0, 0, 1, 0x65, 1};
        // assertSame checks the very same array is returned, not a copy.
        assertSame(annexB, VideoSink.prepareFrame(annexB));
        byte[] truncated = {0, 0, 0, 9, 0x65, 1};
        // Length 9 exceeds the 2 bytes after the prefix, so the frame is returned untouched.
        assertSame(truncated, VideoSink.prepareFrame(truncated));
    }

    @Test
    public void parameterSetsAreReadByTheCodecsNalTypes() {
        VideoSink sink = new VideoSink();
        // 0x40 is an H.265 VPS, but for H.264 it is type 0 and kept nowhere.
        sink.collectParameterSets(new byte[] {0, 0, 0, 1, 0x40, 1, 0, 0, 1, 0x67, 2, 0, 0, 0, 1, 0x68, 3});
        assertNull(sink.vps);
        // The H.264 SPS keeps its 3-byte start code, since the unit is cut at the next start code.
        assertArrayEquals(new byte[] {0, 0, 1, 0x67, 2}, sink.sps);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x68, 3}, sink.pps);
        // The same bytes read as H.265 types give a VPS, SPS and PPS.
        sink.h265 = true;
        sink.collectParameterSets(new byte[] {0, 0, 0, 1, 0x40, 1, 0, 0, 0, 1, 0x42, 1, 0, 0, 0, 1, 0x44, 1});
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x40, 1}, sink.vps);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x42, 1}, sink.sps);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x44, 1}, sink.pps);
    }
}
