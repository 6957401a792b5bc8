// Stand-in for pedro rtplibrary's encoder base: a thread that hands out one encoded frame every frameUs.
package com.pedro.encoder;

public abstract class BaseEncoder {
    protected long frameUs;
    private Thread thread;

    /** Runs on the caller's thread before the first frame. */
    protected abstract void onStart(long ptsUs);

    protected abstract void onFrame(long index, long ptsUs);

    public void start() {
        final long startUs = System.nanoTime() / 1000;
        onStart(startUs);
        thread = new Thread(() -> {
            try {
                for (long n = 0; ; n++) {
                    long ptsUs = startUs + n * frameUs;
                    long waitUs = ptsUs - System.nanoTime() / 1000;
                    if (waitUs > 0) Thread.sleep(waitUs / 1000);
                    onFrame(n, ptsUs);
                }
            } catch (InterruptedException ignored) {
            }
        }, getClass().getSimpleName());
        thread.start();
    }

    public void stop() {
        if (thread == null) return;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    public boolean isRunning() {
        return thread != null;
    }
}
