/*
 * A feedback screen where the user types text, attaches up to three photos shown in a horizontal
 * list, and submits through the toolbar's right icon. Photos picked through the photo dialog
 * arrive in takeSuccess and are appended to the adapter, which becomes the source list for both
 * the three-photo limit and the upload. On submit, a coroutine uploads each photo in order, joins
 * the returned URLs with commas and posts them with the text on the IO dispatcher. The
 * isSubmitting flag stops a second submit while one is running.
 */
package logical.thinking.junyucamera.module.mine.activity

import android.text.Editable
import android.text.TextWatcher
import android.widget.FrameLayout

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import cc.shinichi.library.bean.ImageInfo

import com.blankj.utilcode.util.KeyboardUtils
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import com.renneza.common.ext.trimText
import com.renneza.common.utils.PhotoUtils

import kotlinx.android.synthetic.main.activity_feedback.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.PhotoActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.utils.HttpUtils
import logical.thinking.junyucamera.module.mine.adapter.FeedbackAdapter

import org.devio.takephoto.model.TResult

class FeedbackActivity : PhotoActivity(R.layout.activity_feedback) {

    /**
     * Created in initView; the add-button handler and submit both read its data, so initView must
     * run before those clicks.
     */
    private lateinit var feedbackAdapter: FeedbackAdapter
    private var isSubmitting = false

    override fun initView() {
        this.fl_input_container.setOnClickListener {
            // Ignore repeated clicks on the same view within one second
            val hash = System.identityHashCode(fl_input_container)
            if (limitSet.contains(hash)) {
                return@setOnClickListener
            }
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            et_content.requestFocus()
            KeyboardUtils.showSoftInput(et_content)
        }
        this.ll_add_button.setOnClickListener {
            // Ignore repeated clicks on the same view within one second
            val hash = System.identityHashCode(ll_add_button)
            if (limitSet.contains(hash)) {
                return@setOnClickListener
            }
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            // Asks only for the remaining slots: with one photo already listed, the dialog is
            // opened with a limit of 2.
            val size = feedbackAdapter.data.size
            if (size < 3) {
                PhotoUtils.showPhotoDialog(this, takePhoto, false, 3 - size)
            } else {
                toast("最多上传3张图片")
            }
        }
        et_content.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Recomputes from the whole field text, so typing, pasting and deleting all give
                // the current length.
                tv_content_count.text = "${et_content.text.toString().length}/300"
            }
        })
        feedbackAdapter = FeedbackAdapter()
        this.rv.apply {
            layoutManager = LinearLayoutManager(this@FeedbackActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = feedbackAdapter
        }
        this.toolbar.findViewById<FrameLayout>(R.id.fl_my_toolbar_right_icon_container).setOnClickListener {
            submit()
        }
    }

    /**
     * A null result adds nothing; each image's original path is used as both full and thumbnail
     * URL.
     */
    override fun takeSuccess(result: TResult?) {
        if (result != null) {
            feedbackAdapter.addData(result.images.map { it.originalPath }
                    .map {
                        ImageInfo().apply {
                            originUrl = it
                            thumbnailUrl = it
                        }
                    })
        }

    }

    /**
     * Failure and cancel leave the list unchanged.
     */
    override fun takeFail(result: TResult?, msg: String?) {
    }

    override fun takeCancel() {
    }

    private fun submit() {
        // Returns while an earlier submit coroutine is still running; the flag is cleared in
        // finally.
        if (isSubmitting) {
            return
        }
        val content = trimText(et_content)
        if (content.isBlank()) {
            toast("内容不能为空")
            return
        }
        showProgress()
        lifecycleScope.launch {
            var imageUrl: String? = null
            try {
                isSubmitting = true
                val imgList = mutableListOf<String>()
                feedbackAdapter.data.forEach {
                    // If any upload returns null, the whole coroutine returns without posting or a
                    // toast, though finally still hides progress and resets the flag.
                    imageUrl = HttpUtils.uploadImage(it.originUrl) ?: return@launch
                    imgList.add(imageUrl!!)
                }
                // Joins URLs with commas: [a, b, c] gives "a,b,c", one URL gives "a", and no
                // photos give an empty string.
                val imageString = StringBuilder()
                if (imgList.isNotEmpty()) {
                    imageString.append(imgList.first())
                    for (i in 1 until imgList.size) {
                        imageString.append(",")
                        imageString.append(imgList[i])
                    }
                }
                val response = withContext(Dispatchers.IO) { HttpService.USER_SERVICE.add(content, imageString.toString()) }
                // The response code is checked only when checkLogin returns true; otherwise
                // nothing further happens here.
                if (response.checkLogin(this@FeedbackActivity)) {
                    if (response.code == 200) {
                        toast("提交成功")
                        finish()
                    } else {
                        toast(response.message)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                debugToast(e.toString())
            } finally {
                hideProgress()
                isSubmitting = false
            }
        }
    }
}
