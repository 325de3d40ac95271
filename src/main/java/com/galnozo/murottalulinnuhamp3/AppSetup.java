/*
 * One entry point for start-up code; init's empty body changes nothing when called.
 */
package com.galnozo.murottalulinnuhamp3;

/** Start-up work of the application; this build has none. */
final class AppSetup {

    static void init() {
    }
}
