// Stand-in for GPUVideo's Rotation.
package com.daasuu.gpuv.composer;

public enum Rotation {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    private final int rotation;

    Rotation(int rotation) {
        this.rotation = rotation;
    }

    public static Rotation fromInt(int rotate) {
        for (Rotation r : values()) if (r.rotation == rotate) return r;
        return NORMAL;
    }
}
