// Stand-in for the Tauri framework's Android plugin library (app.tauri.plugin), which no registry
// serves: only the members that TauriActivity and TauriLifecycleObserver use.
package app.tauri.plugin;

/** Holds one registered plugin in field a. */
public class PluginHandle {
    public Plugin a;
}
