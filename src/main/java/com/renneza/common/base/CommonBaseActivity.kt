/*
 * Base activity that wraps each subclass layout inside a shared frame, runs a fixed startup order
 * and gates UI work on the started state. onCreate inflates resId into the shared content frame,
 * then calls parseIntent, initView and loadData, turning canUpdateUI on between initView and
 * loadData. canUpdateUI goes false in onStop and true in onStart, which runs and clears the
 * actions updateOrAdd queued meanwhile. Trace spans begun by the startActivity helpers end in the
 * started activity's onCreate. changeFragment tracks the shown fragment by tag, and that tag
 * survives recreation.
 */
package com.renneza.common.base

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.renneza.common.R
import com.renneza.common.utils.Trace
import com.renneza.common.utils.console.ConsoleHelper

/**
 * [resId]为当前activity的layoutId
 */
abstract class CommonBaseActivity(private val resId: Int) : AppCompatActivity() {

    /**
     * Values for the type argument of startActivity; any other value matches no branch and adds no
     * flags.
     */
    companion object {
        const val START_ACTIVITY_TYPE_SINGLE_TOP = 0
        const val START_ACTIVITY_TYPE_CLEAR_ALL = 1
        const val START_ACTIVITY_TYPE_REUSE = 2

        const val EXTRA_REFRESH = "refresh"
    }

    private val simpleName = this::class.java.simpleName

    /**
     * True while the UI may be touched: set after initView and in onStart, cleared in onStop;
     * updateUI drops actions while it is false.
     */
    protected var canUpdateUI: Boolean = false
    /**
     * Actions deferred by updateOrAdd until the next onStart; emptied when run and on destroy.
     */
    private val updateUIActionList: ArrayList<() -> Unit> = arrayListOf()
    private var progressView: View? = null
    /**
     * Class name of the fragment last shown by changeFragment, which is also its fragment tag.
     */
    private var lastFragmentTag: String? = null
    private var consoleHelper: ConsoleHelper? = null

    protected val handler: Handler by lazy { Handler() }
    protected lateinit var container: FrameLayout
    protected lateinit var content: FrameLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragments come back with the activity, so the one shown last is known again.
        lastFragmentTag = savedInstanceState?.getString("lastFragmentTag")

        // Ends the span that the startActivity helpers began under this class's name before
        // launching it.
        Trace.end("${simpleName}的startActivity()")
        Trace.begin("${simpleName}的setContentView()")
        // The shared layout goes in first; resId is then inflated and attached into its content
        // frame, so subclass views live inside content.
        setContentView(R.layout.commn_activity_empty)
        layoutInflater.inflate(resId, findViewById(R.id.common_fl_content))
        Trace.end("${simpleName}的setContentView()")

        Trace.begin("${simpleName}剩余到start()")

        container = findViewById(R.id.common_fl_container)
        content = findViewById(R.id.common_fl_content)

