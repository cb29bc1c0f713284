/*
 * Room data access for order goods items. Every query filters by tenantId, and shopId defaults to
 * ShopDataScope's current shop on every call. Items are inserted with replace on conflict, updated
 * one at a time or in bulk, and read by id, by order or for a set of orders. A separate read keeps
 * only items whose kdsStatus is one of three listed values. Deletion works per entity, per order
 * or for several orders in one statement.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderGoodsItemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: OrderGoodsItemEntity)

    /**
     * Both orderId and id must match. A count above 0 means an item with that detail id belongs to
     * that order in this shop.
     */
    @Query("SELECT COUNT(*) FROM order_goods_item WHERE orderId = :orderId AND id = :detailId AND tenantId = :shopId")
    fun countByOrderAndDetail(
        orderId: Long,
        detailId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<OrderGoodsItemEntity>)

    @Update
    fun update(entity: OrderGoodsItemEntity)

    @Update
    fun updateAll(entities: List<OrderGoodsItemEntity>)

    @Query("SELECT * FROM order_goods_item WHERE id = :id AND tenantId = :shopId")
    fun getById(id: Long?, shopId: Long = ShopDataScope.requireCurrentShopId()): OrderGoodsItemEntity?

    @Query("SELECT * FROM order_goods_item WHERE orderId = :orderId AND tenantId = :shopId")
    fun getByOrderId(orderId: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderGoodsItemEntity>

    /**
     * Ordering by createdAt and then id keeps items created at the same time in a stable order.
     */
    @Query("SELECT * FROM order_goods_item WHERE orderId IN (:orderIds) AND tenantId = :shopId ORDER BY createdAt ASC, id ASC")
    fun getByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderGoodsItemEntity>

    @Query(
        "SELECT * FROM order_goods_item " +
            "WHERE orderId IN (:orderIds) " +
            "AND tenantId = :shopId " +
            "AND kdsStatus IN ('WAITING_KDS', 'PREPARING', 'FINISHED') " +
            "ORDER BY createdAt ASC, id ASC",
    )
    /**
     * Only items whose kdsStatus is WAITING_KDS, PREPARING or FINISHED are returned. Any other
     * status, or NULL, is left out. The ordering is the same as in getByOrderIds.
     */
    fun getKdsItemsByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderGoodsItemEntity>

    @Query("DELETE FROM order_goods_item WHERE orderId = :orderId AND tenantId = :shopId")
    fun deleteByOrderId(orderId: Long, shopId: Long = ShopDataScope.requireCurrentShopId())

    /**
     * Bulk form of deleteByOrderId. An empty list deletes nothing.
     */
    @Query("DELETE FROM order_goods_item WHERE orderId IN (:orderIds) AND tenantId = :shopId")
    fun deleteByOrderIds(orderIds: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId())

    @Delete
    fun delete(entity: OrderGoodsItemEntity)
}
