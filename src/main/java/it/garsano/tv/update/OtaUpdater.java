/*
 * Checks for, downloads and installs app updates, showing AlertDialogs on the activity and doing
 * network and file work on its own single-thread executor. check, installPending, the prompt
 * methods and close share the flags checked, busy and closed. They also share two release slots:
 * pendingUpdate holds a release offered for download, and readyUpdate holds one ready to install.
 * The static helpers fetch the release JSON over HTTPS under one deadline, a host check and a size
 * cap. They also verify a downloaded file by length and SHA-256 and check the archive's package
 * name, version and signers against the installed app.
 */
package it.garsano.tv.update;

import android.content.pm.PackageManager;
import android.os.Build;

import app.ota.DownloadClickListener;
import app.ota.InstallPermissionClickListener;
import app.ota.ReleaseCheckTask;
import app.ota.TimeoutInputStream;
import app.ota.UpdateException;
import app.ota.UpdateInstallTask;

public final class OtaUpdater implements AutoCloseable {
    /**
     * Request code that MainActivity.onActivityResult matches before calling installPending.
     */
    public static final int INSTALL_PERMISSION = 32;
    public final android.app.Activity activity;
    public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    public boolean checked;
    /**
     * Set by check and installPending before they submit a task; while it is true, both return at
     * once.
     */
    public boolean busy;
    public boolean closed;
    public android.app.AlertDialog dialog;
    public UpdateRelease pendingUpdate, readyUpdate;

    public OtaUpdater(android.app.Activity activity) { this.activity = activity; }

    /**
     * A ready install is shown first. For an automatic call, an already-found download offer comes
     * next, and any later automatic call does nothing once checked is set. A manual call starts a
     * new check whenever no ready install exists.
     */
    public void check(boolean manual) {
        if (closed || busy) return;
        if (readyUpdate != null) { showInstallPrompt(); return; }
        if (!manual && pendingUpdate != null) { showDownloadPrompt(); return; }
        if (!manual && checked) return;
        checked = true; busy = true;
        executor.execute(new ReleaseCheckTask(this, manual));
    }

