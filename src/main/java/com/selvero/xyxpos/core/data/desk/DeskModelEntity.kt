/*
 * A desk model record; the no-argument constructor gives id 0 and null fields.
 */
package com.selvero.xyxpos.core.data.desk

data class DeskModelEntity(
    var id: Long,
    var name: String?,
    var standard: Int?,
    var deptId: Long?,
    var remark: String?,
) {
    constructor() : this(0L, null, null, null, null)
}
