/*
 * Room data access for order flow configuration rows. Each read is filtered by tenantId, and
 * shopId defaults to ShopDataScope's current shop, evaluated on every call. Inserts replace on key
 * conflict. getAll returns a shop's rows ordered by sortOrder.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderFlowConfigDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: OrderFlowConfigEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<OrderFlowConfigEntity>)

    @Update
    fun update(entity: OrderFlowConfigEntity)

    @Delete
    fun delete(entity: OrderFlowConfigEntity)

    /**
     * Returns null both when the id is absent and when it belongs to another shop.
     */
    @Query("SELECT * FROM order_flow_config WHERE id = :id AND tenantId = :shopId")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): OrderFlowConfigEntity?

    @Query("SELECT * FROM order_flow_config WHERE id IN (:ids) AND tenantId = :shopId")
    fun getByIds(ids: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderFlowConfigEntity>

    /**
     * Rows with equal sortOrder come back in no defined order relative to each other.
     */
    @Query("SELECT * FROM order_flow_config WHERE tenantId = :shopId ORDER BY sortOrder ASC")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderFlowConfigEntity>
}
