/*
 * Builds the community screen: a ViewPager of DynamicFragment pages, plus a LivePageFragment when
 * isNeedLive() is true, linked to a TabLayout, with a publish button above them. The fragment
 * registers with EventBus in initView and unregisters in onDestroyView. While registered, it posts
 * a TabWrap with the current page index on every tab selection and on resume, and a FollowWrap
 * event moves it to the second tab. initData fetches categories on the IO dispatcher and exposes
 * them through dynamicCategoryList.
 */
package logical.thinking.junyucamera.module.community.fragment

import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.renneza.common.base.CommonBaseActivity
import com.renneza.common.ext.debugToast
import com.renneza.common.ext.toast
import com.renneza.common.http.MyDispatchers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseFragment
import logical.thinking.junyucamera.http.HttpService
import logical.thinking.junyucamera.http.entity.DynamicCategory
import logical.thinking.junyucamera.module.community.activity.DynamicPublishActivity
import logical.thinking.junyucamera.push.FollowWrap
import logical.thinking.junyucamera.push.TabWrap
import logical.thinking.junyucamera.utils.isNeedLive

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommunityFragment : BaseFragment(R.layout.fragment_community) {
    /**
     * Holds no value until initData gets a response that passes check(); the value is set on the
     * main thread so observers can read it directly.
     */
    val dynamicCategoryList = MutableLiveData<List<DynamicCategory>>()

    override fun initView() {
        // Paired with unregister in onDestroyView, as initView runs once for each view.
        EventBus.getDefault().register(this)

        // Must stay aligned index for index with titles, because the adapter looks up both by
        // position. With live on, the live page sits at index 2, and onTabSelected relies on that.
        val fragments =
                if (isNeedLive())
                    arrayOf(DynamicFragment.newInstance(0), DynamicFragment.newInstance(1),
                            LivePageFragment.newInstance(), DynamicFragment.newInstance(2))
                else
                    arrayOf(DynamicFragment.newInstance(0), DynamicFragment.newInstance(1), DynamicFragment.newInstance(2))

        val titles =
                if (isNeedLive())
                    arrayOf("热门", "关注", "直播", "我的分享")
                else
                    arrayOf("热门", "关注", "我的分享")


        requireView().findViewById<ViewPager>(R.id.view_pager).apply {
            // Keeps two pages on each side of the current one attached; with four pages, from page
            // 0 pages 1 and 2 stay built.
            offscreenPageLimit = 2
            adapter =
                    CommunityPagerAdapter(childFragmentManager, fragments, titles)
        }

        // Tabs are created from the adapter's getPageTitle, so their order follows the titles
        // array.
        requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(requireView().findViewById(R.id.view_pager))

        requireView().findViewById<ImageView>(R.id.iv_btn_publish).setOnClickListener {
            (activity as CommonBaseActivity).showProgress()
            lifecycleScope.launch {
                try {
                    val user = withContext(Dispatchers.IO) {
                        HttpService.USER_SERVICE.getUser()
                    }
                    // The publish screen opens only when checkLogin accepts the fetched user.
                    if (user.checkLogin(activity as CommonBaseActivity))
                        startActivity(DynamicPublishActivity::class.java)
                } catch (e: Exception) {
                    e.toString()
                    debugToast(e)
                    toast("网络错误")
                } finally {
                    (activity as CommonBaseActivity).hideProgress()
                }
            }
        }
        requireView().findViewById<TabLayout>(R.id.tab_layout).apply {
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                // A null tab is reported as position 0. The publish button is hidden only at index
                // 2 with live on, because without live, index 2 is "我的分享".
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    EventBus.getDefault().post(TabWrap.getInstance(tab?.position ?: 0))
                    // Hide the publish button on the live tab
                    if (tab?.position == 2 && isNeedLive())
                        requireView().findViewById<ImageView>(R.id.iv_btn_publish).visibility = View.GONE
                    else
                        requireView().findViewById<ImageView>(R.id.iv_btn_publish).visibility = View.VISIBLE
                }
            } )
        }
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, where the tab views can be changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(messageEvent: FollowWrap) {
        messageEvent.message
        // Index 1 is the follow tab in both layouts; select() fires onTabSelected, which posts
        // TabWrap for position 1.
        requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)?.select()
    }

    override fun initData() {
        lifecycleScope.launch(MyDispatchers.errorMainContext) {
            val list = withContext(Dispatchers.IO) {
                HttpService.COMMUNITY.getCategory()
            }
            // data is force-unwrapped only after check() returns true.
            if (list.check())
                dynamicCategoryList.value = list.data!!
        }
    }

    /**
     * Only the visible page reaches RESUMED, while the other attached pages stop at STARTED;
     * getItem hands out the prebuilt instances rather than creating new ones.
     */
    private class CommunityPagerAdapter
    constructor(
            fm: FragmentManager,
            private val fragments: Array<out Fragment>,
            private val titles: Array<String>) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }

    override fun onResume() {
        super.onResume()
        // Posts the visible page again on resume so that subscribers learn the current tab without
        // a new selection.
        EventBus.getDefault().post(TabWrap.getInstance(requireView().findViewById<ViewPager>(R.id.view_pager).currentItem))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

}
