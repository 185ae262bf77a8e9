package com.velrilix.jellytau;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Reports the transport type of the active network (wifi / cellular / ...) and notifies a
 * listener when the network changes, so {@link MainActivity} can forward a
 * {@code jellytau-network-changed} event to the frontend.
 */
public final class NetworkTypeMonitor {
    /**
     * A single process-wide registration; starting again replaces it.
     */
    @Nullable
    public static ConnectivityManager.NetworkCallback callback;
    // Set by startWatching; the callback reads the latest value on each event.
    @Nullable
    public static volatile Function0<Unit> onChange;

    @Nullable
    public static ConnectivityManager getConnectivityManager(@NonNull final Context context) {
        final Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or of another type.
        return service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
    }

    /**
     * Current transport of the active network: "wifi" | "cellular" | "ethernet" | "other" | "none" |
     * "unknown". Read on demand so a frontend can seed its tracked state before any event fires.
     */
    @NonNull
    public static String getNetworkType(@NonNull final Context context) {
        final ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return "unknown";
        }
        final Network net = cm.getActiveNetwork();
        if (net == null) {
            // "none" means no active network, unlike "unknown", which means the state could not be
            // read.
            return "none";
        }
        final NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        if (caps == null) {
            return "unknown";
        }
        // Checked in order, so a network with both wifi and cellular transports reports "wifi",
        // and ethernet wins over cellular.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        }
        return "other";
    }

    /** Registers the network callback; [onChange] fires on availability, loss and capability changes. */
    public static void startWatching(@NonNull final MainActivity activity, @NonNull final Function0<Unit> onChange) {
        final ConnectivityManager cm = getConnectivityManager(activity);
        if (cm == null) {
            Log.w("NetworkTypeMonitor", "No ConnectivityManager; network changes won't be observed");
            return;
        }
        // Tear down any prior callback first (no-op on cold start).
        stopWatching(activity);
        // Set before registering, because the system reports already-connected networks through
        // onAvailable right after registration.
        NetworkTypeMonitor.onChange = onChange;
        // Watch networks that provide internet access.
        final NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
        final ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull final Network network) {
                Log.d("NetworkTypeMonitor", "Network available");
                // Read once into a local so a concurrent stopWatching cannot null it between the
                // check and the call.
                final Function0<Unit> cb = NetworkTypeMonitor.onChange;
                if (cb != null) {
                    cb.invoke();
                }
            }

            @Override
            public void onLost(@NonNull final Network network) {
                Log.d("NetworkTypeMonitor", "Network lost");
                final Function0<Unit> cb = NetworkTypeMonitor.onChange;
                if (cb != null) {
                    cb.invoke();
                }
            }

            @Override
            public void onCapabilitiesChanged(
                @NonNull final Network network,
                @NonNull final NetworkCapabilities caps) {
                // Fires on transport switches (wifi <-> cellular) with no onLost in between.
                final Function0<Unit> cb = NetworkTypeMonitor.onChange;
                if (cb != null) {
                    cb.invoke();
                }
            }
        };
        try {
            cm.registerNetworkCallback(request, cb);
            // Stored only on success. On failure nothing stays registered, though onChange remains
            // set.
            callback = cb;
            Log.d("NetworkTypeMonitor", "Network callback registered");
        } catch (final Exception e) {
            Log.e("NetworkTypeMonitor", "Failed to register network callback", e);
        }
    }

    public static void stopWatching(@NonNull final MainActivity activity) {
        final ConnectivityManager.NetworkCallback prior = callback;
        // With no registration, onChange is left as it is.
        if (prior == null) {
            return;
        }
        final ConnectivityManager cm = getConnectivityManager(activity);
        if (cm != null) {
            try {
                cm.unregisterNetworkCallback(prior);
            } catch (final Exception e) {
                Log.w("NetworkTypeMonitor", "Failed to unregister network callback", e);
            }
        }
        // Cleared even when the manager is missing or unregistering fails.
        callback = null;
        onChange = null;
    }
}
