/*
 * Dialog button that starts the download-and-verify task, unless the updater is closed or already
 * busy.
 */
package app.ota;

import android.content.DialogInterface;

import it.garsano.tv.update.OtaUpdater;
import it.garsano.tv.update.UpdateRelease;

/** "Scarica e installa": downloads the release on the updater's executor. */
public final class DownloadClickListener implements DialogInterface.OnClickListener {
    public final OtaUpdater updater;
    public final UpdateRelease release;

    public DownloadClickListener(OtaUpdater updater, UpdateRelease release) {
        this.updater = updater;
        this.release = release;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // busy is set on the UI thread before submitting, so a second tap is ignored until the
        // task clears it; kind 0 means download first.
        if (updater.closed || updater.busy) return;
        updater.busy = true;
        updater.executor.execute(new UpdateInstallTask(updater, release, 0));
    }
}
