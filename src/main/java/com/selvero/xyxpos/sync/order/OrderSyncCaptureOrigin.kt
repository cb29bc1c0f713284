/*
 * Maps a shop scope token to the callback captureBusinessExecutionOrigin returns.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private val OrderSyncCaptureOrigin: (ShopDataScopeToken) -> () -> Unit = { token ->
    captureBusinessExecutionOrigin(token)
}
