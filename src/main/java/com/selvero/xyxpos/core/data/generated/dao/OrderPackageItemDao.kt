/*
 * Stores and queries order_package_item rows per shop, with shop parameters defaulting to the
 * current ShopDataScope shop. There is no soft-delete check or sync marker here: writes are plain
 * Room calls and deletes remove rows outright. getKdsItemsByOrderIds narrows the items of a batch
 * of orders to those with progress.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderPackageItemDao {

    /**
     * Room's default conflict strategy aborts, so inserting an existing id throws.
     */
    @Insert
    fun insert(entity: OrderPackageItemEntity)
    @Insert
    fun insertAll(entities: List<OrderPackageItemEntity>)
    @Update
    fun update(entity: OrderPackageItemEntity)
    @Update
    fun updateAll(entities: List<OrderPackageItemEntity>)
    @Delete
    fun delete(entity: OrderPackageItemEntity)

    @Query("SELECT * FROM order_package_item WHERE id = :id AND dept_id = :shopId")
    fun getById(
        id: Long?,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): OrderPackageItemEntity?

    @Query("SELECT * FROM order_package_item WHERE order_id = :orderId AND dept_id = :shopId")
    fun getByOrderId(
        orderId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderPackageItemEntity>

    @Query(
        "SELECT * FROM order_package_item WHERE order_id IN (:orderIds) " +
            "AND (package_status = 'COMPLETED' " +
            "OR (package_status = 'NORMAL' AND json_array_length(COALESCE(modify_date, '[]')) > 0)) " +
            "AND dept_id = :shopId",
    )
    /**
     * Keeps COMPLETED items and NORMAL items whose modify_date is a non-empty JSON array; a null
     * modify_date counts as '[]' and is excluded. Example: NORMAL with modify_date '["x"]' is
     * kept.
     */
    fun getKdsItemsByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderPackageItemEntity>

    @Query("SELECT * FROM order_package_item WHERE order_id IN (:orderIds) AND dept_id = :shopId")
    fun getByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderPackageItemEntity>

    @Query("DELETE FROM order_package_item WHERE order_id = :orderId AND dept_id = :shopId")
    fun deleteByOrderId(
        orderId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    )

    @Query("DELETE FROM order_package_item WHERE order_id IN (:orderIds) AND dept_id = :shopId")
    fun deleteByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    )

    @Query(
        "SELECT COUNT(*) FROM order_package_item " +
            "WHERE order_id = :orderId AND detailId = :detailId AND dept_id = :shopId",
    )
    /**
     * Returns 0 when the order has no item for that detail in the shop.
     */
    fun countByOrderAndDetail(
        orderId: Long,
        detailId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): Int

    @Query("SELECT * FROM order_package_item WHERE dept_id = :shopId")
    fun getAll(
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderPackageItemEntity>
}
