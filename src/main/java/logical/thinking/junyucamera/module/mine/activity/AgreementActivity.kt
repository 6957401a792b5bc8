/*
 * Fetches the user agreement as an HTML string on the IO dispatcher and renders it in the WebView.
 * Nothing is shown when check() fails or the data is null, and initView stays empty because the
 * screen has no controls to set up.
 */
package logical.thinking.junyucamera.module.mine.activity

import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.renneza.common.http.MyDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.http.HttpService

class AgreementActivity : BaseActivity(R.layout.activity_agreement) {

    override fun initView() {
    }

    override fun loadData() {
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            // withContext suspends the launched coroutine until the request returns, so
            // findViewById and the WebView call run back on the launching context.
            val response = withContext(Dispatchers.IO) {
                HttpService.USER_SERVICE.getUserProtocol()
            }

            if (response.check()) {
                val content = response.data
                if (content != null) {
                    val tvContent = findViewById<WebView>(R.id.tv_content)
                    tvContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
                }
            }
        }
    }
}
