/*
 * Base activity that ties plugin handling to the Android lifecycle. onCreate adds a
 * TauriLifecycleObserver. For the first instance only, it also stores itself in PluginManager.b,
 * registers three activity-result contracts and keeps the StartActivityForResult launcher in
 * PluginManager.d. The configuration, new-intent, restart and destroy callbacks call the
 * superclass first and then walk the PluginHandle values of PluginManager.c.
 */
package com.velrilix.jellytau;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Collection;
import java.util.Iterator;

public abstract class TauriActivity extends WryActivity {
    @Override
    public final boolean s() {
        return false;
    }

    public final PluginManager getPluginManager() {
        return PluginManager.a;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Collection<PluginHandle> collection = PluginManager.c.values();
        Iterator<PluginHandle> it = collection.iterator();
        while (it.hasNext()) {
            Plugin plugin = it.next().a;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The observer is added on every creation, including for instances that return early
        // below.
        getLifecycle().addObserver(new TauriLifecycleObserver());
        // Only the first created activity registers itself in PluginManager.b and runs the three
        // registerForActivityResult registrations; later instances return after super.onCreate.
        if (PluginManager.b != null) {
            return;
        }
        // AndroidX requires registerForActivityResult calls before the activity is started, which
        // is why they are made here in onCreate.
        PluginManager.b = this;
        // The launchers from this registration and the next are not stored; only the third one is
        // kept.
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new app.tauri.plugin.a_2(0));
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), new app.tauri.plugin.a_2(0));
        PluginManager.d = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new app.tauri.plugin.a_2(1));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Collection<PluginHandle> values = PluginManager.c.values();
        for (PluginHandle pluginHandle : values) {
            pluginHandle.a.getClass();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Collection<PluginHandle> collection = PluginManager.c.values();
        Iterator<PluginHandle> it = collection.iterator();
        while (it.hasNext()) {
            Plugin plugin = it.next().a;
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Collection<PluginHandle> collection = PluginManager.c.values();
        Iterator<PluginHandle> it = collection.iterator();
        while (it.hasNext()) {
            it.next().a.getClass();
        }
    }
}
