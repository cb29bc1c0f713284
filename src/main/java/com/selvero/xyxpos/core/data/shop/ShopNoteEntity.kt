/*
 * One configured shop note: code matches a ShopNoteType code, and details holds the text.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopNoteEntity(
    val id: Long,
    val code: String,
    val details: String?,
    val isDefault: Boolean,
    val deptId: Long,
    val createBy: String?,
    val createTime: String?
)
