/*
 * Lazy holder: INSTANCE is created once, when Holder is first touched.
 */
package com.galnozo.murottalulinnuhamp3;

/** The app's state, one instance, made when first asked for. */
final class AppState {

    static final class Holder {
        static final AppState INSTANCE = new AppState();
    }
}
