/*
 * Robolectric tests of the launcher screen. They cover which bottom-tab fragment is shown, the
 * login gate on the mine tab, the bar hidden and shown by bus events, the tabs after recreation,
 * and the location lookup that writes an address into the app's settings. FedGeocoder takes the
 * system Geocoder's place in the tests that name it in @Config. It returns a fixed answer and
 * records whether the lookup ran on the main thread.
 */
package logical.thinking.junyucamera.mine

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renneza.common.app.BaseApp
import java.util.Locale
import logical.thinking.junyucamera.Backend
import logical.thinking.junyucamera.R
import logical.thinking.junyucamera.app.App
import logical.thinking.junyucamera.lastToast
import logical.thinking.junyucamera.module.camera.fragment.USBCameraFragment
import logical.thinking.junyucamera.module.community.fragment.CommunityFragment
import logical.thinking.junyucamera.module.main.MainActivity
import logical.thinking.junyucamera.module.mine.activity.LoginActivity
import logical.thinking.junyucamera.module.mine.fragment.MineFragment
import logical.thinking.junyucamera.push.MessageWrap
import logical.thinking.junyucamera.utils.getSetting
import logical.thinking.junyucamera.waitUntil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun before() { Backend.start() }

    @Test
    fun startShowsCameraTabsSwitchAndBarFollowsEvents() {
        assertTrue(BaseApp.app is App)
        val main = open(MainActivity::class.java).get()
        drainStarted(main)
        val fm = main.supportFragmentManager
        // A tab counts as shown when its fragment, tagged with its class name, is added and not
        // hidden; a fragment that is not found gives false.
        fun shown(c: Class<*>) = fm.findFragmentByTag(c.name)?.let { it.isAdded && !it.isHidden } == true
        // The camera tab is the one shown at start.
        assertTrue(shown(USBCameraFragment::class.java))
        val bnv = main.findViewById<BottomNavigationView>(R.id.bnv)
        bnv.selectedItemId = R.id.action_community
        idle()
        assertTrue(shown(CommunityFragment::class.java) && !shown(USBCameraFragment::class.java))
        // the mine tab needs a login
        bnv.selectedItemId = R.id.action_mine
        idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(!shown(MineFragment::class.java))
        // Going to the camera tab first means mine is selected anew, this time with a token.
        Backend.login()
        bnv.selectedItemId = R.id.action_camera
        bnv.selectedItemId = R.id.action_mine
        idle()
        assertTrue(shown(MineFragment::class.java) && !shown(USBCameraFragment::class.java))
        assertNull(shadowOf(main).nextStartedActivity)
        // The bar reacts to "hide" and "show" messages on the default EventBus, and the change is
        // already visible when post returns.
        EventBus.getDefault().post(MessageWrap("hide"))
        assertEquals(View.GONE, bnv.visibility)
        EventBus.getDefault().post(MessageWrap("show"))
        assertEquals(View.VISIBLE, bnv.visibility)
    }

    @Test
    fun recreatedMainShowsOneTab() {
        val main = open(MainActivity::class.java)
        main.get().findViewById<BottomNavigationView>(R.id.bnv).selectedItemId = R.id.action_community
        idle()
        // Recreation restores the fragments from saved state; exactly one of the two tab fragments
        // may be visible afterwards.
        main.recreate()
        idle()
        val tabs = listOf(USBCameraFragment::class.java, CommunityFragment::class.java)
            .map { main.get().supportFragmentManager.findFragmentByTag(it.name) }
        assertEquals(1, tabs.count { it != null && it.isAdded && !it.isHidden })
    }

    @Test
    @Config(shadows = [FedGeocoder::class])
    fun locationPermissionThenAddressSavedInSettings() {
        val app = RuntimeEnvironment.getApplication()
        // A last known GPS fix gives the lookup a position to turn into an address.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.98; longitude = 116.31 })
        FedGeocoder.addresses = listOf(Address(Locale.CHINA).apply { setAddressLine(0, "北京市海淀区中关村大街1号") })
        val main = open(MainActivity::class.java).get()
        // The launcher asks for location when it opens, under request code 10089.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(10089, asked.requestCode)
        // Denying both permissions gives the missing-permission toast and leaves the saved address
        // empty.
        main.onRequestPermissionsResult(10089, asked.requestedPermissions, IntArray(2) { PERMISSION_DENIED })
        assertEquals("缺少必要权限，请手动打开权限", lastToast())
        assertEquals("", getSetting().address)
        // The permissions are also granted on the application, so a permission check by the app
        // agrees with the GRANTED results passed next.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        main.onRequestPermissionsResult(10089, asked.requestedPermissions, IntArray(2) { PERMISSION_GRANTED })
        waitUntil { getSetting().address == "北京市海淀区中关村大街1号" }
    }

    /** With the permission already granted, a slow lookup leaves the screen free. */
    @Test
    @Config(shadows = [FedGeocoder::class])
    fun addressLookedUpOffTheMainThread() {
        // With the permissions granted before the screen opens, the lookup starts without waiting
        // for any permission answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        FedGeocoder.addresses = listOf(Address(Locale.CHINA).apply { setAddressLine(0, "上海市徐汇区漕溪北路1号") })
        open(MainActivity::class.java)
        waitUntil { getSetting().address == "上海市徐汇区漕溪北路1号" }
        // false means the lookup ran off the main looper; null would mean it never ran.
        assertEquals(false, FedGeocoder.onMain)
    }
}

/** The system's address lookup, answering with [addresses]. */
@Implements(Geocoder::class)
class FedGeocoder {
    /**
     * Companion fields, because Robolectric creates the shadow itself: tests set addresses before
     * opening the screen and read onMain afterwards.
     */
    companion object {
        var addresses = listOf<Address>()
        var onMain: Boolean? = null
    }

    /**
     * Replaces the three-argument lookup; the coordinates and maxResults are ignored, and the
     * whole list is returned.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        // Records the thread of the latest call, overwriting the result of any earlier one.
        onMain = Looper.myLooper() == Looper.getMainLooper()
        return addresses
    }
}
