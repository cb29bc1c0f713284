/*
 * Keeps tax records per order in cy_order_tax_record, and every read filters by shop_id and
 * del_flag = 0. When the shop is omitted, it defaults to ShopDataScope.requireCurrentShopId().
 * Inserts skip conflicting rows, update and delete match by primary key, and deleteByOrderId only
 * flags rows.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderTaxRecordDao {
    @Query("select * from cy_order_tax_record where del_flag = 0 and shop_id = :shopId order by create_time desc")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderTaxRecordEntity>

    /**
     * A null id matches no row, so the result is null.
     */
    @Query("select * from cy_order_tax_record where id = :id and del_flag = 0 and shop_id = :shopId order by create_time desc limit 1")
    fun getById(id: Long?, shopId: Long = ShopDataScope.requireCurrentShopId()): OrderTaxRecordEntity?

    @Query("select * from cy_order_tax_record where order_id = :orderId and del_flag = 0 and shop_id = :shopId order by create_time desc")
    fun getByOrderId(orderId: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderTaxRecordEntity>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(entity: OrderTaxRecordEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(entities: List<OrderTaxRecordEntity>)

    @Update
    fun update(entity: OrderTaxRecordEntity)

    @Delete
    fun delete(entity: OrderTaxRecordEntity)

    /**
     * Flags every tax record of the order in the shop, already-flagged ones included.
     */
    @Query("update cy_order_tax_record set del_flag = 1 where order_id = :orderId and shop_id = :shopId")
    fun deleteByOrderId(orderId: Long, shopId: Long = ShopDataScope.requireCurrentShopId())

    /**
     * Rows of all listed orders come back oldest first, interleaved rather than grouped by order.
     */
    @Query("select * from cy_order_tax_record where order_id in (:orderIds) and del_flag = 0 and shop_id = :shopId order by create_time asc")
    fun getByOrderIds(
        orderIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId(),
    ): List<OrderTaxRecordEntity>
}
