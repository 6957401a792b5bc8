// Stand-in for DKPlayer's VideoView: plays the url through android.media.MediaPlayer on a
// SurfaceView and reports each play state to the controller and the listener.
package com.dueeeke.videoplayer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.dueeeke.videocontroller.StandardVideoController;

public class VideoView<P extends AbstractPlayer> extends FrameLayout {
    /**
     * DKPlayer also defines buffering and later states; this stub never reports them.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    private final SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    private MediaPlayer mPlayer;
    private String mUrl;
    private boolean mLooping;
    private boolean mFullScreen;
    private int mScaleType;
    private int mState = STATE_IDLE;
    private StandardVideoController mController;
    private SimpleOnStateChangeListener mListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mHolder = holder;
                if (mPlayer != null) mPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mHolder = null;
                if (mPlayer != null) mPlayer.setDisplay(null);
            }
        });
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mPlayer != null) mPlayer.setLooping(looping);
    }

    /** 0 (default) fits the video in the view keeping its aspect ratio; other types fill the view. */
    public void setScreenScaleType(int screenScaleType) {
        mScaleType = screenScaleType;
    }

    public void setVideoController(StandardVideoController controller) {
        removeView(mController);
        mController = controller;
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnStateChangeListener(SimpleOnStateChangeListener listener) {
        mListener = listener;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    /**
     * Always false here, since nothing in this stub sets mFullScreen; DKPlayer's VideoView enters
     * full screen through startFullScreen.
     */
    public boolean isFullScreen() {
        return mFullScreen;
    }

    /**
     * Only clears the flag; DKPlayer's VideoView also moves the view back out of the window's
     * decor view and restores the system UI.
     */
    public void stopFullScreen() {
        mFullScreen = false;
    }

    public void start() {
        if (mState == STATE_IDLE) {
            // The PlayerFactory set through VideoViewManager is never used, and no audio focus is
            // requested, unlike DKPlayer's VideoView, which creates its player through that
            // factory.
            mPlayer = new MediaPlayer();
            mPlayer.setLooping(mLooping);
            mPlayer.setDisplay(mHolder);
            mPlayer.setOnPreparedListener(mp -> {
                setState(STATE_PREPARED);
                mp.start();
                setState(STATE_PLAYING);
            });
            mPlayer.setOnCompletionListener(mp -> setState(STATE_PLAYBACK_COMPLETED));
            mPlayer.setOnErrorListener((mp, what, extra) -> {
                setState(STATE_ERROR);
                return true;
            });
            mPlayer.setOnVideoSizeChangedListener((mp, w, h) -> {
                if (mScaleType == 0 && w > 0 && h > 0 && getWidth() > 0) {
                    float s = Math.min(getWidth() / (float) w, getHeight() / (float) h);
                    mSurfaceView.setLayoutParams(new LayoutParams((int) (w * s), (int) (h * s), Gravity.CENTER));
                }
            });
            setState(STATE_PREPARING);
            try {
                mPlayer.setDataSource(getContext(), Uri.parse(mUrl));
                mPlayer.prepareAsync();
            } catch (Exception e) {
                setState(STATE_ERROR);
            }
        } else if (mState == STATE_PAUSED || mState == STATE_PLAYBACK_COMPLETED) {
            mPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    public void pause() {
        if (mState == STATE_PLAYING) {
            mPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    public void resume() {
        if (mState == STATE_PAUSED) start();
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            setState(STATE_IDLE);
        }
    }

    @Deprecated
    public void stopPlayback() {
        release();
    }

    private void setState(int state) {
        mState = state;
        if (mController != null) mController.setPlayState(state);
        if (mListener != null) mListener.onPlayStateChanged(state);
    }

    public static class SimpleOnStateChangeListener {
        public void onPlayStateChanged(int playState) {
        }
    }
}
