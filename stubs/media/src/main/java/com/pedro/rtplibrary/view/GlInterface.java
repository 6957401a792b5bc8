// Stand-in for pedro rtplibrary's GlInterface: the GL renderer between camera and encoder.
package com.pedro.rtplibrary.view;

import android.view.Surface;
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public interface GlInterface {
    void setEncoderSize(int width, int height);

    Surface getSurface();

    void start();

    void stop();

    void setFilter(int filterPosition, BaseFilterRender baseFilterRender);

    /** Slot 0. */
    void setFilter(BaseFilterRender baseFilterRender);

    BaseFilterRender getFilter(int filterPosition);

    void takePhoto(TakePhotoCallback takePhotoCallback);

    void setIsStreamHorizontalFlip(boolean flip);

    void setIsStreamVerticalFlip(boolean flip);
}
