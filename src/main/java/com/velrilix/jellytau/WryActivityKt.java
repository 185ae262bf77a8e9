package com.velrilix.jellytau;

/**
 * The native functions of WryActivity, which live in jellytau_lib (the Rust side).
 */
public final class WryActivityKt {
    static {
        System.loadLibrary("jellytau_lib");
    }

    public static native void create();

    public static native void wryCreate();

    public static native void start();

    public static native void resume();

    public static native void pause();

    public static native void stop();

    public static native void ipc(String webViewId, String url, String message);

    public static native void onEval(String instanceId, int callbackId, String result);
}
