/*
 * Merging selectors on the same column unions their ids, so {1,2} and {2,3} give {1,2,3};
 * different columns throw.
 */
package com.selvero.xyxpos.sync.masterdata

/** 按某一主键列选择主数据行的选择器；主键集合不能为空且必须全为正数。 */
data class MasterDataRowSelector(
    val column: MasterDataRowSelectorColumn,
    val ids: Set<Long>,
) {
    init {
        require(ids.isNotEmpty()) { "主数据实体选择器不能为空" }
        require(ids.all { it > 0 }) { "主数据实体选择器包含无效主键" }
    }

    fun mergedWith(other: MasterDataRowSelector): MasterDataRowSelector {
        require(column == other.column) {
            "同一张表不能合并不同实体选择列: ${column.name}/${other.column.name}"
        }
        return copy(ids = ids + other.ids)
    }
}
