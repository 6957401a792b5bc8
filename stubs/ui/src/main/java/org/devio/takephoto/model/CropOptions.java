// Stand-in for TakePhoto's CropOptions: crop is a plain stand-in (no crop, the picked path is
// passed through), so the options are not kept.
package org.devio.takephoto.model;

public class CropOptions {
    /**
     * The setters ignore their arguments here, while TakePhoto's builder stores them.
     */
    public static class Builder {
        public Builder setAspectX(int aspectX) {
            return this;
        }

        public Builder setAspectY(int aspectY) {
            return this;
        }

        public Builder setWithOwnCrop(boolean withOwnCrop) {
            return this;
        }

        public CropOptions create() {
            return new CropOptions();
        }
    }
}
