/*
 * Groups a desk id and name, an optional record id and a shop scope token.
 */
package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class TableForceResetTarget(
    val deskId: Long,
    val name: String,
    val recordId: Long?,
    val token: ShopDataScopeToken,
)
