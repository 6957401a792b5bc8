// Stand-in for DKPlayer's GestureView: a plain control component view.
package com.dueeeke.videocontroller.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.dueeeke.videoplayer.controller.IControlComponent;

public class GestureView extends FrameLayout implements IControlComponent {
    /**
     * Inflates no layout and handles no touch, unlike DKPlayer's GestureView, which reacts to
     * swipes for seeking, volume and brightness.
     */
    public GestureView(Context context) {
        super(context);
    }
}
