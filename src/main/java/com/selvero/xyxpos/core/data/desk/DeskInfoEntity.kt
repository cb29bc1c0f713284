/*
 * Room entity for desk_info, indexed on single columns and on the composite deptId, status,
 * areaId, modelId. useStatus holds strings such as USING, DINING or TO_BE_CLEANED.
 */
package com.selvero.xyxpos.core.data.desk

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "desk_info",
    indices = [
        Index(value = ["areaId"]),
        Index(value = ["modelId"]),
        Index(value = ["deptId"]),
        Index(value = ["status"]),
        Index(value = ["sort"]),
        Index(value = ["deptId", "status", "areaId", "modelId"])
    ]
)
data class DeskInfoEntity(
    @PrimaryKey
    var id: Long = 0,
    var name: String? = null,
    var sort: Int? = null,
    var status: Boolean? = null,
    var useStatus: String? = null,
    var areaId: Long? = null,
    var modelId: Long? = null,
    var deptId: Long? = null,
    var remark: String? = null
) {
    @Ignore
    var deskRecord: DeskRecordEntity? = null

    @Ignore
    var deskModel: DeskModelEntity? = null

    @Ignore
    var deskArea: DeskAreaEntity? = null
}
