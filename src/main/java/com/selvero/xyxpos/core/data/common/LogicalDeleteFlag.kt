/*
 * Maps stored delete-flag strings to enum entries; fromValue trims input and returns null when
 * unmatched.
 */
package com.selvero.xyxpos.core.data.common

/** 业务删除字段当前统一使用的值类型。 */
enum class LogicalDeleteFlag(val value: String) {
    NORMAL("0"),
    DELETED("1");

    companion object {
        fun fromValue(value: String?): LogicalDeleteFlag? =
            entries.firstOrNull { it.value == value?.trim() }
    }
}
