// Stand-in for EasyPhotos' ImageEngine: the stand-in album never draws through it.
package com.huantansheng.easyphotos.engine;

public interface ImageEngine {
}
