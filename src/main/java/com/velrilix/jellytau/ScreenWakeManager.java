/*
 * Keeps a shared ScreenWakeState, guarded by lock, and turns it into a keep-screen-on flag for the
 * activity held in activityRef. setWakeState updates the state under the lock and then calls
 * applyState. applyState ORs forceOn with videoPlaying and posts a window task through the
 * main-looper handler, so the window work runs on the UI thread whatever thread calls in.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public final class ScreenWakeManager {
    public static final ScreenWakeManager INSTANCE = new ScreenWakeManager();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the static singleton does not keep a destroyed activity alive; when the
     * reference is null or cleared, applyState posts nothing.
     */
    public static WeakReference activityRef;
    public static final ScreenWakeState state = new ScreenWakeState();
    /** Guards state and activityRef. */
    public static final Object lock = new Object();

    // Posts the current keep-screen-on decision to the main thread for the tracked activity.
    public static void applyState() {
        boolean keepOn;
        ScreenWakeState current = state;
        if (current.forceOn || current.videoPlaying) {
            keepOn = true;
        } else {
            keepOn = false;
        }
        WeakReference reference = activityRef;
        if (reference != null) {
            Activity activity = (Activity) reference.get();
            if (activity != null) {
                Handler handler = mainHandler;
                WindowActionTask task = new WindowActionTask(2, activity, keepOn);
                handler.post(task);
            }
        }
    }

    public static void setWakeState(boolean enabled, boolean isVideoPlaying) {
        synchronized (lock) {
            // forceOn is true only when both arguments are true; for example, (true, false) clears
            // it.
            state.forceOn = enabled && isVideoPlaying;
            applyState();
        }
    }
}
