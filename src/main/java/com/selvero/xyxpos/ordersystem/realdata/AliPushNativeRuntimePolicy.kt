package com.selvero.xyxpos.ordersystem.realdata

object AliPushNativeRuntimePolicy {
    // Accepts either the default TNET native library or a versioned "libtnet-*.so" variant.
    private const val TNET_DEFAULT_LIBRARY_NAME = "libtnet.so"
    private const val TNET_VERSIONED_LIBRARY_PREFIX = "libtnet-"
    private const val NATIVE_LIBRARY_SUFFIX = ".so"

    /**
     * Matching is case-sensitive on bare file names, and an empty collection yields false.
     */
    fun hasCompatibleTnetLibrary(libraryFileNames: Collection<String>): Boolean = libraryFileNames.any { fileName ->
        fileName == TNET_DEFAULT_LIBRARY_NAME ||
            (fileName.startsWith(TNET_VERSIONED_LIBRARY_PREFIX) && fileName.endsWith(NATIVE_LIBRARY_SUFFIX))
    }
}
