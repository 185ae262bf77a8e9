// Stand-in for the Tauri framework's Android plugin library (app.tauri.plugin), which no registry
// serves: only the members that TauriActivity and TauriLifecycleObserver use.
package app.tauri.plugin;

/** A plugin that a PluginHandle holds. This app registers none. */
public class Plugin {
}
