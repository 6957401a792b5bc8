/*
 * Runs a USB camera screen: it finds attached UVC devices through a USBMonitor, connects a camera
 * client whose frames reach an OpenGL view through RtpService, and from that preview takes photos,
 * records video or pushes a live stream. User options (beauty, brightness, flash, flips,
 * background recording, timestamp) are read into userSetting and written back with setSetting
 * after each change. Device callbacks, button handlers, dialogs and EventBus messages all act
 * through RtpService, and the surface callbacks move its output between the view and a bare
 * context. The flags isUsbOpen and backgroundRecord, plus previewPath and liveId, carry state
 * between these paths. onCreate must build the monitor before onResume registers it, and initView
 * registers on EventBus before getDefaultSetting posts its first messages.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.os.Environment
import android.os.FileObserver
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.FlashlightUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ThreadUtils
import com.dueeeke.videoplayer.ijk.IjkPlayer
import com.dueeeke.videoplayer.player.VideoView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.pedro.encoder.input.gl.render.filters.BeautyFilterRender
import com.pedro.encoder.input.gl.render.filters.BrightnessFilterRender
import com.pedro.encoder.input.gl.render.filters.NoFilterRender
import com.pedro.encoder.input.gl.render.filters.`object`.TextObjectFilterRender
import com.pedro.encoder.utils.gl.TranslateTo
import com.serenegiant.usb.CameraDialog
import com.serenegiant.usb.DeviceFilter
import com.serenegiant.usb.USBMonitor
import com.renneza.common.base.CommonBaseActivity
import com.renneza.common.ext.log
import com.renneza.common.ext.toast
import com.renneza.common.http.errorIOContext
import com.renneza.common.http.errorMainContext

import java.io.File
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_usbcamera.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseFragment
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.LiveType
import logical.thinking.junyucamera.http.entity.UserSetting
import logical.thinking.junyucamera.module.camera.activity.SubmitLiveApplicationActivity
import logical.thinking.junyucamera.module.community.activity.DynamicPublishActivity
import logical.thinking.junyucamera.push.HttpServer
import logical.thinking.junyucamera.push.MessageWrap
import logical.thinking.junyucamera.utils.getVideoFrame
import logical.thinking.junyucamera.utils.load
import logical.thinking.junyucamera.utils.getSetting
import logical.thinking.junyucamera.utils.setSetting
import logical.thinking.junyucamera.utils.usbDevice
import logical.thinking.junyucamera.utils.getSDCARD_PATH
import logical.thinking.junyucamera.utils.SensorRotationManager
import logical.thinking.junyucamera.uvc.service.UVCService
import logical.thinking.junyucamera.uvc.serviceclient.CameraClient
import logical.thinking.junyucamera.uvc.serviceclient.ICameraClient
import logical.thinking.junyucamera.uvc.serviceclient.ICameraClientCallback

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the SurfaceHolder callback for openglview and as the CameraDialog parent, which gets
 * the USB monitor from getUSBMonitor.
 */
