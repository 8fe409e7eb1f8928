package stubs;

import it.garsano.tv.NativeBridge;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native receiver library airplay-jni, a whole screen-mirroring protocol server
 * that can't be had here. nativeStart listens on a loopback TCP port (system property
 * airplay.port, any free one by default) and announces it through cRegisterAirplay and
 * cRegisterRaop. A connected sender sends messages of one type byte, a 4-byte big-endian length
 * and that many bytes:
 * <ul>
 * <li>1: an H.264 frame, 2: an H.265 frame, handed to cPushVideo;
 * <li>3: an audio packet, its first byte the packet type, handed to cPushAudio;
 * <li>4: the volume, a 4-byte big-endian float in dB, handed to cSetVolume;
 * <li>5: cAudioFlush; 6: cSessionEnd, also called when the sender disconnects.
 * </ul>
 */
@Implements(NativeBridge.class)
public class NativeReceiver {
    private static volatile String name, deviceId, filesDir;
    private static ServerSocket listening;
    private static Socket sender;

    @Implementation
    protected static void nativeSetInfo(String receiverName, String id, boolean h265Supported) {
        name = receiverName;
        deviceId = id;
    }

    @Implementation
    protected static void nativeSetFilesDir(String dir) {
        filesDir = dir;
    }

    @Implementation
    protected static int nativeStart() {
        nativeStop();
        ServerSocket socket;
        String pk;
        try {
            socket = new ServerSocket(Integer.getInteger("airplay.port", 0), 1, InetAddress.getLoopbackAddress());
            pk = key();
        } catch (IOException e) {
            return -1;
        }
        synchronized (NativeReceiver.class) {
            listening = socket;
        }
        Thread thread = new Thread(() -> serve(socket), "airplay-receiver");
        thread.setDaemon(true);
        thread.start();
        int port = socket.getLocalPort();
        NativeBridge.cRegisterAirplay(name, name, deviceId, port, pk);
        NativeBridge.cRegisterRaop(deviceId.replace(":", "") + "@" + name, name, deviceId, port, pk);
        return 0;
    }

    @Implementation
    protected static synchronized void nativeStop() {
        try {
            if (sender != null) sender.close();
            if (listening != null) listening.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        sender = null;
        listening = null;
    }

    @Resetter
    public static void reset() {
        nativeStop();
    }

    /** The receiver's public key, made once and kept in the files dir as pk. */
    private static String key() throws IOException {
        File file = new File(filesDir, "pk");
        if (!file.isFile()) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            StringBuilder hex = new StringBuilder();
            for (byte b : key) hex.append(String.format("%02x", b & 0xFF));
            Files.write(file.toPath(), hex.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    private static void serve(ServerSocket socket) {
        while (true) {
            Socket connection;
            try {
                connection = socket.accept();
            } catch (IOException closed) {
                return;
            }
            synchronized (NativeReceiver.class) {
                sender = connection;
            }
            try (Socket s = connection;
                 DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
                for (int type; (type = in.read()) >= 0; ) {
                    int length = in.readInt();
                    if (length < 0 || length > 8 << 20) break;
                    byte[] data = new byte[length];
                    in.readFully(data);
                    hand(type, data);
                }
            } catch (IOException ended) {
                // The sender went away.
            }
            NativeBridge.cSessionEnd();
        }
    }

    private static void hand(int type, byte[] data) {
        switch (type) {
            case 1:
            case 2:
                NativeBridge.cPushVideo(data, data.length, type == 2);
                break;
            case 3:
                NativeBridge.cPushAudio(Arrays.copyOfRange(data, 1, data.length), data.length - 1, data[0]);
                break;
            case 4:
                NativeBridge.cSetVolume(ByteBuffer.wrap(data).getFloat());
                break;
            case 5:
                NativeBridge.cAudioFlush();
                break;
            case 6:
                NativeBridge.cSessionEnd();
                break;
            default:
                break;
        }
    }
}
