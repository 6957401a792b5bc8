/*
 * Collects a live-streaming application: name, phone, ID number, sex and three picked photos (ID
 * front, ID back, cover). Each photo area records which slot it fills in photoSlot and then opens
 * the photo dialog. When a photo is picked, takeSuccess uses that slot to store the image's local
 * path and show a preview. On submit, the fields are checked in order, the three images are
 * uploaded one after another, and the returned values go to commitApply.
 */
package logical.thinking.junyucamera.module.camera.activity

import androidx.lifecycle.lifecycleScope
import com.renneza.common.ext.click
import com.renneza.common.ext.toast
import com.renneza.common.http.errorMainContext
import com.renneza.common.utils.PhotoUtils
import kotlinx.android.synthetic.main.activity_submit_live_application.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.PhotoActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.utils.HttpUtils
import logical.thinking.junyucamera.utils.load
import org.devio.takephoto.model.TResult

class SubmitLiveApplicationActivity : PhotoActivity(R.layout.activity_submit_live_application) {

    /**
     * Holds the local path of the picked image, not an uploaded URL; while blank, submit is
     * blocked with a toast.
     */
    var frontUrl: String = ""
    var backUrl: String = ""
    var faceUrl: String = ""
    // 0 = ID card front, 1 = ID card back, 2 = cover image
    var photoSlot: Int = 0
    override fun onStart() {
        super.onStart()
        submitBtn.click {
            // The first missing field shows its toast and stops; the photos are checked only once
            // name, phone and ID number are all present, because they sit in the else-if chain.
            if (nameTv.text.isNullOrBlank()) {
                toast("请输入姓名")
                return@click
            }
            if (telTv.text.isNullOrBlank()) {
                toast("请输入联系方式")
                return@click
            }
            if (idcardTv.text.isNullOrBlank()) {
                toast("请输入身份证号")
                return@click
            }else if (frontUrl.isBlank()) {
                toast("请选择身份证正面")
                return@click
            }else if (backUrl.isBlank()) {
                toast("请选择身份证反面")
                return@click
            }else if (faceUrl.isBlank()) {
                toast("请选择封面")
                return@click
            }
            showProgress()
            lifecycleScope.launch(errorMainContext) {
                // The uploads run one after another; the first null result shows an error toast,
                // hides the progress indicator and skips the remaining uploads and the commit.
                val front = HttpUtils.uploadImage(frontUrl)
                if (front == null) {
                    toast("上传图片出错")
                    hideProgress()
                    return@launch
                }
                val back = HttpUtils.uploadImage(backUrl)
                if (back == null) {
                    toast("上传图片出错")
                    hideProgress()
                    return@launch
                }
                val face = HttpUtils.uploadImage(faceUrl)
                if (face == null) {
                    toast("上传图片出错")
                    hideProgress()
                    return@launch
                }
                val body = withContext(Dispatchers.IO) {
                    HttpService.LIVE.commitApply(
                        if (rb_sex_female.isChecked) 0 else 1,
                        idcardTv.text.toString(),
                        back,
                        front,
                        nameTv.text.toString(),
                        telTv.text.toString(),
                        face
                    )
                }
                // A 200 code closes the screen without calling hideProgress; any other code hides
                // the progress indicator and shows the server's message.
                if (body.code==200){
                    finish()
                }else{
                    hideProgress()
                    toast(body.message)
                }
            }
        }
        frontRl.click {
            // Must be set before the dialog opens, since takeSuccess reads it to decide which
            // field the chosen image fills.
            photoSlot=0
            PhotoUtils.showPhotoDialog(this@SubmitLiveApplicationActivity,takePhoto,false)
        }
        backRl.click {
            photoSlot=1
            PhotoUtils.showPhotoDialog(this@SubmitLiveApplicationActivity,takePhoto,false)
        }
        faceRv.click {
            photoSlot=2
            PhotoUtils.showPhotoDialog(this@SubmitLiveApplicationActivity,takePhoto,false)
        }
    }

    override fun takeSuccess(result: TResult?) {
        if (result!=null){
            // Any slot other than 0 or 1 fills the cover image.
            when(photoSlot){
                0->{
                    frontUrl=result.image.originalPath
                    frontIv.load(result.image.originalPath)
                }
                1->{
                    backUrl=result.image.originalPath
                    backIv.load(result.image.originalPath)
                }
                else->{
                    faceUrl=result.image.originalPath
                    faceIv.load(result.image.originalPath)
                }
            }
        }
    }

    /**
     * Failure and cancel change nothing, so an earlier selection for that slot stays in place.
     */
    override fun takeFail(result: TResult?, msg: String?) {

    }

    override fun takeCancel() {

    }
}
