/*
 * Performs one JellyTauPlayer static action on the given player, chosen by the kind fixed at
 * construction, so a single Runnable type can be posted for play, release, surface fitting, stop
 * or pause.
 */
package com.velrilix.jellytau.player;

public final class PlayerActionRunner implements Runnable {
    public final int kind;
    public final JellyTauPlayer player;

    public PlayerActionRunner(JellyTauPlayer jellyTauPlayer, int kind) {
        this.kind = kind;
        this.player = jellyTauPlayer;
    }

    @Override
    public final void run() {
        // Selects which player action this runnable performs.
        switch (this.kind) {
            case 0:
                JellyTauPlayer.playPlayer(this.player);
                return;
            case 1:
                JellyTauPlayer.releasePlayer(this.player);
                return;
            case 2:
                JellyTauPlayer.fitSurface(this.player);
                return;
            case 3:
                JellyTauPlayer.stopPlayer(this.player);
                return;
            // Any kind outside 0..3 pauses the player.
            default:
                JellyTauPlayer.pausePlayer(this.player);
                return;
        }
    }
}
