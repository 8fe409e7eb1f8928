/*
 * Holds the receiver's persistent identity and the start/stop state shared with the registration
 * callbacks and the timeout. The constructor loads a device ID and pairing ID from private
 * preferences, or creates them. StartupTask sets running, bumps generation and resets
 * registeredCount. stop() tears down the native session and the NSD registrations. Callbacks
 * capture a generation number and compare it under this object's lock, so work left over from an
 * earlier start is ignored.
 */
package app.airplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.os.Handler;
import android.os.Looper;

import it.garsano.tv.NativeBridge;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * 接收器：管理 NSD 服务注册与 native 接收会话。
 */
public final class AirPlayServer implements NativeListener {

    public final Context context;
    public final StatusReporter listener;
    public final NsdManager nsdManager;
    /**
     * Main-looper handler; stop() clears every pending message on it, which cancels any queued
     * registration timeout.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile because it is set on the startup path and read from callback threads.
     */
    public volatile boolean running;
    public final String deviceId;       // 6 字节，AA:BB:... 格式，稳定值
    public final String pairingId;      // UUID 稳定值
    public final ArrayList<NsdManager.RegistrationListener> listeners = new ArrayList<>();
    /** 注册代次，stop() 时自增；用于丢弃过期回调。 */
    public int generation;
    /** 本代次内的注册确认次数。 */
    public int registeredCount;

    public AirPlayServer(Context context, StatusReporter listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        SharedPreferences prefs = context.getSharedPreferences("receiver", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceid", null);
        if (deviceId == null) {
            // 首次运行生成随机的本地管理 MAC 地址。
            byte[] mac = new byte[6];
            new SecureRandom().nextBytes(mac);
            // Clears the two low bits of the first byte and sets bit 1, which marks a locally
            // administered unicast address; for example, a random 0xFF becomes 0xFE.
            mac[0] = (byte) ((mac[0] & 0xFC) | 0x02);
            deviceId = String.format(Locale.ROOT, "%02X:%02X:%02X:%02X:%02X:%02X",
                    mac[0] & 0xFF, mac[1] & 0xFF, mac[2] & 0xFF,
                    mac[3] & 0xFF, mac[4] & 0xFF, mac[5] & 0xFF);
        }
        this.deviceId = deviceId;

        String pairingId = prefs.getString("pi", null);
        if (pairingId == null) pairingId = UUID.randomUUID().toString();
        this.pairingId = pairingId;
        // Written back on every construction, so the IDs generated on the first run stay the same
        // afterwards.
        prefs.edit().putString("deviceid", deviceId).putString("pi", pairingId).apply();
    }

    /** 停止接收器并注销服务 */
    public final void stop() {
        // Cleared before anything else, so callbacks that arrive during teardown already see the
        // receiver as stopped.
        running = false;
        handler.removeCallbacksAndMessages(null);
        NativeBridge.setListener(null);
        NativeBridge.nativeStop();
        synchronized (this) {
            generation++;              // 翻代：之后到达的旧回调被丢弃
            for (NsdManager.RegistrationListener oldListener : listeners) {
                try {
                    // Unregisters each listener in the list; a listener that was never registered
                    // throws IllegalArgumentException, which is ignored so the remaining listeners
                    // are still unregistered.
                    nsdManager.unregisterService(oldListener);
                } catch (IllegalArgumentException alreadyUnregistered) {
                    // 未注册的监听器，忽略。
                }
            }
            listeners.clear();
        }
    }

}
