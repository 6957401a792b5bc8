/*
 * Turns seek bar progress into a brightness filter for the stream and saves it in the user
 * settings. Each change, including ones not made by the user, starts a coroutine on the fragment's
 * lifecycle scope. If userSetting is null, nothing happens.
 */
package logical.thinking.junyucamera.module.camera.fragment

import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import com.pedro.encoder.input.gl.render.filters.BrightnessFilterRender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logical.thinking.junyucamera.utils.setSetting

internal class SettingSeekBarListener(private val fragment: USBCameraFragment) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        fragment.lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                fragment.userSetting?.let { setting ->
                    val brightnessFilterRender = BrightnessFilterRender()
                    brightnessFilterRender.brightness =
                        (progress / 100f) / 3
                    RtpService.addFilter(RtpService.FILTER_BRIGHT, brightnessFilterRender)
                    setting.brightness = brightnessFilterRender.brightness
                    setSetting(setting)
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

}
