/*
 * Stores held orders per shop with soft deletion through is_deleted and deleted_at. Reads see only
 * live rows, insert is an upsert limited to the shop in the entity's deptId, and markDeleted hides
 * a row.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.selvero.xyxpos.core.data.order.HoldOrderEntity

@Dao
interface HoldOrderDao {

    @Transaction
    @Query("SELECT * FROM hold_order WHERE id = :id AND shop_id = :shopId AND is_deleted = 0 LIMIT 1")
    fun getById(id: Long, shopId: Long): HoldOrderEntity?

    @Transaction
    @Query("SELECT id FROM hold_order WHERE shop_id = :shopId AND is_deleted = 0")
    fun getAllIds(shopId: Long): List<Long>

    @Transaction
    @Query("SELECT * FROM hold_order WHERE shop_id = :shopId AND is_deleted = 0 ORDER BY hangup_time DESC, id DESC")
    fun getAll(shopId: Long): List<HoldOrderEntity>

    @Query("SELECT * FROM hold_order WHERE id = :id AND shop_id = :shopId LIMIT 1")
    fun getIncludingDeleted(id: Long, shopId: Long): HoldOrderEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
	fun insertRow(entity: HoldOrderEntity): Long

	@Update
	fun updateRow(entity: HoldOrderEntity)

	/**
	 * Throws IllegalArgumentException when deptId is null or not positive. Because of the
	 * transaction, a failed ownership check leaves nothing written.
	 */
	@Transaction
	fun insert(entity: HoldOrderEntity) {
		val deptId = requireNotNull(entity.deptId)
		require(deptId > 0)
		// With IGNORE, insertRow returns -1 instead of throwing on a clash.
		if (insertRow(entity) == -1L) {
			// The id already exists; only update it when the row belongs to this shop
			check(getIncludingDeleted(entity.id, deptId) != null) {
				"挂单主键属于其它店铺"
			}
			updateRow(entity)
		}
	}

    /**
     * Returns the changed row count, so a repeat call, or an id from another shop, gives 0.
     */
    @Query("UPDATE hold_order SET is_deleted = 1, deleted_at = :deletedAt WHERE id = :id AND shop_id = :shopId AND is_deleted = 0")
    fun markDeleted(id: Long, shopId: Long, deletedAt: Long): Int
}
