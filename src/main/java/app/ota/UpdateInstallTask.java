/*
 * Runs one update step off the UI thread, then returns to it. Both kinds work on the same pending
 * APK file and re-check its hash and package, so a file changed while waiting is still refused. On
 * failure the file is deleted, readyUpdate cleared and a message shown. On success a download
 * marks the release ready and asks to install, while an install launches the system package
 * installer through the updater's content URI.
 */
package app.ota;

import android.content.Intent;
import android.net.Uri;

import it.garsano.tv.update.OtaUpdater;
import it.garsano.tv.update.UpdateApkProvider;
import it.garsano.tv.update.UpdateRelease;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs on the updater's executor: kind 0 downloads and checks the release, kind 1 checks the
 * pending file again and starts the system installer.
 */
public final class UpdateInstallTask implements Runnable {
    public final OtaUpdater updater;
    public final UpdateRelease release;
    public final int kind;

    public UpdateInstallTask(OtaUpdater updater, UpdateRelease release, int kind) {
        this.updater = updater;
        this.release = release;
        this.kind = kind;
    }

    @Override public void run() {
        // One fixed path, so the install step finds what the download step wrote.
        File file = UpdateApkProvider.pendingApkFile(updater.activity);
        try {
            if (kind == 0) download(file);
            // Runs for both kinds, so a file altered between download and install is refused.
            if (!OtaUpdater.validHash(file, release)) throw new UpdateException("hash");
            updater.verifyPackage(file, release);
        } catch (Throwable error) {
            // Deleting the file keeps a rejected download from being installed later.
            file.delete();
            updater.activity.runOnUiThread(() -> {
                updater.busy = false;
                // Cleared so no later install step trusts a file that just failed.
                updater.readyUpdate = null;
                updater.showMessage(kind == 0
                    ? "Il download dell’aggiornamento non è riuscito. Riprova più tardi."
                    : "Il file dell’aggiornamento non è valido. Scaricalo di nuovo.");
            });
            return;
        }
        updater.activity.runOnUiThread(() -> {
            updater.busy = false;
            if (kind == 0) {
                updater.readyUpdate = release;
                updater.showInstallPrompt();
            } else if (updater.canShowDialog()) {
                // The URI names the app's ".updates" authority; the read grant lets the installer
                // open it.
                Uri uri = Uri.parse("content://" + updater.activity.getPackageName() + ".updates/pending.apk");
                updater.activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        });
    }

    /** Reads at most the release's size into the pending file. */
    public final void download(File file) throws Exception {
        // mkdirs makes sure the parent directory exists before FileOutputStream opens the file.
        file.getParentFile().mkdirs();
        // Ten minutes (600 000 000 000 ns) for the whole download, redirects included.
        long deadline = System.nanoTime() + 600_000_000_000L;
        try (TimeoutInputStream input = OtaUpdater.openHttpsConnection(release.url, deadline);
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[32768];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // Checked before writing, so the file never holds more than release.bytes; a
                // shorter file is left for the hash check to refuse.
                if (total > release.bytes) throw new UpdateException("size");
                output.write(buffer, 0, count);
            }
        }
    }
}
