// Stand-in for DKPlayer's TitleView: a plain control component showing the title.
package com.dueeeke.videocontroller.component;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dueeeke.videoplayer.controller.IControlComponent;

public class TitleView extends FrameLayout implements IControlComponent {
    private final TextView mTitle;

    /**
     * Always shown, unlike DKPlayer's TitleView, which is a title bar shown only in full screen.
     */
    public TitleView(Context context) {
        super(context);
        mTitle = new TextView(context);
        addView(mTitle);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
