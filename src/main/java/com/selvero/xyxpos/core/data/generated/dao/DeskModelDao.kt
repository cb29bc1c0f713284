package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/**
 * Reads are scoped to one shop. An omitted shopId takes the current shop's id at the time of the
 * call.
 */
@Dao
interface DeskModelDao {

    @Query(
        "SELECT * FROM desk_model WHERE shop_id = :shopId ORDER BY sort_order ASC"
    )
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<DeskModelEntity>

    @Query(
        "SELECT * FROM desk_model WHERE desk_model_id = :id AND shop_id = :shopId LIMIT 1"
    )
    fun getById(
        id: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): DeskModelEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = DeskModelEntity::class)
    fun insert(entity: DeskModelEntity)

    @Update(entity = DeskModelEntity::class)
    fun update(entity: DeskModelEntity)

    @Delete(entity = DeskModelEntity::class)
    fun delete(entity: DeskModelEntity)

    /**
     * With ABORT, a duplicate primary key makes the insert throw, so stored models are never
     * overwritten here.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT, entity = DeskModelEntity::class)
    fun insertAll(entities: List<DeskModelEntity>)

    @Delete(entity = DeskModelEntity::class)
    fun deleteAll(entities: List<DeskModelEntity>)
}
