// Stand-in for RecorderManager's record-video request: starts Android's video-capture intent,
// writing to the option's file path, for a result under the given request code.
package com.mingyuechunqiu.recordermanager.feature.record;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoRequestOption;

import java.io.File;

public class RecordVideoRequest {
    static String sFilePath;

    public void startRecordVideo(FragmentActivity activity, int requestCode, RecordVideoRequestOption option) {
        sFilePath = option.getFilePath();
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sFilePath)));
        activity.startActivityForResult(intent, requestCode);
    }
}
