/*
 * Suspends while collecting local host state and hands every value, including null, to
 * localHostStateRefresh, which acts only on true.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge

internal suspend fun watchLocalHostState() {
    OrderSyncBridge.localHostState.collectIsolated { isLocalHost ->
        localHostStateRefresh(isLocalHost)
    }
}
