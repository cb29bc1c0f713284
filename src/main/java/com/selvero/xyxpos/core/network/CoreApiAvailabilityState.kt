/*
 * Availability snapshot stamped with the wall-clock time of its creation.
 */
package com.selvero.xyxpos.core.network

data class CoreApiAvailabilityState(
    val availability: CoreApiAvailability = CoreApiAvailability.UNKNOWN,
    val changedAtMillis: Long = System.currentTimeMillis(),
)
