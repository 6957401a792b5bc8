// Stand-in for pedro rtplibrary's GetVideoData: receives the H.264 encoder's output.
package com.pedro.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import java.nio.ByteBuffer;

public interface GetVideoData {
    void onSpsPps(ByteBuffer sps, ByteBuffer pps);

    void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info);

    void onVideoFormat(MediaFormat mediaFormat);
}
