// Stand-in for DKPlayer's VodControlView: a plain control component view.
package com.dueeeke.videocontroller.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.dueeeke.videoplayer.controller.IControlComponent;

public class VodControlView extends FrameLayout implements IControlComponent {
    public VodControlView(Context context) {
        super(context);
    }
}
