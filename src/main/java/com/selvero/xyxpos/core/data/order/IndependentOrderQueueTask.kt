package com.selvero.xyxpos.core.data.order

import java.util.concurrent.CancellationException

internal fun runIndependentOrderQueueTask(
    onFailure: (Exception) -> Unit,
    execute: () -> Unit
) {
    // Cancellation is rethrown rather than reported, while any other Exception goes to onFailure
    // and is swallowed.
    try {
        execute()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        onFailure(error)
    }
}
