// Stand-in for pedro rtplibrary's NoFilterRender: the empty filter.
package com.pedro.encoder.input.gl.render.filters;

public class NoFilterRender extends BaseFilterRender {
}
