// Stand-in for DKPlayer's CompleteView: a plain control component view.
package com.dueeeke.videocontroller.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.dueeeke.videoplayer.controller.IControlComponent;

public class CompleteView extends FrameLayout implements IControlComponent {
    /**
     * Inflates no layout and never changes its visibility, unlike DKPlayer's CompleteView, which
     * draws a replay control shown only on completion.
     */
    public CompleteView(Context context) {
        super(context);
    }
}
