package com.selvero.xyxpos.ordersystem.activation

import java.util.concurrent.CancellationException

internal fun applyAuthoritativeInactiveResult(
    bindingGeneration: Long,
    clearActivation: () -> Unit,
    clearAccessToken: () -> Unit,
    failed: (String, Exception) -> Unit
): ActivationCheckResult.Inactive {
    // Each clear step runs on its own; a failure is reported and does not stop the next one.
    listOf("activation" to clearActivation, "accessToken" to clearAccessToken).forEach { (name, clear) ->
        try {
            clear()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed(name, e)
        }
    }
    // Returns Inactive even when a clear step failed.
    return ActivationCheckResult.Inactive(bindingGeneration)
}
