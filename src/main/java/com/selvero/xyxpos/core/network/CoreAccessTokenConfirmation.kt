package com.selvero.xyxpos.core.network

/**
 * Confirmation of an access token value and its revision. It is opaque to
 * code outside this module.
 */
class CoreAccessTokenConfirmation internal constructor(
    internal val tokenValue: String,
    internal val revision: Long,
)
