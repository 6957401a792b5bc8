/*
 * Lets the user write a community post with text, a category, an optional location and images or
 * one video, then uploads it all as one multipart request. initView wires the media grid, the
 * category row and the debounced input and confirm buttons, while loadData fills the category row
 * from the server. Photos reach the media list through takeSuccess, and recorded or edited videos
 * reach it through onActivityResult. videoString holds the current video path and is checked
 * before each pick so images and a video are kept apart. confirm validates the text and category,
 * then sends every list entry from index 1 onward together with the text fields.
 */
package logical.thinking.junyucamera.module.community.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.button.MaterialButton
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoRequestOption
import com.mingyuechunqiu.recordermanager.feature.record.RecorderManagerFactory
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.log
import com.renneza.common.ext.toast
import com.renneza.common.ext.trimText
import com.renneza.common.utils.MediaTypes
import com.renneza.common.utils.PhotoUtils

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.launch

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.PhotoActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.DynamicCategory
import logical.thinking.junyucamera.module.camera.activity.VideoEditActivity
import logical.thinking.junyucamera.module.community.adapter.DynamicPublishImageAdapter
import logical.thinking.junyucamera.utils.GlideEngine
import logical.thinking.junyucamera.utils.getSetting

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.devio.takephoto.model.TResult

/**
 * 发布动态
 */
class DynamicPublishActivity : PhotoActivity(R.layout.activity_dynamic_publish) {

    /**
     * Its dataManager list is read by the pick limits and by confirm, which never uploads index 0.
     */
    private lateinit var imageAdapter: DynamicPublishImageAdapter
    private lateinit var typeAdapter: DynamicPublishTypeAdapter
    /**
     * Blank or null means no video is attached; any other value makes the add button refuse new
     * picks. It is set from the intent, a recording or the video editor, and reset to an empty
     * string when position 1 is deleted.
     */
    var videoString:String?=null

    /**
     * Together these give single selection in the category row; confirm refuses to publish while
     * lastSelectedType is null.
     */
    private var lastSelectedView: View? = null
    private var lastSelectedType: DynamicCategory? = null

