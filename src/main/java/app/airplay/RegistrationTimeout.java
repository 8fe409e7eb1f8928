/*
 * Posted 15 s after a successful native start, carrying the generation current at that time. Under
 * the server lock, it reports state 3 only if that same generation is still running and fewer than
 * two registrations were confirmed. stop() removes it from the server handler before it can run.
 */
package app.airplay;

/**
 * 15 秒注册超时检查：本代次注册确认不足两次时提示网络问题。
 */
public final class RegistrationTimeout implements Runnable {
    public final AirPlayServer server;
    public final int generation;

    public RegistrationTimeout(AirPlayServer server, int generation) {
        this.server = server;
        this.generation = generation;
    }

    @Override
    public void run() {
        synchronized (server) {
            if (server.running && generation == server.generation
                    && server.registeredCount < 2) {
                server.listener.showStatus(3,
                        "Verifica che la TV sia connessa alla rete, poi riprova.");
            }
        }
    }
}
