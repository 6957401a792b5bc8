// Stand-in for pedro rtplibrary's AudioEncoder (the hardware AAC encoder): hands out silent AAC-LC
// frames (44100 Hz, mono), after the AudioSpecificConfig as a codec-config buffer.
package com.pedro.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import com.pedro.encoder.BaseEncoder;
import java.nio.ByteBuffer;

public class AudioEncoder extends BaseEncoder {
    public static final int SAMPLE_RATE = 44100;
    private static final byte[] CONFIG = {0x12, 0x08};
    private static final byte[] SILENCE = {0x01, 0x18, 0x00, 0x07};
    private final GetAacData getAacData;

    public AudioEncoder(GetAacData getAacData) {
        this.getAacData = getAacData;
        // Silent 1024-sample frames go out every 23219 µs by this timer; the library's encoder
        // outputs only the PCM audio it is fed, once encoded.
        frameUs = 1024 * 1000000L / SAMPLE_RATE;
    }

    @Override
    protected void onStart(long ptsUs) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(CONFIG));
        getAacData.onAudioFormat(format);
        send(CONFIG, ptsUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    }

    @Override
    protected void onFrame(long index, long ptsUs) {
        send(SILENCE, ptsUs, 0);
    }

    private void send(byte[] data, long ptsUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, ptsUs, flags);
        getAacData.getAacData(ByteBuffer.wrap(data), info);
    }
}
