// Stand-in for DKPlayer's StandardVideoController: a plain view holding its control components
// (non-private ones as children) and passing each play state on to them.
package com.dueeeke.videocontroller;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.dueeeke.videoplayer.controller.IControlComponent;

import java.util.LinkedHashSet;
import java.util.Set;

public class StandardVideoController extends FrameLayout {
    private final Set<IControlComponent> mComponents = new LinkedHashSet<>();

    public StandardVideoController(Context context) {
        super(context);
    }

    public void addControlComponent(IControlComponent... components) {
        for (IControlComponent c : components) addControlComponent(c, false);
    }

    public void addControlComponent(IControlComponent component, boolean isPrivate) {
        // Unlike DKPlayer, the component is not attached to a control wrapper, and a component
        // that is already held is not added again.
        if (mComponents.add(component) && !isPrivate) addView((View) component);
    }

    public void setPlayState(int playState) {
        for (IControlComponent c : mComponents) c.onPlayStateChanged(playState);
    }
}
