/*
 * Checks an update feed in JSON and decides whether it offers a newer build that the device can
 * run. parse reads the root object, requires schema 1, and returns null when release is null.
 * Otherwise it builds an UpdateRelease, whose constructor checks each field with readVersionNumber
 * and validAsset and throws IllegalArgumentException on any bad value. A JSONException from a
 * missing or mistyped field is rethrown unchecked through sneakyThrow.
 */
package it.garsano.tv.update;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

// Information extracted from the server manifest.
public final class UpdateRelease {
    /**
     * This is 150 MiB, or 157,286,400 bytes; the constructor rejects any larger size.
     */
    public static final long MAX_BYTES = 150L * 1024L * 1024L;
    public final int code;
    public final int minSdk;
    public final long bytes;
    public final String name;
    public final String url;
    public final String sha256;

    public UpdateRelease(JSONObject release) {
        try {
            code = readVersionNumber(release, "versionCode");
            minSdk = readVersionNumber(release, "minSdk");
            Object size = release.get("bytes");
            // The size is rejected unless its double value equals its long value: 1024.5 becomes
            // 1024 as a long and fails, while 2048 passes.
            if (!(size instanceof Number) || ((Number) size).doubleValue() != ((Number) size).longValue())
                throw new IllegalArgumentException("Dimensione non valida");
            bytes = ((Number) size).longValue();
            name = release.getString("versionName");
            url = release.getString("url");
            sha256 = release.getString("sha256");
            // The name needs two to four dotted numeric parts, so "1.2.3-beta" passes and "1"
            // fails; sha256 must be 64 lowercase hex characters.
            if (code <= 0 || minSdk < 24 || bytes <= 0 || bytes > MAX_BYTES
                    || !name.matches("[0-9]+(?:\\.[0-9]+){1,3}(?:[-+][A-Za-z0-9.-]+)?") || name.length() > 64
                    || !sha256.matches("[a-f0-9]{64}") || !validAsset(url))
                throw new IllegalArgumentException("Feed aggiornamenti non valido");
        } catch (JSONException error) {
            // This lets the checked JSONException escape even though the constructor does not
            // declare it.
            throw sneakyThrow(error);
        }
    }

    public static int readVersionNumber(JSONObject value, String field) {
        try {
            Object raw = value.get(field);
            if (!(raw instanceof Number)) throw new IllegalArgumentException("Numero versione non valido");
            Number number = (Number) raw;
            // For example, 3.7 gives 3 here and then fails the equality check, while 3e9 exceeds
            // Integer.MAX_VALUE.
            long integer = number.longValue();
            // Fractional or oversized values are rejected before the int cast can wrap.
            if (integer < 0 || integer > Integer.MAX_VALUE || number.doubleValue() != integer)
                throw new IllegalArgumentException("Numero versione non valido");
            return (int) integer;
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    public static boolean validAsset(String value) {
        try {
            URI uri = URI.create(value);
            // Port -1 means no port was given. A valid path looks like
            // /updates/apk/garsaNo-1.2.3.apk, and leading zeros are rejected.
            return "https".equals(uri.getScheme()) && "updates.example".equals(uri.getHost())
                    && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawQuery() == null && uri.getFragment() == null
                    && uri.getRawPath().matches("/updates/apk/screenMDC-(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.apk");
        } catch (RuntimeException error) {
            // A malformed or null value surfaces as a runtime exception here and counts as
            // invalid.
            return false;
        }
    }

    // Parse the feed and report an update only when it is newer and compatible.
    public static UpdateRelease parse(String json, int currentCode, int deviceSdk) throws JSONException {
        JSONObject root = new JSONObject(json);
        if (readVersionNumber(root, "schema") != 1) throw new IllegalArgumentException("Feed non supportato");
        // A null release means no update is available.
        if (root.isNull("release")) return null;
        UpdateRelease release = new UpdateRelease(root.getJSONObject("release"));
        // For example, release code 12 against current 11, with minSdk 26 on SDK 30, is returned;
        // an equal code gives null.
        return release.code > currentCode && release.minSdk <= deviceSdk ? release : null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is unchecked, so a checked exception passes through; callers can write
        // throw sneakyThrow(...), but no value is ever returned.
        throw (T) thrown;
    }
}
