// Stand-in for the Tauri framework's Android plugin library (app.tauri.plugin), which no registry
// serves: only the members that TauriActivity and TauriLifecycleObserver use.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import java.util.HashMap;
import java.util.Map;

/** Process-wide plugin registry: a is the instance, b the first activity, c the handles by name, d the kept launcher. */
public class PluginManager {
    public static final PluginManager a = new PluginManager();
    public static Activity b;
    public static final Map<String, PluginHandle> c = new HashMap<>();
    public static ActivityResultLauncher<Intent> d;
}
