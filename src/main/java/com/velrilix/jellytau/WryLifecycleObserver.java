/*
 * Forwards each lifecycle event to the native function of the same name in WryActivityKt; onCreate
 * calls two of them in order.
 */
package com.velrilix.jellytau;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {
    /**
     * Holds no state, so one shared instance can serve every lifecycle it is added to.
     */
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void onCreate(LifecycleOwner owner) {
        // create always runs before wryCreate.
        WryActivityKt.create();
        WryActivityKt.wryCreate();
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        WryActivityKt.start();
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
        WryActivityKt.resume();
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        WryActivityKt.pause();
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        WryActivityKt.stop();
    }
}