        // Order matters: loadData runs with canUpdateUI already true, so its updateUI calls run at
        // once.
        parseIntent()
        initView()
        //确保initView后再改变这个属性
        canUpdateUI = true
        loadData()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A missing extra reads as false and a null intent never equals true, so only an explicit
        // true reloads.
        if (intent?.getBooleanExtra(EXTRA_REFRESH, false) == true) {
            loadData()
        }
    }

    override fun onStart() {
        super.onStart()

        if (Trace.end("${simpleName}剩余到start()"))
            Log.d("耗时", "---------------------------------------------------------")

        canUpdateUI = true

        if (updateUIActionList.isNotEmpty()) {
            updateUIActionList.forEach {
                it()
            }
            updateUIActionList.clear()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("lastFragmentTag", lastFragmentTag)
    }

    override fun onStop() {
        super.onStop()

        // From here updateUI drops actions and updateOrAdd queues them until the next onStart.
        canUpdateUI = false
    }

    override fun onDestroy() {
        super.onDestroy()

        updateUIActionList.clear()
    }

    /**
     * 初始化View控件，在onCreate方法用调用
     */
    open fun initView() {
    }

    /**
     * Runs at the end of onCreate and again for each refresh intent, so it may run more than once
     * per instance.
     */
    open fun loadData() {
    }

    open fun parseIntent() {
    }

    /**
     * 在一些界面中开始网络请求时，有加载progress的需求，则需要重写这两个函数。
     */
    open fun startHttpLoading() {
    }

    open fun stopHttpLoading() {
    }

    /**
     * The content frame is passed only for layout params; the view is then added on top of the
     * subclass layout and faded in over 150 ms.
     */
    fun showProgress() {
        progressView = layoutInflater.inflate(
            R.layout.common_layout_progress,
            findViewById<FrameLayout>(R.id.common_fl_content),
            false
        )
        content.addView(progressView)
        YoYo.with(Techniques.FadeIn).duration(150).playOn(progressView)
    }

    fun hideProgress() {
        // Does nothing if showProgress never ran; the view leaves content only when the 150 ms
        // fade-out ends.
        progressView?.let { pv ->
            YoYo.with(Techniques.FadeOut)
                .duration(150)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        content.removeView(pv)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
                .playOn(progressView)
        }
    }

    /**
     * 跳转Activity
     *
     * @param activityClass Activity主类
     */
    fun startActivity(activityClass: Class<out Activity>) {
        Trace.begin("${activityClass.simpleName}的startActivity()")

        val intent = Intent(this, activityClass)
        // SINGLE_TOP reuses an instance already on top of the stack and hands it the intent
        // through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    /**
     * 跳转Activity,可以传入不同的跳转类型
     *
     * @param activityClass Activity主类
     * @param type 跳转类型
     */
    fun startActivity(activityClass: Class<out Activity>, type: Int) {
        Trace.begin("${activityClass.simpleName}的startActivity()")

        val intent = Intent(this, activityClass)
        // Example: type 2 replaces all flags with CLEAR_TOP|SINGLE_TOP, so an existing instance
        // lower down comes to the top and those above it finish; type 1 starts a new task and
        // clears the old one.
        when (type) {
            START_ACTIVITY_TYPE_SINGLE_TOP ->
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            START_ACTIVITY_TYPE_REUSE ->
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            START_ACTIVITY_TYPE_CLEAR_ALL ->
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
    }

    /**
     * Same flags as the two-argument overload, but actions runs on the intent after them, so it
     * can add extras or override the flags.
     */
    protected fun startActivity(
        activityClass: Class<out Activity>,
        type: Int = START_ACTIVITY_TYPE_SINGLE_TOP,
        actions: Intent.() -> Unit
    ) {
        Trace.begin("${activityClass.simpleName}的startActivity()")

        val intent = Intent(this, activityClass)
        when (type) {
            START_ACTIVITY_TYPE_SINGLE_TOP ->
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            START_ACTIVITY_TYPE_REUSE ->
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            START_ACTIVITY_TYPE_CLEAR_ALL ->
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        intent.actions()
        startActivity(intent)
    }

    /**
     * Starts activityClass with a scene transition that shares the view in pair under its name;
     * actions runs last to fill the intent.
     */
    protected fun startActivitySharedElement(
        activityClass: Class<out Activity>,
        pair: Pair<View, String>,
        actions: Intent.() -> Unit
    ) {
        val intent = Intent(this, activityClass)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, pair)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.actions()
        ActivityCompat.startActivity(this, intent, options.toBundle())
    }

    protected fun startActivitySharedElement(
        activityClass: Class<out Activity>,
        pair: Pair<View, String>
    ) {
        val intent = Intent(this, activityClass)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, pair)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        ActivityCompat.startActivity(this, intent, options.toBundle())
    }

    /**
     * Always uses a vertical LinearLayoutManager; fixedSize defaults to true, telling RecyclerView
     * that item changes leave its own size unchanged.
     */
    protected fun setCommonRecyclerView(
        recyclerView: RecyclerView,
        adapter: BaseQuickAdapter<*, BaseViewHolder>,
        fixedSize: Boolean = true
    ) {
        recyclerView.setHasFixedSize(fixedSize)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /**
     * Unlike updateOrAdd, an action given while canUpdateUI is false is dropped, not deferred.
     */
    protected fun updateUI(action: () -> Unit) {
        if (canUpdateUI) runOnUiThread { action() }
    }

    /**
     * Callable from any thread; the action either runs now or waits for the next onStart.
     */
    protected fun updateOrAdd(action: () -> Unit) = runOnUiThread {
        // Decided on the main thread, where onStart runs and clears the queue.
        if (canUpdateUI)
            action()
        else
            updateUIActionList.add(action)
    }

    /**
     * Example: switching from A to B hides or removes A, calls A.onUnSelect, shows an existing B
     * or adds a new one tagged with its class name, calls B.onSelect and records B; asking for B
     * again only calls B.onReSelect.
     */
    protected fun changeFragment(
        fragmentClass: Class<out Fragment>,
        containerId: Int = R.id.container,
        removeLastFragment: Boolean = false
    ) {
        if (lastFragmentTag == fragmentClass.name) {
            //若与上一个fragment提交一样，则重新点击
            (supportFragmentManager.findFragmentByTag(lastFragmentTag) as? CommonBaseFragment)?.onReSelect()
            return
        }
        val ft = supportFragmentManager.beginTransaction()
        (supportFragmentManager.findFragmentByTag(lastFragmentTag) as? CommonBaseFragment)?.let {
            if (removeLastFragment) ft.remove(it) else ft.hide(it)
            it.onUnSelect()
        }

        // A fragment already added under this tag is shown again rather than created, so it keeps
        // its state.
        var newFragment = supportFragmentManager.findFragmentByTag(fragmentClass.name)
        if (newFragment != null)
            ft.show(newFragment)
        else {
            newFragment = fragmentClass.newInstance()
            ft.add(containerId, newFragment, fragmentClass.name)
        }
        (newFragment as? CommonBaseFragment)?.onSelect()
        ft.commit()
        // Saved in onSaveInstanceState, so after recreation the next switch hides the right
        // fragment.
        lastFragmentTag = fragmentClass.name
    }

}
