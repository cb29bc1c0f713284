package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Checks that the import run is still wanted: its coroutine is active and, when an origin is
 * expected, that origin still matches the published role.
 */
internal fun finishImportThenOpenHomeValidate(
    execution: CoroutineContext,
    expectedOrigin: MasterDataRefreshOrigin?
) {
    execution.ensureActive()
    expectedOrigin?.validate()
}

/**
 * Checks the import run as [finishImportThenOpenHomeValidate] does, then that the shop data scope
 * is still the one the import started under. Throws when either changed.
 */
internal fun validateImport(
    token: ShopDataScopeToken,
    execution: CoroutineContext,
    expectedOrigin: MasterDataRefreshOrigin?
) {
    finishImportThenOpenHomeValidate(execution, expectedOrigin)
    ShopDataScope.requireUnchanged(token)
}
