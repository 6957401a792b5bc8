// Stand-in for pedro rtplibrary's BeautyFilterRender: the beauty filter.
package com.pedro.encoder.input.gl.render.filters;

public class BeautyFilterRender extends BaseFilterRender {
}
