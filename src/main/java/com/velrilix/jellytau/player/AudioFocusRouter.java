/*
 * Forwards audio focus changes to one of two static JellyTauPlayer handlers, picked by the kind
 * fixed at construction; neither handler receives a player instance.
 */
package com.velrilix.jellytau.player;

import android.media.AudioManager;

public final class AudioFocusRouter implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;

    public AudioFocusRouter(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Selects which focus handler this listener forwards to.
        switch (this.kind) {
            case 0:
                JellyTauPlayer.onLegacyAudioFocusChanged(focusChange);
                return;
            // Every kind other than 0, negative values included, goes to the abandon handler.
            default:
                JellyTauPlayer.onAbandonAudioFocus(focusChange);
                return;
        }
    }
}
