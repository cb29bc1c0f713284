/*
 * Room row holding how much of one target an owner has frozen within a department.
 */
package com.selvero.xyxpos.core.data.goods

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import java.math.BigDecimal

/**
 * 商品/规格当前冻结库存。
 */
@Entity(
    tableName = "goods_inventory_locks",
    primaryKeys = ["dept_id", "owner_id", "target_type", "target_id"],
    indices = [Index(value = ["dept_id", "owner_id"])],
)
/**
 * The composite key means each owner holds at most one row per target in a department; the extra
 * index covers queries by department and owner alone.
 */
data class GoodsInventoryLockEntity(
    @ColumnInfo(name = "dept_id")
    val deptId: Long,
    @ColumnInfo(name = "owner_id")
    val ownerId: String,
    @ColumnInfo(name = "target_type")
    val targetType: String,
    @ColumnInfo(name = "target_id")
    val targetId: Long,
    @ColumnInfo(name = "locked_count")
    val lockedCount: BigDecimal,
    @ColumnInfo(name = "create_time")
    val createTime: String?,
    @ColumnInfo(name = "update_time")
    val updateTime: String?,
)
