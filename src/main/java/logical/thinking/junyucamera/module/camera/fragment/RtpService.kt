/*
 * Runs camera recording and live streaming from a foreground service, with all working state kept
 * in the companion object so screens can drive it without binding. Callers first call init to
 * create the single DefaultUSB instance, setCamera to supply the camera client, and setView to
 * attach a display. startRecord and startPush then start this service with an event extra, and
 * onStartCommand sends each event to a private start method. Each start path stops any running
 * output, prepares video and audio, starts output, gives the output surface to the camera client
 * and reapplies filters and flips through initCamera. stopStreamAndRecord stops the service, and
 * onDestroy ends output and adds a finished recording to the album.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.FlashlightUtils
import com.blankj.utilcode.util.TimeUtils
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.gl.render.filters.BeautyFilterRender
import com.pedro.encoder.input.gl.render.filters.NoFilterRender
import com.pedro.encoder.input.gl.render.filters.`object`.TextObjectFilterRender
import com.pedro.encoder.utils.gl.TranslateTo
import com.pedro.rtplibrary.view.OpenGlView
import com.renneza.common.ext.log
import java.text.SimpleDateFormat
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.push.DefaultUSB
import logical.thinking.junyucamera.utils.getSetting
import logical.thinking.junyucamera.utils.ImageUtils
import logical.thinking.junyucamera.uvc.serviceclient.ICameraClient
import net.ossrs.rtmp.ConnectCheckerRtmp

class RtpService : Service() {

    override fun onCreate() {
        super.onCreate()
        Log.e(TAG, "RTP service create")
        // Stored in the companion so showNotification can post through the same manager later.
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // 通知: 安卓8.0需传入设置，否则无法显示通知
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel must exist before keepAliveTrick calls startForeground, because the
            // notification built there on API 26+ names this same channelId.
            notificationManager?.createNotificationChannel(
                NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH)
            )
        }
        keepAliveTrick()
    }

    /**
     * Puts the service in the foreground with notification id 1, using an ongoing notification
     * with empty title and text; below API 26 a bare Notification is used, since no channel is
     * needed there.
     */
    private fun keepAliveTrick() {
        if (Build.VERSION.SDK_INT >= 26) {
            val notification: Notification =
                NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setContentTitle("")
                    .setContentText("")
                    .build()
            startForeground(1, notification)
        } else {
            startForeground(1, Notification())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "RTP service started")
        // getInt returns 0 when the "event" key is absent, so such an intent matches neither
        // branch; a null intent, as from a sticky restart, also does nothing.
        if (intent?.extras?.getInt("event") == EVENT_START_RECORD) {
            startRecord()
        } else if (intent?.extras?.getInt("event") == EVENT_START_PUSH) {
            // The literal value "flv" passed as the url selects the FLV path instead of an RTMP
            // connection.
            if (intent?.extras?.getString("rtmp", "") == "flv") {
                createFlv()
            } else {
                // The !! cannot fail here: this branch needs the extras to exist, and the default
                // turns a missing url into an empty string.
                startStreamRtp(intent?.extras?.getString("rtmp", "")!!)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e(TAG, "RTP service destroy")
        // Stopping the service is how streaming and recording end. The album entry is added for
        // the current recordPath once the recorder has been stopped.
        defaultUSB?.run {
            if (isStreaming) stopStream()
            if (isRecording) {
                stopRecord()
                ImageUtils.addVideoToAlbum(this@RtpService, FileUtils.getFileByPath(recordPath))
            }
        }
        // With recording now stopped, initCamera swaps the timestamp overlay for an empty
        // NoFilterRender.
        initCamera()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Stops whatever output is running so each start path begins from an idle DefaultUSB; the
     * later isRecording and isStreaming checks then pass.
     */
    private fun prepareStreamRtp() {
        defaultUSB?.run {
            if (isStreaming) stopStream()
            if (isRecording) stopRecord()
        }
    }

    private fun startRecord() {
        prepareStreamRtp()
        // The leading slash joins the name to the directory, so a sd_path of "/storage/card" gives
        // "/storage/card/<nanoTime>.mp4".
        val fileName = "/${System.nanoTime()}.mp4"
        val setting = getSetting()
        val path = if (setting.is_route){
            setting.sd_path
        }else{
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path
        }
        recordPath = path + fileName
        defaultUSB?.apply {
            if (!isRecording) {
                // Recording starts only when both video and audio prepare return true; otherwise
                // the method returns without starting output.
                if (prepareVideo()) {
                    if (prepareAudio()) {
                        // streamRotation is the value last set by resize, so resize must run first
                        // for the file to have the expected orientation.
                        startRecord(recordPath, streamRotation)
                        cameraClient?.addSurface(openGlView?.surface, false)
                        // Runs after startRecord so that isRecording is already true and
                        // initCamera adds the timestamp overlay.
                        initCamera()
                        log("录像:${recordPath}")
                    }
                }
            }
        }
    }

    /**
     * Unlike the other start paths this one is public, and it hands over the glInterface surface
     * rather than the view's surface.
     */
    fun createFlv() {
        prepareStreamRtp()
        defaultUSB?.createFlv()
        if (defaultUSB?.prepareVideo() == true) {
            if (defaultUSB?.prepareAudio() == true) {
                defaultUSB?.startStream("flv")
                cameraClient?.addSurface(defaultUSB?.glInterface?.surface, false)
                initCamera()
            }
        }
    }

    private fun startStreamRtp(url: String) {
        prepareStreamRtp()
        // The RTMP output is created before preparing, the same order createFlv uses for its
        // output.
        defaultUSB?.createRtmp()
        defaultUSB?.apply {
            if (!isStreaming) {
                if (prepareVideo()) {
                    if (prepareAudio()) {
                        defaultUSB?.startStream(url)
                        cameraClient?.addSurface(openGlView?.surface, false)
                        initCamera()
                    }
                }
            }
        }
    }

    companion object {
        private var TAG = "RtpService"
        private var contextApp: Context? = null
        /**
         * Shared between every service instance and every caller, since all of it lives in the
         * companion object.
         */
        private val list = arrayListOf<BaseFilterRender>()
        private var defaultUSB: DefaultUSB? = null
        /**
         * Chooses which of two stream rotations resize uses for a back camera in portrait.
         */
        private var forPreviewOk = false
        private var notificationManager: NotificationManager? = null
        var openGlView: OpenGlView? = null
        private var cameraClient: ICameraClient? = null
        private var channelId = "rtpStreamChannel"
        private var notifyId = 123456
        /**
         * width and height are the preview size; resize swaps them when the view is not turned by
         * 90 or 270 degrees.
         */
        private var width = 1920
        private var height = 1080
        private var streamRotation = 0
        var recordPath: String = ""
        const val FILTER_BRIGHT = 0 // 亮度
        const val FILTER_BEAUTIFUL = 1 // 美颜
        const val FILTER_TEST = 2 // 测试类型
        /**
         * Filter slots keyed by position; addFilter replaces entries and initCamera reapplies
         * them. FILTER_TEST is reserved for the timestamp overlay.
         */
        val map = hashMapOf<Int, BaseFilterRender>(
            FILTER_BRIGHT to NoFilterRender(),
            FILTER_BEAUTIFUL to NoFilterRender(),
            FILTER_TEST to NoFilterRender()
        )
        const val EVENT_START_RECORD = 1
        const val EVENT_START_PUSH = 2

        val usb get() = defaultUSB

        /**
         * Passed to DefaultUSB in init; every callback is empty, so connection results are not
         * acted on in this code.
         */
        var connectCheckerRtp: ConnectCheckerRtmp =
            object : ConnectCheckerRtmp {
                override fun onConnectionSuccessRtmp() {

                }

                override fun onConnectionFailedRtmp(reason: String) {

                }

                override fun onDisconnectRtmp() {

                }

                override fun onAuthErrorRtmp() {

                }

                override fun onAuthSuccessRtmp() {

                }
            }

        /**
         * Only the first OpenGlView is kept; later calls leave the stored view as it is but still
         * hand the surface to the camera client and reapply settings.
         */
        fun setView(openGlView: OpenGlView) {
            if (this.openGlView == null) {
                this.openGlView = openGlView
                defaultUSB?.replaceView(openGlView)
            }
            if (defaultUSB?.glInterface?.surface != null && cameraClient != null) cameraClient?.addSurface(
                defaultUSB?.glInterface?.surface,
                false
            )
            initCamera()
        }

        /**
         * Clears openGlView, so initCamera then applies flips through glInterface and resize has
         * no view to act on.
         */
        fun setView(context: Context) {
            contextApp = context
            openGlView = null
            defaultUSB?.replaceView(context)
            if (defaultUSB?.glInterface?.surface != null && cameraClient != null) cameraClient?.addSurface(
                defaultUSB?.glInterface?.surface,
                false
            )
            initCamera()
        }

        /**
         * Reads settings fresh on each call; it only switches the flashlight on and never off.
         */
        private fun initCamera() {
            var setting = getSetting()
            val isLight = setting.isLight
            val isBeauty = setting.isBeauty
            var isHorizontal = setting.isHorizontal
            val isVertical = setting.isVertical
            // 闪关
            if (isLight == true) {
                FlashlightUtils.setFlashlightStatus(true)
            }
            if (isBeauty) {
                addFilter(FILTER_BEAUTIFUL, BeautyFilterRender())
            }
            // FILTER_TEST is skipped here because the block below always sets that slot.
            map.toList().toSet().forEach { (key, value) ->
                log("滤镜效果: ${value.javaClass.name} ")
                if (key != FILTER_TEST) defaultUSB?.glInterface?.setFilter(key, value)
            }
            // The overlay exists only while recording, and its text is set once here with the time
            // of this call.
            if (setting.isTime && defaultUSB?.isRecording == true) {
                val textObjectFilterRender = TextObjectFilterRender()
                defaultUSB?.glInterface?.setFilter(FILTER_TEST, textObjectFilterRender)
                textObjectFilterRender.setText(
                    TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd HH:mm:ss")),
                    30f, Color.WHITE
                )
                // Scales by the stream size, falling back to 0 when no DefaultUSB exists.
                textObjectFilterRender.setDefaultScale(
                    defaultUSB?.streamWidth ?: 0,
                    defaultUSB?.streamHeight ?: 0
                )
                textObjectFilterRender.setPosition(TranslateTo.TOP_LEFT)
            }else{
                defaultUSB?.glInterface?.setFilter(FILTER_TEST, NoFilterRender())
            }
            // Without a view the flips go to the stream itself; with a view they go to the view.
            if (openGlView == null) {
                defaultUSB?.glInterface?.setIsStreamHorizontalFlip(isHorizontal)
                defaultUSB?.glInterface?.setIsStreamVerticalFlip(isVertical)
            } else {
                openGlView?.setCameraFlip(isHorizontal, isVertical)
            }
        }

        /**
         * Preview starts unless both recording and streaming are true: recording true with
         * streaming false still starts it. With no DefaultUSB, both comparisons are false and
         * nothing happens.
         */
        fun startPreview() {
            if (defaultUSB?.isRecording == false || defaultUSB?.isStreaming == false) {
                defaultUSB?.startPreview(width,height)
            }
        }

        /**
         * The DefaultUSB is created once; later calls only update the context, so the first view
         * passed here is the one it is built with.
         */
        fun init(context: Context, openGlView: OpenGlView) {
            contextApp = context
            if (defaultUSB == null) {
                defaultUSB = DefaultUSB(openGlView, connectCheckerRtp)
            }
        }

        fun isPreview(): Boolean {
            return defaultUSB?.isOnPreview ?: false
        }

        fun isRecording(): Boolean {
            return defaultUSB?.isRecording ?: false
        }

        fun stopPreview() {
            if (defaultUSB != null && defaultUSB!!.isOnPreview) {
                defaultUSB!!.stopPreview()
            }
        }

        fun stopStream() {
            if (defaultUSB != null && defaultUSB!!.isStreaming) {
                defaultUSB!!.stopStream()
            }
        }

        /**
         * Goes through the service so output outlives the screen; it does nothing until init has
         * set contextApp.
         */
        fun startRecord() {
            contextApp?.startService(
                Intent(contextApp, RtpService::class.java).putExtra(
                    "event",
                    EVENT_START_RECORD
                )
            )
        }

        fun startPush(url: String) {
            contextApp?.startService(
                Intent(contextApp, RtpService::class.java).putExtra("rtmp", url).putExtra(
                    "event",
                    EVENT_START_PUSH
                )
            )
        }

        /**
         * Stopping the service runs onDestroy, which ends streaming and recording.
         */
        fun stopStreamAndRecord() {
            contextApp?.stopService(Intent(contextApp, RtpService::class.java))
        }

        /**
         * Example: rotation 90 on the back camera, manualRotation90 false and forPreviewOk false
         * sets view rotation 0, resizes to 1080 by 1920 and sets streamRotation to 180. For the
         * front camera streamRotation is fixed at 90 or 180.
         */
        fun resize(rotation: Int, isBack: Boolean, manualRotation90: Boolean) {
            if (rotation != 0 && rotation != 180) {
                if (isBack) {
                    if (manualRotation90) {
                        openGlView?.setRotation(270)
                        openGlView?.resize(width, height)
                        if (forPreviewOk) streamRotation = 90 else streamRotation = 270
                    } else {
                        openGlView?.setRotation(0)
                        openGlView?.resize(height, width)
                        if (forPreviewOk) streamRotation = 0 else streamRotation = 180
                    }
                } else {
                    if (manualRotation90) {
                        openGlView?.setRotation(270)
                        openGlView?.resize(width, height)
                        streamRotation = 90
                    } else {
                        openGlView?.setRotation(180)
                        openGlView?.resize(height, width)
                        streamRotation = 180
                    }
                }
                // Only the 90 and 270 degree cases ask the view to rotate.
                openGlView?.setNeedRotation(true)
            } else {
                if (manualRotation90) {
                    openGlView?.setRotation(90)
                    openGlView?.resize(width, height)
                    streamRotation = 270
                } else {
                    openGlView?.setRotation(0)
                    openGlView?.resize(height, width)
                    streamRotation = 0
                }
                openGlView?.setNeedRotation(false)
            }
        }

        /**
         * Storing the render in map lets initCamera put it back after the view or output changes.
         */
        fun addFilter(position: Int, render: BaseFilterRender) {
            map[position] = render
            defaultUSB?.glInterface?.setFilter(position, render)
        }

        /**
         * Uses notifyId, distinct from foreground id 1, so it does not replace the foreground
         * notification.
         */
        private fun showNotification(text: String?) {
            contextApp?.let {
                val notification = NotificationCompat.Builder(it, channelId)
                    .setSmallIcon(R.drawable.main_logo)
                    .setContentTitle("云帆摄像头")
                    .setContentText(text)
                    .build()
                notificationManager?.notify(notifyId, notification)
            }
        }

        /**
         * Stops output directly without stopping the service, and unlike onDestroy adds no
         * recording to the album.
         */
        fun pause() {
            defaultUSB?.apply {
                if (isStreaming) stopStream()
                if (isRecording) stopRecord()
                if (isOnPreview) stopPreview()
            }
        }

        /**
         * A null client is allowed; the start methods then skip handing over the surface.
         */
        fun setCamera(mCameraClient: ICameraClient?) {
            cameraClient = mCameraClient
        }
    }
}
