/*
 * Creates one HttpProxyCacheServer on the first request, with the application context, and returns
 * that same server afterwards.
 */
package logical.thinking.junyucamera.utils.cache

import android.content.Context
import com.danikula.videocache.HttpProxyCacheServer

object ProxyVideoCacheManager {

    private var proxy: HttpProxyCacheServer? = null

    fun getProxy(context: Context): HttpProxyCacheServer =
        proxy ?: HttpProxyCacheServer(context.applicationContext).also { proxy = it }
}
