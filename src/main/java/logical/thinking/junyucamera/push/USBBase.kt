/*
 * The video and audio encoders call back into this object. Streaming and recording can overlap:
 * the encoders start with whichever begins first and stop only when both have ended. onVideoFormat
 * and onAudioFormat store the formats that startRecord needs to add muxer tracks. Muxer fields
 * change only under the object's monitor, which startRecord, stopRecord and writeSample share.
 */
package logical.thinking.junyucamera.push

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.pedro.encoder.audio.AudioEncoder
import com.pedro.encoder.audio.GetAacData
import com.pedro.encoder.video.GetVideoData
import com.pedro.encoder.video.VideoEncoder
import com.pedro.rtplibrary.view.GlInterface
import com.pedro.rtplibrary.view.OffScreenGlThread
import com.pedro.rtplibrary.view.OpenGlView
import java.nio.ByteBuffer

/**
 * Encoder base: while streaming or recording, the encoders' H.264 and AAC go to the *Rtp hooks
 * (streaming) and into an MP4 file (recording).
 */
abstract class USBBase : GetVideoData, GetAacData {
    /**
     * This is where frames are drawn for preview and encoding: either an on-screen OpenGlView or
     * an OffScreenGlThread, swapped by replaceView.
     */
    var glInterface: GlInterface
        private set
    protected val videoEncoder = VideoEncoder(this)
    private val audioEncoder = AudioEncoder(this)
    @Volatile
    var isStreaming = false
        private set
    @Volatile
    var isRecording = false
        private set
    var isOnPreview = false
        private set
    val streamWidth get() = videoEncoder.width
    val streamHeight get() = videoEncoder.height
    /**
     * The preview size defaults to 1920 by 1080 and startPreview replaces it; prepareVideo encodes
     * at whatever size is held at that moment.
     */
    private var previewWidth = 1920
    private var previewHeight = 1080
    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null
    private var mediaMuxer: MediaMuxer? = null
    /**
     * Track indices stay -1 until startRecord adds tracks; writeSample returns early while not
     * recording, so no sample goes to -1.
     */
    private var videoTrack = -1
    private var audioTrack = -1
    /**
     * Reset for each recording; audio that arrives before the first video keyframe is dropped too,
     * so both tracks start together.
     */
    private var keyFrameWritten = false

    constructor(openGlView: OpenGlView) {
        glInterface = openGlView
    }

    constructor(context: Context) {
        glInterface = OffScreenGlThread(context)
    }

    abstract fun setAuthorization(user: String, password: String)
    protected abstract fun prepareAudioRtp(isStereo: Boolean, sampleRate: Int)
    protected abstract fun startStreamRtp(url: String)
    protected abstract fun stopStreamRtp()
    protected abstract fun getAacDataRtp(aacBuffer: ByteBuffer, info: MediaCodec.BufferInfo)
    protected abstract fun onSpsPpsVpsRtp(sps: ByteBuffer, pps: ByteBuffer, vps: ByteBuffer?)
    protected abstract fun getH264DataRtp(h264Buffer: ByteBuffer, info: MediaCodec.BufferInfo)

    fun prepareVideo(): Boolean {
        // The encoder and the GL encoder size both use the stored preview size, so call
        // startPreview first to encode at the preview's dimensions.
        videoEncoder.prepareVideoEncoder(previewWidth, previewHeight, 15, 0)
        glInterface.setEncoderSize(previewWidth, previewHeight)
        return true
    }

    fun prepareAudio(): Boolean {
        prepareAudioRtp(false, AudioEncoder.SAMPLE_RATE)
        return true
    }

    fun startPreview(width: Int, height: Int) {
        previewWidth = width
        previewHeight = height
        glInterface.setEncoderSize(width, height)
        glInterface.start()
        isOnPreview = true
    }

    fun stopPreview() {
        glInterface.stop()
        isOnPreview = false
    }

    fun replaceView(openGlView: OpenGlView) = replaceGlInterface(openGlView)

    fun replaceView(context: Context) = replaceGlInterface(OffScreenGlThread(context))

    /**
     * The old surface is stopped before the swap; the new one starts only if a preview was
     * running, and then with the last preview size.
     */
    private fun replaceGlInterface(gl: GlInterface) {
        glInterface.stop()
        glInterface = gl
        if (isOnPreview) startPreview(previewWidth, previewHeight)
    }

    fun startStream(url: String) {
        // isStreaming is set before the Rtp hook and the encoders start, so the first SPS/PPS and
        // frames reach the Rtp hooks.
        isStreaming = true
        startStreamRtp(url)
        if (!videoEncoder.isRunning) startEncoders()
    }

    fun stopStream() {
        isStreaming = false
        stopStreamRtp()
        // The encoders keep running while a recording still needs them; stopRecord does the same
        // for a live stream.
        if (!isRecording) stopEncoders()
    }

    /** The file exists from here on and is complete after stopRecord. */
    fun startRecord(path: String, rotation: Int) {
        // The encoders start outside the lock, and the !! below requires both formats to have been
        // reported through onVideoFormat and onAudioFormat.
        if (!videoEncoder.isRunning) startEncoders()
        synchronized(this) {
            mediaMuxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply {
                setOrientationHint(rotation)
                videoTrack = addTrack(videoFormat!!)
                audioTrack = addTrack(audioFormat!!)
                start()
            }
            keyFrameWritten = false
            isRecording = true
        }
    }

    fun stopRecord() {
        if (!isStreaming) stopEncoders()
        synchronized(this) {
            // isRecording is cleared under the same lock as stop and release, so writeSample never
            // writes to a stopped muxer.
            isRecording = false
            mediaMuxer?.run {
                stop()
                release()
            }
            mediaMuxer = null
        }
    }

    private fun startEncoders() {
        videoEncoder.start()
        audioEncoder.start()
    }

    private fun stopEncoders() {
        videoEncoder.stop()
        audioEncoder.stop()
    }

    override fun onSpsPps(sps: ByteBuffer, pps: ByteBuffer) {
        if (isStreaming) onSpsPpsVpsRtp(sps, pps, null)
    }

    override fun onVideoFormat(mediaFormat: MediaFormat) {
        videoFormat = mediaFormat
    }

    override fun onAudioFormat(mediaFormat: MediaFormat) {
        audioFormat = mediaFormat
    }

    override fun getVideoData(h264Buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // duplicate() gives the Rtp hook its own position and limit over the same bytes, so its
        // reads leave the buffer intact for writeSample.
        if (isStreaming) getH264DataRtp(h264Buffer.duplicate(), info)
        writeSample(videoTrack, h264Buffer, info)
    }

    override fun getAacData(aacBuffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (isStreaming) getAacDataRtp(aacBuffer.duplicate(), info)
        writeSample(audioTrack, aacBuffer, info)
    }

    /** Samples start at a keyframe; codec config is in the track formats. */
    @Synchronized
    private fun writeSample(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // A buffer with flags 2 (codec config) returns here; flags 1 (key frame) on the video
        // track sets keyFrameWritten and starts the writes.
        if (!isRecording || info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) return
        if (track == videoTrack && info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) keyFrameWritten = true
        if (keyFrameWritten) mediaMuxer?.writeSampleData(track, buffer, info)
    }
}
