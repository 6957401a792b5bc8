/*
 * Shows the followed users as a paged list with pull-to-refresh and load-more, and closes with a
 * FollowWrap event when an entry is tapped. initView wires both refresh and load-more to loadData.
 * loadData fetches page pageIndex on the IO dispatcher, then updates the adapter back on the main
 * context. pageIndex is the shared state: refresh sets it to 1, which makes the next response
 * replace the list instead of appending to it.
 */
package logical.thinking.junyucamera.module.mine.activity

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseListActivity
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.Follow
import logical.thinking.junyucamera.module.mine.adapter.FollowingAdapter
import logical.thinking.junyucamera.push.FollowWrap
import com.renneza.common.http.MyDispatchers
import org.greenrobot.eventbus.EventBus

class FollowingActivity : BaseListActivity<Follow>(R.layout.activity_following) {

    private var pageIndex = 1
    private var pageSize = 10

    override fun initView() {
        mAdapter = FollowingAdapter()
        mAdapter.loadMoreModule?.setOnLoadMoreListener { loadData() }
        mAdapter.loadMoreModule?.isAutoLoadMore = true
        // A first page too short to fill the screen does not trigger load-more on its own.
        mAdapter.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false

        setCommonRecyclerView(findViewById<RecyclerView>(R.id.rv), mAdapter)

        findViewById<SwipeRefreshLayout>(R.id.refreh_layout).setOnRefreshListener {
            pageIndex = 1
            // Load-more stays off while the refresh request is in flight, so scrolling cannot
            // request a page against the reset index. loadData turns it back on when any response
            // arrives.
            mAdapter.loadMoreModule?.isEnableLoadMore = false
            loadData()
        }

        mAdapter.setOnItemClickListener { _, _, position ->
            val userId = mAdapter.data[position].userId
            // Entries without a userId are ignored: no event is posted and the screen stays open.
            userId?.let {
                EventBus.getDefault().post(FollowWrap.getInstance(it))
                finish()
            }
        }
    }

    override fun loadData() {
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            val list = withContext(Dispatchers.IO) {
                HttpService.USER_SERVICE.getFollowList(null, null, null, pageIndex, pageSize, null, null)
            }
            findViewById<SwipeRefreshLayout>(R.id.refreh_layout).isRefreshing = false
            // These two steps run before the error check, so a rejected response also clears the
            // spinner and re-enables load-more.
            mAdapter.loadMoreModule?.isEnableLoadMore = true
            if (list.checkErrorCode()) {
                // With pageSize 10, a first response of 7 items replaces the list and ends
                // load-more. A response of 10 items marks loading complete and moves pageIndex to
                // 2.
                if (pageIndex == 1) {
                    mAdapter.setNewData(list.data?.toMutableList())
                } else {
                    list.data?.let { mAdapter.addData(it) }
                }
                // a page shorter than pageSize is the last one
                if ((list.data?.size ?: 0) < pageSize) {
                    mAdapter.loadMoreModule?.loadMoreEnd()
                } else {
                    mAdapter.loadMoreModule?.loadMoreComplete()
                }
                // The page number advances only after a successful response, so a failed load
                // retries the same page.
                pageIndex++
            }
        }
    }

}
