/*
 * Builds the backend endpoints from system properties with fallback defaults, plus one shared
 * Retrofit instance that creates each API service interface lazily on first access.
 */
package logical.thinking.junyucamera.http

import com.renneza.common.http.RetrofitFactory

import logical.thinking.junyucamera.http.service.CommunityService
import logical.thinking.junyucamera.http.service.DeviceService
import logical.thinking.junyucamera.http.service.LiveService
import logical.thinking.junyucamera.http.service.UserService

import retrofit2.Retrofit

object HttpService {

    private val BACKEND = System.getProperty("junyucamera.backend", "http://203.0.113.10:8080/")

    /**
     * BASE_URL and SHARE_URL both extend BACKEND, so overriding the junyucamera.backend property
     * moves both, while the socket URL is set on its own.
     */
    private val BASE_URL = BACKEND + "smart-camera/"

    val SOCKETIO_URL = System.getProperty("junyucamera.socketio", "http://203.0.113.10:8084/")

    val SHARE_URL = BACKEND + "admin-camera/downloadApp.html"

    private val retrofit: Retrofit = RetrofitFactory.createRetrofit(BASE_URL)

    val USER_SERVICE by lazy { retrofit.create(UserService::class.java) }

    val COMMUNITY by lazy { retrofit.create(CommunityService::class.java) }

    val LIVE by lazy { retrofit.create(LiveService::class.java) }

    val DEVICE by lazy { retrofit.create(DeviceService::class.java) }

}
