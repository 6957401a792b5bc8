// Stand-in for DKPlayer's PrepareView: the cover ImageView (id "thumb" of the app's resources),
// shown while the player is idle.
package com.dueeeke.videocontroller.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dueeeke.videoplayer.controller.IControlComponent;
import com.dueeeke.videoplayer.player.VideoView;

public class PrepareView extends FrameLayout implements IControlComponent {
    public PrepareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView thumb = new ImageView(context);
        thumb.setId(getResources().getIdentifier("thumb", "id", context.getPackageName()));
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPlayStateChanged(int playState) {
        // Only the cover is drawn here, with no play button or loading spinner as in DKPlayer's
        // PrepareView.
        setVisibility(playState == VideoView.STATE_IDLE ? VISIBLE : GONE);
    }
}
