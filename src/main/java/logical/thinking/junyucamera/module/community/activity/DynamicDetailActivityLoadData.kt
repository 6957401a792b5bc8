/*
 * Loads one community post by id and fills the detail screen with it. The request runs on the IO
 * dispatcher. On success the result is stored in dynamicDetail, userName, userId and beCommentId,
 * and the header views are filled from it. Then either the image grid or the video player is set
 * up, and comments and a view record are requested. A progress indicator is shown before the
 * request and hidden in finally, so it is cleared on success, on a non-200 code and on any
 * exception.
 */
package logical.thinking.junyucamera.module.community.activity

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cc.shinichi.library.bean.ImageInfo

import com.dueeeke.videocontroller.component.PrepareView
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.orZero
import com.renneza.common.ext.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.utils.getVideoFrame
import logical.thinking.junyucamera.utils.loadAvatar

//加载数据
suspend fun DynamicDetailActivity.loadDataRequest(id: Any?) {
    showProgress()
    try {
        val response = withContext(Dispatchers.IO) {
            HttpService.COMMUNITY.findById(id.toString())
        }
        // Any code other than 200 shows the server message and stops before any field or view
        // changes; finally still hides the progress indicator.
        if (response.code != 200) {
            toast(response.message)
            return
        }
        dynamicDetail = response.data
        userName = dynamicDetail?.nickName + ""
        // A missing userId falls back to 0.
        userId = dynamicDetail?.userId ?: 0
        // Reset to 0 on every load, dropping any value set earlier.
        beCommentId = 0
        // 添加 hint
        if (!findViewById<EditText>(R.id.et_comment_input).hint.isNullOrBlank()) {
            findViewById<EditText>(R.id.et_comment_input).hint = "回复$userName"
        }
        dynamicDetail?.let {
            it.run {
                loadAvatar(findViewById(R.id.iv_avatar), userPic)
                findViewById<TextView>(R.id.tv_alias).text = nickName
                findViewById<TextView>(R.id.tv_time).text = createTime
                findViewById<TextView>(R.id.tv_content).text = content
                findViewById<TextView>(R.id.tv_comments).text = comments.orZero().toString()
                findViewById<TextView>(R.id.tv_likes).text = likes.orZero().toString()
                //isFollow 1已关注
                if (isFollow == null || isFollow != 1) {
                    findViewById<TextView>(R.id.tv_following_state).text = "+关注"
                } else {
                    findViewById<TextView>(R.id.tv_following_state).text = "已关注"
                }
                //isFollow 1已关注
                findViewById<TextView>(R.id.tv_following_state).isSelected = isFollow == 1
                // Visibility depends on followState being non-null, not on isFollow, so the label
                // can be hidden while its text and selection are still set.
                findViewById<TextView>(R.id.tv_following_state).visibility = if (followState == null) View.GONE else View.VISIBLE
                findViewById<TextView>(R.id.tv_following_state).apply {
                    // Inside apply, this is the TextView, so the listener gets the label and the
                    // activity.
                    setOnClickListener(FollowClickListener(this, this@loadDataRequest))
                }

                //定位
                if (position.isNullOrBlank()) {
                    findViewById<TextView>(R.id.tv_location).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_location).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_location).text = position
                }
                //内容类型 1为图片,2为视频
                when (contentType) {
                    "1" -> {

                        // A null or empty image list leaves the grid without new data.
                        if (!imageResult.isNullOrEmpty()) {
                            val photoList = imageResult.map {
                                val photo = ImageInfo()
                                photo.originUrl = it.origin
                                photo.thumbnailUrl = it.thumbnail
                                photo
                            }
                            nineGridView.setImagesData(photoList)
                        }

                        findViewById<FrameLayout>(R.id.player_container).visibility = View.GONE

                    }
                    "2" -> {
                        // Any earlier video view is released before the new playback starts.
                        videoHelper.releaseVideoView()

                        //初始化封面和视频路径
                        val thumb = findViewById<PrepareView>(R.id.prepare_view).findViewById<ImageView>(R.id.thumb)
                        if (!pictureOrVideo.isNullOrBlank()) {
                            getVideoFrame(pictureOrVideo, thumb)
                        }
                        // The whole post object is passed to the player helper along with the
                        // prepare view and the container.
                        videoHelper.startPlay(findViewById<PrepareView>(R.id.prepare_view), findViewById<FrameLayout>(R.id.player_container), it)
                        findViewById<FrameLayout>(R.id.player_container).visibility = View.VISIBLE
                    }
                }
            }

            //评论人列表
            getComments()
            //添加浏览记录
            addRecord()
        }

    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception from the request or the view updates is printed and shown through
        // debugToast instead of being rethrown.
        debugToast(e.toString())
    } finally {
        hideProgress()
    }
}
