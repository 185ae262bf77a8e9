package com.velrilix.jellytau;

import android.app.Activity;
import android.graphics.Color;
import android.view.WindowManager;

/**
 * Runnable that performs one of two window actions on the main thread, selected by the mode
 * passed to the constructor.
 */
public final class WindowActionTask implements Runnable {
    /**
     * 1 makes the MainActivity's WebView background transparent (flag true), so the native video
     * beneath it shows through, or opaque again; any other mode keeps the screen on (flag true) or
     * lets it go.
     */
    public final int mode;

    public final Activity activity;

    public final boolean flag;

    public WindowActionTask(int mode, Activity activity, boolean flag) {
        this.mode = mode;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 1:
            ((MainActivity) activity).webView.setBackgroundColor(flag ? Color.TRANSPARENT : Color.WHITE);
            break;
        default:
            if (flag) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            break;
        }
    }
}
