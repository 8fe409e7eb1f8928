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
        final int gen = generation;
        final AirPlayServer self = server;
        synchronized (self) {
            // Warns only if still running, the generation is unchanged, and fewer than two
            // registrations were confirmed.
            if (self.running && gen == self.generation
                    && self.registeredCount < 2) {
                self.listener.showStatus(3,
                        "Verifica che la TV sia connessa alla rete, poi riprova.");
            }
        }
    }
}
