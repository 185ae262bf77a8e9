/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.velrilix.jellytau;

public final class ImmersiveModeBridge {
}
