package com.galnozo.murottalulinnuhamp3;

import android.app.Application;

/** Stand-in for the push service's Application base: a plain Application, no push. */
public class AirBopApplication extends Application {
}
