/*
 * Handles the share button on a post's detail screen. After a one-second click throttle, it
 * records the share through the user service on an IO thread. If the login check and a 200 code
 * both pass, it loads the post's first picture as a bitmap with Glide. It then opens the
 * OnekeyShare panel with the post text, that bitmap or none, and the URL from the reply. Share
 * results are only logged.
 */
package logical.thinking.junyucamera.module.community.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.onekeyshare.OnekeyShare
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.mob.MobSDK
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.log
import com.renneza.common.http.errorMainContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.http.HttpService

class ShareClickListener(val clickedView: View, val activity: DynamicDetailActivity) : View.OnClickListener {
    override fun onClick(view : View) {
        // 1秒内只能单击一次
        val hash = System.identityHashCode(clickedView)
        if (limitSet.contains(hash)) {
            return
        } else {
            limitSet.add(hash)
        }
        clickHandler.postDelayed(Runnable { limitSet.remove(hash) }, 1000)

        // 真正执行分享操作
        activity.lifecycleScope.launch(errorMainContext) {
            // Only the request runs on the IO dispatcher; the reply is handled back in the
            // launched coroutine's context.
            val response = withContext(Dispatchers.IO) {
                HttpService.USER_SERVICE.share(activity.dynamicDetail?.id.toString())
            }
            // Both conditions must hold, and checkLogin is evaluated before the code is compared.
            if (response.checkLogin(activity) && response.code == 200) {
                // The field holds comma-separated paths, so "a.jpg,b.jpg" gives [a.jpg, b.jpg] and
                // only a.jpg is loaded; a null detail or field leaves the list null.
                val shareImagePath = activity.dynamicDetail?.pictureOrVideo?.split(",")
                log("分享图片:${shareImagePath}")
                // The view only supplies a context for Glide; the bitmap goes to the custom
                // target, not into this view.
                val image = activity.findViewById<ImageView>(R.id.iv_share)
                // 先加载第一张图片，再带着图片打开分享界面
                // A post without a loadable picture is shared with no image.
                Glide.with(image.context).asBitmap().load(shareImagePath?.first()).into(object : SimpleTarget<Bitmap>(){
                    // Both load outcomes call share, so the panel opens whether or not the picture
                    // loads.
                    override fun onLoadFailed(errorDrawable: Drawable?) = share(null)

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = share(resource)

                    fun share(resource: Bitmap?) {
                        val oks = OnekeyShare()
                        oks.setTitle("君驭社区分享")
                        oks.setText(activity.dynamicDetail?.content)
                        oks.setImageData(resource)
                        // The reply's data must be a String for this cast to succeed.
                        oks.setUrl(response.data as String)
                        // Each callback only logs, and no state changes on completion, error or
                        // cancel.
                        oks.setCallback(object : PlatformActionListener {
                            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                                Log.d("ShareLogin", "onComplete ---->  分享成功")
                            }

                            override fun onError(platform: Platform, action: Int, t: Throwable) {
                                t.printStackTrace()
                                Log.d("ShareLogin", "onError ---->  失败${t.stackTrace}")
                                Log.d("ShareLogin", "onError ---->  失败${t.message}")
                            }

                            override fun onCancel(platform: Platform, action: Int) {
                                Log.d("ShareLogin", "onCancel ---->  分享取消")
                            }

                        })
                        // The panel is opened with the SDK's context rather than the activity.
                        oks.show(MobSDK.getContext())
                    }
                })
            }
        }
    }

}
