/*
 * Reads and writes desk_info rows through Room, scoped by shop_id. Every list is ordered by
 * desk_area_id, then sort_order, then desk_id, so desks of one area stay together and ties end on
 * the id. Most methods default the shop to the current one, but the two use-status queries need it
 * passed in.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface DeskInfoDao {

    @Query(
        "SELECT * FROM desk_info WHERE shop_id = :shopId ORDER BY desk_area_id ASC, sort_order ASC, desk_id ASC"
    )
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<DeskInfoEntity>

    /**
     * An empty ids list gives no rows, and ids with no row in this shop are dropped. Results
     * follow the sort keys, not the order of ids.
     */
    @Query("SELECT * FROM desk_info WHERE shop_id = :shopId AND desk_id IN (:ids) ORDER BY desk_area_id ASC, sort_order ASC, desk_id ASC")
    fun getByIds(ids: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): List<DeskInfoEntity>

    /**
     * deptId is bound to shop_id, so it picks the shop just as shopId does in the other methods.
     */
    @Query("SELECT * FROM desk_info WHERE desk_id = :deskId AND shop_id = :deptId LIMIT 1")
    fun getById(deskId: Long, deptId: Long = ShopDataScope.requireCurrentShopId()): DeskInfoEntity?

    @Query(
        """
        SELECT * FROM desk_info
        WHERE shop_id = :shopId
          AND status = '1'
          AND use_status = :useStatus
        ORDER BY desk_area_id ASC, sort_order ASC, desk_id ASC
        """
    )
    /**
     * Only rows with status '1' and the given use_status are returned, and shopId has no default
     * here.
     */
    fun getEnabledByUseStatus(
        shopId: Long,
        useStatus: String
    ): List<DeskInfoEntity>

    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM desk_info
            WHERE shop_id = :shopId
              AND status = '1'
              AND use_status = :useStatus
            LIMIT 1
        )
        """
    )
    /**
     * EXISTS yields 0 or 1, which Room maps to false or true. It gives the same answer as checking
     * whether getEnabledByUseStatus with these arguments is non-empty, without loading any rows.
     */
    fun hasEnabledByUseStatus(
        shopId: Long,
        useStatus: String
    ): Boolean

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = DeskInfoEntity::class)
    fun insert(entity: DeskInfoEntity)

    @Update(entity = DeskInfoEntity::class)
    fun update(entity: DeskInfoEntity)

    @Delete(entity = DeskInfoEntity::class)
    fun delete(entity: DeskInfoEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = DeskInfoEntity::class)
    fun insertAll(entities: List<DeskInfoEntity>)

    @Update(entity = DeskInfoEntity::class)
    fun updateAll(entities: List<DeskInfoEntity>)

    @Delete(entity = DeskInfoEntity::class)
    fun deleteAll(entities: List<DeskInfoEntity>)
}
