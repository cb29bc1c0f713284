/*
 * Room row for one inbound sync event per shop; received_at also serves as the lease stamp that
 * the lease-guarded updates compare, and processed_at stays null until processing ends.
 */
package com.selvero.xyxpos.core.data.sync

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "sync_inbox_event",
    primaryKeys = ["event_id", "shop_id"],
)
data class SyncInboxEntity(
    @ColumnInfo(name = "event_id")
    val eventId: String,
    @ColumnInfo(name = "shop_id")
    val shopId: Long,
    @ColumnInfo(name = "source_sn")
    val sourceSn: String,
    @ColumnInfo(name = "event_type")
    val eventType: String,
    val state: String,
    @ColumnInfo(name = "received_at")
    val receivedAt: Long,
    @ColumnInfo(name = "processed_at")
    val processedAt: Long?,
    @ColumnInfo(name = "last_error")
    val lastError: String?,
)
