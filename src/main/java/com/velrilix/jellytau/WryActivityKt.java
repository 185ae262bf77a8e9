package com.velrilix.jellytau;

/**
 * Declares no fields or methods, so it holds no state.
 */
public final class WryActivityKt {
}
