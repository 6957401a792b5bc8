/*
 * Inflates view_my_toolbar into itself and copies the layout's android:text and android:src
 * attributes onto its title and right icon.
 */
package logical.thinking.junyucamera.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import logical.thinking.junyucamera.R

/**
 * 标题栏：android:text 为标题，android:src 为右侧图标（点击区域 fl_my_toolbar_right_icon_container）
 */
class MyToolbar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_my_toolbar, this)
        // attribute ids must be in ascending order: src (0) before text (1)
        val array = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.src, android.R.attr.text))
        // An absent attribute yields null, which leaves the title empty and the icon without a
        // drawable.
        findViewById<TextView>(R.id.tv_my_toolbar_title).text = array.getText(1)
        findViewById<ImageView>(R.id.iv_my_toolbar_right_icon).setImageDrawable(array.getDrawable(0))
        // recycle returns the TypedArray, so it must not be read afterwards.
        array.recycle()
    }
}
