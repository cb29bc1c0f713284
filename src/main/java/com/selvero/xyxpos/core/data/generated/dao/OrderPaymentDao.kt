/*
 * Reads and writes order payment rows in cy_order_payment, and every query except existsById hides
 * soft-deleted rows (del_flag = 1) of other than the given shop. When a method's shopId is
 * omitted, it comes from ShopDataScope.requireCurrentShopId() at the time of each call. To tie
 * payments to a handover, callers first set handover_id on a batch of ids with updateHandoverId,
 * then read them back with getByHandoverId. deleteByOrderId only sets del_flag, while delete
 * removes the row by primary key.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderPaymentDao {
    @Query("select * from cy_order_payment where del_flag = 0 and shop_id = :shopId order by create_time desc")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderPaymentEntity>

    /**
     * A null id binds as NULL, and id = NULL is never true in SQL, so the result is null; the same
     * holds for a null orderId in getByOrderId, which returns an empty list.
     */
    @Query("select * from cy_order_payment where id = :id and del_flag = 0 and shop_id = :shopId order by create_time desc limit 1")
    fun getById(id: Long?, shopId: Long = ShopDataScope.requireCurrentShopId()): OrderPaymentEntity?

    @Query("select * from cy_order_payment where del_flag = 0 and shop_id = :shopId and order_id = :orderId order by create_time desc")
    fun getByOrderId(orderId: Long?, shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderPaymentEntity>

    /**
     * This check has no shop_id filter, so it reports a live row with this id from any shop.
     */
    @Query("select exists(select 1 from cy_order_payment where id = :id and del_flag = 0)")
    fun existsById(id: Long): Boolean

    /**
     * With IGNORE, an entity that clashes with an existing key is skipped without error and the
     * stored row stays unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(entity: OrderPaymentEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(entities: List<OrderPaymentEntity>)

    @Update
    fun update(entity: OrderPaymentEntity)

    @Delete
    fun delete(entity: OrderPaymentEntity)

    @Query("select * from cy_order_payment where del_flag = 0 and shop_id = :shopId and handover_id = :handoverId order by create_time asc")
    fun getByHandoverId(handoverId: Long?, shopId: Long): List<OrderPaymentEntity>

    /**
     * Ids that are soft-deleted or belong to another shop are left as they are; ids matching
     * nothing update no rows.
     */
    @Query("update cy_order_payment set handover_id = :handoverId where id in (:ids) and shop_id = :shopId and del_flag = 0")
    fun updateHandoverId(ids: List<Long>, handoverId: Long, shopId: Long)

    /**
     * Flags every payment of the order in the shop, including rows already flagged, so the rows
     * remain in the table.
     */
    @Query("update cy_order_payment set del_flag = 1 where order_id = :orderId and shop_id = :shopId")
    fun deleteByOrderId(orderId: Long, shopId: Long = ShopDataScope.requireCurrentShopId())

    @Query("select * from cy_order_payment where order_id in (:orderIds) and del_flag = 0 and shop_id = :shopId order by create_time asc")
    fun getByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderPaymentEntity>

    @Query("select * from cy_order_payment where del_flag = 0 and shop_id = :shopId and id in (:ids) order by create_time asc")
    fun getByIds(ids: List<Long>, shopId: Long): List<OrderPaymentEntity>

    @Query("select * from cy_order_payment where del_flag = 0 and shop_id = :shopId and pay_no in (:payNos) order by create_time asc")
    fun getByPayNos(payNos: List<String>, shopId: Long): List<OrderPaymentEntity>
}
