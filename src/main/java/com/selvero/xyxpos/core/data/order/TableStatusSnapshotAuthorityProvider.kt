/*
 * Supplies the current snapshot authority for a given shop scope token, possibly null.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface TableStatusSnapshotAuthorityProvider {
    fun current(expectedShopToken: ShopDataScopeToken): TableStatusSnapshotAuthority?
}
