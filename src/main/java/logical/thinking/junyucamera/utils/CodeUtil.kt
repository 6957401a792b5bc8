/*
 * Renders a QR code into a Bitmap one pixel at a time.
 */
package logical.thinking.junyucamera.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object CodeUtil {

    /** 生成二维码 */
    fun createQRCode(text: String, width: Int, height: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height)
        // Pixels are row-major: with width 200, index 450 reads matrix column 50, row 2.
        val pixels = IntArray(width * height) { if (matrix[it % width, it / width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
