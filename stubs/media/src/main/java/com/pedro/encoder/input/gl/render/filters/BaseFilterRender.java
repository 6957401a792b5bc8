// Stand-in for pedro rtplibrary's BaseFilterRender: a filter for one slot of the GL renderer (nothing is drawn).
package com.pedro.encoder.input.gl.render.filters;

public abstract class BaseFilterRender {
}
