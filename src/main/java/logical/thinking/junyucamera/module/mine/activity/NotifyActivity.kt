/*
 * Shows a paged list of notices from the user service and opens a detail screen for the one
 * tapped. initView sets up the adapter, item clicks and load-more, and loadData fetches the
 * current page on the IO dispatcher. Back on the main context, loadData replaces or appends the
 * adapter's data and moves the page forward. The page field is shared state: onRestart resets it
 * to 1 so the next fetch replaces the list, and each fetch that passes checkErrorCode increments
 * it.
 */
package logical.thinking.junyucamera.module.mine.activity

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.renneza.common.ext.toast
import com.renneza.common.http.MyDispatchers
import kotlinx.android.synthetic.main.activity_notify.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseListActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.Notice
import logical.thinking.junyucamera.module.mine.adapter.NotifyAdapter

/**
 * 消息中心
 */
class NotifyActivity : BaseListActivity<Notice>(R.layout.activity_notify) {
    /**
     * Next page number to request. It starts at 1, onRestart resets it and each fetch that passes
     * checkErrorCode increments it.
     */
    var page = 1
    var PAGE_SIZE = 10
    override fun initView() {
        mAdapter = NotifyAdapter()

        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                var notifyItem = mAdapter.data[position]
                startActivity(
                    Intent(
                        this@NotifyActivity,
                        NotifyDetailActivity::class.java
                    ).apply {
                        // The whole Notice is serialized to JSON under "msg", and
                        // NotifyDetailActivity parses that same key back into a Notice, so the key
                        // and the type must stay in step.
                        putExtra("msg", Gson().toJson(notifyItem))
                    })
            }
        })
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = mAdapter

        //空View设置
        mAdapter.setEmptyView(R.layout.view_empty)
        //设置加载更多
        mAdapter.loadMoreModule?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Requests whatever page currently holds, which the previous successful load has
                // already advanced.
                loadData();
            }

        })
        //是否自动加载更多
        mAdapter.loadMoreModule?.isAutoLoadMore = true
        //首次加载，当数量没有填满全屏时，是否回调加载事件
        mAdapter.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false
    }

    override fun onRestart() {
        super.onRestart()
        // Resetting to 1 makes the next loadData call replace the adapter's data instead of
        // appending to it.
        page = 1
        loadData()
    }

    override fun loadData() {
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            val result = withContext(Dispatchers.IO) {
                HttpService.USER_SERVICE.getNoticeList(null, null, null, page, PAGE_SIZE, null, null)
            }
            // Load-more is switched on again before the result is examined.
            mAdapter.loadMoreModule?.isEnableLoadMore = true;
            if (result.checkErrorCode()) {
                if (page == 1) {
                    mAdapter.setNewData(result.data?.toMutableList())
                } else {
                    result.data?.let { mAdapter.addData(it) }
                }
                // a page shorter than PAGE_SIZE is the last one
                if ((result.data?.size ?: 0) < PAGE_SIZE) {
                    // With PAGE_SIZE 10, a reply of 7 items, or null data counted as 0, ends
                    // load-more. Exactly 10 items marks this load complete, so the next scroll
                    // requests the following page.
                    mAdapter.loadMoreModule?.loadMoreEnd()
                } else {
                    mAdapter.loadMoreModule?.loadMoreComplete()
                }
                page++
            }
            // This check is separate from checkErrorCode, so the list update above and this toast
            // can both run for the same reply.
            if (result.code != 200) {
                toast("获取消息列表失败" + result.code)
            }
        }
    }
}
