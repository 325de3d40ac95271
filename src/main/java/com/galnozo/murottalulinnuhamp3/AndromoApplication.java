/*
 * Application subclass that enables multidex when its base context is attached. On create it keeps
 * static references to the resources and application context, then loads the config, setup and
 * state singletons in that order.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    private a squareHelper;
    static Context appContext;
    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here because classes from secondary dex files are not loadable
        // until it has run.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        squareHelper = a.a;
        resources = getResources();
        // The static context stays null until onCreate has run.
        appContext = getApplicationContext();

        // Makes sure the singletons are loaded when the app is created.
        AppConfig config = AppConfig.Holder.INSTANCE;
        AppSetup.init();
        AppState state = AppState.Holder.INSTANCE;

    }

}
