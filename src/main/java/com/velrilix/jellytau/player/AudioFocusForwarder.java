/*
 * Passes each audio focus change, unchanged, to a static JellyTauPlayer handler along with the
 * player instance given at construction.
 */
package com.velrilix.jellytau.player;

import android.media.AudioManager;

public final class AudioFocusForwarder implements AudioManager.OnAudioFocusChangeListener {
    public final JellyTauPlayer player;

    public AudioFocusForwarder(JellyTauPlayer jellyTauPlayer) {
        this.player = jellyTauPlayer;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        JellyTauPlayer.onAudioFocusChanged(this.player, focusChange);
    }
}
