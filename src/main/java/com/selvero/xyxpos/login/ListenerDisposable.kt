/*
 * Compose effect cleanup that unregisters a master-data-imported listener from OrderSyncBridge
 * when the effect leaves composition.
 */
package com.selvero.xyxpos.login

import androidx.compose.runtime.DisposableEffectResult

import com.selvero.xyxpos.core.data.order.OrderSyncBridge

class ListenerDisposable(
    private val listener: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        OrderSyncBridge.unregisterMasterDataImportedListener(listener)
    }
}
