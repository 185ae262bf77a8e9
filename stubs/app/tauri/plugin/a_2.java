// Stand-in for the Tauri framework's Android plugin library (app.tauri.plugin), which no registry
// serves: the result callback that TauriActivity registers. With no plugins registered it only logs.
package app.tauri.plugin;

import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

public final class a_2 implements ActivityResultCallback {
    public final int mode;

    public a_2(int mode) {
        this.mode = mode;
    }

    @Override
    public void onActivityResult(Object result) {
        Log.d("PluginManager", "activity result (mode " + mode + "): " + result);
    }
}
