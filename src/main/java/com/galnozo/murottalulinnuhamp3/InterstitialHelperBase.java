/*
 * Shared static state plus a broadcast receiver for audio-service state changes: when playback
 * reports Paused while an item is awaited, the receiver copies the broadcast's current item into
 * currentItem once and clears the waiting flag.
 */
package com.galnozo.murottalulinnuhamp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

    static AudioServiceReceiver audioReceiver;
    /**
     * Must be true before a Paused broadcast arrives for currentItem to be captured; it is reset
     * after one capture, so later pauses leave currentItem alone.
     */
    static boolean awaitingItem;
    static AudioItem currentItem;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.galnozo.murottalulinnuhamp3.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // valueOf throws if the STATE extra is missing or names no PlayerState constant.
                switch (AudioService.PlayerState.valueOf(intent.getStringExtra("com.galnozo.murottalulinnuhamp3.extra.STATE"))) {
                    case Paused:

                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.galnozo.murottalulinnuhamp3.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
