/*
 * Shows a horizontal strip of live-stream type tabs above a paged list of lives for the selected
 * type. initData fetches the types, picks the first one and loads page one. Tapping a tab, pulling
 * to refresh or scrolling to the end each resets or advances pageIndex and then calls getLiveData.
 * getLiveData shares pageIndex, liveType and loads with these triggers: it replaces the list for
 * page 1 and appends for later pages. initData relies on the adapters and labelLayoutManager that
 * initView sets up.
 */
package logical.thinking.junyucamera.module.community.fragment

import android.content.Intent
import android.os.Handler
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renneza.common.http.errorMainContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseFragment
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.Live
import logical.thinking.junyucamera.http.entity.LiveType
import logical.thinking.junyucamera.module.community.activity.LiveActivity

class LivePageFragment : BaseFragment(R.layout.fragment_live_page) {

    private lateinit var labelAdapter: LiveTypeLabelAdapter

    private lateinit var mAdapter: LivePageAdapter

    private lateinit var labelLayoutManager : LinearLayoutManager

    /**
     * The tab view now shown as selected; comparing a tapped view against it makes a second tap on
     * the same tab do nothing.
     */
    var lastSelectTab : View?= null


    var liveTypes : List<LiveType> ? = null
    var liveType : LiveType ? = null

    /**
     * Next page to request, starting at 1; reset on a tab change or refresh and raised only after
     * an accepted response.
     */
    var pageIndex  = 1

    private var pageSize = 12

    // Counts the list requests; only the answer to the latest one is shown.
    private var loads = 0

    override fun initView() {
        labelAdapter  = LiveTypeLabelAdapter()
        labelAdapter.setOnItemClickListener { adapter, view, position ->
            if (lastSelectTab == view)
                return@setOnItemClickListener
            // A new type starts again at page 1, so getLiveData replaces the list instead of
            // appending to it.
            pageIndex = 1
            lastSelectTab?.isSelected = false
            view.isSelected = true
            lastSelectTab = view
            liveType = labelAdapter.getItem(position)
            lifecycleScope.launch (errorMainContext) {
                getLiveData()
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_label)?.adapter = labelAdapter
        labelLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_label).layoutManager = labelLayoutManager


        mAdapter  = LivePageAdapter()
        mAdapter.setOnItemClickListener { adapter, view, position ->
            val live = adapter.getItem(position) as Live
            activity?.apply {
                val intent = Intent(this, LiveActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("extra_live", live)
                startActivity(intent)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_live).adapter = mAdapter


        mAdapter.loadMoreModule?.setOnLoadMoreListener {
            lifecycleScope.launch (errorMainContext) {
                getLiveData()
            }
        }
        mAdapter.loadMoreModule?.isAutoLoadMore = true
        mAdapter.loadMoreModule?.isEnableLoadMoreIfNotFullPage = false

        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            lifecycleScope.launch (errorMainContext) {
                pageIndex = 1
                // Turning load-more off during a refresh keeps a scroll from starting a second
                // request; getLiveData turns it back on once the current answer arrives.
                mAdapter.loadMoreModule?.isEnableLoadMore = false
                getLiveData()
            }
        }

    }

    override fun initData() {
        lifecycleScope.launch (errorMainContext) {
            val response = withContext(Dispatchers.IO) {
                HttpService.LIVE.getLiveTypeList()
            }
            // On a failed check, no tabs are set and no live list is requested.
            if (!response.check())
                return@launch
            liveTypes = response.data
            liveType = liveTypes!!.first()
            withContext(Dispatchers.Main) {
                labelAdapter.setNewData(liveTypes as MutableList<LiveType>)
                // Mark the first visible tab as selected once the list has been laid out
                Handler().postDelayed({
                    val first =
                        labelLayoutManager.findViewByPosition(labelLayoutManager.findFirstVisibleItemPosition())
                    first?.isSelected = true
                    lastSelectTab = first
                }, 50)

            }
            getLiveData()
        }
    }

    suspend fun getLiveData() {
        // Each call takes a ticket. If a refresh starts while a load-more is still running, loads
        // becomes 2, and the load-more coming back with ticket 1 is dropped.
        val load = ++loads
        val response = withContext(Dispatchers.IO) {
            HttpService.LIVE.getLiveList(liveType?.typeId, pageIndex, pageSize)
        }
        // A later type tap, refresh or load has taken over, and its answer is shown instead of
        // this one, so the two do not share one page count.
        if (load != loads) return
        // Only the current request stops the refresh spinner and turns load-more back on.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
        mAdapter.loadMoreModule?.isEnableLoadMore = true
        // On an error code pageIndex is not raised, so the next load-more asks for the same page
        // again.
        if (!response.checkErrorCode())
            return
        if (pageIndex == 1) {
            mAdapter.setNewData(response.data?.toMutableList())
        } else {
            response.data?.let {data->
                mAdapter.addData(data)
            }
        }
        // A short page ends paging: 7 items with pageSize 12 calls loadMoreEnd, while exactly 12
        // allows one more request, which may come back empty.
        if ((response.data?.size ?: 0) < pageSize)
            mAdapter.loadMoreModule?.loadMoreEnd(false)
        else
            mAdapter.loadMoreModule?.loadMoreComplete()
        // Raised after page 1 as well, so the next load-more asks for page 2.
        pageIndex++
    }

    companion object {
        /**
         * Builds the fragment with no arguments; the type and paging state start from their
         * defaults.
         */
        fun newInstance(): Fragment {
            return LivePageFragment()
        }
    }
}
