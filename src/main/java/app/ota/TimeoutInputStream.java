/*
 * Wraps an HTTP response body with a deadline and an interrupt check run before each read, and
 * disconnects the connection when the stream closes.
 */
package app.ota;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/** Response body that stops reading past the deadline or once the thread is interrupted. */
public final class TimeoutInputStream extends FilterInputStream {
    /**
     * Absolute System.nanoTime value after which reads fail.
     */
    public final long deadline;
    public final HttpURLConnection connection;

    public TimeoutInputStream(InputStream in, long deadline, HttpURLConnection connection) {
        super(in);
        this.deadline = deadline;
        this.connection = connection;
    }

    public final void checkTime() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        // Comparing the difference rather than the raw values keeps the test correct if nanoTime
        // wraps.
        if (System.nanoTime() - deadline > 0) throw new SocketTimeoutException();
    }

    @Override public int read() throws IOException {
        checkTime();
        return super.read();
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        checkTime();
        return super.read(buffer, offset, length);
    }

    @Override public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Runs in finally, so the connection is dropped even if closing the body throws.
            connection.disconnect();
        }
    }
}