    override fun initView() {
        imageAdapter = DynamicPublishImageAdapter()
            .apply {
                setOnItemClickListener(object : DynamicPublishImageAdapter.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // Only position 0 reacts to clicks, and it opens the picker.
                        when (position) {
                            0 -> {
                                // The limit counts every list entry, so with 4 entries the dialog
                                // is allowed 10 - 4 = 6 more picks.
                                if (imageAdapter.dataManager.size < 10) {
                                    if (videoString.isNullOrBlank()) {
                                        // takePhoto routes picked photos back through takeSuccess;
                                        // the first lambda records a video and the second picks
                                        // one from the album.
                                        PhotoUtils.showPhotoVideoDialog(this@DynamicPublishActivity,takePhoto,false,10 - imageAdapter.dataManager.size, {
                                            when {
                                                //这里限制发布图片时不能选择视频
                                                videoString.isNullOrBlank() && imageAdapter.dataManager.size<2 -> {
                                                    // The recording is written to a timestamped .mp4 in
                                                    // filesDir and comes back under request code 0 in
                                                    // onActivityResult.
                                                    RecorderManagerFactory.getRecordVideoRequest()
                                                        .startRecordVideo(
                                                            this@DynamicPublishActivity,
                                                            0,
                                                            RecordVideoRequestOption.Builder()
                                                                .setFilePath(
                                                                    "${filesDir.absolutePath}/${System.currentTimeMillis()}.mp4"
                                                                )
                                                                .build()
                                                        )
                                                }
                                                else -> {
                                                    toast("视频不能上传多个")
                                                }
                                            }
                                        }, {
                                            when {
                                                // A video is accepted only while the list holds
                                                // fewer than two entries.
                                                videoString.isNullOrBlank() && imageAdapter.dataManager.size<2 -> {
                                                    // The album is limited to a single video, using the
                                                    // app's file provider authority.
                                                    EasyPhotos
                                                        .createAlbum(
                                                            this@DynamicPublishActivity,
                                                            true,
                                                            GlideEngine.getInstance()
                                                        )
                                                        .setFileProviderAuthority(packageName + "Fileprovider")
                                                        .filter("video")
                                                        .setCount(1)
                                                        .start(object : SelectCallback() {
                                                            override fun onResult(
                                                                photos: ArrayList<Photo>,
                                                                isOriginal: Boolean
                                                            ) {
                                                                // Each chosen video first goes to VideoEditActivity,
                                                                // whose result arrives under request code 1009.
                                                                photos.forEach {
                                                                    var intent= Intent(applicationContext, VideoEditActivity::class.java)
                                                                    intent.putExtra("video", it.path)
                                                                    startActivityForResult(intent, 1009)
                                                                }

                                                            }

                                                        })
                                                }
                                                else -> {
                                                    toast("视频不能上传多个")
                                                }
                                            }
                                        })
                                    }else{
                                        toast("图片和视频不能同时上传")
                                    }
                                } else {
                                    toast("最多能上传9张图片")
                                }
                            }
                        }
                    }
                })
                setOnDeleteDataListener(object : DynamicPublishImageAdapter.OnDeleteDataListener {
                    override fun delete(position: Int) {
                        // Deleting position 1 is treated as removing the video. The empty string
                        // counts as blank for isNullOrBlank, so picking is allowed again.
                        if (position == 1) {
                            videoString = ""
                        }
                    }
                })
            }
        // A photo or video passed in by the caller pre-fills the list. A video blocks image picking
        // until it is deleted.
        videoString=intent.getStringExtra("url")
        log("接收url: $videoString")
        if (!videoString.isNullOrBlank()) {
            imageAdapter.dataManager.addData(videoString)
            // Only an .mp4 URL stays in videoString; any other URL remains in the list as an image
            // and does not block picking.
            if (!videoString!!.endsWith(".mp4")) videoString = null
        }
        findViewById<RecyclerView>(R.id.rv_dynamic_image).run {
            adapter = imageAdapter
            // Row direction with wrapping lets the thumbnails flow onto new lines as the list
            // grows.
            layoutManager = FlexboxLayoutManager(
                this@DynamicPublishActivity,
                FlexDirection.ROW,
                FlexWrap.WRAP
            )
        }

        typeAdapter = DynamicPublishTypeAdapter()
            .apply {
                setOnItemClickListener { adapter, view, position ->
                    lastSelectedView?.isSelected = false
                    lastSelectedView = view
                    view.isSelected = true

                    lastSelectedType = adapter.getItem(position) as DynamicCategory
                }
            }
        findViewById<RecyclerView>(R.id.rv_dynamic_type).run {
            adapter = typeAdapter
            layoutManager = LinearLayoutManager(
                this@DynamicPublishActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        }

        val inputContainer = findViewById<LinearLayout>(R.id.ll_dynamic_input_container)
        inputContainer.setOnClickListener {
            //防止重复点击，同一控件1秒内只响应一次
            val key = System.identityHashCode(inputContainer)
            if (limitSet.contains(key)) {
                return@setOnClickListener
            }
            limitSet.add(key)
            clickHandler.postDelayed({ limitSet.remove(key) }, 1000L)
            findViewById<EditText>(R.id.et_dynamic_input).run {
                requestFocus()
                KeyboardUtils.showSoftInput(this)
            }
        }
        val confirmButton = findViewById<MaterialButton>(R.id.btn_dynamic_confirm)
        confirmButton.setOnClickListener {
            //防止重复点击，同一控件1秒内只响应一次
            val key = System.identityHashCode(confirmButton)
            if (limitSet.contains(key)) {
                return@setOnClickListener
            }
            limitSet.add(key)
            clickHandler.postDelayed({ limitSet.remove(key) }, 1000L)
            confirm()
        }

        val setting = getSetting()

        // The saved address is shown only when the GPS setting is on; otherwise the location row
        // is hidden.
        if(setting.isGps){
            findViewById<TextView>(R.id.tv_location).text = setting.address
            findViewById<LinearLayout>(R.id.lay_location).visibility =View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.lay_location).visibility =View.GONE
        }
    }

    override fun loadData() {
        lifecycleScope.launch {
            try {
                val response = HttpService.COMMUNITY.getCategory()
                // Only a response that passes check() replaces the categories. On failure the row
                // keeps its previous contents, and exceptions are only printed.
                if (response.check()) {
                    typeAdapter.setNewData(response.data!!.toMutableList())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun takeSuccess(result: TResult?) {
        // Multiple picks arrive in images and are added together by original path; otherwise the
        // single image, if any, is added. A null result adds nothing.
        if (!result?.images.isNullOrEmpty()) {
            val list = mutableListOf<Any>()

            result?.images?.forEach {
                list.add(it.originalPath)
            }

            imageAdapter.dataManager.addDatas(list)
        } else {
            result?.image?.originalPath?.let {
                imageAdapter.dataManager.addData(it)
            }
        }
    }

    override fun takeCancel() {

    }

    override fun takeFail(result: TResult?, msg: String?) {

    }

    private fun confirm() {
        // Checks run in this order: empty trimmed text first, then a missing category, each with
        // its own toast and no request.
        val content = findViewById<EditText>(R.id.et_dynamic_input).trimText()
        if (content.isEmpty()) {
            toast("内容不能为空")
            return
        }
        if (lastSelectedType == null) {
            toast("请选择一个动态分类")
            return
        }


        // The progress shown here is hidden in finally, which also runs when the size check
        // returns early from the coroutine.
        showProgress()
        lifecycleScope.launch {
            try {
                val datas = imageAdapter.dataManager.datas

                var address:String?=""
                val setting = getSetting()

                // The address is read again at send time, so a GPS setting changed after initView
                // is still respected.
                if(setting.isGps){
                    address = setting.address
                }

                val params = HashMap<String, RequestBody>().apply {
                    // The position field is left out entirely when there is no usable address.
                    if (!address.isNullOrBlank()) {
                        this["position"] = address.toRequestBody()
                    }

                    this["content"] = content.toRequestBody()
                    this["dynamicType"] = (lastSelectedType!!.id.toString()).toRequestBody()
                }
                val imageList = ArrayList<MultipartBody.Part>()
                var fileType: Int? = null
                if(datas.isNotEmpty()){
                    (1 until datas.size).forEach {
                        val file = FileUtils.getFileByPath(datas[it].toString())
                        // Bytes are converted to MiB, so 52,428,800 bytes gives exactly 50 and
                        // passes. Anything larger stops the whole upload and sends none of the
                        // files.
                        if (FileUtils.getLength(file) / (1024f * 1024) > 50) {
                            toast("文件大小超过50M，无法上传！")
                            return@launch
                        }
                        //判断后缀
                        val fileName = FileUtils.getFileName(file)
                        // The type comes from the file extension and is reassigned for each file,
                        // so the last file decides the fileType field.
                        fileType = if (fileName.endsWith(".mp4")) 2 else 1
                        val requestBody =
                            file.asRequestBody(if (fileType == 1) MediaTypes.IMAGE else MediaTypes.VIDEO)
                        imageList.add(
                            MultipartBody.Part.createFormData("files", file.name, requestBody)
                        )
                    }
                }
                // fileType is sent only when at least one file was attached.
                fileType?.let { params["fileType"] = it.toString().toRequestBody() }

                val response = HttpService.COMMUNITY.publishDynamic(params, imageList)
                // checkLogin runs before the code test. Only code 200 shows success and closes the
                // page; other codes leave it open with no message here.
                response.checkLogin(this@DynamicPublishActivity)
                if (response.code == 200) {
                    toast("发布成功")
                    finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including one thrown while reading files, is reported to the user
                // as a network error.
                toast("网络错误")
            } finally {
                hideProgress()
            }
        }
    }

    /**
     * Used for every plain text field in the multipart params.
     */
    fun String.toRequestBody(): RequestBody {
        return RequestBody.create("text/plain".toMediaTypeOrNull(), this)
    }

    /**
     * Wraps a whole file as a multipart/form-data body.
     */
    fun File.toRequestBody(): RequestBody {
        return RequestBody.create("multipart/form-data".toMediaTypeOrNull(), this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is the video recorder; the returned file path becomes the video and is
        // appended to the list.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            RecorderManagerFactory.getRecordVideoResult(data)?.let {
                videoString = it.filePath
                imageAdapter.dataManager.addData(videoString)
            }
        }else if (resultCode == Activity.RESULT_OK && requestCode == 1009) {
            // Request code 1009 is VideoEditActivity, and the path of the returned Uri is stored
            // as the video.
            data?.data?.let {
                videoString = it.path
                log(videoString)
                imageAdapter.dataManager.addData(videoString)
            }
        }
    }
}
