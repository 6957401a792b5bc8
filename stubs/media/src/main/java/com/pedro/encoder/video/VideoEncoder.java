// Stand-in for pedro rtplibrary's VideoEncoder (the hardware H.264 encoder): hands out a valid
// Baseline stream of a grey picture in Annex-B form, one keyframe (SPS, PPS, IDR) per second.
package com.pedro.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import com.pedro.encoder.BaseEncoder;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class VideoEncoder extends BaseEncoder {
    private final GetVideoData getVideoData;
    private int width;
    private int height;
    private int fps;
    private int rotation;
    private int mbs;
    private byte[] sps;
    private byte[] pps;
    private byte[] keyFrame;

    public VideoEncoder(GetVideoData getVideoData) {
        this.getVideoData = getVideoData;
    }

    public void prepareVideoEncoder(int width, int height, int fps, int rotation) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.rotation = rotation;
        // Frames follow this clock, not camera input as in the library's encoder: 30 fps gives
        // 33333 µs per frame.
        frameUs = 1000000L / fps;
        // The SPS crops the rounded-up macroblocks back to size: 640x360 gives 40x23 = 920
        // macroblocks and a bottom crop of (368 - 360) / 2 = 4 units of two rows.
        int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16;
        mbs = mbWidth * mbHeight;
        // se(v) fields below are all 0, written as ue(0).
        Bits s = new Bits();
        s.u(24, 0x42C028); // profile 66 (constrained baseline), level 4.0
        s.ue(0); s.ue(0); s.ue(2); s.ue(1); s.u(1, 0); // ids, log2_max_frame_num 4, poc type 2, 1 ref frame
        s.ue(mbWidth - 1); s.ue(mbHeight - 1); s.u(2, 3);
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        s.u(1, crop ? 1 : 0);
        if (crop) {
            s.ue(0); s.ue((mbWidth * 16 - width) / 2); s.ue(0); s.ue((mbHeight * 16 - height) / 2);
        }
        s.u(1, 0);
        sps = s.nal(0x67);
        Bits p = new Bits();
        p.ue(0); p.ue(0); p.u(2, 0); p.ue(0); p.ue(0); p.ue(0); p.u(3, 0); p.ue(0); p.ue(0); p.ue(0); p.u(3, 4);
        pps = p.nal(0x68);
        Bits i = new Bits();
        i.ue(0); i.ue(7); i.ue(0); i.u(4, 0); i.ue(0); i.u(2, 0); i.ue(0); i.ue(1);
        // Every macroblock I_16x16 with DC prediction and no residual: a grey picture.
        for (int k = 0; k < mbs; k++) i.u(8, 0x27);
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        key.write(sps, 0, sps.length);
        key.write(pps, 0, pps.length);
        byte[] idr = i.nal(0x65);
        key.write(idr, 0, idr.length);
        keyFrame = key.toByteArray();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    protected void onStart(long ptsUs) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        getVideoData.onVideoFormat(format);
        getVideoData.onSpsPps(ByteBuffer.wrap(sps), ByteBuffer.wrap(pps));
    }

    @Override
    protected void onFrame(long index, long ptsUs) {
        // A keyframe opens each run of fps frames, so one per second; frame_num wraps at 16 to fit
        // log2_max_frame_num 4, so index 20 at 30 fps sends frame_num 4.
        int n = (int) (index % fps);
        byte[] frame = n == 0 ? keyFrame : pSlice(n & 15);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, frame.length, ptsUs, n == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        getVideoData.getVideoData(ByteBuffer.wrap(frame), info);
    }

    /** A P slice that skips every macroblock (the picture stays as it is). */
    private byte[] pSlice(int frameNum) {
        Bits b = new Bits();
        b.ue(0); b.ue(5); b.ue(0); b.u(4, frameNum); b.u(3, 0); b.ue(0); b.ue(1); b.ue(mbs);
        return b.nal(0x41);
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (int) (value >>> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = count = 0;
                }
            }
        }

        void ue(long value) {
            int length = 64 - Long.numberOfLeadingZeros(value + 1);
            u(length - 1, 0);
            u(length, value + 1);
        }

        /** Trailing bits, start code, header and emulation prevention. */
        byte[] nal(int header) {
            u(1, 1);
            while (count != 0) u(1, 0);
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(0); nal.write(0); nal.write(0); nal.write(1); nal.write(header);
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros == 2 && (b & 0xFC) == 0) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }
}
