/*
 * Shows the RTMP entries returned by the device service and lets the user add one or switch one
 * on. The list is fetched on every onStart, so returning from RTMPAddActivity reloads it. Tapping
 * an item's enable button when its status is "0" sends a startUsing request on the IO dispatcher,
 * then refetches the list if the code is 200. A failed or not-logged-in list response closes the
 * screen. The nested adapter fills each row and sets the button's label from the status.
 */
package logical.thinking.junyucamera.module.camera.activity

import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.button.MaterialButton
import com.renneza.common.ext.clickHandler
import com.renneza.common.ext.limitSet
import com.renneza.common.http.MyDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseListActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.RTMP

class RTMPSettingActivity : BaseListActivity<RTMP>(R.layout.activity_rtmp_setting) {

    override fun initView() {
        mAdapter = RTMPSettingAdapter()
        setCommonRecyclerView(findViewById<RecyclerView>(R.id.rv), mAdapter)
        val addBtn = findViewById<MaterialButton>(R.id.add_btn)
        addBtn.setOnClickListener {
            // Ignore repeated clicks on the same view within one second
            val hash = System.identityHashCode(addBtn)
            if (limitSet.contains(hash)) {
                return@setOnClickListener
            }
            limitSet.add(hash)
            clickHandler.postDelayed({ limitSet.remove(hash) }, 1000L)
            startActivity(RTMPAddActivity::class.java)
        }
        mAdapter.addChildClickViewIds(R.id.enable_btn)
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as RTMP
            // Only entries with status "0" send a request; for any other status the tap does
            // nothing.
            if (item.status == "0") {
                lifecycleScope.launch(MyDispatchers.errorMainContext) {
                    val response = withContext(Dispatchers.IO) {
                        // A null id is sent as an empty string.
                        HttpService.DEVICE.startUsing(item.id ?: "")
                    }
                    // Any other code leaves the list as it is.
                    if (response.code == 200) {
                        getRtmpList()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        getRtmpList()
    }

    fun getRtmpList() {
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            val response = withContext(Dispatchers.IO) {
                HttpService.DEVICE.getRTMPList()
            }
            // checkLogin runs before check, so it is evaluated even when check would fail.
            val login = response.checkLogin(this@RTMPSettingActivity)
            if (!response.check() || !login) {
                finish()
                return@launch
            }
            mAdapter.setNewData(response.data as MutableList<RTMP>)
        }
    }

    class RTMPSettingAdapter : BaseQuickAdapter<RTMP, BaseViewHolder>(R.layout.recycler_item_rtmp_setting) {

        override fun convert(helper: BaseViewHolder, item: RTMP) {
            helper.setText(com.renneza.common.R.id.tv_title, item?.title)
            helper.setText(R.id.tv_address, item?.streamAddress)
            helper.setText(R.id.tv_rtmp, item?.secret)
            val view = helper.getView<Button>(R.id.enable_btn)
            // Status "0" gets the enable label, which is the same state the click handler acts on.
            if (item?.status == "0") {
                view.text = "启用"
            } else {
                view.text = "禁用用"
            }
        }
    }

}
