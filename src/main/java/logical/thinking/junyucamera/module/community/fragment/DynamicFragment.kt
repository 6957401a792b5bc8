/*
 * Shows a paged community feed in one of three modes (hot, following, my shares), with a
 * horizontal category chip row above a swipe-to-refresh list. The chip list comes from the parent
 * CommunityFragment's LiveData. Chip taps, pull-to-refresh, load-more, EventBus events, follow
 * actions and onResume all lead to getDynamicByLabel. That method fetches on the IO dispatcher and
 * either replaces the list (page 1) or appends to it. The callers share the page, curlabel and
 * loads state, and most of them set page to 1 before asking for a reload. Like, follow and share
 * each run their own request on lifecycleScope, and initView must run before initData and the
 * lifecycle callbacks because they use its lateinit adapters and videoHelper.
 */
package logical.thinking.junyucamera.module.community.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.renneza.common.base.CommonBaseActivity
import com.renneza.common.ext.log
import com.renneza.common.ext.toast
import com.renneza.common.http.MyDispatchers
import com.renneza.common.http.errorMainContext

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.onekeyshare.OnekeyShare
import com.mob.MobSDK

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseFragment
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.DynamicCategory
import logical.thinking.junyucamera.http.entity.DynamicDetail
import logical.thinking.junyucamera.module.community.activity.DynamicDetailActivity
import logical.thinking.junyucamera.push.FollowWrap
import logical.thinking.junyucamera.push.TabWrap
import logical.thinking.junyucamera.utils.VideoHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DynamicFragment : BaseFragment(R.layout.fragment_tab) {

    private lateinit var labelAdapter: TabLabelAdapter
    private lateinit var contentAdapter: TabContentAdapter
    private lateinit var contentLayoutManager: LinearLayoutManager
    /**
     * The chip view currently marked selected; the chip click listener compares it by reference,
     * so tapping the same view again does nothing.
     */
    private var lastSelectTab: View? = null

    /**
     * Category of the last successful load; it is the default label for getDynamicByLabel, so
     * refresh, load-more and events reuse it.
     */
    var curlabel: DynamicCategory? = null

    /**
     * Holds one of the TYPE_ constants and is turned into request flags in getDynamicByLabel:
     * TYPE_HOT sends (0,0), TYPE_FOLLOWING (1,0) and TYPE_MY_SHARE (0,1) as ifFollow and
     * myShareFlag.
     */
    private var type = TYPE_HOT

    companion object {

        const val ARG_TYPE = "ARG_IS_FOLLOW"

        const val TYPE_HOT = 0
        const val TYPE_FOLLOWING = 1
        const val TYPE_MY_SHARE = 2

        /**
         * The mode goes into the arguments Bundle, which initView reads back, so it survives
         * fragment recreation.
         */
        fun newInstance(type: Int): DynamicFragment {
            return DynamicFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_TYPE, type)
                }
            }
        }
    }

    private lateinit var labelLayoutManager: LinearLayoutManager

    override fun initView() {
        // Registration here is paired with the unregister call in onDestroyView; @Subscribe methods
        // receive nothing before this call.
        EventBus.getDefault().register(this)

        arguments?.let {
            // getInt returns 0 for a missing key, which is TYPE_HOT, so an absent argument keeps
            // the hot feed.
            type = it.getInt(ARG_TYPE)
        }

        // onResume, onPause and onDestroyView all call into videoHelper, so they depend on this
        // line having run.
        videoHelper = VideoHelper(requireActivity())
        videoHelper.initVideoView()

        labelAdapter = TabLabelAdapter().apply {
            setOnItemClickListener { adapter, view, position ->
                if (lastSelectTab == view) {
                    return@setOnItemClickListener
                }
                lastSelectTab?.isSelected = false
                view.isSelected = true
                lastSelectTab = view

                // Playback from the old category is stopped, and currPosition is cleared so
                // onResume does not reload a stale chip.
                videoHelper.releaseVideoView()
                currPosition = -1

                this@DynamicFragment.requireView().findViewById<SwipeRefreshLayout>(R.id.refreh_layout).apply {
                    isRefreshing = true
                }

                page = 1
                // curlabel does not change here; getDynamicByLabel updates it only after this
                // category's response succeeds.
                getDynamicByLabel(adapter.data[position] as DynamicCategory)
            }
        }
        labelLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_label).apply {
            layoutManager = labelLayoutManager
            adapter = labelAdapter
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreh_layout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                page = 1
                // Load-more is turned off while the refresh is in flight, and the response handler
                // in getDynamicByLabel turns it back on.
                contentAdapter.loadMoreModule?.isEnableLoadMore = false
                getDynamicByLabel()
            }
        })

        contentAdapter = TabContentAdapter().apply {
            setOnItemClickListener { adapter, view, position ->
                val bean = adapter.getItem(position) as DynamicDetail
                activity?.let {
                    val intent = Intent(it, DynamicDetailActivity::class.java)
                    // With FLAG_ACTIVITY_SINGLE_TOP, a detail screen already on top is reused
                    // instead of a new one being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("dynamic_detail", bean)
                    it.startActivity(intent)
                }
            }
            // ll_good: like button area of an item
            addChildClickViewIds(R.id.ll_good, R.id.ivshare, R.id.tv_follow)
            setOnItemChildClickListener { adapter, view, position ->
                val bean = adapter.getItem(position) as DynamicDetail
                // The holder is null when the row is not attached, and then the like and follow
                // branches return without a request.
                val holder = requireView().findViewById<RecyclerView>(R.id.rv_content)
                        .findViewHolderForAdapterPosition(position)
                val itemView = holder?.itemView
                when (view.id) {
                    R.id.ll_good -> {
                        itemView ?: return@setOnItemChildClickListener
                        val ivLike = itemView.findViewById<ImageView>(R.id.iv_good) ?: return@setOnItemChildClickListener
                        val tvLike = itemView.findViewById<TextView>(R.id.tv_good_num) ?: return@setOnItemChildClickListener
                        doLikes(bean, ivLike, tvLike)
                    }
                    R.id.tv_follow -> {
                        val tvFocus = itemView?.findViewById<TextView>(R.id.tv_follow) ?: return@setOnItemChildClickListener
                        // page is reset first because doFollow reloads the list on success, and
                        // that reload must start from page 1.
                        page = 1
                        doFollow(bean, tvFocus)
                    }
                    R.id.ivshare -> {
                        val content = adapter.getItem(position) as DynamicDetail
                        lifecycleScope.launch(errorMainContext) {
                            val res = withContext(Dispatchers.IO) { HttpService.USER_SERVICE.share(content.id.toString()) }
                            // The share link is requested first; the image load and share dialog
                            // happen only when the user is logged in and the code is 200, and
                            // res.data is then used as the URL.
                            if (res.checkLogin(activity as CommonBaseActivity) && res.code == 200) {
                                // pictureOrVideo is a comma-separated list, and only its first
                                // entry is loaded as the share image; without one the post is
                                // shared with no image.
                                var pictureOrVideo = content.pictureOrVideo?.split(",")
                                log("分享图片:${pictureOrVideo}")
                                // Both the failure and success callbacks call share, so the dialog
                                // opens with or without a picture; Glide.with(view) ties the load
                                // to the clicked view.
                                Glide.with(view)
                                        .asBitmap()
                                        .load(pictureOrVideo?.first())
                                        .into(object : SimpleTarget<Bitmap>() {
                                            override fun onLoadFailed(errorDrawable: Drawable?) = share(null)

                                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = share(resource)

                                            fun share(resource: Bitmap?) {
                                                val oks = OnekeyShare()
                                                oks.setTitle("星帆社区分享")
                                                oks.setText(content.content)
                                                oks.setImageData(resource)

                                                //分享链接
                                                oks.setUrl((res.data as String));
                                                oks.setCallback(object : PlatformActionListener {
                                                    override fun onComplete(platform: Platform?, i: Int, hashMap: HashMap<String, Any>?) {
                                                        Log.d("ShareLogin", "onComplete ---->  分享成功")
                                                    }

                                                    override fun onError(platform: Platform, i: Int, throwable: Throwable) {
                                                        throwable.printStackTrace()
                                                        Log.d("ShareLogin", "onError ---->  失败" + throwable.stackTrace)
                                                        Log.d("ShareLogin", "onError ---->  失败" + throwable.message)
                                                    }

                                                    override fun onCancel(platform: Platform, i: Int) {
                                                        Log.d("ShareLogin", "onCancel ---->  分享取消")
                                                    }
                                                })
                                                oks.show(MobSDK.getContext())
                                            }
                                        })
                            }
                        }
                    }
                }
            }
        }
        contentLayoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rv_content).apply {
            layoutManager = contentLayoutManager
            adapter = contentAdapter
        }
        // Load-more triggers automatically at the list end, but not when the first page does not
        // fill the screen.
        contentAdapter.loadMoreModule?.apply {
            setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore() {
                    getDynamicByLabel()
                }
            })
            isAutoLoadMore = true
            isEnableLoadMoreIfNotFullPage = false
        }
        // The empty layout shows whenever the adapter's data is empty, for example after page 1
        // returns no items.
        contentAdapter.setEmptyView(R.layout.view_empty)
    }

    /**
     * The next 1-based page to request; it goes up only after a successful response.
     */
    var page = 1
    /**
     * Used both as the request size and as the threshold that ends paging.
     */
    var PAGE_SIZE = 10
    // Counts the list requests; only the answer to the latest one is shown.
    private var loads = 0
    /**
     * -1 means no remembered chip; onResume reloads only when this holds a real index.
     */
    private var currPosition = -1

    /**
     * Reads a frame from the media at url through MediaMetadataRetriever. Any RuntimeException
     * from setting the source or grabbing the frame leaves null as the result, and the retriever
     * is released in finally whatever happens.
     */
    private fun createVideoThumbnail(url: String?, width: Int, height: Int): Bitmap? {
        var bitmap: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try {
            if (Build.VERSION.SDK_INT >= 14) {
                retriever.setDataSource(url, HashMap())
            } else {
                retriever.setDataSource(url)
            }
            bitmap = retriever.frameAtTime
        } catch (e: java.lang.RuntimeException) {

        } finally {
            try {
                retriever.release()
            } catch (e: RuntimeException) {

            }
        }
        return bitmap
    }


    private lateinit var videoHelper: VideoHelper

    /**
     * When a chip index is remembered, the spinner is shown and that chip reloads; the size check
     * keeps a shrunken category list from being indexed out of range.
     */
    override fun onResume() {
        super.onResume()
        videoHelper.onResume()

        if (currPosition != -1) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreh_layout).apply {
                isRefreshing = true
            }
            if (labelAdapter.data.size > currPosition) {
                getDynamicByLabel(labelAdapter.data[currPosition])
            }
        }
    }

    override fun onPause() {
        super.onPause()
        videoHelper.onPause()
    }

    /**
     * Unregistering here balances the register call in initView; the video view is torn down
     * together with the fragment's view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        videoHelper.onDestroy()
    }

    /**
     * Runs only when the parent is a CommunityFragment. Inside apply, `this` is the parent, so the
     * observer follows the parent's lifecycle.
     */
    override fun initData() {
        (parentFragment as? CommunityFragment)?.apply {
            dynamicCategoryList.observe(this, object : Observer<List<DynamicCategory>> {
                override fun onChanged(t: List<DynamicCategory>) {
                    // Each emission replaces the chips, resets paging and loads the first
                    // category.
                    labelAdapter.setNewData(t.toMutableList())
                    // Chip views are not laid out right after setNewData, so the first visible
                    // chip is found and highlighted 50 ms later on the main looper.
                    Handler().postDelayed({
                        lastSelectTab = labelLayoutManager.findViewByPosition(labelLayoutManager.findFirstVisibleItemPosition())
                        lastSelectTab?.isSelected = true

                    }, 50)

                    page = 1
                    // An empty category list loads the feed without a category.
                    getDynamicByLabel(t.firstOrNull())
                }
            })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(messageEvent: TabWrap) {
        page = 1
        val message = messageEvent.message
        log("当前切换:$message 当前下标$type")
        // Every DynamicFragment receives this event, and only the one on the tab at that position
        // reloads.
        if ((requireParentFragment().requireView().findViewById<ViewPager>(R.id.view_pager).adapter as FragmentStatePagerAdapter).getItem(message!!) == this) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreh_layout).apply {
                isRefreshing = true
            }

            // No label is passed, so the reload reuses curlabel from page 1.
            getDynamicByLabel()
        }
    }

    /**
     * The server returns "1" when the user is now followed; any other value shows the unfollowed
     * text. Selection state mirrors the same test, and on success the list reloads with curlabel.
     */
    fun doFollow(dynamicDetail: DynamicDetail, tvFocus: TextView) {
        lifecycleScope.launch(errorMainContext) {
            val response = withContext(Dispatchers.IO) {
                HttpService.USER_SERVICE.doFollow("" + dynamicDetail.userId)
            }
            if (response.checkLogin(activity as CommonBaseActivity)) {
                if (response.code == 200) {
                    if ((response.data as String) == "1") {
                        tvFocus.text = "已关注"
                    } else tvFocus.text = "+关注"
                    tvFocus.isSelected = (response.data as String) == "1"
                    getDynamicByLabel()
                }
            }
        }
    }

    /**
     * Updates the like count locally from the TextView instead of refetching. For example, "5"
     * with response 1 becomes 6 and selected; any other response makes it 4 and unselected; "0"
     * stays 0. The count text must parse as an Int. A non-200 code or a failed login check shows
     * the response message.
     */
    fun doLikes(dynamicDetail: DynamicDetail, iv: ImageView, tv: TextView) {
        lifecycleScope.launch(errorMainContext) {
            val response = withContext(Dispatchers.IO) {
                HttpService.COMMUNITY.doLikes(dynamicDetail.id!!)
            }
            val checkLogin = response.checkLogin(activity as CommonBaseActivity)
            if (response.code == 200 && checkLogin) {
                var count = tv.text.toString().toInt()
                val opt = response.data
                // opt is compared with 1 as the server's "now liked" answer; null counts as
                // unliked.
                if (opt != null && opt == 1) {
                    tv.text = (count + 1).toString()
                    iv.isSelected = true
                    tv.isSelected = true
                } else {
                    if (count > 0) {
                        count--
                        tv.text = count.toString()
                    }
                    iv.isSelected = false
                    tv.isSelected = false
                }
            } else {
                toast(response.message)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(messageEvent: FollowWrap) {
        val message = messageEvent.message
        page = 1
        getDynamicByLabel(userId = message?.toString())
    }

    /**
     * label defaults to curlabel and userId to none, so callers that pass nothing repeat the last
     * successful category for the current page.
     */
    private fun getDynamicByLabel(label: DynamicCategory? = curlabel, userId: String? = null) {
        // Taken before launching, so the token reflects call order rather than response order.
        val load = ++loads
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            val list = withContext(Dispatchers.IO) {
                val ifFollow = if (type == TYPE_FOLLOWING) {
                    1
                } else 0
                val myShareFlag = if (type == TYPE_MY_SHARE) {
                    1
                } else 0
                // Arguments go in the order follow flag, my-share flag, page, size, category id
                // (null for none) and user id.
                HttpService.COMMUNITY.list(
                        ifFollow,
                        myShareFlag,
                        page,
                        PAGE_SIZE,
                        label?.id,
                        userId
                )
            }
            log("测试.............")
            // A later reload (chip, tab, refresh, follow) has taken over, and its answer is shown
            // instead of this one, so the two do not share one page count.
            if (load != loads) return@launch
            // These UI resets happen whatever the outcome, so a failed code still stops the
            // spinner and re-enables load-more.
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreh_layout).apply {
                isRefreshing = false
            }

            contentAdapter.loadMoreModule?.isEnableLoadMore = true
            if (list.checkErrorCode()) {
                // Example: page 1 returns 10 items, so the list is replaced, loadMoreComplete is
                // called and page becomes 2. Page 2 then returns 4 items, which are appended,
                // loadMoreEnd stops paging, and page becomes 3.
                if (page == 1) {
                    contentAdapter.setNewData(list.data?.toMutableList())
                } else {
                    list.data?.let { contentAdapter.addData(it) }
                }
                // A page shorter than PAGE_SIZE ends paging.
                if ((list.data?.size ?: 0) < PAGE_SIZE) {
                    contentAdapter.loadMoreModule?.loadMoreEnd()
                } else {
                    contentAdapter.loadMoreModule?.loadMoreComplete()
                }
                // page and curlabel move only on success, so after an error the next load asks for
                // the same page and category again.
                page++
                curlabel = label
            }
        }
    }
}
