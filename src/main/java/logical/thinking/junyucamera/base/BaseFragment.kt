/*
 * Base fragment that only forwards its layout resource id to CommonBaseFragment.
 */
package logical.thinking.junyucamera.base

import com.renneza.common.base.CommonBaseFragment

abstract class BaseFragment(private val resId: Int) : CommonBaseFragment(resId)
