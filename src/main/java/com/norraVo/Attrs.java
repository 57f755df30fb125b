package com.norraVo;

/**
 * The attribute sets that the app's own views read.
 */
final class Attrs {
    static final class Styleable {
        /** aspectAdjust, heightRatio, referenceViewId, widthRatio: indexes 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
