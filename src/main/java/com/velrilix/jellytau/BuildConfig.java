package com.velrilix.jellytau;

public final class BuildConfig {

}
