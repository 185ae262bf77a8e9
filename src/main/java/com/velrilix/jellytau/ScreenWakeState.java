/*
 * Two flags; ScreenWakeManager keeps the screen on when either is true.
 */
package com.velrilix.jellytau;

public final class ScreenWakeState {
    public boolean forceOn;
    public boolean videoPlaying;
}
