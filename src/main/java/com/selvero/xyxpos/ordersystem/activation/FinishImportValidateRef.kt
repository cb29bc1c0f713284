/*
 * Captures a shop scope token, coroutine context and optional expected origin, so validateImport
 * can run later as a no-argument function with those values.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin

import kotlin.coroutines.CoroutineContext

private class FinishImportValidateRef(
    private val token: ShopDataScopeToken,
    private val execution: CoroutineContext,
    private val expectedOrigin: MasterDataRefreshOrigin?,
) : () -> Unit {
    override fun invoke() {
        validateImport(token = token, execution = execution, expectedOrigin = expectedOrigin)
    }
}
