/*
 * Packages a deferred configuration check as a no-argument function object that a caller can store
 * and run later.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import kotlin.coroutines.CoroutineContext

internal class BusinessSecurityStateCheck(
    private val shopToken: ShopDataScopeToken,
    private val initializationContext: CoroutineContext,
    private val syncLocalConfigStore: SyncLocalConfigStore,
    private val config: SyncLocalDeviceConfig
) : () -> Unit {
    /**
     * Each call forwards the four values captured at construction, so repeated calls validate the
     * same token, context, store and config.
     */
    override fun invoke() {
        OrderSyncTaskService.validateConfig(
            shopToken,
            initializationContext,
            syncLocalConfigStore,
            config
        )
    }
}
