/*
 * A single instance, created eagerly behind a private constructor and handed to EasyPhotos through
 * getInstance.
 */
package logical.thinking.junyucamera.utils

import com.huantansheng.easyphotos.engine.ImageEngine

/** EasyPhotos 的图片加载引擎 */
class GlideEngine private constructor() : ImageEngine {
    companion object {
        private val instance = GlideEngine()

        fun getInstance(): GlideEngine = instance
    }
}
