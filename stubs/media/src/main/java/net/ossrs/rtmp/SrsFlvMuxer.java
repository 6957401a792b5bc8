// Stand-in for pedro rtmp's SrsFlvMuxer. The RTMP server is an outside server: start(url) only checks
// that the rtmp:// URL's host answers on its port (1935 by default) and reports it; data is not sent.
package net.ossrs.rtmp;

import android.media.MediaCodec;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

public class SrsFlvMuxer {
    private final ConnectCheckerRtmp connectChecker;
    private volatile Socket socket;

    public SrsFlvMuxer(ConnectCheckerRtmp connectChecker) {
        this.connectChecker = connectChecker;
    }

    public void setProfileIop(byte profileIop) {
    }

    /**
     * The credentials are dropped and no login takes place, so onAuthSuccessRtmp and
     * onAuthErrorRtmp are never called here, unlike the library, which authenticates with them.
     */
    public void setAuthorization(String user, String password) {
    }

    public void setIsStereo(boolean isStereo) {
    }

    public void setSampleRate(int sampleRate) {
    }

    public void setVideoResolution(int width, int height) {
    }

    public void setSpsPPs(ByteBuffer sps, ByteBuffer pps) {
    }

    public void sendVideo(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
    }

    public void sendAudio(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
    }

    public void start(final String url) {
        new Thread(() -> {
            try {
                URI uri = new URI(url);
                if (!"rtmp".equals(uri.getScheme()) || uri.getHost() == null) {
                    throw new URISyntaxException(url, "expected rtmp://host[:port]/app/stream");
                }
                Socket s = new Socket();
                s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
                socket = s;
                connectChecker.onConnectionSuccessRtmp();
            } catch (URISyntaxException | IOException e) {
                connectChecker.onConnectionFailedRtmp(e.toString());
            }
        }, "SrsFlvMuxer").start();
    }

    public void stop() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        connectChecker.onDisconnectRtmp();
    }
}
