/*
 * Shows an HTML "about us" page and lets the toolbar's right icon open the dialer with a phone
 * number that arrives in the same response. loadData fetches a map on the IO dispatcher, then
 * renders its "aboutUs" entry in the WebView and stores "phone" in a field. The click listener set
 * up in initView reads that field only when tapped, so a tap before the response arrives dials an
 * empty number.
 */
package logical.thinking.junyucamera.module.mine.activity

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import com.renneza.common.http.MyDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.view.MyToolbar

class AboutUsActivity : BaseActivity(R.layout.activity_about_us) {
    /**
     * This field is written by loadData and read by the toolbar click listener; it stays empty
     * until a response passes check() with non-null data.
     */
    var phone = ""

    override fun initView() {

        val toolbar: MyToolbar = findViewById(R.id.toolbar)
        val rightIcon: FrameLayout = toolbar.findViewById(R.id.fl_my_toolbar_right_icon_container)

        rightIcon.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call.
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:${phone}")
            startActivity(callIntent)
        }
    }

    override fun loadData() {
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            val response = withContext(Dispatchers.IO) {
                HttpService.USER_SERVICE.getAboutUs()
            }

            if (response.check()) {
                val result = response.data
                if (result != null) {
                    val content = result["aboutUs"]
                    // If the map lacks "phone", toString() on the null value gives the text
                    // "null", which is what would then be dialed.
                    phone = result["phone"].toString()
                    val tvContent = findViewById<WebView>(R.id.tv_content)
                    tvContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
                }
            }
        }
    }
}
