/*
 * Lets the user complete a profile with nickname, gender, birthday and avatar, then submit it. On
 * open, initView fetches the current user on the IO dispatcher and pre-fills the fields, keeping
 * the existing image URL in defaultUrl. A photo picked through the PhotoActivity callbacks stores
 * its compressed path in avatarCompressPath. confirm validates the inputs, uploads the new avatar
 * only if one was picked, sends the profile, and closes the screen when the response passes its
 * error check.
 */
package logical.thinking.junyucamera.module.mine.activity

import android.graphics.Color
import android.view.View

import androidx.lifecycle.lifecycleScope

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.TimeUtils
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.limitSet
import com.renneza.common.ext.toast
import com.renneza.common.ext.trimText
import com.renneza.common.utils.PhotoUtils

import kotlinx.android.synthetic.main.activity_complete_info.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.PhotoActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.utils.HttpUtils
import logical.thinking.junyucamera.utils.load
import logical.thinking.junyucamera.utils.loadAvatar

import org.devio.takephoto.model.TResult

class CompleteInfoActivity : PhotoActivity(R.layout.activity_complete_info) {
    
    /**
     * Set only by takeSuccess; while it is null or blank, confirm sends defaultUrl instead of
     * uploading.
     */
    var avatarCompressPath: String? = null

    var defaultUrl = ""

    // Ignores repeated taps on the same view within one second
    private inline fun View.click(crossinline action: () -> Unit) {
        setOnClickListener {
            // Keys the lock on this view's identity hash, so the entry in the shared limitSet
            // blocks only this view, and the delayed removal re-enables it.
            val hash = System.identityHashCode(this)
            if (limitSet.contains(hash)) return@setOnClickListener
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            action()
        }
    }

    override fun initView() {
        ll_avatar_container.click {
            PhotoUtils.showPhotoDialog(this, takePhoto, true)
        }
        ll_alias_input_container.click {
            et_alias.requestFocus()
            KeyboardUtils.showSoftInput(et_alias)
        }
        ll_birthday_container.click {
            TimePickerBuilder(this, OnTimeSelectListener { date, v ->
                tv_birthday.text = TimeUtils.date2String(date, "yyyy-MM-dd")
            }).setCancelColor(Color.WHITE).setSubmitColor(Color.WHITE).build().show()
        }
        pb.click { confirm() }


        lifecycleScope.launch {
            try {
                val userResp = withContext(Dispatchers.IO) {
                    HttpService.USER_SERVICE.getUser()
                }
                et_alias.setText(userResp.data?.nickName)

                iv_avatar.load(userResp.data?.userImg, R.drawable.pic_tx_nor, true)

                defaultUrl = userResp.data?.userImg ?: ""

                // A gender of 0 checks male; any other value, including missing user data, checks
                // female.
                val genderButton = if (userResp.data?.gender == 0) rb_sex_male else rb_sex_female

                genderButton.isChecked = true

                try {
                    // Parses and re-formats with the same pattern; any exception is swallowed and
                    // the birthday field keeps its current text.
                    tv_birthday.text = TimeUtils.date2String(TimeUtils.string2Date(userResp.data?.dateOfBirth, "yyyy-MM-dd"), "yyyy-MM-dd")
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
                debugToast(e)
            }
        }
    }


    override fun takeSuccess(result: TResult?) {
        result?.let {
            iv_avatar.loadAvatar(it.image.compressPath)
            avatarCompressPath = it.image.compressPath
        }
    }

    override fun takeFail(result: TResult?, msg: String?) {}

    override fun takeCancel() {}


    fun confirm() {
        // Drops taps while a submit is in flight, so no duplicate request is sent.
        if (pb.isLoading) return
        val alias = et_alias.trimText()
        if (alias.isBlank()) {
            toast("请输入昵称")
            return
        }
        if (!rb_sex_male.isChecked && !rb_sex_female.isChecked) {
            toast("请选择性别")
            return
        }
        // Uses the same mapping as the prefill: male is 0 and female is 1.
        val gender = if ( !rb_sex_male.isChecked) 1 else 0
        val birthday = tv_birthday.trimText()
        if (birthday.isBlank()) {
            toast("请选择出生日期")
            return
        }

        lifecycleScope.launch {
            pb.startLoading()
            try {
                // If the upload yields null, the coroutine returns before sending anything; the
                // finally block still stops the loader.
                val imageUrl = if (avatarCompressPath.isNullOrBlank()) defaultUrl else HttpUtils.uploadImage(avatarCompressPath!!) ?: return@launch
                val resp = withContext(Dispatchers.IO) {
                    HttpService.USER_SERVICE.replenishUserInfo(birthday, gender, imageUrl, alias)
                }
                // The screen closes only when checkErrorCode is true; otherwise it stays open, so
                // the user can submit again.
                if (resp.checkErrorCode()) {
                    finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                debugToast(e.toString())
            } finally {
                pb.stopLoading()
            }
        }
    }

}
