// Stand-in for DKPlayer's AbstractPlayer: a type argument of VideoView only.
package com.dueeeke.videoplayer.player;

public abstract class AbstractPlayer {
}
