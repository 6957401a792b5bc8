/*
 * A base fragment that inflates a fixed layout, runs initView and then initData once the view
 * exists, and turns two flags into open and close callbacks. One flag is set by the host through
 * onSelect and onUnSelect; the other follows onStart and onStop. onOpen fires only when both hold,
 * from whichever of them becomes true second. onClose fires when either one turns false while the
 * other still holds. The rest are helpers that start activities with launch flags picked by a type
 * constant, optionally with a shared-element transition and a callback that edits the intent, plus
 * a vertical list setup for a RecyclerView.
 */
package com.renneza.common.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * Subclasses pass their layout resource here; it is inflated as-is in onCreateView.
 */
abstract class CommonBaseFragment(private val resId: Int) : LogFragment() {

    /*** Fragment是否被选中 */
    private var isSelected = false

    /*** Fragment是否处于可见(onStart之后) */
    private var isStarted = false

    /**
     * If the page is already selected, becoming visible opens it.
     */
    override fun onStart() {
        super.onStart()
        isStarted = true
        if (isSelected) {
            onOpen()
        }
    }

    /**
     * The flag is cleared before onClose, so during onClose the page already counts as stopped.
     */
    override fun onStop() {
        super.onStop()
        isStarted = false
        if (isSelected) {
            onClose()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(resId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs first, so initData can fill views that are already set up.
        initView()
        initData()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    protected open fun onOpen() {

    }

    protected open fun onClose() {

    }

    open fun onReSelect() {

    }

    /**
     * No guard against repeats: calling this twice while started calls onOpen twice; if not yet
     * started, onStart calls onOpen later.
     */
    fun onSelect() {
        isSelected = true
        if (isStarted) {
            onOpen()
        }
    }

    /**
     * If the page is stopped, onClose is skipped here because onStop already ran it while the page
     * was selected.
     */
    fun onUnSelect() {
        isSelected = false
        if (isStarted) {
            onClose()
        }
    }

    protected open fun initView() {

    }

    protected open fun initData() {

    }

    /**
     * Does nothing when the fragment is not attached and activity is null.
     */
    fun startActivity(clazz: Class<out Activity>) {
        val activity = activity ?: return
        val intent = Intent(activity, clazz)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
    }

    protected fun startActivity(clazz: Class<out Activity>, type: Int) {
        val activity = activity ?: return
        val intent = Intent(activity, clazz)
        // The when has no else branch, so an unknown type starts the intent with no flags.
        when (type) {
            CommonBaseActivity.START_ACTIVITY_TYPE_SINGLE_TOP -> {  // 通用
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            CommonBaseActivity.START_ACTIVITY_TYPE_CLEAR_ALL -> {  // 新任务
                // Assigning flags replaces any set before; NEW_TASK with CLEAR_TASK clears the
                // whole task before the new activity starts.
                intent.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            // CLEAR_TOP with SINGLE_TOP reuses an existing instance on the stack and finishes
            // everything above it.
            CommonBaseActivity.START_ACTIVITY_TYPE_REUSE -> {  // 清除顶部(C)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
        activity.startActivity(intent)
    }

    protected fun startActivity(
        clazz: Class<out Activity>,
        type: Int = CommonBaseActivity.START_ACTIVITY_TYPE_SINGLE_TOP,
        action: (Intent) -> Unit
    ) {
        val activity = activity ?: return
        val intent = Intent(activity, clazz)
        when (type) {
            CommonBaseActivity.START_ACTIVITY_TYPE_SINGLE_TOP -> {  // 通用
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            CommonBaseActivity.START_ACTIVITY_TYPE_CLEAR_ALL -> {  // 新任务
                intent.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            CommonBaseActivity.START_ACTIVITY_TYPE_REUSE -> {  // 清除顶部(C)
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }
        // The callback runs after the flags are set, so it can add extras or change the flags
        // before the launch.
        action.invoke(intent)
        activity.startActivity(intent)
    }

    protected fun startActivitySharedElement(
        clazz: Class<out Activity>,
        pair: Pair<View, String>
    ) {
        val activity = activity ?: return
        // requireContext cannot throw here, because activity was just checked to be non-null.
        val intent = Intent(requireContext(), clazz)
        // The pair gives the shared view and its transition name; the target activity must use the
        // same name for the animation to match.
        val option = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pair)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        ActivityCompat.startActivity(activity, intent, option.toBundle())
    }

    protected fun startActivitySharedElement(
        clazz: Class<out Activity>,
        pair: Pair<View, String>,
        action: (Intent) -> Unit
    ) {
        val activity = activity ?: return
        val intent = Intent(requireContext(), clazz)
        val option = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, pair)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // As in the other overloads, the callback sees the intent after SINGLE_TOP is added.
        action.invoke(intent)
        ActivityCompat.startActivity(activity, intent, option.toBundle())
    }

    protected fun setCommonRecyclerView(
        view: RecyclerView,
        adapter: BaseQuickAdapter<*, BaseViewHolder>,
        fixedSize: Boolean = true
    ) {
        // Defaults to true, which tells the RecyclerView that adapter changes do not resize it.
        view.setHasFixedSize(fixedSize)
        // LinearLayoutManager with only a context gives a vertical, non-reversed list.
        view.layoutManager = LinearLayoutManager(requireContext())
        view.adapter = adapter
    }
}
