package com.velrilix.jellytau;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Converts device pixels to CSS pixels; keeps the raw value when the density is not positive.
final class CssPxConverter extends Lambda implements Function1 {
    public final float density;

    public CssPxConverter(float density) {
        super(1);
        this.density = density;
    }

    @Override
    public final Object invoke(Object obj) {
        int value = ((Number) obj).intValue();
        if (density > 0.0f) {
            // Example: 50 device px at density 3.0 gives 16.67, which rounds to 17.
            return Integer.valueOf(Math.round(value / this.density));
        }
        return Integer.valueOf(value);
    }
}
