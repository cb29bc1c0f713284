/*
 * Lambda-friendly source of a shop's current inventory write authority.
 */
package com.selvero.xyxpos.core.data.goods

fun interface GoodsInventoryWriteAuthorityProvider {
    fun currentAuthority(shopId: Long): GoodsInventoryWriteAuthority
}
