package com.galnozo.murottalulinnuhamp3;

/** Stand-in for the ad service: shows no ads. */
public class AdManager {

    public static void init() {
    }

    public static void refresh() {
    }
}
