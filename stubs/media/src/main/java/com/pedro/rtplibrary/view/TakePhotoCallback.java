// Stand-in for pedro rtplibrary's TakePhotoCallback.
package com.pedro.rtplibrary.view;

import android.graphics.Bitmap;

public interface TakePhotoCallback {
    void onTakePhoto(Bitmap bitmap);
}
