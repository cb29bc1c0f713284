/*
 * Holds the same three values as a no-argument function whose invoke reruns validateImport with
 * the captured token, execution context and possibly null origin.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin

import kotlin.coroutines.CoroutineContext

private class FinishImportValidateWarmRef(
    private val token: ShopDataScopeToken,
    private val execution: CoroutineContext,
    private val expectedOrigin: MasterDataRefreshOrigin?,
) : () -> Unit {
    override fun invoke() {
        validateImport(token = token, execution = execution, expectedOrigin = expectedOrigin)
    }
}
