/*
 * Stores the transactions recorded against each order payment in cy_order_payment_transaction,
 * linked to a payment through payment_id. Every read except existsById keeps only rows of one shop
 * with del_flag = 0. When the shop is not passed, it comes from
 * ShopDataScope.requireCurrentShopId() on each call. deleteByPaymentId only marks rows as deleted,
 * while delete removes a row by primary key.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.OrderPaymentTransactionEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderPaymentTransactionDao {
    @Query("select * from cy_order_payment_transaction where del_flag = 0 and shop_id = :shopId order by created_at desc")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderPaymentTransactionEntity>

    @Query("select * from cy_order_payment_transaction where id = :id and del_flag = 0 and shop_id = :shopId order by created_at desc limit 1")
    fun getById(
        id: Long?,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): OrderPaymentTransactionEntity?

    @Query("select * from cy_order_payment_transaction where del_flag = 0 and shop_id = :shopId and payment_id = :paymentId order by created_at desc")
    fun getByPaymentId(paymentId: Long?, shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderPaymentTransactionEntity>

    /**
     * Returns a list, newest first, because more than one live row may carry the same
     * transaction_id; an empty list means none matched.
     */
    @Query("select * from cy_order_payment_transaction where del_flag = 0 and shop_id = :shopId and transaction_id = :transactionId order by created_at desc")
    fun getByTransactionId(
        transactionId: String,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderPaymentTransactionEntity>


    /**
     * No shop_id filter here, so a live row with this id in any shop makes the result true.
     */
    @Query("select exists(select 1 from cy_order_payment_transaction where id = :id and del_flag = 0)")
    fun existsById(id: Long): Boolean

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(entity: OrderPaymentTransactionEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(entities: List<OrderPaymentTransactionEntity>)

    @Update
    fun update(entity: OrderPaymentTransactionEntity)

    @Delete
    fun delete(entity: OrderPaymentTransactionEntity)

    /**
     * Only flags rows that are still live; a null paymentId matches nothing, since payment_id =
     * NULL is never true.
     */
    @Query("update cy_order_payment_transaction set del_flag = 1 where payment_id = :paymentId and del_flag = 0 and shop_id = :shopId")
    fun deleteByPaymentId(paymentId: Long?, shopId: Long = ShopDataScope.requireCurrentShopId())

    /**
     * Sorted oldest first across all listed payments, so rows of different payments come back
     * interleaved by time rather than grouped.
     */
    @Query("select * from cy_order_payment_transaction where payment_id in (:paymentIds) and del_flag = 0 and shop_id = :shopId order by created_at asc")
    fun getByPaymentIds(
        paymentIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderPaymentTransactionEntity>
}
