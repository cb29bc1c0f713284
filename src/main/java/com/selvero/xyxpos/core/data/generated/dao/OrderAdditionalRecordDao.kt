/*
 * Room data access for additional records attached to orders, each read and delete filtered by
 * tenantId. shopId defaults to ShopDataScope.requireCurrentShopId(), which Kotlin evaluates on
 * every call, so callers can omit it for the current shop or pass another shop. Records are
 * written with replace on conflict, read for one order or a set of orders, and cleared per order.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderAdditionalRecordDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: OrderAdditionalRecordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<OrderAdditionalRecordEntity>)

    @Update
    fun update(entity: OrderAdditionalRecordEntity)

    @Delete
    fun delete(entity: OrderAdditionalRecordEntity)

    /**
     * id is nullable. A null id equals no row in SQL, so the result is then null.
     */
    @Query("SELECT * FROM order_additional_record WHERE id = :id AND tenantId = :shopId")
    fun getById(id: Long?, shopId: Long = ShopDataScope.requireCurrentShopId()): OrderAdditionalRecordEntity?

    @Query("SELECT * FROM order_additional_record WHERE orderId = :orderId AND tenantId = :shopId ORDER BY createdAt ASC")
    fun getByOrderId(orderId: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderAdditionalRecordEntity>

    /**
     * Sorting by orderId and then id puts each order's records next to each other, so the caller
     * can group them in one pass.
     */
    @Query("SELECT * FROM order_additional_record WHERE orderId IN (:orderIds) AND tenantId = :shopId ORDER BY orderId ASC, id ASC")
    fun getByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderAdditionalRecordEntity>

    @Query("SELECT * FROM order_additional_record WHERE tenantId = :shopId ORDER BY id ASC")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderAdditionalRecordEntity>

    /**
     * Removes all of the order's records in this shop in one statement. The same orderId under
     * another tenantId is not touched.
     */
    @Query("DELETE FROM order_additional_record WHERE orderId = :orderId AND tenantId = :shopId")
    fun deleteByOrderId(orderId: Long, shopId: Long = ShopDataScope.requireCurrentShopId())
}
