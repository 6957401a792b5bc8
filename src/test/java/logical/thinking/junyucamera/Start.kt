/*
 * A Robolectric test that starts Backend and builds MainActivity through setup. It then walks the
 * decor view tree for visible text and draws the window into a bitmap that is written out as a
 * PNG.
 */
package logical.thinking.junyucamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import logical.thinking.junyucamera.module.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: the backend stand-in, then the app's launcher screen, its texts printed and drawn to a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun main() {
        Backend.start()
        val decor = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        waitUntil { true }
        // Walks the tree depth-first; an invisible or gone view drops its whole subtree, and each
        // visible TextView adds its text.
        fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList()
            else ((v as? TextView)?.text?.toString()?.let { listOf(it) } ?: emptyList()) +
                ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())
        println("Screen texts: " + texts(decor).filter { it.isNotBlank() })
        // At xhdpi one dp is two pixels, so the 360 by 640 dp screen is 720 by 1280 pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the test's working directory and made absolute, so the printed
        // line shows where the file landed.
        val png = File("target/screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
