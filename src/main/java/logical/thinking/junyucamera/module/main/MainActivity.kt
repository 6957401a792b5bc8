/*
 * Hosts the bottom navigation bar and swaps the camera, community and mine fragments. A user with
 * no stored token is sent to LoginActivity instead of the mine page. At startup it also looks up a
 * street address, either right away if location permission is held or after the permission result
 * reports all granted. getAddress takes the most accurate cached fix from getLastKnownLocation,
 * reverse-geocodes it on the IO dispatcher and writes the first address line into the settings.
 * The activity registers with EventBus in initView and unregisters in onDestroy. MessageWrap
 * events show or hide the bar, and FollowWrap events are only logged.
 */
package logical.thinking.junyucamera.module.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.renneza.common.ext.log
import com.renneza.common.ext.toast
import com.renneza.common.utils.SPUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.base.BaseActivity
import logical.thinking.junyucamera.module.camera.fragment.USBCameraFragment
import logical.thinking.junyucamera.module.community.fragment.CommunityFragment
import logical.thinking.junyucamera.module.mine.activity.LoginActivity
import logical.thinking.junyucamera.module.mine.fragment.MineFragment
import logical.thinking.junyucamera.push.FollowWrap
import logical.thinking.junyucamera.push.MessageWrap
import logical.thinking.junyucamera.utils.getSetting
import logical.thinking.junyucamera.utils.setSetting
import logical.thinking.junyucamera.utils.PermissionUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity(R.layout.activity_main) {

    /**
     * Assigned in initView before any getAddress launch. getAddress reads it, so the lookup must
     * not start before initView has run.
     */
    lateinit var locationManager: LocationManager

    override fun initView() {
        EventBus.getDefault().register(this)
        // The camera fragment is shown at startup, before any tab is tapped.
        changeFragment(USBCameraFragment::class.java)
        findViewById<BottomNavigationView>(R.id.bnv)
            .setOnNavigationItemSelectedListener {
                when (it.itemId) {
                    R.id.action_camera -> changeFragment(USBCameraFragment::class.java)
                    R.id.action_community -> changeFragment(CommunityFragment::class.java)
                    R.id.action_mine -> {
                        // A null or blank stored token opens LoginActivity; otherwise the mine
                        // fragment is shown.
                        if (SPUtils.getString("token").isNullOrBlank()) startActivity(
                            LoginActivity::class.java
                        )
                        else changeFragment(MineFragment::class.java)
                    }
                }
                // Returning true tells the bar to mark the tapped item as selected.
                true
            }

        // 获取地址
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The lookup starts now only when PermissionUtils.checkPermissions accepts both location
        // permissions. Otherwise they are requested, and the lookup waits for
        // onRequestPermissionsResult.
        if (PermissionUtils.checkPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            )
        ) {
            // Runs in lifecycleScope, so an unfinished lookup is cancelled when the activity is
            // destroyed.
            lifecycleScope.launch { getAddress() }
        } else {
            PermissionUtils.confirmPermissions(
                this, arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ), 10089
            )
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(messageEvent: FollowWrap) {
        log("切换fragment")
    }

    @SuppressLint("MissingPermission")
    private suspend fun getAddress() {
        try {
            var address = ""
            val location = getLastKnownLocation(locationManager)
            // Asks for at most one result. With no known location, latitude and longitude fall
            // back to 0.0. The lookup may wait on the network, so it runs off the main thread; the
            // setting is saved back on the main thread.
            val addressList = withContext(Dispatchers.IO) {
                Geocoder(this@MainActivity).getFromLocation(
                    location?.latitude ?: 0.0,
                    location?.longitude ?: 0.0,
                    1
                )
            }
            // A null or empty geocoder result returns before the settings are touched, so the
            // stored address keeps its earlier value.
            if (addressList.isNullOrEmpty()) return
            val firstAddress = addressList[0]
            log(Gson().toJson(firstAddress))
            try {
                firstAddress.getAddressLine(0)?.let { address = it }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reads the whole settings object, replaces only address, then writes it all back.
            getSetting().let {
                it.address = address
                setSetting(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation(locationManager: LocationManager): Location? {
        // Returns null only when neither permission is granted; either fine or coarse is enough to
        // go on.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        // With true, only providers that are currently enabled are listed.
        val providers = locationManager.getProviders(true)
        var bestLocation: Location? = null
        for (provider in providers) {
            val location = locationManager.getLastKnownLocation(provider) ?: continue
            // A smaller accuracy value means a tighter radius. For example, a 5 m fix replaces a
            // 30 m one; on a tie the earlier provider's fix is kept.
            if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                bestLocation = location
            }
        }
        // Null when no enabled provider has a cached fix.
        return bestLocation
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun Event(messageEvent: MessageWrap) {
        // Messages other than "show" and "hide" are ignored.
        when (messageEvent.message) {
            "show" -> findViewById<BottomNavigationView>(R.id.bnv).visibility = View.VISIBLE
            "hide" -> findViewById<BottomNavigationView>(R.id.bnv).visibility = View.GONE
            else -> {}
        }
    }

    override fun onBackPressed() {
        // The task goes to the background and the activity stays; only an activity that is not
        // the task's root takes the usual back handling.
        if (!moveTaskToBack(false)) super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionUtils works out whether every requested permission was granted. If not, a
        // toast is shown; if so, the address lookup starts.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults,
                object : PermissionUtils.Callback {
                    override fun afterRequestPermission(requestCode: Int, isAllGranted: Boolean) {
                        if (!isAllGranted) toast("缺少必要权限，请手动打开权限")
                        else lifecycleScope.launch { getAddress() }
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView. Without it, EventBus would keep a reference to
        // the destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this)
    }

}
