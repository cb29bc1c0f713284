/*
 * Picks the HTTP base URL, always validating under production rules. A failure on the default
 * propagates. A null or blank override gives the default. A rejected override is reported through
 * rejectedOverride before falling back to the default.
 */
package com.selvero.xyxpos.core.network

internal inline fun resolvePosHttpBaseUrl(
    defaultBaseUrl: String,
    overrideBaseUrl: String?,
    rejectedOverride: (String, IllegalArgumentException) -> Unit,
): String {
    val base = CoreTransportSecurityPolicy.requireSecureHttpUrl(
        rawUrl = defaultBaseUrl,
        productionBuild = true,
    )
    if (overrideBaseUrl.isNullOrBlank()) return base
    return try {
        CoreTransportSecurityPolicy.requireSecureHttpUrl(
            rawUrl = overrideBaseUrl,
            productionBuild = true,
        )
    } catch (error: IllegalArgumentException) {
        rejectedOverride(overrideBaseUrl, error)
        base
    }
}
