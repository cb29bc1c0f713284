/*
 * Holds a shop scope token; requireCurrent runs the check passed to the module-internal
 * constructor.
 */
package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class SyncRuntimeReadContext internal constructor(
    val token: ShopDataScopeToken,
    private val validate: () -> Unit,
) {
    fun requireCurrent() {
        validate()
    }
}
