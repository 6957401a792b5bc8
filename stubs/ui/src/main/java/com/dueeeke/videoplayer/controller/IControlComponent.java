// Stand-in for DKPlayer's IControlComponent: a controller view told of each play state.
package com.dueeeke.videoplayer.controller;

public interface IControlComponent {
    /**
     * The only callback here, with an empty default; DKPlayer's interface also declares attach,
     * getView and other callbacks, all abstract.
     */
    default void onPlayStateChanged(int playState) {
    }
}
