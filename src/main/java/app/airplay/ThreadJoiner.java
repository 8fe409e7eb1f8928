/*
 * Blocks until a given thread finishes, for shutdown code such as VideoSink.release. Skipping the
 * calling thread stops a thread that shuts itself down from waiting on itself forever.
 */
package app.airplay;

/** 等待线程结束。 */
public final class ThreadJoiner {
    private ThreadJoiner() {
    }

    /** Waits for the thread to end; null or the calling thread itself is skipped. */
    public static void joinThread(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) return;
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The flag is restored so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
