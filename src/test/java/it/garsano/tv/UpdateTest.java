/*
 * Runs MainActivity's OTA updater against the UpdateServer stub, which serves a temporary folder
 * over HTTPS. serveAndStart places the test APK where the feed's url points, and each test writes
 * updates/latest.json through feed before a check starts. settle is the sync point after every
 * click: it drains the main looper, then the updater's executor, then the main looper again. The
 * package manager shadow is primed so that the installed app and the downloaded archive report one
 * signer. The archive info is keyed by the pending APK path that UpdateApkProvider serves as
 * PENDING.
 */
package it.garsano.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import it.garsano.tv.update.OtaUpdater;
import it.garsano.tv.update.UpdateApkProvider;
import it.garsano.tv.update.UpdateRelease;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * This URI names the file from UpdateApkProvider.pendingApkFile, as the provider test shows by
     * writing that file and reading it back here. Other paths and any query string are rejected.
     */
    private static final Uri PENDING = Uri.parse("content://it.garsano.tv.updates/pending.apk");
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private byte[] apk;

    @Before
    public void serveAndStart() throws Exception {
        apk = Files.readAllBytes(Paths.get(System.getProperty("updates.apk")));
        // The server resolves request paths against the folder root, so this file answers the url
        // that feed writes, whose path is updates/apk/screenMDC-1.0.1.apk.
        Path asset = folder.getRoot().toPath().resolve("updates/apk/screenMDC-1.0.1.apk");
        Files.createDirectories(asset.getParent());
        Files.write(asset, apk);
        server = new UpdateServer(folder.getRoot().toPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        // The package manager can't read certificates here: both sides get the same signer.
        PackageManager packages = activity.getPackageManager();
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_PROVIDERS);
        installed.signingInfo = signer();
        shadowOf(packages).installPackage(installed);
        PackageInfo archive = packages.getPackageArchiveInfo(System.getProperty("updates.apk"), 0);
        archive.signingInfo = signer();
        // The archive info is registered under the pending APK's path before any download exists.
        // The updater's later lookup on the downloaded file then gets the same signer as the
        // installed package.
        shadowOf(packages).setPackageArchiveInfo(UpdateApkProvider.pendingApkFile(activity).getPath(), archive);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        server.close();
    }

    private static SigningInfo signer() {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature("cafe")});
        return info;
    }

    /**
     * A null hash writes release null, which parse treats as nothing to install. Otherwise the
     * release is versionCode 2 (1.0.1) with minSdk 24 and bytes equal to the real APK length, so
     * the hash is the one value the tests vary.
     */
    private void feed(String sha256) throws Exception {
        String release = sha256 == null ? "null" : "{\"versionCode\":2,\"minSdk\":24,\"bytes\":" + apk.length
                + ",\"versionName\":\"1.0.1\",\"url\":\"https://updates.example/updates/apk/screenMDC-1.0.1.apk\","
                + "\"sha256\":\"" + sha256 + "\"}";
        Files.write(folder.getRoot().toPath().resolve("updates/latest.json"),
                ("{\"schema\":1,\"release\":" + release + "}").getBytes());
    }

    /**
     * The hex SHA-256 of the served APK, made with the updater's own toHex, so the feed matches
     * what is downloaded.
     */
    private String sha256() throws Exception {
        return OtaUpdater.toHex(MessageDigest.getInstance("SHA-256").digest(apk));
    }

    private AlertDialog settle() throws Exception {
        // Dialog button clicks arrive through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // This returns only after earlier work on the executor finishes, provided it runs tasks in
        // order. The dialog returned is the latest one ever shown, so it can be an older dialog
        // when nothing new appeared.
        activity.updater.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog checkByHand() throws Exception {
        ((ViewGroup) activity.controlView.getChildAt(3)).getChildAt(1).performClick();
        return settle();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void automaticCheckDownloadsAndInstallsAfterPermission() throws Exception {
        feed(sha256());
        // Advances the main looper by 2.5 s. No button is clicked before this, so the offer must
        // come from the automatic check, which this test expects to start within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        AlertDialog offer = settle();
        assertEquals("Aggiornamento disponibile", title(offer));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog ready = settle();
        assertEquals("Aggiornamento pronto", title(ready));
        assertArrayEquals(apk, Files.readAllBytes(UpdateApkProvider.pendingApkFile(activity).toPath()));

        ShadowActivity shadow = shadowOf((Activity) activity);
        // With install permission off, the install button must first open the unknown-sources
        // settings screen for a result, not the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        ready.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());
        assertEquals(OtaUpdater.INSTALL_PERMISSION, ask.requestCode);

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Returns RESULT_OK for that request with permission now on, which must lead straight to
        // the install intent.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
        settle();
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(PENDING, install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void manualCheckSaysWhenThereIsNoneOrItFailed() throws Exception {
        // A null release gives the up-to-date message. Deleting latest.json then makes the server
        // answer 404, which gives the failure message, and busy must be false again afterwards.
        feed(null);
        assertEquals("garsaNo è aggiornato: non ci sono nuove versioni.", shadowOf(checkByHand()).getMessage().toString());
        Files.delete(folder.getRoot().toPath().resolve("updates/latest.json"));
        assertEquals("Impossibile verificare gli aggiornamenti. Controlla la connessione e riprova.",
                shadowOf(checkByHand()).getMessage().toString());
        assertFalse(activity.updater.busy);
    }

    @Test
    public void downloadWithWrongHashIsDeletedAndReported() throws Exception {
        // Sixty-four zeros are well-formed hex but not the APK's digest. The check therefore fails
        // after fetching: the file is deleted and readyUpdate stays null.
        feed("0".repeat(64));
        AlertDialog offer = checkByHand();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog message = settle();
        assertEquals("Il download dell’aggiornamento non è riuscito. Riprova più tardi.", shadowOf(message).getMessage().toString());
        assertFalse(UpdateApkProvider.pendingApkFile(activity).exists());
        assertNull(activity.updater.readyUpdate);
    }

    @Test
    public void providerServesOnlyThePendingApkForReading() throws Exception {
        // The file is written directly so that the provider is tested without a download. Cursor
        // columns 0 and 1 hold the display name and the size.
        File pending = UpdateApkProvider.pendingApkFile(activity);
        pending.getParentFile().mkdirs();
        Files.write(pending.toPath(), apk);
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor cursor = resolver.query(PENDING, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("garsaNo.apk", cursor.getString(0));
            assertEquals(apk.length, cursor.getLong(1));
        }
        try (InputStream in = resolver.openInputStream(PENDING)) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(PENDING));
        // Opening for writing fails with FileNotFoundException, while an unknown path or a query
        // string fails with IllegalArgumentException.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(PENDING, "w"));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse("content://it.garsano.tv.updates/other.apk"), null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.getType(Uri.parse("content://it.garsano.tv.updates/pending.apk?x=1")));
    }

    @Test
    public void feedRulesKeepOnlyNewerCompatibleReleasesFromTheUpdateHost() throws Exception {
        // The template fields are versionCode, minSdk, bytes and host, in that order. parse's last
        // two arguments behave as the installed version code (1) and the device SDK (35).
        String release = "{\"versionCode\":%s,\"minSdk\":%d,\"bytes\":%s,\"versionName\":\"1.0.1\","
                + "\"url\":\"https://%s/updates/apk/screenMDC-1.0.1.apk\",\"sha256\":\"" + "a".repeat(64) + "\"}";
        String feed = "{\"schema\":1,\"release\":" + release + "}";
        assertEquals(2, UpdateRelease.parse(String.format(feed, "2", 24, "10", "updates.example"), 1, 35).code);
        // A release that is not newer than 1, one that needs SDK 36 when 35 is given, and a null
        // release are all valid feeds with nothing to install, so parse returns null.
        assertNull(UpdateRelease.parse(String.format(feed, "1", 24, "10", "updates.example"), 1, 35));
        assertNull(UpdateRelease.parse(String.format(feed, "2", 36, "10", "updates.example"), 1, 35));
        assertNull(UpdateRelease.parse("{\"schema\":1,\"release\":null}", 1, 35));
        // These are malformed and must throw: another host, a fractional bytes or versionCode,
        // minSdk 23 (below the 24 accepted above), and schema 2.
        for (String bad : new String[] {String.format(feed, "2", 24, "10", "tv-updates.example"),
                String.format(feed, "2", 24, "1.5", "updates.example"), String.format(feed, "2.5", 24, "10", "updates.example"),
                String.format(feed, "2", 23, "10", "updates.example"), "{\"schema\":2,\"release\":null}"}) {
            // bad is the assertion message, so a case that fails to throw is reported with its
            // input.
            assertThrows(bad, IllegalArgumentException.class, () -> UpdateRelease.parse(bad, 1, 35));
        }
    }
}
