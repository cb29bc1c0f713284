/*
 * Exposes captureBackendOrderRecoverySource as a function value mapping a shop data scope token to
 * a recovery source.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

@Suppress("unused")
internal val dataScopeTokenCaptureSource: (ShopDataScopeToken) -> BackendOrderRecoverySource =
    ::captureBackendOrderRecoverySource
