/*
 * Declares the storage operations for ShopPayChannelEntity rows, where the list and id lookup take
 * a shop id that defaults to the current shop.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity

interface ShopPayChannelDao {
    fun insert(entity: ShopPayChannelEntity)

    fun insertAll(entities: List<ShopPayChannelEntity>)

    fun delete(entity: ShopPayChannelEntity)

    fun update(entity: ShopPayChannelEntity)

    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopPayChannelEntity>

    /**
     * The default shopId is worked out on each call from ShopDataScope, not fixed when the DAO is
     * created.
     */
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ShopPayChannelEntity?

    fun deleteAll(entities: List<ShopPayChannelEntity>)
}