    public void installPending() {
        // Runs only while dialogs can be shown, a ready update exists and no task is in progress.
        if (!canShowDialog() || readyUpdate == null) return;
        if (busy) return;
        busy = true;
        executor.execute(new UpdateInstallTask(this, readyUpdate, 1));
    }
    public final void showDownloadPrompt() {
        if (!canShowDialog() || !activity.hasWindowFocus() || pendingUpdate == null) return;
        // The pending release is taken and cleared before showing, so the offer appears once, and
        // choosing Later does not restore it.
        UpdateRelease update = pendingUpdate; pendingUpdate = null;
        dismissDialog();
        dialog = new android.app.AlertDialog.Builder(activity)
            .setTitle("Aggiornamento disponibile")
            .setMessage("È disponibile garsaNo " + update.name + ". Puoi scaricarlo e aggiornare l’app mantenendo i tuoi dati.")
            .setPositiveButton("Scarica e installa", new DownloadClickListener(this, update))
            .setNegativeButton("Più tardi", null).show();
    }
    public final void showInstallPrompt() {
        // Focus may be held by the activity or by this updater's own open dialog, so an install
        // prompt can replace a dialog shown here. Unlike showDownloadPrompt, readyUpdate is kept,
        // so the prompt can appear again.
        if (!canShowDialog() || !(activity.hasWindowFocus() || dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView().hasWindowFocus()) || readyUpdate == null) return;
        dismissDialog();
        dialog = new android.app.AlertDialog.Builder(activity)
            .setTitle("Aggiornamento pronto")
            .setMessage("garsaNo " + readyUpdate.name + " è pronto. Conferma l’installazione per completare l’aggiornamento.")
            .setPositiveButton("Installa", new InstallPermissionClickListener(this, 1))
            .setNegativeButton("Più tardi", null).show();
    }
    /**
     * shutdownNow interrupts a running task, and openHttpsConnection checks the interrupt flag
     * before each request.
     */
    @Override public void close() { closed = true; dismissDialog(); executor.shutdownNow(); }
    public final boolean canShowDialog() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }
    public final void showMessage(String message) {
        if (!canShowDialog()) return;
        dismissDialog();
        dialog = new android.app.AlertDialog.Builder(activity).setTitle("Aggiornamenti garsaNo")
            .setMessage(message).setPositiveButton("OK", null).show();
    }
    public final void dismissDialog() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
    public static boolean validHash(java.io.File file, UpdateRelease release) throws Exception {
        // The cheap checks come first: a missing file, or one whose length differs from
        // release.bytes, fails without hashing.
        if (!file.isFile() || file.length() != release.bytes) return false;
        java.security.MessageDigest hash = java.security.MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream input = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[32768]; int count;
            while ((count = input.read(buffer)) != -1) hash.update(buffer, 0, count);
        }
        // toHex produces lowercase hex, so release.sha256 must be lowercase to match.
        return toHex(hash.digest()).equals(release.sha256);
    }
    public void verifyPackage(java.io.File file, UpdateRelease release) throws Exception {
        PackageManager packages = activity.getPackageManager();
        // API 28 and later read signing certificates; older versions use the legacy signatures
        // field.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        android.content.pm.PackageInfo packageInfo = packages
            .getPackageArchiveInfo(file.getAbsolutePath(), flag);
        android.content.pm.PackageInfo installed = packages
            .getPackageInfo(activity.getPackageName(), flag);
        if (packageInfo == null) throw new UpdateException("unreadable");
        if (!activity.getPackageName().equals(packageInfo.packageName)) throw new UpdateException("package");
        if (!release.name.equals(packageInfo.versionName)) throw new UpdateException("version");
        long downloaded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        // The code must equal the release code and must not be below the installed one; being
        // equal to the installed one is then reported separately. For example, with 12 installed,
        // release 12 gives already-installed and release 11 gives version.
        if (downloaded != release.code || downloaded < getInstalledVersionCode()) throw new UpdateException("version");
        if (downloaded == getInstalledVersionCode()) throw new UpdateException("already-installed");
        // Signers are compared as sets of SHA-256 hex strings, so their order does not matter but
        // every signer must match.
        if (!signatureHashes(packageInfo).equals(signatureHashes(installed)))
            throw new UpdateException("signature");
    }
    public final int getInstalledVersionCode() {
        try {
            android.content.pm.PackageInfo packageInfo = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
            return (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public static java.util.HashSet<String> signatureHashes(android.content.pm.PackageInfo packageInfo) {
        try {
            android.content.pm.Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.SigningInfo signingInfo = packageInfo.signingInfo;
                signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
            } else signatures = packageInfo.signatures;
            // A package without signers fails as signature instead of comparing two empty sets.
            if (signatures == null || signatures.length == 0) throw new UpdateException("signature");
            java.util.HashSet<String> hashes = new java.util.HashSet<>();
            for (android.content.pm.Signature signature : signatures)
                hashes.add(toHex(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())));
            return hashes;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public static byte[] fetchLatestJson() {
        try {
            // One 30-second deadline covers redirects, connecting and reading, and it is also
            // passed to TimeoutInputStream.
            long deadline = System.nanoTime() + 30_000_000_000L;
            try (TimeoutInputStream input = openHttpsConnection(
                "https://updates.example/updates/latest.json", deadline); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // A body over 65,536 bytes fails with IOException before the excess is
                    // written.
                    if (output.size() + count > 65536) throw new java.io.IOException();
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    // Follows up to 6 redirects by hand, accepting only HTTPS on the update host.
    public static TimeoutInputStream openHttpsConnection(String url, long deadline) {
        try {
            for (int redirect = 0; redirect < 6; redirect++) {
                // Remaining time in milliseconds, which caps both timeouts. For example, with
                // 5,000 ms left, both connect and read get 5,000 ms instead of 12,000 and 15,000.
                long timeLeft = (deadline - System.nanoTime()) / 1_000_000;
                if (timeLeft <= 0 || Thread.currentThread().isInterrupted())
                    throw new java.io.InterruptedIOException();
                java.net.URL location = new java.net.URL(url);
                String host = location.getHost();
                // Every hop, including redirect targets, must use https, carry no user info, use
                // the default port or 443, and name exactly the update host.
                if (!"https".equals(location.getProtocol()) || location.getUserInfo() != null
                    || location.getPort() != -1 && location.getPort() != 443
                    || !host.equals("updates.example"))
                    throw new java.io.IOException();
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                    location.openConnection();
                // Automatic redirects are off, so each hop passes through the check above.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout((int) Math.min(12_000, timeLeft));
                connection.setReadTimeout((int) Math.min(15_000, timeLeft));
                connection.setRequestProperty("User-Agent", "garsaNo Updater");
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String destination = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (destination == null) throw new java.io.IOException();
                    // A relative Location value is resolved against the current URL.
                    url = new java.net.URL(location, destination).toString();
                    continue;
                }
                if (code != 200) { connection.disconnect(); throw new java.io.IOException(); }
                return new TimeoutInputStream(connection.getInputStream(), deadline, connection);
            }
            // Reached after 6 redirects without a 200 response.
            throw new java.io.IOException();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // b & 255 maps a negative byte into 0..255; for example, -1 becomes ff.
        for (byte b : bytes) result.append(String.format(java.util.Locale.ROOT, "%02x", b & 255));
        return result.toString();
    }
    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so the original checked
        // exception passes through methods that do not declare it. The RuntimeException return
        // type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