class USBCameraFragment : BaseFragment(R.layout.fragment_usbcamera), SurfaceHolder.Callback,
    CameraDialog.CameraDialogParent {
    /**
     * Built in onCreate, registered in onResume and unregistered in onPause; open() does nothing
     * while it is unregistered.
     */
    lateinit var usbMonitor: USBMonitor
    var server = HttpServer()
    /**
     * Starts true and is set by the device callbacks: true on connect, false on detach or
     * disconnect. The route and flip buttons and startStream check it, and recording() takes its
     * stop branch when it is false.
     */
    var isUsbOpen = true
    /**
     * Passed to every RtpService.resize call together with manualRotation90; the route button
     * toggles it.
     */
    var defaultBack = true
    var manualRotation90 = false
    var liveId = ""
    /**
     * The last sensor angle applied to the preview; it is only updated for multiples of 90 while
     * previewing, and the flip button reuses it so a flip keeps the current rotation.
     */
    var curAngle = 0

    /**
     * Sets up device detection with the filters from R.xml.device_filter and starts watching the
     * save folder; the null check keeps a second onCreate from creating another observer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //注册USB广播
        usbMonitor = USBMonitor(activity, DeviceConnectListener(this))
        val filters = DeviceFilter.getDeviceFilters(activity, R.xml.device_filter)
        usbMonitor.setDeviceFilter(filters)

        //监听存储目录的文件变化
        if (mFileObserver == null) {
            // Watches the user's sd_path when is_route is set, otherwise the public Downloads
            // folder.
            val file = if (getSetting().is_route) File(getSetting().sd_path) else Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val sdCardPath = file.path
            mFileObserver = SDCardFileObserver(sdCardPath)
            mFileObserver?.startWatching()
        }
    }

    /**
     * getDefaultSetting runs before the beauty button reads userSetting and after EventBus
     * registration, so this fragment also receives the settings messages it posts.
     */
    override fun initView() {
        EventBus.getDefault().register(this)
        getDefaultSetting()
        sensorRotationManager = SensorRotationManager(context,
            object : SensorRotationManager.RotationChangedListener {
                // Each button is turned by the opposite angle so its label stays upright, e.g. i =
                // 90 turns every control to -90 degrees.
                override fun onRotationChanged(i: Int) {
                    log("route:$i")
                    //根据旋转角度，更改按钮的位置变化
                    requireView().findViewById<TextView>(R.id.tv_beauty).animate().rotation(-i.toFloat()).start()
                    requireView().findViewById<TextView>(R.id.tv_light).animate().rotation(-i.toFloat()).start()
                    requireView().findViewById<TextView>(R.id.tv_route).animate().rotation(-i.toFloat()).start()
                    requireView().findViewById<TextView>(R.id.tv_flip).animate().rotation(-i.toFloat()).start()
                    requireView().findViewById<TextView>(R.id.tv_takephoto).animate().rotation(-i.toFloat()).start()
                    requireView().findViewById<TextView>(R.id.tv_record).animate().rotation(-i.toFloat()).start()
                    requireView().findViewById<TextView>(R.id.tv_more).animate().rotation(-i.toFloat()).start()
                    //预览中且角度为90的倍数时，调整画面方向
                    if (RtpService.isPreview() && i % 90 == 0) {
                        RtpService.resize(i, defaultBack, manualRotation90)
                        curAngle = i
                        if (i != 0 && i != 180) {
                            ivNeedRotation = true
                        }
                    }

                }
            })
        //启动水平检测器
        sensorRotationManager?.start()
        // RtpService is bound to openglview only when a context exists; adding this fragment as
        // holder callback lets surfaceChanged and surfaceDestroyed switch RtpService's target
        // later.
        if (context != null) {
            RtpService.init(context!!, openglview)
            openglview.holder.addCallback(this)
        }
        mCameraSetting?.setOnClickListener {
            //弹出设置对话框
            showSettingDialog()
        }
        mFeedback?.setOnClickListener {
        }
        tv_more?.setOnClickListener {
            //显示更多面板
            showBottomDialog()
        }

        // The button's selected state mirrors the saved beauty flag and is what the beauty handler
        // reads as the current value.
        if (userSetting != null) {
            tv_beauty.isSelected = userSetting!!.isBeauty
        }
        tv_light.setOnClickListener {
            //打开和关闭闪光灯
            val opened = FlashlightUtils.isFlashlightOn()
            if (opened) {
                //关闭
                FlashlightUtils.setFlashlightStatus(false)
            } else {
                //打开
                FlashlightUtils.setFlashlightStatus(true)
            }
        }
        //预览图和视频
        iv_preview.setOnClickListener {
            showPreviewDialog()
        }
        // The selected state is the current value, so the branch turns beauty on when unselected.
        // Putting a NoFilterRender into the FILTER_BEAUTIFUL slot is how the effect is cleared.
        tv_beauty.setOnClickListener {
            val isBeauty = tv_beauty.isSelected
            //保存用户设置
            if (userSetting != null) {
                if (!isBeauty) {
                    //开启美颜
                    RtpService.addFilter(RtpService.FILTER_BEAUTIFUL, BeautyFilterRender())
                } else {
                    //取消美颜
                    RtpService.addFilter(RtpService.FILTER_BEAUTIFUL, NoFilterRender())
                }
                userSetting!!.isBeauty = !isBeauty
                tv_beauty.isSelected = !isBeauty
                setSetting(userSetting!!)
            }
        }
        // Toggles defaultBack and re-sizes with angle 0, without changing curAngle.
        tv_route.setOnClickListener {
            //切换默认情况下的摄像头方向
            if (isUsbOpen) {
                defaultBack = !defaultBack
                RtpService.resize(
                    0, defaultBack,manualRotation90
                )
            }
        }
        tv_flip.setOnClickListener {
            //翻转预览画面
            if (isUsbOpen) {
                manualRotation90 = !manualRotation90
                RtpService.resize(curAngle, defaultBack, manualRotation90)
            }
        }
        tv_record.setOnClickListener {
            recording()
        }
        tv_takephoto.setOnClickListener {
            takePhoto()
        }
        // Every control is then given a handler object that receives the view and this fragment.
        mSetting.setOnClickListener(SettingMenuClick(mSetting, this))
        mFeedback.setOnClickListener(FeedbackClick(mFeedback, this))
        tv_light.setOnClickListener(LightClick(tv_light, this))
        iv_preview.setOnClickListener(PreviewClick(iv_preview, this))
        tv_beauty.setOnClickListener(BeautyClick(tv_beauty, this))
        tv_flip.setOnClickListener(Rotate90Click(tv_flip, this))
        tv_route.setOnClickListener(HorizontalFlipClick(tv_route, this))
        tv_record.setOnClickListener(RecordClick(tv_record, this))
        tv_takephoto.setOnClickListener(TakePhotoClick(tv_takephoto, this))
        tv_more.setOnClickListener(MoreClick(tv_more, this))
    }

    /**
     * Set to true when the sensor reports 90 or 270 during preview; nothing in this class resets
     * it.
     */
    private var ivNeedRotation = false
    //显示预览图或预览视频
    fun showPreviewDialog() {
        var videoView: VideoView<IjkPlayer>? = null
        val dialog = DialogPlus.newDialog(context)
            .setGravity(Gravity.CENTER)
            .setPadding(8, 8, 8, 8)
            .setContentHolder(ViewHolder(R.layout.dialog_share))
            .setOnDismissListener {
                videoView?.release()
            }
            .create()
        val codeIv = dialog.findViewById(R.id.code_iv) as ImageView
        val playIv = dialog.findViewById(R.id.play_iv) as ImageView
        val tvShare = dialog.findViewById(R.id.tv_share) as TextView
        videoView = dialog.findViewById(R.id.videoView) as VideoView<IjkPlayer>

        if (previewPath.endsWith(".mp4")) {
            playIv.visibility = View.VISIBLE
            getVideoFrame(previewPath, codeIv, false)
            //视频处理
            codeIv.setOnClickListener {
                if (codeIv.visibility == View.VISIBLE) {
                    codeIv.visibility = View.INVISIBLE
                    playIv.visibility = View.GONE
                    videoView?.setUrl(previewPath)
                    videoView?.setScreenScaleType(0)
                    videoView?.start()
                    videoView?.setLooping(true)
                }
            }
            playIv.setOnClickListener {
                if (codeIv.visibility == View.VISIBLE) {
                    codeIv.visibility = View.INVISIBLE
                    playIv.visibility = View.GONE
                    videoView?.setUrl(previewPath)
                    videoView?.setScreenScaleType(0)
                    videoView?.start()
                    videoView?.setLooping(true)
                } else {
                    playIv.visibility = View.GONE
                    videoView?.start()
                }
            }
            videoView?.setOnClickListener {
                if (videoView?.isPlaying == true) {
                    videoView?.pause()
                    playIv.visibility = View.VISIBLE
                }
            }
            videoView?.setOnClickListener(PreviewPlayClick(videoView, playIv))

        } else {
            codeIv.setOnClickListener(null)
            playIv.visibility = View.GONE
            codeIv.load(previewPath)
        }
        tvShare.setOnClickListener {
            val intent = Intent(context, DynamicPublishActivity::class.java)
            intent.putExtra("url",previewPath)
            startActivity(intent)
            dialog.dismiss()
        }

        dialog.show()
    }
    //背景录制
    private var backgroundRecord = false
    /**
     * Filled by getDefaultSetting in initView; most handlers skip their work while it is null.
     */
    var userSetting: UserSetting ? = null
    //设置
    private var settingDialog: DialogPlus ? = null
    private fun showSettingDialog() {
        if (settingDialog == null) {
            settingDialog = DialogPlus.newDialog(context)
                .setGravity(Gravity.CENTER)
                .setPadding(8, 8, 8, 8)
                .setContentBackgroundResource(R.drawable.shape_usb_setting)
                .setOnDismissListener {
                    log("dismiss")
                }
                .setContentHolder(ViewHolder(R.layout.dialog_background_setting))
                .create()
            //初始化控件
            val lightSwitch = settingDialog?.findViewById(R.id.light_switch) as Switch
            val backgroundSwitch = settingDialog?.findViewById(R.id.background_switch) as Switch
            val beautifulSwitch = settingDialog?.findViewById(R.id.beautiful_switch) as Switch
            val horizontalChangeTv = settingDialog?.findViewById(R.id.horizontal_change_tv)
            val verticalChangeTv = settingDialog?.findViewById(R.id.vertical_change_tv)
            val tvClose = settingDialog?.findViewById(R.id.tv_close)
            val tvReset = settingDialog?.findViewById(R.id.tv_reset)
            val lightSeek = settingDialog?.findViewById(R.id.light_seek) as AppCompatSeekBar
            if (userSetting != null) {
                lightSwitch.setChecked(userSetting!!.isLight)
                beautifulSwitch.setChecked(userSetting!!.isBeauty)
                backgroundSwitch.setChecked(userSetting!!.isBackground)
                //进度条
                val progress = ((userSetting!!.brightness * 3) * 100).toInt()
                lightSeek.progress = progress
            }
            // Changing the light switch sets the flashlight at once and saves the flag.
            lightSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (userSetting != null) {
                    userSetting!!.isLight = isChecked
                    FlashlightUtils.setFlashlightStatus(isChecked)
                    setSetting(userSetting!!)
                }
            }
            beautifulSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (userSetting != null) {
                    if (isChecked) {
                        RtpService.addFilter(RtpService.FILTER_BEAUTIFUL, BeautyFilterRender())
                    } else {
                        RtpService.addFilter(RtpService.FILTER_BEAUTIFUL, NoFilterRender())
                    }
                    userSetting!!.isBeauty = isChecked
                    setSetting(userSetting!!)
                }
            }
            // Updates both the in-memory backgroundRecord flag and the saved isBackground value,
            // so the change takes effect without reloading settings.
            backgroundSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (userSetting != null) {
                    backgroundRecord = isChecked
                    userSetting!!.isBackground = isChecked
                    setSetting(userSetting!!)
                }
            }
            // Each flip text toggles one axis and sends both current flags to the view, so the
            // other axis keeps its state.
            horizontalChangeTv?.setOnClickListener {
                userSetting?.let {
                    it.isHorizontal = !it.isHorizontal
                    openglview.setCameraFlip(it.isHorizontal, it.isVertical)
                    setSetting(it)
                }
            }
            verticalChangeTv?.setOnClickListener {
                userSetting?.let {
                    it.isVertical = !it.isVertical
                    openglview.setCameraFlip(it.isHorizontal, it.isVertical)
                    setSetting(it)
                }
            }
            tvClose?.setOnClickListener {
                settingDialog?.dismiss()
            }
            //亮度调节
            lightSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // The reverse of the mapping above: progress 60 gives 60 / 100 / 3 = 0.2.
                    // Progress 0 and 100 leave the stored brightness unchanged.
                    if (progress in 1..99) {
                        val brightness = (progress.toFloat() / 100 / 3)
                        if (userSetting != null) {
                            userSetting!!.brightness = brightness
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                // The filter is applied and saved only when the user lets go of the thumb, not on
                // every progress step.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    //亮度变化
                    RtpService.addFilter(RtpService.FILTER_BRIGHT, BrightnessFilterRender().apply { setBrightness(userSetting!!.brightness) })
                    setSetting(userSetting!!)
                }
            })
            lightSeek.setOnSeekBarChangeListener(SettingSeekBarListener(this))
            // Calling setChecked on a switch whose state changes fires its checked-change
            // listener, so the beauty and light listeners also persist the reset. The default flip
            // is vertical on and horizontal off.
            tvReset?.setOnClickListener {
                //重置播放器参数
                lightSwitch.setChecked(false)
                FlashlightUtils.setFlashlightStatus(false)
                backgroundRecord = false
                backgroundSwitch.setChecked(false)
                beautifulSwitch.setChecked(false)
                openglview.setFilter(NoFilterRender())
                openglview.setCameraFlip(false, true) //默认不水平翻转，而是垂直翻转
                //恢复默认亮度
                lightSeek.progress = 0
                userSetting?.apply {
                    brightness = 0f
                    isBeauty = false
                    isLight = false
                    isBackground = false
                    isVertical = true
                    isHorizontal = false
                }
                setSetting(userSetting!!)
            }
        }
        settingDialog?.show()
    }
    /**
     * Walks the interfaces in enumeration order and returns the first non-loopback IPv4 address;
     * when there is none it returns the text "null".
     */
    fun getLocalIPAddress(): String {
        val networkInterfaces = NetworkInterface.getNetworkInterfaces()
        while (networkInterfaces.hasMoreElements()) {
            val networkInterface = networkInterfaces.nextElement()
            val inetAddresses = networkInterface.inetAddresses
            while (inetAddresses.hasMoreElements()) {
                val inetAddress = inetAddresses.nextElement()
                if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                    return inetAddress.hostAddress.toString()
                }
            }
        }
        return "null"
    }
    /**
     * Any stream or recording is stopped first; the address lookup and startHttp then run in a
     * coroutine on the IO error context.
     */
    fun initHttp() {
        RtpService.stopStreamAndRecord()
        lifecycleScope.launch(errorIOContext) {
            val ipAdr = getLocalIPAddress()
            log("Http:$ipAdr")
            startHttp()
        }
    }
    /**
     * Delivered on the main thread for every MessageWrap post, including this fragment's own
     * "stop", "close", "4g:..." and width-ratio posts and the observer's "stopRecord"; the
     * handling runs inside lifecycleScope.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(messageEvent: MessageWrap) {
        log("接收Message" + messageEvent.message)
        lifecycleScope.launch {
            handleMessageEvent(messageEvent)
        }
    }

    override fun onResume() {
        super.onResume()
        //注册USB广播
        usbMonitor.register()
    }

    /**
     * Compares class names against every running service the ActivityManager lists, with no limit
     * on the count; without a context it returns false.
     */
    fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        context?.let {
            val manager = ContextCompat.getSystemService(it, ActivityManager::class.java)
            if (manager != null) {
                for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                    if (serviceClass.name == service.service.className) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Runs on the main error context. With background recording on, the recording and stream are
     * left running, while the camera work, client and device are still torn down in that order.
     */
    fun stopCamera() {
        log("onDettach")
        lifecycleScope.launch(errorMainContext) {
            if (!backgroundRecord) {
                //停止直播和录制
                stopRecord()
                RtpService.stopStreamAndRecord()
            }
            stopCameraWork()
            releaseCameraClient()
            pullOutDevice()
        }
    }

    fun stopCameraIo() = RtpService.pause()

    /**
     * Shows the no-camera overlay and refreshes any open device dialog.
     */
    fun stopCameraMain() {
        showNoCamera(false)
        updateCameraDialog()
    }

    /**
     * Finds a CameraDialog by the "CameraDialog" tag and refreshes its device list; returns
     * whether one was found.
     */
    fun updateCameraDialog(): Boolean {
        log("updateCameraDialog")
        val fragment =
            fragmentManager!!.findFragmentByTag("CameraDialog") as? CameraDialog
        return if (fragment is CameraDialog) {
            fragment.updateDevices()
            log("updateCameraDialog true")
            true
        } else {
            log("updateCameraDialog false")
            false
        }
    }

    /**
     * The flag is not used; the first device in the list is always opened.
     */
    fun tryOpen(requestPermission: Boolean) {
        log("tryOpen")
        open(0)
    }

    var mCameraClient: ICameraClient? = null

    /**
     * The saved brightness, or 0 when there is no setting, is applied before the device check. The
     * client is created once and reused; when the list is shorter than index + 1, nothing is
     * connected.
     */
    private fun open(index: Int) {
        log("open:index=$index")
        if (!usbMonitor.isRegistered) return

        val brightnessFilter = BrightnessFilterRender()
        brightnessFilter.setBrightness(userSetting?.brightness ?: 0.0f)
        RtpService.addFilter(RtpService.FILTER_BRIGHT, brightnessFilter)
        val devices = usbMonitor.deviceList
        if (devices.size > index) {
            if (mCameraClient == null) {
                mCameraClient = CameraClient(activity, mCameraListener)
            }
            RtpService.setCamera(mCameraClient)
            usbDevice = devices[index]
            mCameraClient?.select(usbDevice)
            // The client is sized to 1920 x 1080 before connect.
            mCameraClient?.resize(1920, 1080)
            mCameraClient?.connect()
        }
    }

    override fun onPause() {
        super.onPause()
        usbMonitor.unregister()
    }

    /**
     * Releases the camera client, stops the folder observer, HTTP server and rotation sensor, and
     * removes the EventBus registration that initView made.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mCameraClient != null) {
            mCameraClient?.release()
            mCameraClient = null
        }
        mFileObserver?.stopWatching()
        server.stop()
        sensorRotationManager?.stop()
        EventBus.getDefault().unregister(this)
    }

    private val onDeviceConnectListener: USBMonitor.OnDeviceConnectListener = object : USBMonitor.OnDeviceConnectListener {
        override fun onAttach(device: UsbDevice?) {
            log("on Attach:$device")
            // The short-circuit calls updateCameraDialog only when UVCService is already running;
            // the device is opened when the service is not running or when no CameraDialog exists
            // to refresh.
            if (!isMyServiceRunning(UVCService::class.java) || !updateCameraDialog()) {
                tryOpen(false)
            }
        }

        // Tears the camera down and marks the USB closed; later taps on the route and flip buttons
        // then do nothing.
        override fun onDettach(device: UsbDevice?) {
            stopCamera()
            isUsbOpen = false
        }

        // Marks the USB open, hides the no-camera overlay and starts the preview; with background
        // recording on, it also offers the live dialog.
        override fun onConnect(
            device: UsbDevice?,
            ctrlBlock: USBMonitor.UsbControlBlock?,
            createNew: Boolean
        ) {
            //USB连接成功
            log("onConnect: usb连接成功")
            isUsbOpen = true
            showNoCamera(true)
            RtpService.startPreview()
            lifecycleScope.launch {
                if (backgroundRecord) {
                    showLiveDialog()
                }
            }
        }

        // isUsbOpen becomes false right away, while the background-recording cleanup runs later in
        // a coroutine; that cleanup also posts "stop" and shows the overlay.
        override fun onDisconnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
            lifecycleScope.launch {
                if (backgroundRecord) {
                    //停止录制和推流
                    stopRecord()
                    RtpService.stopStreamAndRecord()
                    EventBus.getDefault().post(MessageWrap.getInstance("stop"))
                    showNoCamera(false)
                }
            }
            log("onDisconnect: usb断开")
            isUsbOpen = false

        }

        override fun onCancel(device: UsbDevice?) {
            log("onCancel: USB取消预览")

        }
    }

    /**
     * Once the client connects, the preview starts, openglview's surface is added to the client
     * when it exists, and UVCService is started.
     */
    private val mCameraListener: ICameraClientCallback = object : ICameraClientCallback {
        override fun onConnect() {
            log("onConnect:")
            showNoCamera(true)
            RtpService.startPreview()
            //把预览画面的Surface交给相机客户端
            openglview?.surface?.let {
                mCameraClient?.addSurface(it, false)
            }
            val intent = Intent(activity, UVCService::class.java)
            activity?.startService(intent)
        }

        override fun onDisconnect() {
            log("onDisconnect:")
        }
    }

    /**
     * Posts to the UI thread so it can be called from device and client callbacks; true hides the
     * overlay and false shows it.
     */
    private fun showNoCamera(hasCamera: Boolean) {
        log("show $hasCamera")
        ThreadUtils.runOnUiThread {
            if (hasCamera) {
                cl_no_camera?.visibility = View.INVISIBLE
            } else {
                cl_no_camera?.visibility = View.VISIBLE
            }
        }
    }


    var mFileObserver: SDCardFileObserver? = null
    private var sensorRotationManager: SensorRotationManager? = null


    /**
     * Names the file from System.nanoTime() with a ".jpg" suffix, in sd_path when is_route is set
     * or the default SD path otherwise, and creates it first. With isTime on, a top-left timestamp
     * at text size 44, scaled to the stream size, is placed in the FILTER_TEST slot.
     */
    fun takePhoto() {
        val fileName = "/${System.nanoTime()}"  +".jpg"
        //根据用户设定，选择保存路径
        val dir = if (getSetting().is_route) getSetting().sd_path else getSDCARD_PATH()
        val saveFile = dir + fileName
        FileUtils.createOrExistsFile(saveFile)
        //是否添加时间水印
        val isAddTime = getSetting().isTime
        if (isAddTime) {
            //显示时间戳
            val textObjectFilterRender = TextObjectFilterRender()
            RtpService.usb?.glInterface?.setFilter(RtpService.FILTER_TEST, textObjectFilterRender)
            textObjectFilterRender.setText(
                TimeUtils.getNowString(SimpleDateFormat("yyyy-MM-dd HH:mm:ss")),
                44f,
                -1
            )
            textObjectFilterRender.setDefaultScale(RtpService.usb?.streamWidth ?: 0, RtpService.usb?.streamHeight ?: 0)
            textObjectFilterRender.setPosition(TranslateTo.TOP_LEFT)
        }
        // The capture runs 300 ms later on the view's handler through TakePhotoRunnable, which
        // receives the overlay flag, folder, name and full path.
        openglview.postDelayed(TakePhotoRunnable(this, isAddTime, dir, fileName, saveFile), 300)
    }

    /**
     * The !! on backgroundRecord throws before the null check below if getSetting returns null. It
     * posts the width ratio and a "4g:true" or "4g:false" message built from is_restriction.
     */
    fun getDefaultSetting() {
        userSetting = getSetting()
        backgroundRecord = userSetting!!.isBackground
        if (userSetting != null) {
            EventBus.getDefault().post(MessageWrap.getInstance(userSetting!!.width_ratio))
            EventBus.getDefault()
                .post(MessageWrap.getInstance(if (userSetting!!.is_restriction) "4g:true" else "4g:false"))
        }
    }

    /**
     * Holds the last finished recording once its file exists; showPreviewDialog reads it.
     */
    var previewPath = ""

    //录制
    fun recording() {
        if (RtpService.isRecording() || !isUsbOpen) {
           //结束录制
            val filter = TextObjectFilterRender()
            RtpService.usb?.glInterface?.setFilter(RtpService.FILTER_TEST, filter)
            tv_record.isSelected = false
            stopRecord()
        } else {
            timer.visibility = View.VISIBLE
            timer.base = SystemClock.elapsedRealtime()
            timer.start()
            tv_record.isSelected = true
            //开始录制
            RtpService.startRecord()
        }
    }
    private var isStopRecord = false
    //停止录制
    fun stopRecord() {
        isStopRecord = false
        if (RtpService.usb?.isRecording == true) {
            //开启协程轮询录制文件是否已生成，生成后再更新预览图
            timer.visibility = View.GONE
            timer.stop()
            RtpService.stopStreamAndRecord()
            lifecycleScope.launch {
                //检测文件是否存在，存在则停止
                while (!isStopRecord) {
                    isStopRecord = FileUtils.isFileExists(RtpService.recordPath)
                    delay(500)
                }
                toast("保存到${RtpService.recordPath}")
                previewPath = RtpService.recordPath
                //获取视频预览图
                iv_preview.load(RtpService.recordPath, isShortVideo = true)
            }
        }
    }

    private fun showShortMsg(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    override fun getUSBMonitor(): USBMonitor {
        return usbMonitor
    }

    override fun onDialogResult(canceled: Boolean) {
        if (canceled) {
            showShortMsg("取消操作")
        }
    }

    var codeDialog : DialogPlus ? = null
    //显示直播提示对话框，用于打开和关闭直播
    fun showLiveDialog() {
        if (RtpService.usb?.isRecording == true) {
            //如果当前正在录制，提示需要关闭录制
            toast("请先关闭录制")
            return
        }

        if (RtpService.usb?.isStreaming == true) {
            //停止推流
            lifecycleScope.launch {
                stopLive()
                liveId = ""
                showShortMsg("直播已关闭")
            }
        } else {
            //准备开启推流
            if (server.listenGrp == null || server.listenGrp?.isTerminated == true) {
                //是否正在开启http服务器
                var isHttp = false
                //是否需要开启RTMP
                var isRTMP = false
                val liveDialog = DialogPlus.newDialog(context)
                    .setGravity(Gravity.CENTER)
                    .setPadding(8, 8, 8, 8)
                    .setOnDismissListener {
                        // The choice is only recorded when a button is tapped and acted on after
                        // the dialog closes, so closing it any other way starts nothing; the flags
                        // are reset after use.
                        if (isHttp) {
                            //初始化Http服务器
                            initHttp()
                            isHttp = false
                        }
                        if (isRTMP) {
                            getLiveType()
                            isRTMP = false
                        }
                    }
                    .setContentHolder(ViewHolder(R.layout.dialog_live))
                    .create()
                liveDialog.show()
                liveDialog?.let { dialog ->
                    val tvShare = dialog.findViewById(R.id.tv_share)
                    tvShare.setOnClickListener { v ->
                        //关闭对话框，关闭之后启动服务
                        dialog.dismiss()
                        isHttp = true
                    }
                    val rtmpTv = dialog.findViewById(R.id.rtmpTv)
                    rtmpTv.setOnClickListener { v ->
                        //关闭对话框，关闭之后启动服务
                        dialog.dismiss()
                        isRTMP = true

                    }
                }
            } else {
                //关闭服务器
                EventBus.getDefault().post(MessageWrap.getInstance("close"))
            }
        }
    }

    /**
     * The live icon gets a colour filter when a stream is running or the server's listen group is
     * active, and the filter is cleared with 0 otherwise; tapping the live row opens
     * showLiveDialog and closes the sheet.
     */
    fun showBottomDialog() {
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(R.layout.dialog_camera_take_photo)
        val llLive = dialog.findViewById<LinearLayout>(R.id.ll_live)
        val ivLive = dialog.findViewById<ImageView>(R.id.iv_live)
        //更新直播图标状态
        if (RtpService.usb?.isStreaming == true || (server.listenGrp != null && server.listenGrp?.isTerminated == false) ) {
            ivLive?.setColorFilter(0x7FFF0000)
        } else {
            ivLive?.setColorFilter(0)
        }
        llLive?.setOnClickListener {
            //显示直播提示对话框
            showLiveDialog()
            dialog.dismiss()
        }
        llLive?.let { it.setOnClickListener(LiveItemClickListener(it, this, dialog)) }
        dialog.show()

    }

    //开始直播---获取直播类别
    fun getLiveType() {
        lifecycleScope.launch(errorMainContext) {
            val id = userSetting!!.liveTypeId
            try {
                val response = HttpService.LIVE.getLiveTypeList()
                if (response.code == 200 && response.data != null) {
                    val liveTypes = response.data!! as ArrayList<LiveType>

                    val liveDialog = DialogPlus.newDialog(context)
                        .setGravity(Gravity.CENTER)
                        .setPadding(8, 8, 8, 8)
                        .setContentHolder(ViewHolder(R.layout.dialog_camera_live_type))
                        .create()
                    liveDialog.show()
                    val gridView = liveDialog.findViewById(R.id.gvLiveType) as GridView
                    val adapter = LiveTypeAdapter(requireContext(), liveTypes)
                    gridView.numColumns = 4
                    gridView.adapter = adapter
                    var selectItem = false
                    var typeId = liveTypes[0].typeId
                    // With no saved type, the first one is saved. With a saved type, its matching id
                    // is used, or the first type when none matches.
                    if (id == null || id == "") {
                        //默认选中第一个栏目
                        userSetting!!.liveTypeId = typeId
                        adapter.notifyDataSetChanged()
                        setSetting(userSetting!!)
                    } else {
                        selectItem = false
                        liveTypes.forEach {
                            if (it.typeId == id) {
                                typeId = it.typeId
                            }
                        }
                    }
                    // The tapped type's id is saved when not null, and because selectItem is false
                    // the tap goes on to openLive with that id, or with an empty string when it is
                    // null.
                    gridView.setOnItemClickListener { _, _, position, _ ->
                        //记录当前直播类别
                        val typeId = liveTypes[position].typeId
                        if (typeId != null) {
                            userSetting!!.liveTypeId = typeId
                            setSetting(userSetting!!)
                        }
                        if (selectItem) {
                            adapter.notifyDataSetChanged()
                        } else {
                            //选中当前类型，开启推流
                            openLive(typeId ?: "", liveDialog)
                        }
                    }
                } else {
                    startActivity(SubmitLiveApplicationActivity::class.java)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    //开始直播
    fun openLive(typeId: String, dialog: DialogPlus) {
        (activity as CommonBaseActivity).showProgress()
        activity?.lifecycleScope?.launch(errorMainContext) {
            try {
                val response = HttpService.LIVE.openLive(typeId)
                (activity as CommonBaseActivity).hideProgress()
                if (response.code == 401 || response.code == 1500) {
                    ToastUtils.showShort("请先登录")
                } else if (response.code == 200) {
                    //获取实时状态
                    when (response.data?.status) {
                        0 ->
                            //通知去提交
                            startActivity(SubmitLiveApplicationActivity::class.java)
                        2 ->
                            response.data?.liveUrl?.let { url ->
                                liveId = response.data?.liveId ?: ""
                                startStream(url)
                            }
                        1 ->
                            //通知正在审核中
                            toast("审核中，请稍后重试")
                        3 -> {
                            //通知失败，去重新提交
                            toast("审核失败，请重新提交")
                            startActivity(SubmitLiveApplicationActivity::class.java)
                        }
                        4 -> {
                            //封禁
                            toast("直播间已被封禁")
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                dialog.dismiss()
                (activity as CommonBaseActivity).hideProgress()
            }
        }

    }
    //开始推流
    private fun startStream(url: String) {
        if (!isUsbOpen) {
            toast("请连接摄像头")
            return
        }
        if (!RtpService.isPreview()) {
            toast("设备连接异常,请重试")
            return
        }
        RtpService.startPush(url)
    }
    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    /**
     * Each surface change, including the first one after creation, points RtpService back at
     * openglview.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        log("画面出现了")
        RtpService.setView(openglview)
    }

    /**
     * RtpService is moved to the context, so it no longer draws into the destroyed view. Unless
     * isBackground is saved, recording and streaming stop and the timer is hidden.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        log("画面销毁了.")
        if (context != null) {
            RtpService.setView(context!!)
            //不允许后台录制时，停止录制和推流
            if (!getSetting().isBackground) {
                stopRecord()
                timer.visibility = View.GONE
                timer.stop()
                RtpService.stopStreamAndRecord()
            }
        }
    }
    /**
     * Watches the recording folder given in onCreate. It only acts on MODIFY events for the
     * recording path, and only while is4g is on.
     */
    class SDCardFileObserver : FileObserver {
        constructor(path: String, mask: Int) : super(path, mask)
        constructor(path: String) : super(path)

        fun setRecordPath(recordPath: String) {
            this.recordPath = recordPath
        }

        fun is4g(is4g: Boolean) {
            this.is4g = is4g
        }

        /**
         * The FileObserver path is relative to the watched folder, so it is compared with the
         * record file's name only. A length above SIZE_4G posts "stopRecord", which reaches the
         * fragment's Event subscriber.
         */
        override fun onEvent(event: Int, path: String?) {
            println("event: 文件, path: $path")
            when (event and ALL_EVENTS) {
                ACCESS -> println("event: 文件或目录被访问, path: $path")
                MODIFY -> {
                    println("event: 文件或目录被修改, path: $path")
                    if (path == File(RtpService.recordPath).name && is4g) {
                        log("录制文件被修改:${RtpService.recordPath}")
                        //查询当前文件大小是否超过上限
                        val fileSize = File(RtpService.recordPath).length()
                        try {
                            if (fileSize > SIZE_4G) {
                                EventBus.getDefault().post(MessageWrap.getInstance("stopRecord"))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                OPEN -> println("event: 文件或目录被打开, path: $path")
                CREATE -> println("event: 文件或目录被创建, path: $path")
                DELETE -> println("event: 文件或目录被删除, path: $path")
            }
        }

        /**
         * Off by default, so size checks only run after is4g(true) is called.
         */
        private var is4g = false
        private var recordPath = "" //录制视频路径
        private var SIZE_4G = 1024 * 1024 * 3.5 //录制文件大小上限
    }
    /**
     * Backs the live-type grid; each cell shows the type's typeName, and the item id is the
     * position.
     */
    class LiveTypeAdapter(context: Context, liveTypes: ArrayList<LiveType>) : BaseAdapter() {
        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        var liveTypes: ArrayList<LiveType> = liveTypes

        data class ViewHolder(val textView: TextView)

        override fun getItem(position: Int): LiveType {
            return liveTypes[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a cell only when no recycled view is given and keeps its TextView in the view
         * tag, so a reused cell only has its text reset.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: ViewHolder
            if (convertView == null) {
                view = layoutInflater.inflate(
                    R.layout.recycler_live_type_item,
                    parent,
                    false
                )
                val mTextView: TextView = view.findViewById(R.id.live_type_item)
                viewHolder = ViewHolder(mTextView)
                view.setTag(viewHolder)
            } else {
                view = convertView
                viewHolder = convertView.getTag() as ViewHolder
            }
            val liveType = liveTypes[position]
            viewHolder.textView.setText(liveType.typeName)
            return view
        }

        override fun getCount(): Int {
            return liveTypes.size
        }
    }
}
