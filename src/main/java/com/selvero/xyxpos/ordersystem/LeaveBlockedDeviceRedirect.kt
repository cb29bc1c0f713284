/*
 * Switches to the main dispatcher and starts the activation screen under the generation held in
 * exitGeneration.
 */
package com.selvero.xyxpos.ordersystem

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun redirectBlockedDeviceToActivation(
    application: PosApplication,
    exitGeneration: Ref.LongRef,
) {
    // Main.immediate skips redispatch when already on the main thread.
    withContext(Dispatchers.Main.immediate) {
        startActivationInGeneration(application, exitGeneration)
    }
}
