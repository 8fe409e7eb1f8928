/*
 * Background job that fetches the latest-release feed, parses it against the installed version
 * code and SDK level, then reports on the UI thread. A found release is stored as pendingUpdate
 * and the download prompt shown. A null result or any failure shows a message only on manual
 * checks.
 */
package app.ota;

import android.os.Build;

import it.garsano.tv.update.OtaUpdater;
import it.garsano.tv.update.UpdateRelease;

import java.nio.charset.StandardCharsets;

/** Asks the update server for the latest release on the updater's executor. */
public final class ReleaseCheckTask implements Runnable {
    public final OtaUpdater updater;
    public final boolean manual;

    public ReleaseCheckTask(OtaUpdater updater, boolean manual) {
        this.updater = updater;
        this.manual = manual;
    }

    @Override public void run() {
        UpdateRelease found = null;
        boolean failed = false;
        try {
            // A null result with no exception is treated as no newer version.
            found = UpdateRelease.parse(new String(OtaUpdater.fetchLatestJson(), StandardCharsets.UTF_8),
                updater.getInstalledVersionCode(), Build.VERSION.SDK_INT);
        } catch (Throwable error) {
            // Network errors, bad answers and invalid feeds all count as a failed check.
            failed = true;
        }
        // Final copies so the UI-thread lambda can capture them.
        final UpdateRelease release = found;
        final boolean checkFailed = failed;
        updater.activity.runOnUiThread(() -> {
            // busy is cleared on the UI thread whatever the outcome, so the next check can start.
            updater.busy = false;
            if (release != null) {
                updater.pendingUpdate = release;
                updater.showDownloadPrompt();
            } else if (manual) {
                updater.showMessage(checkFailed
                    ? "Impossibile verificare gli aggiornamenti. Controlla la connessione e riprova."
                    : "garsaNo è aggiornato: non ci sono nuove versioni.");
            }
        });
    }
}
