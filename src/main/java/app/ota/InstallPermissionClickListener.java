/*
 * Dialog button that either sends the user to the system screen granting this app permission to
 * install packages or, when that is not needed, hands the downloaded update to the installer.
 */
package app.ota;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import it.garsano.tv.update.OtaUpdater;

/** "Installa": asks for the install permission when it is missing, otherwise installs. */
public final class InstallPermissionClickListener implements DialogInterface.OnClickListener {
    public final OtaUpdater updater;
    public final int kind;

    public InstallPermissionClickListener(OtaUpdater updater, int kind) {
        this.updater = updater;
        this.kind = kind;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        android.app.Activity activity = updater.activity;
        // The answer comes back through MainActivity.onActivityResult, which installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            // The request code INSTALL_PERMISSION lets the activity recognise this result.
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), OtaUpdater.INSTALL_PERMISSION);
        } else {
            // Reached when the permission is already granted, or below Android O, where no per-app
            // grant is checked.
            updater.installPending();
        }
    }
}
