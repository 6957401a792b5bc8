// Stand-in for pedro rtplibrary's BrightnessFilterRender: holds its brightness.
package com.pedro.encoder.input.gl.render.filters;

public class BrightnessFilterRender extends BaseFilterRender {
    private float brightness;

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
