/*
 * Lazy holder: class initialisation creates INSTANCE once, on first access, even across threads.
 */
package com.galnozo.murottalulinnuhamp3;

/** The app's configuration, one instance, made when first asked for. */
final class AppConfig {

    static final class Holder {
        static final AppConfig INSTANCE = new AppConfig();
    }
}
