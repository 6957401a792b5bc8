// Stand-in for pedro rtplibrary's GetAacData: receives the AAC encoder's output.
package com.pedro.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import java.nio.ByteBuffer;

public interface GetAacData {
    void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info);

    void onAudioFormat(MediaFormat mediaFormat);
}
