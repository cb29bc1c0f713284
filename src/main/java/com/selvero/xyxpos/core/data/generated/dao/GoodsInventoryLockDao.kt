/*
 * Keeps quantity locks on goods, each tied to an owner and a shop, and sums them per goods_id.
 * Locks are added, read or removed per owner, and purged by creation time. An omitted shop id is
 * read from ShopDataScope.requireCurrentShopId() on each call.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryLockedTotal
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsInventoryLockDao {
    @Query("SELECT * FROM goods_inventory_locks WHERE owner_id = :ownerId AND shop_id = :shopId")
    fun getByOwner(
        ownerId: String,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<GoodsInventoryLockEntity>

    /**
     * Goods with no lock rows give no result row rather than a zero, so locks of 2 and 3 on goods
     * 7 yield the single row (7, 5).
     */
    @Query(
        """
        SELECT goods_id, COALESCE(SUM(quantity), 0) AS locked_quantity
        FROM goods_inventory_locks
        WHERE shop_id = :shopId
        GROUP BY goods_id
        """,
    )
    fun getLockQuantities(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsInventoryLockedTotal>

    /**
     * A row whose owner_id is NULL fails the <> test, so it is left out of these totals.
     */
    @Query(
        """
        SELECT goods_id, COALESCE(SUM(quantity), 0) AS locked_quantity
        FROM goods_inventory_locks
        WHERE shop_id = :shopId AND owner_id <> :ownerId
        GROUP BY goods_id
        """,
    )
    fun getOtherOwnerLockQuantities(
        ownerId: String,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<GoodsInventoryLockedTotal>

    /**
     * created_at is compared as text, so the cutoff must share its format and sort in time order.
     * This query and deleteExpired split rows at the same cutoff, and here the shop id must be
     * passed.
     */
    @Query(
        """
        SELECT goods_id, COALESCE(SUM(quantity), 0) AS locked_quantity
        FROM goods_inventory_locks
        WHERE shop_id = :shopId AND created_at >= :expiredBefore
        GROUP BY goods_id
        """,
    )
    fun getActiveLockQuantities(
        expiredBefore: String,
        shopId: Long,
    ): List<GoodsInventoryLockedTotal>

    @Query("DELETE FROM goods_inventory_locks WHERE owner_id = :ownerId AND shop_id = :shopId")
    fun deleteByOwner(ownerId: String, shopId: Long = ShopDataScope.requireCurrentShopId())

    @Query("DELETE FROM goods_inventory_locks WHERE created_at < :expiredBefore AND shop_id = :shopId")
    fun deleteExpired(expiredBefore: String, shopId: Long = ShopDataScope.requireCurrentShopId())
    @Insert
    fun insertAll(entities: List<GoodsInventoryLockEntity>)

    @Insert
    fun insert(entity: GoodsInventoryLockEntity)

    @Delete
    fun delete(entity: GoodsInventoryLockEntity)

    @Delete
    fun deleteAll(entities: List<GoodsInventoryLockEntity>)
}
