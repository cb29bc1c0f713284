/*
 * Wraps a captured context, token, directory and origin check as a plain () -> Unit. Every call
 * delegates to requireCurrent with those same four values.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.CoroutineContext

// Bound reference to requireCurrent with its captured reading state
internal class ObservedRequireCurrent(
    private val readingContext: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val directory: DeviceDirectoryReadContext,
    private val validateOrigin: () -> Unit
) : () -> Unit {
    override fun invoke() {
        requireCurrent(readingContext, token, directory, validateOrigin)
    }
}
