/*
 * Reads and writes goods_inventory rows through Room, located by shop_id, target_type, target_id
 * and an optional spec_id. The two insert methods here use REPLACE, so a row that conflicts on a
 * key or unique index is deleted and the new one is stored instead of the call failing.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsInventoryDao {

    @Query(
        """
        SELECT *
        FROM goods_inventory
        WHERE shop_id = :shopId
        ORDER BY target_type ASC, target_id ASC
        """
    )
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsInventoryEntity>

    @Query(
        """
        SELECT *
        FROM goods_inventory
        WHERE shop_id = :shopId
          AND target_type IN (:targetTypes)
          AND target_id IN (:targetIds)
        ORDER BY target_type ASC, target_id ASC
        """
    )
    /**
     * The two IN lists match independently, not as pairs. Types [A, B] with ids [1, 2] return
     * whichever of A-1, A-2, B-1 and B-2 exist. An empty list on either side returns nothing.
     */
    fun getByTargets(
        targetTypes: List<String>,
        targetIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<GoodsInventoryEntity>

    @Query(
        """
        SELECT *
        FROM goods_inventory
        WHERE shop_id = :shopId
          AND target_type = :targetType
          AND target_id = :targetId
        LIMIT 1
        """
    )
    /**
     * spec_id is not in the filter and there is no ORDER BY, so when one target has several spec
     * rows, which row LIMIT 1 returns is not fixed.
     */
    fun getById(
        targetType: String,
        targetId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): GoodsInventoryEntity?

    @Query(
        """
        SELECT *
        FROM goods_inventory
        WHERE shop_id = :shopId
          AND target_type = :targetType
          AND target_id = :targetId
          AND COALESCE(spec_id, -1) = COALESCE(:specId, -1)
        LIMIT 1
        """
    )
    /**
     * COALESCE maps a NULL spec_id to -1. So specId -1 finds a row whose spec_id is NULL or -1,
     * while specId 8 matches only spec_id 8.
     */
    fun getBySpecId(
        targetType: String,
        targetId: Long,
        specId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): GoodsInventoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE, entity = GoodsInventoryEntity::class)
    fun insert(inventory: GoodsInventoryEntity)

    @Update(entity = GoodsInventoryEntity::class)
    fun update(inventory: GoodsInventoryEntity)

    @Delete(entity = GoodsInventoryEntity::class)
    fun delete(inventory: GoodsInventoryEntity)

    /**
     * Under REPLACE, each conflicting row in the list is swapped for the new one instead of
     * failing the call.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE, entity = GoodsInventoryEntity::class)
    fun insertAll(inventories: List<GoodsInventoryEntity>)

    @Delete(entity = GoodsInventoryEntity::class)
    fun deleteAll(inventories: List<GoodsInventoryEntity>)
}
