package com.velrilix.jellytau.player;

/**
 * Decides whether the player may retry a failed load, based on the most
 * recently loaded stream.
 */
public final class StreamRetryDecision {

    /** True when the most recently loaded stream cannot be resumed. */
    private volatile boolean nonResumableStream;

    /** Retrying is allowed unless the current stream is non-resumable. */
    public final boolean getPlayerMayRetry() {
        // Before any load the field is false, so retries are allowed.
        return !nonResumableStream;
    }

    /** Records whether the just-loaded stream is non-resumable. */
    public final void onLoad(boolean decisionNonResumable) {
        // Each load overwrites the previous decision. Nothing carries over between streams.
        this.nonResumableStream = decisionNonResumable;
    }
}
