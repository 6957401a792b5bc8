// Stand-in for GPUVideo's FillMode.
package com.daasuu.gpuv.composer;

public enum FillMode {
    PRESERVE_ASPECT_CROP
}
