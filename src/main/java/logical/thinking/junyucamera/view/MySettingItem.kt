/*
 * Builds a settings row from XML by inflating one of four layouts, chosen by the setting_type
 * attribute. The types are a content row with an arrow, a switch row with content, a title-only
 * row with an arrow, and a switch-only row. Title and divider attributes are then applied to every
 * type, so each layout needs the title text and divider ids. The content property only acts for
 * the item and toggle types. toggle and checked look up the switch by id.
 */
package logical.thinking.junyucamera.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.switchmaterial.SwitchMaterial
import com.renneza.common.ext.setVisible

import logical.thinking.junyucamera.R

class MySettingItem(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_TOGGLE = 1
        const val TYPE_ONLY_TITLE = 2
        const val TYPE_ONLY_TOGGLE = 3
    }

    /**
     * Set once in init and read later by the content accessors. It falls back to TYPE_ITEM when
     * the attribute is absent.
     */
    private var type: Int = TYPE_ITEM

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MySettingItem)
        // 样式属性下标：0 内容，1 隐藏右箭头，3 隐藏分割线，4 标题，5 类型
        type = array.getInt(R.styleable.MySettingItem_setting_type, TYPE_ITEM)
        // Any other value has no branch, so no layout is inflated.
        when(type) {
            TYPE_ITEM -> {
                LayoutInflater.from(context).inflate(R.layout.custom_my_setting_item, this)
                if (array.getBoolean(R.styleable.MySettingItem_setting_hide_arrow, false)) {
                    // 是否隐藏右箭头
                    findViewById<ImageView>(R.id.iv_my_setting_item_right_arrow).setVisible(false)
                }
                array.getString(R.styleable.MySettingItem_setting_content)?.let {
                    // For TYPE_ITEM the attribute fills the hint, a placeholder that the content
                    // getter does not return. TYPE_TOGGLE writes it as real text instead.
                    findViewById<TextView>(R.id.tv_my_setting_item_content).hint = it
                }
            }
            TYPE_TOGGLE -> {
                LayoutInflater.from(context).inflate(R.layout.custom_my_setting_toggle, this)
                array.getString(R.styleable.MySettingItem_setting_content)?.let {
                    findViewById<TextView>(R.id.tv_my_setting_item_content).text = it
                }
            }
            TYPE_ONLY_TITLE -> {
                LayoutInflater.from(context).inflate(R.layout.custom_my_setting_only_title, this)
                if (array.getBoolean(R.styleable.MySettingItem_setting_hide_arrow, false)) {
                    // 是否隐藏右箭头
                    findViewById<ImageView>(R.id.iv_my_setting_item_right_arrow).setVisible(false)
                }
            }
            TYPE_ONLY_TOGGLE-> {
                LayoutInflater.from(context).inflate(R.layout.custom_my_setting_only_toggle, this)
            }
        }
        // This runs after whichever layout was inflated, so it depends on that layout containing
        // the title view.
        array.getString(R.styleable.MySettingItem_setting_title)?.let {
            // 文字标题
            findViewById<TextView>(R.id.tv_my_setting_item_title).text = it
        }
        if (array.getBoolean(R.styleable.MySettingItem_setting_hide_divider, false)) {
            // 是否隐藏分割线
            findViewById<View>(R.id.v_my_setting_item_divider).setVisible(false)
        }
        // Recycled only after every attribute has been read.
        array.recycle()
    }

    // 设置item内容
    var content: String?
        set(text) {
        // For title-only and switch-only rows the value is dropped without effect.
        if (type == TYPE_ITEM || type == TYPE_TOGGLE) {
            findViewById<TextView>(R.id.tv_my_setting_item_content).text = text
        }
    }

    // 获取item内容
        get() {
        // Returns an empty string when only the hint is showing, and null for types without a
        // content field.
        return if (type == TYPE_ITEM || type == TYPE_TOGGLE) {
            findViewById<TextView>(R.id.tv_my_setting_item_content).text.toString()
        } else null
    }

    // 是否开启切换状态
    fun toggle(): Boolean {
        // Flips the switch and returns the new state; for example, off becomes on and the call
        // returns true.
        val switchView = findViewById<SwitchMaterial>(R.id.switch_my_setting_item)
        val isChecked = switchView.isChecked
        switchView.isChecked = !isChecked
        return !isChecked
    }

    // 获取开关状态
    var checked: Boolean
        get() {
        return findViewById<SwitchMaterial>(R.id.switch_my_setting_item).isChecked
    }

    // 直接设置开关状态
        set(isChecked) {
        // Any exception, such as a layout with no switch, is swallowed and the call does nothing.
        try {
            findViewById<SwitchMaterial>(R.id.switch_my_setting_item).isChecked = isChecked
        } catch (_: Exception) {
        }
    }
}
