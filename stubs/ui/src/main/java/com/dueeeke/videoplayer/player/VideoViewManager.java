// Stand-in for DKPlayer's VideoViewManager: holds the global config.
package com.dueeeke.videoplayer.player;

public class VideoViewManager {
    private static VideoViewConfig sConfig;

    /**
     * Each call replaces the config, which nothing here reads; DKPlayer's VideoViewManager keeps
     * only the first config set.
     */
    public static void setConfig(VideoViewConfig config) {
        sConfig = config;
    }
}
