// Stand-in for pedro rtplibrary's TranslateTo: where an object filter is placed.
package com.pedro.encoder.utils.gl;

public enum TranslateTo {
    TOP_LEFT
}
