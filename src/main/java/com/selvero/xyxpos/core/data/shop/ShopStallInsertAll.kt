/*
 * Wraps ShopStallDao's batch insert as a function of a stall list, passed in one call.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao

internal class ShopStallInsertAll(
    private val receiver: ShopStallDao
) : (List<ShopStallEntity>) -> Unit {
    override fun invoke(stalls: List<ShopStallEntity>) {
        receiver.insertAll(stalls)
    }
}
