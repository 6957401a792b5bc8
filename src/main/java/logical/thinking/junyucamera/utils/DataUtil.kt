/*
 * Glide helpers for ImageView: one general loader with placeholder, circle crop and first-frame
 * options, plus avatar and video-cover shorthands.
 */
package logical.thinking.junyucamera.utils

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import logical.thinking.junyucamera.R

/**
 * 加载图片；circle 为圆形裁剪，isShortVideo 时取视频的一帧
 */
fun ImageView.load(src: Any?, placeholder: Int = 0, circle: Boolean = false, isShortVideo: Boolean = false) {
    var options = RequestOptions().placeholder(placeholder).error(placeholder)
    if (circle) options = options.circleCrop()
    if (isShortVideo) options = options.frame(0)
    Glide.with(this).load(src).apply(options).into(this)
}

fun ImageView.loadAvatar(url: String?) = load(url, R.drawable.pic_tx_nor, true)

@JvmName("loadAvatarInto")
fun loadAvatar(iv: ImageView, url: String?) = iv.loadAvatar(url)

/** 视频第一帧作封面 */
@JvmOverloads
fun getVideoFrame(url: String?, iv: ImageView, centerCrop: Boolean = true) {
    val options = RequestOptions.frameOf(0)
    Glide.with(iv).load(url).apply(if (centerCrop) options.centerCrop() else options).into(iv)
}
