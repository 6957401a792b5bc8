/*
 * Login screen with two tabs, password login and SMS code login, shown as ViewPager pages with a
 * TabLayout above them. The tab labels come from the adapter's page titles.
 */
package logical.thinking.junyucamera.module.mine.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.base.BaseFragment
import logical.thinking.junyucamera.module.mine.fragment.LoginPasswordFragment
import logical.thinking.junyucamera.module.mine.fragment.LoginSMSFragment

class LoginActivity : BaseActivity(R.layout.activity_login) {


    override fun initView() {
        val fragments = arrayOf<BaseFragment>(
            LoginPasswordFragment(),
            LoginSMSFragment()
        )

        val titles = arrayOf("密码登录", "验证码登录")

        // With a limit of 2 and only two pages, neither fragment is destroyed while switching
        // tabs.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 2

        findViewById<ViewPager>(R.id.view_pager).adapter =
            LoginPagerAdapter(fragments, titles, supportFragmentManager)

        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))
    }


    /**
     * Fragments and titles are looked up by the same position, so index i in one array must match
     * index i in the other.
     */
    private class LoginPagerAdapter(
        private val fragments: Array<BaseFragment>,
        private val titles: Array<String>,
        fm: FragmentManager
    ) : FragmentStatePagerAdapter(fm) {

        /**
         * It returns the prebuilt instances from the array rather than creating new ones.
         */
        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getPageTitle(position: Int): CharSequence = titles[position]

        /**
         * The count is fixed at 2 rather than taken from the arrays. Both arrays therefore need at
         * least two entries, or getItem and getPageTitle go out of bounds.
         */
        override fun getCount(): Int = 2
    }

}
