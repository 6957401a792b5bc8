/*
 * Routes encoded H.264 video and AAC audio from the USBBase encoders to one of three outputs,
 * chosen by a mode field: an RTMP muxer, an FLV packer whose packets go into FlvBuffer's shared
 * queue, or an RTSP server. Callers pick the mode with createRtmp, createRtsp or createFlv, then
 * start the stream. Every encoder callback checks the mode and forwards only to the matching
 * output. Stopping resets the mode to zero, so a mode must be chosen again before the next start.
 * It can also save a bitmap as a JPEG file.
 */
package logical.thinking.junyucamera.push

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.util.Log

import com.github.faucamp.simplertmp.flv.FlvPacker
import com.pedro.rtplibrary.view.OpenGlView
import com.pedro.rtspserver.RtspServer

import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

import io.netty.buffer.Unpooled

import net.ossrs.rtmp.ConnectCheckerRtmp
import net.ossrs.rtmp.SrsFlvMuxer

class DefaultUSB : USBBase {
    private val TYPE_RTMP = 1
    private val TYPE_RTSP = 2
    private val TYPE_FLV = 3

    /**
     * Zero means no mode. Every callback then does nothing, which is the state before any create
     * call and after stopStreamRtp.
     */
    private var type: Int = 0 // 1 rtmp 2 rtsp 3 flv

    private val srsFlvMuxer: SrsFlvMuxer
    private val mFlvPacker: FlvPacker

    private var rtspClient: RtspServer? = null

    /**
     * @param openGlView where is rendering frames decoded
     * @param connectChecker to return status
     */
    constructor(
        openGlView: OpenGlView,
        connectChecker: ConnectCheckerRtmp
    ) : super(openGlView) {
        srsFlvMuxer = SrsFlvMuxer(connectChecker)
        mFlvPacker = FlvPacker()
    }

    /**
     * @param context to Encoders
     * @param connectChecker to return status
     */
    constructor(context: Context, connectChecker: ConnectCheckerRtmp) : super(context) {
        srsFlvMuxer = SrsFlvMuxer(connectChecker)
        mFlvPacker = FlvPacker()
    }

    // 推流
    fun createRtmp() {
        type = TYPE_RTMP
    }

    // 直播
    fun createRtsp() {
        type = TYPE_RTSP
    }

    // 创建直播
    fun createFlv() {
        type = TYPE_FLV
    }

    // 设置档次的
    fun setProfileIop(profileIop: Byte) {
        srsFlvMuxer.setProfileIop(profileIop)
    }

    override fun setAuthorization(user: String, password: String) {
        if (type == TYPE_RTMP) {
            srsFlvMuxer.setAuthorization(user, password)
        } else if (type == TYPE_RTSP) {

        }
    }

    // 准备音频
    override fun prepareAudioRtp(isStereo: Boolean, sampleRate: Int) {
        if (type == TYPE_RTMP) {
            srsFlvMuxer.setIsStereo(isStereo)
            srsFlvMuxer.setSampleRate(sampleRate)
        }
        if (type == TYPE_RTSP) {
            rtspClient?.setStereo(isStereo)
            rtspClient?.setSampleRate(sampleRate)
        }
    }

    override fun startStreamRtp(url: String) {

        if (type == TYPE_RTMP) {
            // Rotations of 90 and 270 swap the dimensions given to the muxer, so a 1280x720
            // encoder rotated 90 is announced as 720x1280.
            if (videoEncoder.rotation == 90 || videoEncoder.rotation == 270) {
                srsFlvMuxer.setVideoResolution(videoEncoder.height, videoEncoder.width)
            } else {
                srsFlvMuxer.setVideoResolution(videoEncoder.width, videoEncoder.height)
            }
            srsFlvMuxer.start(url)
        }
        if (type == TYPE_FLV) {
            // The packer gets these fixed values whatever the encoder's actual size is.
            mFlvPacker.initVideoParams(1920, 1080, 60)
            mFlvPacker.setPacketListener { bytes, type ->
                var buf = Unpooled.buffer(bytes.size)
                buf.writeBytes(bytes)
                FlvBuffer.data.offer(buf)
            }
            mFlvPacker.start()
        }
        if (type == TYPE_RTSP) {
        }
    }

    override fun stopStreamRtp() {
        if (type == TYPE_RTMP) {
            srsFlvMuxer.stop()
        }
        if (type == TYPE_FLV) {
            mFlvPacker.stop()
        }
        if (type == TYPE_RTSP) {
            rtspClient?.stopServer()
        }
        // Clearing the mode turns later encoder callbacks into no-ops until a create call sets it
        // again.
        type = 0
    }

    // 拿aac帧数据
    override fun getAacDataRtp(aacBuffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (type == TYPE_RTMP) {
            srsFlvMuxer.sendAudio(aacBuffer, info)
        }
        if (type == TYPE_FLV) {
            mFlvPacker.onAudioData(aacBuffer, info)
        }
        if (type == TYPE_RTSP) {
            rtspClient?.sendAudio(aacBuffer, info)
        }
    }

    override fun onSpsPpsVpsRtp(sps: ByteBuffer, pps: ByteBuffer, vps: ByteBuffer?) {
        if (type == TYPE_RTMP) {
            srsFlvMuxer.setSpsPPs(sps, pps)
        }
        if (type == TYPE_FLV) {

        }
        if (type == TYPE_RTSP) {
            // duplicate shares the bytes but keeps its own position and limit, so the server
            // reading them does not move the encoder's buffers.
            val mSps = sps.duplicate()
            val mPps = pps.duplicate()
            val mVps = vps?.duplicate()
            rtspClient?.setVideoInfo(mSps, mPps, mVps)
            // The RTSP server is started only here, once the parameter sets are known, not in
            // startStreamRtp.
            rtspClient?.startServer()
        }
    }

    // 带了264的帧数据
    override fun getH264DataRtp(h264Buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Logs once for every encoded video frame.
        Log.d("TAG", "getH264DataRtp: ${type}");
        if (type == TYPE_RTMP) {
            srsFlvMuxer.sendVideo(h264Buffer, info)
        }
        if (type == TYPE_FLV) {
            mFlvPacker.onVideoData(h264Buffer, info)
        }
        if (type == TYPE_RTSP) {
            rtspClient?.sendVideo(h264Buffer, info)
        }
    }

    // 保存bitmap
    fun saveBitmap(bitmap: Bitmap, path: String) {
        Log.d("TAG", "saveBitmap: ${path}")
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(path)
            // Quality 100 is the highest JPEG setting. Failures are only printed, and the method
            // returns normally either way.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // out stays null if opening the file failed, so only a stream that was opened is
                // closed.
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
}
