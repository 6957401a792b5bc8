// Stand-in for DKPlayer's ErrorView: a plain control component view.
package com.dueeeke.videocontroller.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.dueeeke.videoplayer.controller.IControlComponent;

public class ErrorView extends FrameLayout implements IControlComponent {
    /**
     * Inflates no layout and never changes its visibility, unlike DKPlayer's ErrorView, which
     * draws a retry control shown only on error.
     */
    public ErrorView(Context context) {
        super(context);
    }
}
