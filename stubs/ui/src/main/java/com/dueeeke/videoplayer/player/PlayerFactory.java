// Stand-in for DKPlayer's PlayerFactory: the type VideoViewConfig holds.
package com.dueeeke.videoplayer.player;

public abstract class PlayerFactory {
}
