package logical.thinking.junyucamera.module.main

import logical.thinking.junyucamera.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        Backend.start()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("TITLE " + a.title)
    }
}
