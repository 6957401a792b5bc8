/*
 * Shows one community post with its images, video, comments, likes, follow state and share button.
 * loadData reads the post passed in the intent and fetches it again, initView wires the views and
 * click handlers, and posting comments or likes runs in lifecycle coroutines that call
 * HttpService.COMMUNITY. The reply target (userId, userName, beCommentId) is set by the comment
 * list's callback and kept as activity state until the next tap replaces it. A CommentWrap event
 * sent over EventBus makes the page refetch the post, update the comment count and reload the
 * comments.
 */
package logical.thinking.junyucamera.module.community.activity

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cc.shinichi.library.bean.ImageInfo

import com.blankj.utilcode.util.KeyboardUtils

import com.bumptech.glide.Glide
import com.jaeger.ninegridimageview.NineGridImageView
import com.jaeger.ninegridimageview.NineGridImageViewAdapter
import com.renneza.common.ext.click
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.log
import com.renneza.common.ext.orZero
import com.renneza.common.ext.toast
import com.renneza.common.ext.trimText
import com.renneza.common.http.errorMainContext

import kotlinx.android.synthetic.main.activity_dynamic_detail.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.http.base.Response
import logical.thinking.junyucamera.http.entity.DynamicDetail
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.push.CommentWrap
import logical.thinking.junyucamera.utils.VideoHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DynamicDetailActivity : BaseActivity(R.layout.activity_dynamic_detail) {


    lateinit var nineGridView: NineGridImageView<ImageInfo>
    lateinit var commentAdapter: CommentAdapter

    private val imageAdapter: NineGridImageViewAdapter<ImageInfo> = object : NineGridImageViewAdapter<ImageInfo>() {
        override fun onDisplayImage(context: Context, imageView: ImageView, t: ImageInfo) {
            Glide.with(context).load(t.thumbnailUrl).into(imageView)
        }
    }
    /**
     * Stays null until something assigns it, so comment() and doLikes() stop with a toast before
     * that.
     */
    var dynamicDetail: DynamicDetail? = null
    lateinit var videoHelper: VideoHelper
    var followState: Int? = null
    /**
     * The getter is exposed to the JVM as getReplyUserId rather than getUserId.
     */
    @get:JvmName("getReplyUserId") var userId: Int = 0
    var userName: String = ""
    var beCommentId: Int = 0

    override fun initView() {
        // Registered here and unregistered in onDestroy, so events are only delivered while this
        // activity exists.
        EventBus.getDefault().register(this)
        videoHelper = VideoHelper(this)
        videoHelper.initVideoView()
        nineGridView = findViewById<View>(R.id.rv_images) as NineGridImageView<ImageInfo>
        nineGridView.adapter = DynamicDetailActivityImageAdapter()
        val recyclerView: RecyclerView = findViewById(R.id.rv_comment)
        // Runs when a comment row is tapped. A userId of 0 keeps the previous reply target, but
        // userName and beCommentId are always overwritten. For example, tapping (0, "A", 7) after
        // (5, "B", 3) leaves userId 5 with name "A" and comment id 7.
        commentAdapter = CommentAdapter { userId, beCommentUser, commentId ->
            // 0 means no user to reply to, keep the previous one
            if (userId != 0) {
                this.userId = userId
            }
            this.userName = "" + beCommentUser
            this.beCommentId = commentId
            // The hint only changes when it already holds non-blank text.
            if (!et_comment_input.hint.isNullOrBlank()) {
                et_comment_input.hint = "回复" + this.userName
            }
        }
        recyclerView.adapter = commentAdapter
        recyclerView.layoutManager = LinearLayoutManager(this@DynamicDetailActivity)
        // onclick
        findViewById<View>(R.id.ll_comment_input_container).click { comment() }
        findViewById<TextView>(R.id.tv_send).click { comment() }
        findViewById<LinearLayout>(R.id.ll_likes_container).click { doLikes() }
        findViewById<LinearLayout>(R.id.ll_comments_container).click {
            et_comment_input.requestFocus()
            KeyboardUtils.showSoftInput(et_comment_input)
        }
        // The listener is built with this container view and the activity.
        findViewById<LinearLayout>(R.id.iv_share_container).apply { setOnClickListener(ShareClickListener(this, this@DynamicDetailActivity)) }


    }

    /**
     * The video player's lifecycle follows the activity's onResume, onPause and onDestroy.
     */
    override fun onResume() {
        super.onResume()
        videoHelper.onResume()
    }

    override fun onPause() {
        super.onPause()
        videoHelper.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoHelper.onDestroy()
        EventBus.getDefault().unregister(this)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(messageEvent: CommentWrap) {
        log("接收到EVENTBUS")
        // 更新评论计数器
        // 刷新底部评论
        lifecycleScope.launch {
            try {
                val response = withContext<Response<DynamicDetail>>(
                    context =Dispatchers.IO
                ) {
                    HttpService.COMMUNITY.findById(
                        dynamicDetail?.id.toString()
                    )
                }
                // Any other code leaves the count and the list unchanged. Exceptions are printed
                // and shown only as a debug toast.
                if (response.code == 200) {
                    tv_comments.text = "${response.data?.comments.orZero()}"
                    // 获取评论
                    getComments()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                debugToast(e.toString())
            }
        }
    }

    /**
     * The order of checks matters. A missing post is checked first, then blank input, and only
     * after both does the progress indicator show and the send start.
     */
    fun comment() {
        if (dynamicDetail == null) {
            return toast("页面异常，请重新打开")
        }
        val commentContent = et_comment_input.trimText()

        if (commentContent.isBlank()) {
            return toast("输入不可为空")
        }


        showProgress()
        lifecycleScope.launch {
            sendComment(commentContent)
        }
    }


    override fun loadData() {

        // With no "dynamic_detail" extra nothing is requested, and the page stays empty.
        intent?.getParcelableExtra<DynamicDetail>("dynamic_detail")?.let {
            followState = it.isFollow
            lifecycleScope.launch {
               loadDataRequest(it.id)
            }

        }
    }

    fun addRecord() {
        // Unlike comment and doLikes, these launches pass errorMainContext as their coroutine
        // context.
        lifecycleScope.launch(
            context = errorMainContext
        ) {
            withContext(Dispatchers.IO) {
                HttpService.COMMUNITY.addRecord(dynamicDetail?.id.toString())
            }
        }
    }

    fun doFollow() {
        lifecycleScope.launch(
            context = errorMainContext
        ) {
            doFollowRequest()
        }
    }

    fun getComments() {
        lifecycleScope.launch(
            context = errorMainContext
        ) {
            getCommentsRequest()
        }
    }

    fun doLikes() {
        if (dynamicDetail == null) {
            return toast("页面异常，请重新打开")
        }

        // The argument 2 is used both for this duplicate-request check and for doLikesRequest. A
        // tap while that request is in progress shows only a debug toast.
        if (requesting(2)) {
            debugToast("重复请求")
            return
        }
        lifecycleScope.launch {
            doLikesRequest(2)
        }
    }

    /**
     * Inverts the current selected flags of the text and the icon, so the two stay matched only if
     * they started matched.
     */
    private fun changeLikesState() {
        tv_likes.isSelected = !tv_likes.isSelected
        iv_likes.isSelected = !iv_likes.isSelected
    }

}
