/*
 * Measures frames per second: each calculateFps call counts one frame, and once 1000 ms or more
 * have passed since the window began, the count goes to the callback and both the count and the
 * window restart.
 */
package logical.thinking.junyucamera.push;

/**
 * 功能：计算FPS的类
 */
public class FpsListener {
    private int fpsCount = 0;
    private Callback callback;
    private long ts = System.currentTimeMillis();

    public void setCallback(Callback callback){
        this.callback = callback;
    }

    public void calculateFps(){
        fpsCount++;
        if (System.currentTimeMillis()-ts>=1000){
            if (callback!=null){
                callback.onFps(fpsCount);
            }
            fpsCount = 0;
            ts = System.currentTimeMillis();
        }
    }

    public interface Callback{
        void onFps(int fps);
    }

}
