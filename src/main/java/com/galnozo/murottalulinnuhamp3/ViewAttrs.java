package com.galnozo.murottalulinnuhamp3;

/** Styleable attribute arrays of the app's own views. */
final class ViewAttrs {

    static final class Styleable {
        /** adjust mode, parent id, width ratio, height ratio, in that order (res/values/attrs.xml). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
