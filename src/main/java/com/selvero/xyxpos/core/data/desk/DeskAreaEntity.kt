/*
 * Room entity for the desk_area table, one row per area keyed by id, with an optional deptId.
 */
package com.selvero.xyxpos.core.data.desk

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "desk_area")
data class DeskAreaEntity(
    @PrimaryKey
    var id: Long = 0,
    var name: String? = null,
    var remark: String? = null,
    var deptId: Long? = null
)
