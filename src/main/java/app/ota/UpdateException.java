/*
 * Checked failure raised when an update file fails verification.
 */
package app.ota;

/** An update that fails a check; the message names the check. */
public final class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }
}
