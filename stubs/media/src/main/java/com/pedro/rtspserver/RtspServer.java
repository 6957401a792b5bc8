// Stand-in for pedro RTSP-Server's RtspServer: nothing reaches it (the app never creates one).
package com.pedro.rtspserver;

import android.media.MediaCodec;
import java.nio.ByteBuffer;

public class RtspServer {
    public void setStereo(boolean isStereo) {
    }

    public void setSampleRate(int sampleRate) {
    }

    public void setVideoInfo(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
    }

    public void startServer() {
    }

    public void stopServer() {
    }

    public void sendVideo(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
    }

    public void sendAudio(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
    }
}
