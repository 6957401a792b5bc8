// Stand-in for BigImageViewPager's ImagePreview: holds the chosen images and index; start() opens
// ImagePreviewActivity, a plain screen showing the image at that index. Load strategy, drag-close,
// transition and progress-layout settings are not used by the plain screen.
package cc.shinichi.library;

import android.content.Context;
import android.content.Intent;

import cc.shinichi.library.bean.ImageInfo;
import cc.shinichi.library.view.listener.OnOriginProgressListener;

import java.util.Collections;
import java.util.List;

public class ImagePreview {
    public static final int PROGRESS_THEME_CIRCLE_TEXT = 0;
    private static final ImagePreview INSTANCE = new ImagePreview();

    private Context context;
    List<ImageInfo> imageInfoList;
    int index;

    public enum LoadStrategy {
        Default
    }

    public static ImagePreview getInstance() {
        return INSTANCE;
    }

    public ImagePreview setContext(Context context) {
        this.context = context;
        return this;
    }

    public ImagePreview setIndex(int index) {
        this.index = index;
        return this;
    }

    public ImagePreview setImageInfoList(List<ImageInfo> imageInfoList) {
        this.imageInfoList = imageInfoList;
        return this;
    }

    public ImagePreview setImage(String image) {
        ImageInfo info = new ImageInfo();
        info.setOriginUrl(image);
        info.setThumbnailUrl(image);
        imageInfoList = Collections.singletonList(info);
        return this;
    }

    public ImagePreview setLoadStrategy(LoadStrategy loadStrategy) {
        return this;
    }

    public ImagePreview setEnableDragClose(boolean enableDragClose) {
        return this;
    }

    public ImagePreview setEnableUpDragClose(boolean enableUpDragClose) {
        return this;
    }

    public ImagePreview setZoomTransitionDuration(int zoomTransitionDuration) {
        return this;
    }

    public ImagePreview setProgressLayoutId(int progressLayoutId, OnOriginProgressListener listener) {
        return this;
    }

    public void start() {
        context.startActivity(new Intent(context, ImagePreviewActivity.class));
    }
}
