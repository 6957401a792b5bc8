// Stand-in for pedro rtplibrary's OffScreenGlThread: the renderer without a view. Nothing is drawn:
// filters are kept per slot and a photo is a blank Bitmap of the stream size.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import java.util.HashMap;
import java.util.Map;

public class OffScreenGlThread implements GlInterface {
    private final Map<Integer, BaseFilterRender> filters = new HashMap<>();
    private int width;
    private int height;
    private boolean running;
    private Surface surface;

    public OffScreenGlThread(Context context) {
    }

    @Override
    public void setEncoderSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Surface getSurface() {
        if (surface == null) surface = new Surface(new SurfaceTexture(0));
        return surface;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public synchronized void setFilter(int filterPosition, BaseFilterRender baseFilterRender) {
        filters.put(filterPosition, baseFilterRender);
    }

    @Override
    public void setFilter(BaseFilterRender baseFilterRender) {
        setFilter(0, baseFilterRender);
    }

    @Override
    public synchronized BaseFilterRender getFilter(int filterPosition) {
        return filters.get(filterPosition);
    }

    @Override
    public void takePhoto(TakePhotoCallback takePhotoCallback) {
        // Sends a blank ARGB_8888 bitmap of the encoder size on a new thread, or nothing once
        // stopped; the library's renderer captures the drawn frame.
        if (running) new Thread(() -> takePhotoCallback.onTakePhoto(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))).start();
    }

    @Override
    public void setIsStreamHorizontalFlip(boolean flip) {
    }

    @Override
    public void setIsStreamVerticalFlip(boolean flip) {
    }
}
