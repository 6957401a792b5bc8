// Stand-in for DKPlayer's IjkPlayer: a type argument of VideoView only.
package com.dueeeke.videoplayer.ijk;

import com.dueeeke.videoplayer.player.AbstractPlayer;

public class IjkPlayer extends AbstractPlayer {
}
