package com.selvero.xyxpos.core.network

import okhttp3.Request

/**
 * Decides which device may call the backend. [requireAllowed] runs before every backend request
 * and refuses one by throwing; the app installs it once the device roles are known.
 */
object CoreBackendAuthority {
    @Volatile
    var requireAllowed: (Request) -> Unit = {}

    /** The activation check stays open to every device, since every device must prove it. */
    fun isRequestAllowed(allowed: Boolean, path: String): Boolean =
        allowed || path == DEVICE_ACTIVATION_PATH
}

/** The request's path on the backend host, as the services name it. */
fun backendBusinessPath(request: Request): String = request.url.encodedPath
