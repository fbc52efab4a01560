package com.mivorio.dev619794.app683962;

/**
 * The styleables the app's custom views read their attributes through.
 */
final class CustomViewResources {

    static final class StyleableAttrs {

        /** adjust, parentId, widthRatio and heightRatio, at indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
