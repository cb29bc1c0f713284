/*
 * Reads and writes desk_area rows through Room, with each query filtered by shop_id; an omitted
 * shopId defaults to ShopDataScope.requireCurrentShopId(), which is evaluated anew on every such
 * call. Update and delete find rows by the entity's primary key.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface DeskAreaDao {

    @Query(
        "SELECT * FROM desk_area WHERE shop_id = :shopId ORDER BY sort_order ASC"
    )
    /**
     * Rows come back by sort_order ascending only, so rows with equal sort_order have no fixed
     * order between them.
     */
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<DeskAreaEntity>

    @Query(
        "SELECT * FROM desk_area WHERE desk_area_id = :id AND shop_id = :shopId LIMIT 1"
    )
    fun getById(
        id: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): DeskAreaEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = DeskAreaEntity::class)
    fun insert(entity: DeskAreaEntity)

    @Update(entity = DeskAreaEntity::class)
    fun update(entity: DeskAreaEntity)

    @Delete(entity = DeskAreaEntity::class)
    fun delete(entity: DeskAreaEntity)

    /**
     * ABORT makes a key conflict fail the call, and Room writes the list in one transaction, so
     * none of the list is kept.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT, entity = DeskAreaEntity::class)
    fun insertAll(entities: List<DeskAreaEntity>)

    @Delete(entity = DeskAreaEntity::class)
    fun deleteAll(entities: List<DeskAreaEntity>)
}
