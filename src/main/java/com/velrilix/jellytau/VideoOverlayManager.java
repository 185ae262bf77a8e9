/*
 * Moves the player's TextureView into the activity's content view and keeps it sized to that view.
 * attachVideoSurface takes the surface from the JellyTauPlayer singleton, removes it from any old
 * parent and inserts it as the bottom child. It then swaps in a layout listener that refits the
 * surface when the size changes. detachVideoSurface undoes both steps. The static fields record
 * what was attached and where the listener lives, so detaching needs no arguments.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;

import com.velrilix.jellytau.player.JellyTauPlayer;

public final class VideoOverlayManager {
    public static final VideoOverlayManager INSTANCE = new VideoOverlayManager();
    /**
     * Set after the surface is added and cleared on detach; isVideoSurfaceAttached reads only this
     * field.
     */
    private static TextureView attachedSurfaceView;
    private static View.OnLayoutChangeListener contentLayoutListener;
    private static ViewGroup listenerContentView;

    private VideoOverlayManager() {
    }

    /**
     * Removes the listener from the view it was added to, then clears both fields even if one of
     * them was already null, so the pair never points at a stale registration.
     */
    private final void removeLayoutListener() {
        View.OnLayoutChangeListener onLayoutChangeListener = contentLayoutListener;
        if (onLayoutChangeListener != null) {
            ViewGroup viewGroup = listenerContentView;
            if (viewGroup != null) {
                viewGroup.removeOnLayoutChangeListener(onLayoutChangeListener);
            }
        }
        contentLayoutListener = null;
        listenerContentView = null;
    }

    public final void attachVideoSurface(Activity activity) {
        try {
            final JellyTauPlayer player = JellyTauPlayer.Companion.getInstance();
            TextureView surface = player.getSurfaceView();
            if (surface == null) {
                Log.w("VideoOverlayManager", "No SurfaceView available to attach");
                return;
            }
            Window window = activity.getWindow();
            View contentView = window.getDecorView().findViewById(android.R.id.content);
            ViewGroup decorContent = (ViewGroup) contentView;
            ViewParent currentParent = surface.getParent();
            ViewGroup viewGroupOrNull = currentParent instanceof ViewGroup ? (ViewGroup) currentParent : null;
            if (viewGroupOrNull != null) {
                // A view can have only one parent; addView throws IllegalStateException if the
                // surface is still attached elsewhere, for example after an earlier attach to
                // another activity.
                viewGroupOrNull.removeView(surface);
            }
            // Index 0 draws the surface beneath the other children.
            decorContent.addView(surface, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            attachedSurfaceView = surface;
            // Removing the old listener first keeps only one listener live when attach is called
            // again, for example for a new activity.
            removeLayoutListener();
            View.OnLayoutChangeListener onLayoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    refitOnResize(player, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            decorContent.addOnLayoutChangeListener(onLayoutChangeListener);
            contentLayoutListener = onLayoutChangeListener;
            listenerContentView = decorContent;
            // Fits once right away; later fits come from the listener, which reacts only when
            // width or height differ.
            player.fitSurfaceToScreen();
            Log.d("VideoOverlayManager", "Video surface attached to view hierarchy");
        } catch (Exception e) {
            Log.e("VideoOverlayManager", "Failed to attach video surface", e);
        }
    }

    // Refits the surface only when the content size actually changed.
    private static final void refitOnResize(JellyTauPlayer jellyTauPlayer, View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Compares widths and heights only, so a move with the same size, such as left 0→10 and
        // right 100→110, does not refit.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            jellyTauPlayer.fitSurfaceToScreen();
        }
    }

    public final void detachVideoSurface() {
        try {
            removeLayoutListener();
            TextureView surface = attachedSurfaceView;
            if (surface != null) {
                ViewParent surfaceParent = surface.getParent();
                ViewGroup parent = surfaceParent instanceof ViewGroup ? (ViewGroup) surfaceParent : null;
                if (parent != null) {
                    parent.removeView(surface);
                }
                attachedSurfaceView = null;
                Log.d("VideoOverlayManager", "Video surface detached from view hierarchy");
            }
        } catch (Exception e) {
            Log.e("VideoOverlayManager", "Failed to detach video surface", e);
        }
    }

    public final boolean isVideoSurfaceAttached() {
        return attachedSurfaceView != null;
    }
}
