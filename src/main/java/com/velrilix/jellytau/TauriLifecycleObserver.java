/*
 * Lifecycle observer that TauriActivity adds in its onCreate. On resume, pause and stop it
 * iterates the PluginHandle values of PluginManager.c and reads each handle's plugin field. A new
 * instance is created for each activity creation, so each activity has its own observer.
 */
package com.velrilix.jellytau;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;
import java.util.Iterator;

public final class TauriLifecycleObserver implements DefaultLifecycleObserver {
    @Override
    public final void onResume(LifecycleOwner owner) {
        // When PluginManager.c holds no handles, the loop runs zero times.
        Collection<PluginHandle> collection = PluginManager.c.values();
        Iterator<PluginHandle> it = collection.iterator();
        while (it.hasNext()) {
            Plugin plugin = it.next().a;
        }
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        Collection<PluginHandle> collection = PluginManager.c.values();
        Iterator<PluginHandle> it = collection.iterator();
        while (it.hasNext()) {
            Plugin plugin = it.next().a;
        }
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        Collection<PluginHandle> collection = PluginManager.c.values();
        Iterator<PluginHandle> it = collection.iterator();
        while (it.hasNext()) {
            Plugin plugin = it.next().a;
        }
    }
}
