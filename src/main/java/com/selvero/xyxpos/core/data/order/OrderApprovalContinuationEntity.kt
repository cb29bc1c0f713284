package com.selvero.xyxpos.core.data.order

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 逻辑主键是 detailId。
 */
@Entity(tableName = "order_approval_continuations")
data class OrderApprovalContinuationEntity(
    @PrimaryKey
    val detailId: Long,
    val shopId: Long,
    val orderId: Long,
    val actionType: String,
    val contextJson: String,
    val state: String,
    val createdAt: Long,
    val updatedAt: Long,
    // 审核续跑凭据的同步删除标记。
    @ColumnInfo(name = LocalDeletedAtTimestampConverter.LOCAL_DELETED_FLAG_COLUMN_NAME)
    val isDeleted: Boolean = false,
    @ColumnInfo(name = LocalDeletedAtTimestampConverter.LOCAL_DELETED_AT_COLUMN_NAME)
    val deletedAt: Long = 0L
)
