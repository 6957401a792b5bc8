// Stand-in for GPUVideo's GPUMp4Composer (a GL renderer/encoder): a plain stand-in that writes
// dest as a copy of src on a background thread (rotation and fill mode are not rendered) and
// reports progress, completion or failure through the listener.
package com.daasuu.gpuv.composer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GPUMp4Composer {
    private final String srcPath;
    private final String destPath;
    private Listener listener;

    public GPUMp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public GPUMp4Composer rotation(Rotation rotation) {
        return this;
    }

    public GPUMp4Composer fillMode(FillMode fillMode) {
        return this;
    }

    public GPUMp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public GPUMp4Composer start() {
        new Thread(() -> {
            long total = new File(srcPath).length();
            long done = 0;
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(destPath)) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    listener.onProgress((double) done / total);
                }
            } catch (IOException e) {
                listener.onFailed(e);
                return;
            }
            listener.onCompleted();
        }).start();
        return this;
    }

    /**
     * With no cancel() here, onCanceled is never called, while GPUVideo's composer offers cancel()
     * and reports it through this method.
     */
    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }
}
