// Stand-in for RecorderManager's RecorderManagerFactory. The capture app writes the video to the
// path the request gave it (EXTRA_OUTPUT), so the result is that remembered path.
package com.mingyuechunqiu.recordermanager.feature.record;

import android.content.Intent;

import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoResultInfo;

public class RecorderManagerFactory {
    public static RecordVideoRequest getRecordVideoRequest() {
        return new RecordVideoRequest();
    }

    public static RecordVideoResultInfo getRecordVideoResult(Intent data) {
        // data is ignored: the result is the path of the last request, where RecorderManager reads
        // the result from the returned intent.
        return RecordVideoRequest.sFilePath == null ? null : new RecordVideoResultInfo(RecordVideoRequest.sFilePath);
    }
}
