/*
 * Pairs a shop scope token with a validation callback. currentFailure runs the callback and
 * returns any CancellationException or IllegalStateException it throws, or null when it passes.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import java.util.concurrent.CancellationException

class ShiftExecutionSession(
    val token: ShopDataScopeToken,
    val validatePublishedOrigin: () -> Unit
) {
    fun currentFailure(): Exception? = try {
        validatePublishedOrigin()
        null
    } catch (e: CancellationException) {
        e
    } catch (e: IllegalStateException) {
        e
    }
}
