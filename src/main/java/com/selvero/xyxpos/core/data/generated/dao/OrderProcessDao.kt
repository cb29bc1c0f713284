/*
 * Persists order process events in cy_order_process, where the shop is held in dept_id and soft
 * deletion in process_del_flag. Every insert goes through insertAll. It checks each event's
 * identity and shop, writes the events in chunks with conflicts ignored, and then re-reads any
 * skipped rows to confirm the stored event matches the incoming one. insertAll is a Room
 * transaction, so a failed check throws and rolls back all chunks written by that call.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface OrderProcessDao {
    @Query("select * from cy_order_process where process_del_flag = 0 and dept_id = :shopId order by process_create_time desc")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<OrderProcessEntity>

    @Query("select * from cy_order_process where process_id = :id and process_del_flag = 0 and dept_id = :shopId order by process_create_time desc limit 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): OrderProcessEntity?

    @Query("select * from cy_order_process where process_del_flag = 0 and dept_id = :shopId and order_id in (:orderIds) order by process_create_time desc")
    fun getByOrderIds(orderIds: List<Long>, shopId: Long): List<OrderProcessEntity>

    /**
     * Returns one row id per entity in input order, with -1 where IGNORE skipped a conflicting
     * row; insertAll depends on that index alignment.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertRows(entities: List<OrderProcessEntity>): List<Long>

    /**
     * Single inserts go through insertAll so they get the same shop and conflict checks.
     */
    fun insert(entity: OrderProcessEntity) {
        insertAll(listOf(entity))
    }

    @Transaction
    fun insertAll(entities: List<OrderProcessEntity>) {
        if (entities.isEmpty()) return

        val shopId = ShopDataScope.requireCurrentShopId()
        // Each event needs a positive id and the current shop as deptId; otherwise
        // IllegalArgumentException is thrown before anything is written.
        require(entities.all { it.id > 0 && it.deptId == shopId }) {
            "流程缺少有效身份或不属于当前店铺"
        }

        // Chunks of 400 bound the size of the id list each conflict lookup passes to getByIds.
        entities.chunked(400).forEach { chunk ->
            val ids = insertRows(chunk)
            // Rows skipped on conflict come back as -1; they must match the stored event.
            val conflicts = chunk.filterIndexed { index, _ -> ids[index] == -1L }
            if (conflicts.isEmpty()) return@forEach

            val existingById = getByIds(
                ids = conflicts.map { it.id }, shopId = shopId
            ).associateBy { it.id }
            // A skipped event passes only if a live stored row with its id has the same
            // processType and a compatible orderId. For returned ids [5, -1, 7], only the second
            // entity is checked. Stored orderId null against incoming 42 passes, while 41 against
            // 42 throws. A stored row that is soft-deleted or in another shop is not returned by
            // getByIds, so it also throws.
            require(
                conflicts.all { incoming ->
                    val existing = existingById[incoming.id]
                    existing != null && existing.processType == incoming.processType && (existing.orderId == null || incoming.orderId == null || existing.orderId == incoming.orderId)
                }
            ) {
                "流程主键与已有事件归属冲突"
            }
        }
    }

    @Query("select * from cy_order_process where process_del_flag = 0 and process_desk_record_id = :recordId and dept_id = :shopId order by process_create_time desc")
    fun getByDeskRecordId(recordId: Long, shopId: Long): List<OrderProcessEntity>

    @Query("select * from cy_order_process where process_del_flag = 0 and dept_id = :shopId and process_id in (:ids) order by process_create_time desc")
    fun getByIds(ids: List<Long>, shopId: Long): List<OrderProcessEntity>
}
