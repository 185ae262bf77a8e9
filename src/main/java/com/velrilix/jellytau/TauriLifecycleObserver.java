package com.velrilix.jellytau;

import androidx.lifecycle.u_2;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;
import java.util.Iterator;

/**
 * Each callback walks the registered handles in PluginManager.c; with none registered, the
 * callbacks do nothing.
 */
public final class TauriLifecycleObserver implements androidx.lifecycle.f_2 {
    @Override
    public final void a(u_2 owner) {
        Collection collection = PluginManager.c.values();
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            Plugin plugin = ((PluginHandle) it.next()).a;
        }
    }

    @Override
    public final void d(u_2 owner) {
        Collection collection = PluginManager.c.values();
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            Plugin plugin = ((PluginHandle) it.next()).a;
        }
    }

    @Override
    public final void e(u_2 owner) {
        Collection collection = PluginManager.c.values();
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            Plugin plugin = ((PluginHandle) it.next()).a;
        }
    }
}
