// Stand-in for AndroidVideoCache's HttpProxyCacheServer: no caching proxy, the URL passes through.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {
    /**
     * Starts no local server, unlike the library's HttpProxyCacheServer, which serves and caches
     * the video through a port on the device.
     */
    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
