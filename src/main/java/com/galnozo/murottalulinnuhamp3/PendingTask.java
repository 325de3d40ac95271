package com.galnozo.murottalulinnuhamp3;

/** A task waiting for the cache service; the screen only drops it when that service goes. */
final class PendingTask {
}
