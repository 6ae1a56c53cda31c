package com.mivorio.dev674155.app689954;

/**
 * The custom views' attribute sets.
 */
public final class ViewAttrs {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
