/*
 * NSD listener tied to one start generation of the server. Under the server lock, it ignores
 * callbacks once the server has stopped or the generation has moved on. Otherwise a failure
 * reports state 3, and the second successful registration reports state 2. Unregistration results
 * are ignored.
 */
package app.airplay;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * NSD 注册回调；只处理当前代次的回调。
 */
public final class RegistrationCallback implements NsdManager.RegistrationListener {
    /** 捕获注册时的 generation，回调到达时若已翻代则丢弃 */
    public final int generation;
    public final AirPlayServer server;

    public RegistrationCallback(AirPlayServer server, int generation) {
        this.server = server;
        this.generation = generation;
    }

    @Override public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
        synchronized (server) {
            if (server.running && generation == server.generation) {
                server.listener.showStatus(3,
                        "La TV non è visibile sulla rete. Verifica la connessione e riprova.");
            }
        }
    }
    @Override public void onServiceRegistered(NsdServiceInfo info) {
        synchronized (server) {
            if (!server.running || generation != server.generation) return;
            // The pre-increment equals 2 only once per generation, so a third confirmation does
            // not repeat the ready status.
            if (++server.registeredCount == 2) {
                server.listener.showStatus(2, "Pronto a ricevere");
            }
        }
    }
    @Override public void onServiceUnregistered(NsdServiceInfo info) { }
    @Override public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) { }
}
