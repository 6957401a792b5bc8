/*
 * Shows one notice in full, using the Notice passed as JSON under "msg" only for its id. That id
 * is used to fetch the notice again from the user service on the IO dispatcher. The fetched
 * notice's title, creation time and content then fill the three text views.
 */
package logical.thinking.junyucamera.module.mine.activity

import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.renneza.common.http.MyDispatchers
import kotlinx.android.synthetic.main.activity_notify_detail.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.Notice

class NotifyDetailActivity : BaseActivity(R.layout.activity_notify_detail) {
    override fun initView() {
        super.initView()

    }

    override fun loadData() {
        super.loadData()

        var notifyItem: Notice?

        notifyItem = Gson().fromJson(intent.getStringExtra("msg"), Notice::class.java)

        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            var result = withContext(Dispatchers.IO) {
                HttpService.USER_SERVICE.getNoticeInfo(notifyItem?.id.toString())
            }
            // If the reply's data is null, each text view is given null and shows empty text.
            tv_title.text = result.data?.title
            tv_time.text = result.data?.createTime
            tv_content.text = result.data?.content

        }
    }
}
