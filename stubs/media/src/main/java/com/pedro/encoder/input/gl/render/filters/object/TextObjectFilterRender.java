// Stand-in for pedro rtplibrary's TextObjectFilterRender: holds the text overlay's values.
package com.pedro.encoder.input.gl.render.filters.object;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.utils.gl.TranslateTo;

public class TextObjectFilterRender extends BaseFilterRender {
    private String text;
    private float textSize;
    private int color;
    private int streamWidth;
    private int streamHeight;
    private TranslateTo position;

    /**
     * Only stored here; the library's filter also draws this text on the stream.
     */
    public void setText(String text, float textSize, int color) {
        this.text = text;
        this.textSize = textSize;
        this.color = color;
    }

    public void setDefaultScale(int streamWidth, int streamHeight) {
        this.streamWidth = streamWidth;
        this.streamHeight = streamHeight;
    }

    public void setPosition(TranslateTo position) {
        this.position = position;
    }
}
