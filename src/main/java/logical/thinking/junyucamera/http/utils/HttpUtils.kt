/*
 * Uploads a local file as a multipart part named "coverFile" through the user service and returns
 * the string data from the reply. The size check runs before any request is built. The network
 * call is moved to the IO dispatcher, so callers can start it from a main-thread coroutine.
 */
package logical.thinking.junyucamera.http.utils

import com.blankj.utilcode.util.FileUtils
import com.renneza.common.ext.log
import com.renneza.common.ext.toast
import com.renneza.common.utils.MediaTypes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.base.Response
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object HttpUtils {

    /**
     * 上传文件
     */
    suspend fun uploadImage(
        path: String,
        type: MediaType? = MediaTypes.IMAGE,
    ): String? {
        val file = File(path)

        val length = FileUtils.getFileLength(path)
        log("文件大小$length")
        // 1048576 字节 = 1M
        if (length / 1048576f > 50) {
            toast("文件大小超过50M，无法上传！")
            throw Exception("文件大小超过50M")
        }

        val body = file.asRequestBody(
            type,
        )
        val part = MultipartBody.Part.createFormData("coverFile", file.name, body)
        val response: Response<String> = withContext(Dispatchers.IO) {
            HttpService.USER_SERVICE.uploadFile(part)
        }
        // Any code other than 200, or null or blank data, returns null.
        return if (response.code == 200 && !response.data.isNullOrBlank())
            response.data else null
    }

}
