// Stand-in for pedro rtplibrary's OpenGlView: a SurfaceView whose surface the camera draws to. The
// renderer part (filters per slot, photo) is an OffScreenGlThread; flips and rotation draw nothing.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceView;
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public class OpenGlView extends SurfaceView implements GlInterface {
    private final OffScreenGlThread gl;

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gl = new OffScreenGlThread(context);
    }

    @Override
    public Surface getSurface() {
        return getHolder().getSurface();
    }

    @Override
    public void setEncoderSize(int width, int height) {
        gl.setEncoderSize(width, height);
    }

    @Override
    public void start() {
        gl.start();
    }

    @Override
    public void stop() {
        gl.stop();
    }

    @Override
    public void setFilter(int filterPosition, BaseFilterRender baseFilterRender) {
        gl.setFilter(filterPosition, baseFilterRender);
    }

    @Override
    public void setFilter(BaseFilterRender baseFilterRender) {
        gl.setFilter(baseFilterRender);
    }

    @Override
    public BaseFilterRender getFilter(int filterPosition) {
        return gl.getFilter(filterPosition);
    }

    @Override
    public void takePhoto(TakePhotoCallback takePhotoCallback) {
        gl.takePhoto(takePhotoCallback);
    }

    @Override
    public void setIsStreamHorizontalFlip(boolean flip) {
    }

    @Override
    public void setIsStreamVerticalFlip(boolean flip) {
    }

    /**
     * Ignored here, as are the flips above and the rotation and resize calls below; the library's
     * view applies flips and rotation when it draws.
     */
    public void setCameraFlip(boolean isHorizontal, boolean isVertical) {
    }

    public void setRotation(int rotation) {
    }

    public void resize(int width, int height) {
    }

    public void setNeedRotation(boolean needRotation) {
    }
}
